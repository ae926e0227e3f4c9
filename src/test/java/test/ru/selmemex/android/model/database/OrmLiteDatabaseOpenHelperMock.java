/*
 * Test double for DatabaseProvider in which only the voice DAO is backed by an object, a
 * VoiceDaoMock built on each call. Every other DAO getter returns null and every clear method is a
 * no-op, so tests using this provider can only exercise voice data.
 */
package test.ru.selmemex.android.model.database;

import java.sql.SQLException;

import test.ru.selmemex.android.campaigns.mocks.ru.selmemex.android.model.database.daos.implementations.VoiceDaoMock;

import unnamed.DatabaseProvider;
import unnamed.MetaSignDao;
import unnamed.VoiceDao;
import unnamed.CameraDao;
import unnamed.CityDao;
import unnamed.RegionDao;
import unnamed.RegionRulesDao;
import unnamed.VideoDao;

public class OrmLiteDatabaseOpenHelperMock implements DatabaseProvider {

    @Override
    public VideoDao getVideoDao() {
        // Callers that dereference this DAO get a NullPointerException, as with the other null
        // getters.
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
        try {
            // A fresh mock per call means successive callers share no DAO instance.
            return new VoiceDaoMock();
        } catch (SQLException e) {
            // The constructor can throw SQLException, and this override declares no checked
            // exceptions, so the failure is rethrown unchecked.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public MetaSignDao getMetaSignDao() {
        return null;
    }

    /**
     * The clear methods are deliberately empty: they succeed without changing anything.
     */
    @Override
    public void clearRecognitions() {

    }

    @Override
    public void clearCities() {

    }

    @Override
    public void clearRegions() {

    }

    @Override
    public void clearCameras() {

    }

    @Override
    public void clearRegionRules() {

    }

    @Override
    public void clearVoices() {

    }

    @Override
    public void clearMetaSigns() {

    }
}
