/*
 * Callers such as LocalFormatter and MetaSignImageDownloadJob take it by injection and fetch a DAO
 * each time they use one, instead of holding the ORM helper.
 */
package unnamed;

/**
 * The program's ORM database: one DAO per table and a way to empty each table.
 * SelmemexOrmHelper implements it.
 */
public interface DatabaseProvider {
    VideoDao getVideoDao();

    CityDao getCityDao();

    RegionDao getRegionDao();

    CameraDao getCameraDao();

    RegionRulesDao getRegionRulesDao();

    VoiceDao getVoiceDao();

    MetaSignDao getMetaSignDao();

    void clearRecognitions();

    void clearCities();

    void clearRegions();

    void clearCameras();

    void clearRegionRules();

    void clearVoices();

    void clearMetaSigns();
}
