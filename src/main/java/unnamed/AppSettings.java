/*
 * Declares the write side of the settings on top of SettingsReader, which supplies the getters,
 * along with the string keys that settings are addressed by. Every key value starts with "pref_",
 * and PURCHASED_FORMAT is the only key pattern with a %s slot to fill. Map-area data comes in
 * groups: a setter taking latitude and longitude, a getter returning a nullable LatLng, and Date
 * setters and getters for the matching timestamp, with LAT, LON and TIMESTAMP keys named alike.
 * The generic putBoolean, setDate and setIntegerList accept any key, and these constants are what
 * callers pass to them.
 */
package unnamed;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Date;

import org.jetbrains.annotations.Nullable;

public interface AppSettings extends SettingsReader {

    /**
     * Code that reads or writes a setting sees only the string value. Changing a value here
     * therefore detaches the setting from anything already stored under the old string, while
     * renaming the constant does not.
     */
    String LOCK_FULL_MAP_NORTH = "pref_lockFullMapNorth";
    String SPEED_LIMIT_MODE = "pref_speedLimitMode";
    String ENABLE_MINI_MAP = "pref_enableMiniMap";
    String SPEED_LIMIT_CITY = "pref_speedLimitCity";
    String SPEED_LIMIT_HIGHWAY = "pref_speedLimitHighway";
    String ALLOWED_SPEEDING = "pref_allowedSpeeding";
    String RULES_TIMESTAMP = "pref_rulesTimestamp";
    String ENABLE_VIDEO_RENDERER_TEXT = "pref_enableVideoRendererText";
    String ENABLE_VIDEO_RENDERER_SIGNS = "pref_enableVideoRendererSigns";
    String BACKGROUND_PANEL_X = "pref_backgroundPanelX";
    String BACKGROUND_PANEL_Y = "pref_backgroundPanelY";
    String COUNTRY = "pref_country";
    String VIDEO_FPS = "pref_videoFps";
    String DELAYED_SURVEY_EVENT = "pref_delayedSurveyEvent";
    String RECOGNIZER_ENABLED = "pref_recognizerEnabled";
    String ENABLE_AUTO_START_NOTIFICATION = "pref_enableAutoStartNotification";
    String ENABLE_AUTO_START = "pref_enableAutoStart";
    String START_IN_BACKGROUND = "pref_startInBackground";
    String LOG_TO_FILE = "pref_logToFile";
    String PURCHASED_PREMIUM = "pref_purchasedPremium";
    String LOAD_PURCHASED = "pref_loadPurchased";
    String SUPPORTED_RESOLUTION = "pref_supportedResolution";
    /**
     * Each area group has its own LAT, LON and TIMESTAMP keys. The intersections group is split:
     * its LAT and TIMESTAMP keys are declared further down, next to the city keys.
     */
    String NODES_AREA_LON = "pref_nodesAreaLon";
    String NODES_AREA_LAT = "pref_nodesAreaLat";
    String NODES_TIMESTAMP = "pref_nodesTimestamp";
    String INTERSECTIONS_AREA_LON = "pref_intersectionsAreaLon";
    String VOICE = "pref_voice";
    String META_SIGNS_DOWNLOADED_FOR_REGION = "pref_meta_signs_downloaded_for_region";
    String DOWNLOADED_META_SIGN_IMAGES = "pref_downloaded_meta_sign_images";
    String NEURON_DOWNLOADED_FOR_REGION = "pref_neuron_downloaded_for_region";
    String NEURON_DOWNLOADED_DATE = "pref_neuron_downloaded_date";
    String WARNINGS_VOLUME = "pref_warningsVolume";
    String ENABLE_AUTO_START_DRARADEX = "pref_enableAutoStartDraradex";
    String ENABLE_AUTO_OFF_DRARADEX = "pref_enableAutoOffDraradex";
    String NEED_CHARGE_TO_START_DRARADEX = "pref_needChargeToStartDraradex";
    String NEED_CHARGE_TO_OFF_DRARADEX = "pref_needChargeToOffDraradex";
    String RUN_FULL_MODE_DRARADEX = "pref_runFullModeDraradex";
    String DRARADEX_START_ACCURACY = "pref_draradexStartAccuracy";
    String DRARADEX_OFF_ACCURACY = "pref_draradexOffAccuracy";
    String ONLY_LANDSCAPE_AUTO_START = "pref_onlyLandscapeAutoStart";
    String DRARADEX_START_BATTERY_LEVEL = "pref_draradexStartBatteryLevel";
    String FOCUS = "pref_focus";
    String FIRST_SECOND_CAMERA = "pref_firstSecondCamera";
    String FIRST_CAMERA = "pref_firstCamera";
    String SECOND_CAMERA = "pref_secondCamera";
    String MANUALLY_VIDEO_BITRATE = "pref_manually_video_bitrate";
    String CHANGE_BRIGHTNESS = "pref_changeBrightness";
    String BRIGHTNESS_LEVEL = "pref_brightnessLevel";
    String SHOW_ALERT_PERMISSION_WINDOW = "pref_showAlertPermissionWindow";
    String APP_LAST_RUN_TIME = "pref_appLastRunTime";
    String INTERSECTIONS_AREA_LAT = "pref_intersectionsAreaLat";
    String INTERSECTIONS_TIMESTAMP = "pref_intersectionsTimestamp";
    String CITY_AREA_LON = "pref_cityAreaLon";
    String CITY_AREA_LAT = "pref_cityAreaLat";
    String CITY_TIMESTAMP = "pref_cityTimestamp";
    String REGION_AREA_LON = "pref_regionAreaLon";
    String REGION_AREA_LAT = "pref_regionAreaLat";
    String REGIONS_TIMESTAMP = "pref_regionsTimestamp";
    String CAMERAS_AREA_LON = "pref_camerasAreaLon";
    String CAMERAS_AREA_LAT = "pref_camerasAreaLat";
    String CAMERAS_TIMESTAMP = "pref_camerasTimestamp";
    String ENABLE_FLOAT_PANEL = "pref_enableFloatPanel";
    String ENABLE_AUDIO_RECORD = "pref_enableAudioRecord";
    String ENABLE_ROTATE_VIDEO = "pref_enableRotateVideo";
    String LAST_AREA = "pref_lastArea";
    String BATTERY_MIN_LEVEL = "pref_batteryMinLevel";
    String BATTERY_SAVE_MODE = "pref_batterySaveMode";
    String VIDEO_SHARING_ACCOUNT = "pref_videoSharingAccount";
    String VIDEO_SHARING_ACCESS = "pref_videoSharingAccess";
    String NOTIFICATION_POSTPONE_TIME = "pref_notificationPostponeTime";
    String G_VALUE_TO_SAVE_VIDEO = "pref_gValueToSaveVideo";
    String APP_VERSION = "pref_appVersion";
    /**
     * The constant's name and its string differ. The value is "pref_selmeMexLanguage", spelled
     * like setSelmeMexLanguage and getSelmeMexLanguage, so search by the string when tracing this
     * setting.
     */
    String ROAD_AR_LANGUAGE = "pref_selmeMexLanguage";
    String SPEED_LIMIT_RULES_SOURCE = "pref_speedLimitRulesSource";
    String ENABLE_AUTO_START_ON_BOOT = "pref_enableAutoStartOnBoot";
    /**
     * A pattern rather than a key: String.format(PURCHASED_FORMAT, "abc") yields
     * "pref_abc_purchased", giving one key per filled-in value.
     */
    String PURCHASED_FORMAT = "pref_%s_purchased";
    String APP_CRASHED_LAST_TIME = "pref_appCrashedLastTime";
    String RESOLUTION = "pref_resolution";
    String VIDEO_QUALITY = "pref_videoQuality";
    String VIDEO_DURATION = "pref_videoDuration";
    String DIRECTORY = "pref_directory";
    String MIN_DAILY_BRIGHTNESS = "pref_minDailyBrightness";
    String MIN_NIGHTLY_BRIGHTNESS = "pref_minNightlyBrightness";
    String MAX_DAILY_BRIGHTNESS = "pref_maxDailyBrightness";
    String MAX_NIGHTLY_BRIGHTNESS = "pref_maxNightlyBrightness";
    String ADJUST_EXPOSURE = "pref_adjustExposure";
    String ENABLE_AUDIO_NOTIFICATIONS = "pref_enableAudioNotifications";
    String SIMULATE_GPS = "pref_simulateGps";
    String SHOW_DEBUG_INFO = "pref_showDebugInfo";
    String RECORD_VIDEO = "pref_recordVideo";
    String ENABLE_RECORD_ANYWAY = "pref_enableRecordAnyway";
    String SHOW_DISCLAIMER_VERSION = "pref_showDisclaimerVersion";
    String SHOW_PURCHASED_VERSION = "pref_showPurchasedVersion";
    String DELETE_OLD_VIDEOS = "pref_deleteOldVideos";
    String DIRECTORY_DIR_LIMIT = "pref_directoryDirLimit";
    String LEAVE_IN_BACKGROUND = "pref_leaveInBackground";
    String BACKGROUND_INDICATION = "pref_backgroundIndication";
    String WARN_ABOUT_CAMERAS = "pref_warnAboutCameras";
    String WARN_ABOUT_SIGNS = "pref_warnAboutSigns";
    String WARN_ABOUT_RECOGNIZED_SIGNS = "pref_warnAboutRecognizedSigns";
    String LOCK_MINI_MAP_NORTH = "pref_lockMiniMapNorth";

    /**
     * These setters take no value, so whatever they store is worked out inside the implementation
     * rather than passed by the caller.
     */
    void setDisclaimerVersion();

    /**
     * Latitude comes before longitude here, while the LON key constants are declared before the
     * LAT ones. Swapping the two doubles still compiles but describes a different point.
     */
    void setCamerasArea(double latitude, double longitude);

    void setFirstCamera(int firstCamera);

    void setBackgroundPanelPosition(int x, int y);

    void setDirectoryLimit(long limit);

    /**
     * Takes the OptOutKey object itself rather than a string. SettingsReader.isOptedOut accepts
     * the same type, and PerformanceMonitor is one implementation, whose getPreferenceKey returns
     * a fixed string.
     */
    void optOut(OptOutKey key);

    void setVoice(String voice);

    /**
     * SettingsReader reads integer collections back through getIntSetSetting as a Set<Integer>. If
     * a list written here is read that way, its order and duplicates cannot be relied on.
     */
    void setIntegerList(String key, Iterable<Integer> list);

    void setDate(String key, Date date);

    void setPurchased(String voiceSlug, boolean isPurchased);

    /**
     * Takes an ArrayList<String>, while SettingsReader.getSupportedResolutions returns a raw
     * ArrayList, so readers get unchecked elements back.
     */
    void setSupportedResolutions(ArrayList<String> resolutions);

    void setNodesTimestamp(Date date);

    void setAudioNotificationsEnabled(boolean isEnabled);

    void setPurchasedVersion();

    void setIntersectionsArea(double latitude, double longitude);

    void setSecondCamera(int secondCamera);

    void setResolution(String resolution);

    /**
     * Generic boolean write by key; SettingsReader.getBooleanSetting and isSetSetting take the
     * same key strings.
     */
    void putBoolean(String key, boolean value);

    void setIntersectionsTimestamp(Date date);

    void setRecordVideo(boolean recordVideo);

    void markAppCrashed();

    void setCityArea(double latitude, double longitude);

    /**
     * Speed limits and allowed speeding are plain ints with no unit in the signature, and
     * SettingsReader returns them as ints too.
     */
    void setSpeedLimitCity(int limitNorm);

    /**
     * SettingsReader.getDelayedSurveyEvent is declared nullable, so readers of this value must
     * handle its absence.
     */
    void setDelayedSurveyEvent(String event);

    void setCityTimestamp(Date date);

    void setLockMiniMapNorth(boolean value);

    void clearDelayedSurveyEvent();

    void setRegionArea(double latitude, double longitude);

    void setSpeedLimitHighway(int limitHw);

    void setLastArea(String area);

    void setRegionsTimestamp(Date date);

    void setLockFullMapNorth(boolean value);

    void saveLastRunTime();

    void setNodesArea(double latitude, double longitude);

    void setAllowedSpeeding(int value);

    void setVideoSharingAccount(String videoSharingAccount);

    void setRulesTimestamp(Date value);

    void setFirstSecondCamera(boolean firstSecondCamera);

    /**
     * The area getters are declared nullable, while the timestamp getters carry no annotation;
     * check the LatLng for null before using it.
     */
    @Nullable
    LatLng getNodesArea();

    void setCamerasTimestamp(Date date);

    void setMetaSignsDownloadedForRegion(int metaSignsDownloadedForRegion);

    void setAppVersion(String appVersion);

    void setPurchasedPremium(boolean value);

    void setNeuronDownloadedForRegion(int regionId);

    void setSelmeMexLanguage(String language);

    void setNeuronDownloadedDate(Date date);

    void setLoadPurchased(boolean value);

    Date getNodesTimestamp();

    @Nullable
    LatLng getIntersectionsArea();

    void setAutoStartNotificationEnabled(boolean isEnabled);

    Date getIntersectionsTimestamp();

    void setAlertPermissionWindowShown(boolean shown);

    @Nullable
    LatLng getCityArea();

    Date getCityTimestamp();

    @Nullable
    LatLng getRegionArea();

    Date getRegionsTimestamp();

    /**
     * Selects the automatic mode without an argument; no setter for any other SpeedLimitMode value
     * is declared here.
     */
    void setSpeedLimitModeAutomatic();

    Date getRulesTimestamp();

    @Nullable
    LatLng getCamerasArea();

    Date getCamerasTimestamp();

}
