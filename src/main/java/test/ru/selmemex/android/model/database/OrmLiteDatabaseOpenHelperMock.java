package test.ru.roadar.android.model.database;

import test.ru.roadar.android.campaigns.mocks.ru.roadar.android.model.database.daos.implementations.VoiceDaoMock;

import unnamed.DatabaseHelper;
import unnamed.MetaSignDao;
import unnamed.VoiceDao;
import unnamed.CameraDao;
import unnamed.CityDao;
import unnamed.RegionDao;
import unnamed.RegionRulesDao;
import unnamed.VideoDao;

/**
 * Test double where only the voice DAO exists; every other DAO getter returns null, so code under
 * test that reaches them fails with a NullPointerException.
 */
public class OrmLiteDatabaseOpenHelperMock implements DatabaseHelper {

    @Override
    public VideoDao getVideoDao() {
        return null;
    }

    @Override
    public CityDao getCityDao() {
        return null;
    }

    @Override
    public RegionDao getRegionDao() {
        return null;
    }

    @Override
    public CameraDao getCameraDao() {
        return null;
    }

    @Override
    public RegionRulesDao getRegionRulesDao() {
        return null;
    }

    @Override
    public VoiceDao getVoiceDao() {
        // A new VoiceDaoMock is built on every call, so two calls never return the same instance.
        return new VoiceDaoMock();
    }

    @Override
    public MetaSignDao getMetaSignDao() {
        return null;
    }

    /**
     * The removeAll methods are deliberately empty: they succeed without changing anything.
     */
    @Override
    public void removeAllRecognitions() {

    }

    @Override
    public void removeAllCities() {

    }

    @Override
    public void removeAllRegions() {

    }

    @Override
    public void removeAllCameras() {

    }

    @Override
    public void removeAllRules() {

    }

    @Override
    public void removeAllVoices() {

    }

    @Override
    public void removeAllMetaSigns() {

    }
}
