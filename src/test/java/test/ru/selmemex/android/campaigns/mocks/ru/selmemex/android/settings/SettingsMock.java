/*
 * Keeps every setting of the app's settings interface in plain hash maps so that tests can run
 * without platform storage. Setters write under fixed "pref_" keys, and getters read the same keys
 * back, returning a per-setting default when the key is absent. Many numeric settings are stored
 * as text and read through getStringInt, which falls back to the default on bad text. Each map
 * area is kept as two decimal strings that are rebuilt into a LatLng only when both are present.
 * Some getters return fixed constants and some setters discard their arguments, so those settings
 * never round-trip. All state lives in the six instance maps, which have no locking, and nothing
 * resets them short of a new instance.
 */
package test.ru.selmemex.android.campaigns.mocks.ru.selmemex.android.settings;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TreeMap;

import org.jetbrains.annotations.Nullable;

import unnamed.AppSettings;
import unnamed.OptOutKey;
import unnamed.SavePolicy;
import unnamed.SpeedLimitMode;

/**
 * In-memory AppSettings with one map per value type. A key in one map is invisible to getters that
 * read another, so a value only round-trips when the setter and getter use the same map.
 */
public class SettingsMock implements AppSettings {
    /**
     * Filled by the boolean setters, putBoolean, optOut and setPurchased; read only through
     * getBoolean.
     */
    private HashMap<String, Boolean> booleanHashMap = new HashMap<>();
    /**
     * Holds plain text and also numbers kept as text (speed limits, allowed speeding, directory
     * limit) and coordinates written by String.valueOf(double); numeric reads go through
     * getStringInt.
     */
    private HashMap<String, String> stringHashMap = new HashMap<>();
    /**
     * Holds the disclaimer and purchased versions, panel position, camera indexes and the
     * meta-signs region id; read through getInt.
     */
    private HashMap<String, Integer> integerHashMap = new HashMap<>();
    /**
     * Mixes units: setDate stores milliseconds since the epoch, while saveLastRunTime stores
     * seconds.
     */
    private HashMap<String, Long> longHashMap = new HashMap<>();
    /**
     * Written only by setIntegerList and read only by getIntSetSetting.
     */
    private HashMap<String, Set<Integer>> integerSetHashMap = new HashMap<>();
    /**
     * Written only by setSupportedResolutions and read only by getSupportedResolutions.
     */
    private HashMap<String, Set<String>> stringSetHashMap = new HashMap<>();

    @Override
    public void setAudioNotificationsEnabled(boolean enable) {
        booleanHashMap.put("pref_enableAudioNotifications", enable);
    }

    @Override
    public void setRecordVideo(boolean enable) {
        booleanHashMap.put("pref_recordVideo", enable);
    }

    @Override
    public void setDisclaimerVersion() {
        integerHashMap.put("pref_showDisclaimerVersion", 0);
    }

    @Override
    public void setPurchased(String voiceSku, boolean purchased) {
        // The key is built from the SKU, so "gold" is stored under "pref_gold_purchased", which is
        // the key isSetSetting rebuilds. Going through putBoolean keeps it in the boolean map.
        putBoolean(String.format("pref_%s_purchased", voiceSku), purchased);
    }

    @Override
    public void setVoice(String voiceSku) {
        stringHashMap.put("pref_voice", voiceSku);
    }

    @Override
    public void setPurchasedVersion() {
        // Writes 0, the same value isPurchasedVersionShown treats as not shown.
        integerHashMap.put("pref_showPurchasedVersion", 0);
    }

    @Override
    public void markAppCrashed() {
        booleanHashMap.put("pref_appCrashedLastTime", true);
    }

    /**
     * Stores seconds, unlike setDate, which stores milliseconds. Only the year, month and day are
     * set; the time of day comes from the current clock, so the value differs between calls. It is
     * never zero, which is all hasAppLastRunTime checks.
     */
    @Override
    public void saveLastRunTime() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(2015, 1, 1);
        // Integer division drops the milliseconds, so the stored value is whole seconds.
        long time = calendar.getTimeInMillis() / 1000L;
        longHashMap.put("pref_appLastRunTime", time);
    }

    /**
     * Stored as text for getStringInt. A limit above Integer.MAX_VALUE (e.g. 3000000000) fails int
     * parsing, and the getter then returns its default of -1.
     */
    @Override
    public void setDirectoryLimit(long limit) {
        stringHashMap.put("pref_directoryDirLimit", String.valueOf(limit));
    }

    @Override
    public void putBoolean(String key, boolean value) {
        // Accepts any key, so a test can use it to set flags that have no dedicated setter here,
        // such as auto-start or opt-out keys.
        booleanHashMap.put(key, value);
    }

    @Override
    public void setBackgroundPanelPosition(int x, int y) {
        // Stored under two separate keys; each getter falls back to 0 on its own if only one is
        // present.
        integerHashMap.put("pref_backgroundPanelX", x);
        integerHashMap.put("pref_backgroundPanelY", y);
    }

    /**
     * Copies into a fresh HashSet: duplicates collapse (1, 1, 2 becomes {1, 2}), and later changes
     * to the source iterable are not seen.
     */
    @Override
    public void setIntegerList(String key, Iterable<Integer> value) {
        Set<Integer> integerSet = new HashSet<>();
        for (Integer integer : value) {
            integerSet.add(integer);
        }

        // Replaces any earlier set for the key entirely rather than merging into it.
        integerSetHashMap.put(key, integerSet);
    }

    @Override
    public void setDate(String key, Date date) {
        // Converts to milliseconds since the epoch; getDateSetting turns the same number back into
        // a Date. A null date throws a NullPointerException here.
        longHashMap.put(key, date.getTime());
    }

    @Override
    @Nullable
    public LatLng getIntersectionsArea() {
        String lon = null;
        // The containsKey check adds nothing for a missing key, since get would also return null;
        // either way a missing coordinate leaves the local null.
        if (stringHashMap.containsKey("pref_intersectionsAreaLon")) {
            lon = stringHashMap.get("pref_intersectionsAreaLon");
        }

        String lat = null;
        if (stringHashMap.containsKey("pref_intersectionsAreaLat")) {
            lat = stringHashMap.get("pref_intersectionsAreaLat");
        }

        LatLng position = null;
        // Both halves are required: if only one coordinate was stored, the method returns null
        // rather than a partial position.
        if (lat != null && lon != null) {
            // LatLng takes latitude first, while the setter takes longitude first.
            position = new LatLng(Double.valueOf(lat), Double.valueOf(lon));
        }
        return position;
    }

    /**
     * The parameter order is longitude, latitude, the reverse of LatLng's constructor.
     */
    @Override
    public void setIntersectionsArea(double longitude, double latitude) {
        // Double text from String.valueOf parses back to the same double, so 37.6 is stored as
        // "37.6" and returns as 37.6.
        stringHashMap.put("pref_intersectionsAreaLon", String.valueOf(longitude));
        stringHashMap.put("pref_intersectionsAreaLat", String.valueOf(latitude));
    }

    @Override
    public Date getIntersectionsTimestamp() {
        // A timestamp that was never set comes back as the epoch, not null.
        return getDateSetting("pref_intersectionsTimestamp");
    }

    @Override
    public void setIntersectionsTimestamp(Date date) {
        // Routes through setDate so the value lands in the long map in milliseconds, the form
        // getDateSetting reads.
        setDate("pref_intersectionsTimestamp", date);
    }

    @Override
    public void setLockMiniMapNorth(boolean lock) {
        booleanHashMap.put("pref_lockMiniMapNorth", lock);
    }

    @Override
    public void setLockFullMapNorth(boolean lock) {
        booleanHashMap.put("pref_lockFullMapNorth", lock);
    }

    @Override
    public void setResolution(String resolution) {
        stringHashMap.put("pref_resolution", resolution);
    }

    @Override
    public void setFirstSecondCamera(boolean camera) {
        booleanHashMap.put("pref_firstSecondCamera", camera);
    }

    @Override
    public void setFirstCamera(int camera) {
        integerHashMap.put("pref_firstCamera", camera);
    }

    @Override
    public void setSecondCamera(int camera) {
        integerHashMap.put("pref_secondCamera", camera);
    }

    @Override
    public void optOut(OptOutKey dialog) {
        // Only ever marks a key as opted out; nothing in this class sets one back to false except
        // putBoolean with the same key.
        booleanHashMap.put(dialog.getPreferenceKey(), true);
    }

    @Override
    public void setDelayedSurveyEvent(String event) {
        stringHashMap.put("pref_delayedSurveyEvent", event);
    }

    /**
     * Maps the key to null rather than removing it. getString then returns that null, which
     * matches the default of getDelayedSurveyEvent.
     */
    @Override
    public void clearDelayedSurveyEvent() {
        stringHashMap.put("pref_delayedSurveyEvent", null);
    }

    @Override
    public void setPurchasedPremium(boolean enable) {
        booleanHashMap.put("pref_purchasedPremium", enable);
    }

    @Override
    public void setLoadPurchased(boolean enable) {
        booleanHashMap.put("pref_loadPurchased", enable);
    }

    @Override
    public void setAutoStartNotificationEnabled(boolean enable) {
        booleanHashMap.put("pref_enableAutoStartNotification", enable);
    }

    @Override
    public boolean isAutoStartOnBoot() {
        // No dedicated setter writes this key, so it stays false unless a test calls putBoolean
        // with it.
        return getBoolean("pref_enableAutoStartOnBoot", false);
    }

    @Override
    public void setSupportedResolutions(ArrayList<String> resolution) {
        // The HashSet copy drops duplicates and the list order; getSupportedResolutions imposes
        // its own order when reading.
        stringSetHashMap.put("pref_supportedResolution", new HashSet<>(resolution));
    }

    @Override
    @Nullable
    public LatLng getNodesArea() {
        String lon = null;
        if (stringHashMap.containsKey("pref_nodesAreaLon")) {
            lon = stringHashMap.get("pref_nodesAreaLon");
        }

        String lat = null;
        if (stringHashMap.containsKey("pref_nodesAreaLat")) {
            lat = stringHashMap.get("pref_nodesAreaLat");
        }

        LatLng position = null;
        if (lat != null && lon != null) {
            // Same rule as the other areas: null unless both latitude and longitude text are
            // present.
            position = new LatLng(Double.valueOf(lat), Double.valueOf(lon));
        }
        return position;
    }

    @Override
    public void setNodesArea(double longitude, double latitude) {
        stringHashMap.put("pref_nodesAreaLon", String.valueOf(longitude));
        stringHashMap.put("pref_nodesAreaLat", String.valueOf(latitude));
    }

    @Override
    public Date getNodesTimestamp() {
        return getDateSetting("pref_nodesTimestamp");
    }

    @Override
    public void setNodesTimestamp(Date date) {
        setDate("pref_nodesTimestamp", date);
    }

    @Override
    public void setCityArea(double longitude, double latitude) {
        stringHashMap.put("pref_cityAreaLon", String.valueOf(longitude));
        stringHashMap.put("pref_cityAreaLat", String.valueOf(latitude));
    }

    @Override
    public void setSpeedLimitModeAutomatic() {
        // Stores the mixed-case text that getSpeedLimitMode upper-cases into the enum constant
        // name.
        stringHashMap.put("pref_speedLimitMode", "Automatic");
    }

    @Override
    public void setLastArea(String city) {
        // Until this is called, getLastArea returns "none".
        stringHashMap.put("pref_lastArea", city);
    }

    @Override
    @Nullable
    public LatLng getCityArea() {
        String lon = null;
        if (stringHashMap.containsKey("pref_cityAreaLon")) {
            lon = stringHashMap.get("pref_cityAreaLon");
        }

        String lat = null;
        if (stringHashMap.containsKey("pref_cityAreaLat")) {
            lat = stringHashMap.get("pref_cityAreaLat");
        }

        LatLng position = null;
        if (lat != null && lon != null) {
            position = new LatLng(Double.valueOf(lat), Double.valueOf(lon));
        }
        return position;
    }

    @Override
    public Date getCityTimestamp() {
        return getDateSetting("pref_cityTimestamp");
    }

    @Override
    public void setCityTimestamp(Date date) {
        setDate("pref_cityTimestamp", date);
    }

    @Override
    public void setRegionArea(double longitude, double latitude) {
        stringHashMap.put("pref_regionAreaLon", String.valueOf(longitude));
        stringHashMap.put("pref_regionAreaLat", String.valueOf(latitude));
    }

    @Override
    @Nullable
    public LatLng getRegionArea() {
        String lon = null;
        if (stringHashMap.containsKey("pref_regionAreaLon")) {
            lon = stringHashMap.get("pref_regionAreaLon");
        }

        String lat = null;
        if (stringHashMap.containsKey("pref_regionAreaLat")) {
            lat = stringHashMap.get("pref_regionAreaLat");
        }

        LatLng position = null;
        if (lat != null && lon != null) {
            position = new LatLng(Double.valueOf(lat), Double.valueOf(lon));
        }
        return position;
    }

    @Override
    public Date getRegionsTimestamp() {
        return getDateSetting("pref_regionsTimestamp");
    }

    @Override
    public void setRegionsTimestamp(Date date) {
        setDate("pref_regionsTimestamp", date);
    }

    @Override
    public void setVideoSharingAccount(String account) {
        stringHashMap.put("pref_videoSharingAccount", account);
    }

    @Override
    public void setAppVersion(String appVersion) {
        stringHashMap.put("pref_appVersion", appVersion);
    }

    @Override
    public void setSelmeMexLanguage(String selmeMexLanguage) {
        stringHashMap.put("pref_selmeMexLanguage", selmeMexLanguage);
    }

    @Override
    public Date getRulesTimestamp() {
        return getDateSetting("pref_rulesTimestamp");
    }

    @Override
    public void setRulesTimestamp(Date date) {
        setDate("pref_rulesTimestamp", date);
    }

    @Nullable
    @Override
    public LatLng getCamerasArea() {
        // Cameras area is never stored, so this is null whatever was passed to setCamerasArea.
        return null;
    }

    /**
     * Discards both coordinates.
     */
    @Override
    public void setCamerasArea(double longitude, double latitude) {

    }

    @Override
    public Date getCamerasTimestamp() {
        // Unlike the other timestamp getters, this returns null rather than the epoch.
        return null;
    }

    /**
     * Discards the date; getCamerasTimestamp does not read it.
     */
    @Override
    public void setCamerasTimestamp(Date date) {

    }

    @Override
    public void setSpeedLimitCity(int speed) {
        // Kept as text so that getSpeedLimitCity parses it back: 50 becomes "50" and then 50.
        stringHashMap.put("pref_speedLimitCity", String.valueOf(speed));
    }

    @Override
    public void setSpeedLimitHighway(int speed) {
        stringHashMap.put("pref_speedLimitHighway", String.valueOf(speed));
    }

    @Override
    public void setAllowedSpeeding(int allowedSpeeding) {
        stringHashMap.put("pref_allowedSpeeding", String.valueOf(allowedSpeeding));
    }

    @Override
    public void setMetaSignsDownloadedForRegion(int regionId) {
        // Read back by getMetaSignsDownloadedForRegion from the same map.
        integerHashMap.put("pref_meta_signs_downloaded_for_region", regionId);
    }

    /**
     * Discards the id; getNeuronDownloadedForRegion always returns 0.
     */
    @Override
    public void setNeuronDownloadedForRegion(int regionId) {

    }

    /**
     * Discards the date; getNeuronDownloadedDate always returns null.
     */
    @Override
    public void setNeuronDownloadedDate(Date date) {

    }

    /**
     * Discards the flag; isAlertPermissionWindow always returns false.
     */
    @Override
    public void setAlertPermissionWindowShown(boolean showDialog) {

    }

    /**
     * A key present with a null value unboxes to a NullPointerException here, and in getInt and
     * getLong.
     */
    private boolean getBoolean(String key, boolean def) {
        return booleanHashMap.containsKey(key) ? booleanHashMap.get(key) : def;
    }

    private String getString(String key, String def) {
        // A key mapped to null returns that null, not def, because containsKey is true;
        // clearDelayedSurveyEvent relies on this.
        return stringHashMap.containsKey(key) ? stringHashMap.get(key) : def;
    }

    private int getInt(String key, int def) {
        // Same null-unboxing rule as getBoolean for a key present with a null value.
        return integerHashMap.containsKey(key) ? integerHashMap.get(key) : def;
    }

    private long getLong(String key, long def) {
        return longHashMap.containsKey(key) ? longHashMap.get(key) : def;
    }

    private Set<String> getStringSet(String key, Set<String> def) {
        // Returns the stored set itself, or def when the key is absent.
        return stringSetHashMap.containsKey(key) ? stringSetHashMap.get(key) : def;
    }

    @Override
    public int getMinDailyBrightness() {
        // No setter here writes the brightness keys, so the defaults apply unless a value is put
        // into the string map.
        return getStringInt("pref_minDailyBrightness", 50);
    }

    @Override
    public int getMaxDailyBrightness() {
        return getStringInt("pref_maxDailyBrightness", 80);
    }

    @Override
    public int getMinNightlyBrightness() {
        return getStringInt("pref_minNightlyBrightness", 20);
    }

    @Override
    public int getMaxNightlyBrightness() {
        return getStringInt("pref_maxNightlyBrightness", 50);
    }

    @Override
    public boolean isSimulateGps() {
        return getBoolean("pref_simulateGps", false);
    }

    @Override
    public boolean isShowDebugInfo() {
        return getBoolean("pref_showDebugInfo", false);
    }

    /**
     * Returns def when the key is absent, mapped to null, or not a valid int. For example, "abc"
     * or "3000000000" gives def.
     */
    @Override
    public int getIntSetting(String key, int def) {
        return getStringInt(key, def);
    }

    private int getStringInt(String key, int def) {
        String str = null;
        if (stringHashMap.containsKey(key)) {
            str = stringHashMap.get(key);
        }

        // Starting from def lets a missing key, a null value and failed parsing all end on the
        // same fallback.
        int value = def;
        if (str != null) {
            try {
                // parseInt accepts a leading sign but not spaces, so "+5" gives 5 while " 5"
                // leaves def.
                value = Integer.parseInt(str);
            } catch (NumberFormatException ignored) {
            }
        }
        return value;
    }

    @Override
    public String getResolution() {
        // The default has the "WxH" shape that the width and height getters split on.
        return getString("pref_resolution", "1280x720");
    }

    @Override
    public boolean isFirstSecondCamera() {
        return false;
    }

    @Override
    public int getFirstCamera() {
        return 0;
    }

    @Override
    public int getSecondCamera() {
        return 0;
    }

    @Override
    public int getResolutionWidth() {
        // "1280x720" splits into "1280" and "720". A value without an "x" throws on the height
        // index.
        return Integer.parseInt(getResolution().split("x")[0]);
    }

    @Override
    public int getResolutionHeight() {
        // Index 1 is the height, so "1280x720" yields 720.
        return Integer.parseInt(getResolution().split("x")[1]);
    }

    /**
     * Anything other than "Low" or "Medium", including unknown text, gives the highest factor,
     * 1.4.
     */
    @Override
    public float getVideoQuality() {
        float f;

        // With nothing stored, the default "Medium" gives a factor of 1.0.
        String videoQuality = getString("pref_videoQuality", "Medium");
        switch (videoQuality) {
            case "Low":
                f = 0.6f;
                break;
            case "Medium":
                f = 1.0f;
                break;
            default:
                f = 1.4f;
        }
        return f;
    }

    @Override
    public int getManuallyVideoBitrate() {
        // Stored as text like the other numeric settings; missing or bad text gives 1400000.
        return getStringInt("pref_manually_video_bitrate", 1400000);
    }

    @Override
    public boolean isManuallyVideoQuality() {
        return false;
    }

    @Override
    public int getVideoDuration() {
        int duration;
        try {
            // getStringInt already turns missing or unparsable text into 60, so "abc" yields 60
            // from that call.
            duration = getStringInt("pref_videoDuration", 60);
        } catch (NumberFormatException e) {
            duration = 60;
            e.printStackTrace();
        }

        return duration;
    }

    @Override
    public String getStringSetting(String defaultDirectory) {
        // The parameter is both the fallback for a missing "pref_directory" key and the result for
        // an empty stored path.
        String preferencesDirectory = getString("pref_directory", defaultDirectory);
        // An empty stored path falls back to the caller's default just as a missing key does.
        if (preferencesDirectory.length() <= 0) {
            preferencesDirectory = defaultDirectory;
        }
        return preferencesDirectory;
    }

    @Override
    public boolean isAudioNotificationsEnabled() {
        // Defaults to true, so audio notifications count as on until
        // setAudioNotificationsEnabled(false).
        return getBoolean("pref_enableAudioNotifications", true);
    }

    @Override
    public boolean isRecordingEnabled() {
        return getBoolean("pref_recordVideo", false);
    }

    @Override
    public boolean isAdjustExposure() {
        return getBoolean("pref_adjustExposure", true);
    }

    @Override
    public boolean isDisclaimerShown() {
        // setDisclaimerVersion writes 0 and the default is 0, so with this class's own setters, the
        // result is always false.
        int disclaimerShowVersion = getInt("pref_showDisclaimerVersion", 0);
        return disclaimerShowVersion != 0;
    }

    @Override
    public boolean isPurchasedVersionShown() {
        // setPurchasedVersion stores 0, so with this class's own setters the result is false.
        int purchasedShowVersion = getInt("pref_showPurchasedVersion", 0);
        return purchasedShowVersion != 0;
    }

    @Override
    public int getDirectoryDirLimit() {
        // -1 marks the limit as unset; the setter's text form is parsed back here.
        return getStringInt("pref_directoryDirLimit", -1);
    }

    @Override
    public int getBatteryMinLevel() {
        return getStringInt("pref_batteryMinLevel", 20);
    }

    /**
     * Unrecognised text maps to MAX rather than failing.
     */
    @Override
    public SavePolicy getBatterySaveMode() {
        SavePolicy batterySaveMode;
        // With nothing stored, the default "Standard" maps to STANDARD.
        String valuePref = getString("pref_batterySaveMode", "Standard");
        switch (valuePref) {
            case "Off":
                batterySaveMode = SavePolicy.OFF;
                break;
            case "Min":
                batterySaveMode = SavePolicy.MIN;
                break;
            case "Standard":
                batterySaveMode = SavePolicy.STANDARD;
                break;
            default:
                batterySaveMode = SavePolicy.MAX;
        }
        return batterySaveMode;
    }

    @Override
    public boolean isDeleteOldVideos() {
        return getBoolean("pref_deleteOldVideos", true);
    }

    @Override
    public boolean isAppCrashedLastTime() {
        return getBoolean("pref_appCrashedLastTime", false);
    }

    @Override
    public boolean isLeaveInBackground() {
        return getBoolean("pref_leaveInBackground", true);
    }

    @Override
    public boolean isBackgroundIndication() {
        return getBoolean("pref_backgroundIndication", true);
    }

    @Override
    public boolean hasAppLastRunTime() {
        // Zero stands for never saved; saveLastRunTime always writes a nonzero count of seconds.
        long lastRunTime = getLong("pref_appLastRunTime", 0L);
        return lastRunTime != 0;
    }

    @Override
    public boolean isWarnAboutCameras() {
        return getBoolean("pref_warnAboutCameras", true);
    }

    @Override
    public boolean isWarnAboutSigns() {
        return getBoolean("pref_warnAboutSigns", true);
    }

    @Override
    public boolean isWarnAboutRecognizedSigns() {
        return getBoolean("pref_warnAboutRecognizedSigns", true);
    }

    @Override
    public boolean isLockMiniMapNorth() {
        return getBoolean("pref_lockMiniMapNorth", false);
    }

    @Override
    public boolean isLockFullMapNorth() {
        return getBoolean("pref_lockFullMapNorth", false);
    }

    @Override
    public SpeedLimitMode getSpeedLimitMode() {
        // The default text matches what setSpeedLimitModeAutomatic writes, so both give AUTOMATIC.
        String mode = getString("pref_speedLimitMode", "Automatic");
        // The fixed locale keeps case mapping independent of the device locale; the Turkish
        // dotless i would otherwise break constants containing "I". "Automatic" becomes AUTOMATIC.
        // A name with no matching constant makes valueOf throw IllegalArgumentException.
        return SpeedLimitMode.valueOf(mode.toUpperCase(Locale.ENGLISH));
    }

    @Override
    public boolean isMiniMapEnabled() {
        return getBoolean("pref_enableMiniMap", true);
    }

    @Override
    public int getSpeedLimitCity() {
        // Parses the text written by setSpeedLimitCity; 60 when unset.
        return getStringInt("pref_speedLimitCity", 60);
    }

    @Override
    public int getSpeedLimitHighway() {
        // Parses the text written by setSpeedLimitHighway; 90 when unset.
        return getStringInt("pref_speedLimitHighway", 90);
    }

    @Override
    public int getAllowedSpeeding() {
        // Parses the text written by setAllowedSpeeding; 10 when unset.
        return getStringInt("pref_allowedSpeeding", 10);
    }

    @Override
    public int getWarningsVolume() {
        return getStringInt("pref_warningsVolume", 100);
    }

    @Override
    public boolean isVideoRendererText() {
        return getBoolean("pref_enableVideoRendererText", true);
    }

    @Override
    public boolean isVideoRendererSigns() {
        return getBoolean("pref_enableVideoRendererSigns", true);
    }

    @Override
    public int getBackgroundPanelX() {
        return getInt("pref_backgroundPanelX", 0);
    }

    @Override
    public int getBackgroundPanelY() {
        return getInt("pref_backgroundPanelY", 0);
    }

    @Override
    public boolean isOptedOut(OptOutKey optOut) {
        // Reads the same key that optOut writes, so an opt-out is seen here as true.
        return getBoolean(optOut.getPreferenceKey(), false);
    }

    @Override
    public int getVideoFps() {
        return getStringInt("pref_videoFps", 30);
    }

    @Override
    public String getFocus() {
        return getString("pref_focus", "default");
    }

    @Override
    public boolean isRecognizerEnabled() {
        return getBoolean("pref_recognizerEnabled", true);
    }

    @Override
    public boolean isAutoStartNotification() {
        // Reads the key that setAutoStartNotificationEnabled writes; unset means true.
        return getBoolean("pref_enableAutoStartNotification", true);
    }

    @Override
    public boolean isAutoStartAny() {
        // True if either flag is set. Both default to true, so an empty store returns true.
        return isAutoStart() || isAutoStartNotification();
    }

    @Override
    public boolean isAutoStart() {
        // No dedicated setter writes this key; only putBoolean can change the true default.
        return getBoolean("pref_enableAutoStart", true);
    }

    @Override
    public boolean isStartInBackground() {
        return getBoolean("pref_startInBackground", false);
    }

    @Override
    public boolean isAutoStartDraradexEnabled() {
        // This and the following Draradex getters return fixed values and never consult the maps.
        return false;
    }

    @Override
    public boolean isAutoOffDraradexEnabled() {
        return false;
    }

    @Override
    public boolean isNeedChargeToStartDraradex() {
        return true;
    }

    @Override
    public boolean isNeedChargeToOffDraradex() {
        return true;
    }

    @Override
    public boolean isRunFullModeDraradex() {
        return false;
    }

    @Override
    public int getDraradexStartAccuracy() {
        return 70;
    }

    @Override
    public int getDraradexOffAccuracy() {
        return 70;
    }

    @Override
    public int getDraradexStartBatteryLevel() {
        return 10;
    }

    @Override
    public boolean isOnlyLandscapeAutoStart() {
        return false;
    }

    @Override
    public boolean isLogToFile() {
        return getBoolean("pref_logToFile", false);
    }

    @Override
    public boolean isFloatPanelEnabled() {
        return getBoolean("pref_enableFloatPanel", true);
    }

    @Override
    public boolean isAudioRecordEnabled() {
        return getBoolean("pref_enableAudioRecord", true);
    }

    @Override
    public boolean isRotateVideo() {
        return getBoolean("pref_enableRotateVideo", false);
    }

    @Override
    public String getLastArea() {
        return getString("pref_lastArea", "none");
    }

    @Override
    @Nullable
    public String getDelayedSurveyEvent() {
        // A null default means both an unset key and a cleared one yield null.
        return getString("pref_delayedSurveyEvent", null);
    }

    @Override
    public boolean isPurchasedPremium() {
        return getBoolean("pref_purchasedPremium", false);
    }

    @Override
    public boolean isLoadPurchased() {
        return getBoolean("pref_loadPurchased", false);
    }

    /**
     * The set must have been stored first; otherwise rawResolutions is null and the loop throws a
     * NullPointerException.
     */
    @Override
    public ArrayList getSupportedResolutions() {
        Set<String> rawResolutions = getStringSet("pref_supportedResolution", null);
        // Reverse key order puts the largest resolution first.
        TreeMap<Integer, String> map = new TreeMap<>(Collections.reverseOrder());
        // Each entry must be "WxH" text; a value without an "x" fails on index 1.
        for (String resolution : rawResolutions) {
            String[] values = resolution.split("x");
            int x = Integer.valueOf(values[0]);
            int y = Integer.valueOf(values[1]);
            // Orders by width, then height. For example, "1920x1080" gives 19201080 and "1280x720"
            // gives 12800720. Heights must stay below 10000 for the ordering to hold; equal
            // weights keep only the last string put.
            int weight = x * 10000 + y;
            map.put(weight, resolution);
        }
        // The values come out in descending weight, so {"1280x720", "1920x1080"} returns
        // ["1920x1080", "1280x720"].
        return new ArrayList<>(map.values());
    }

    @Override
    public String getVideoSharingAccount() {
        return getString("pref_videoSharingAccount", "");
    }

    @Override
    public String getVideoSharingAccess() {
        return getString("pref_videoSharingAccess", "public");
    }

    /**
     * A missing key gives the epoch, Date(0), never null.
     */
    @Override
    public Date getDateSetting(String key) {
        // A missing key reads as 0, which getDateSetting turns into the epoch.
        long milliseconds = getLong(key, 0);

        return new Date(milliseconds);
    }

    @Override
    public boolean getBooleanSetting(String key) {
        // Missing keys read as false.
        return getBoolean(key, false);
    }

    /**
     * Returns the stored set itself, or null if the key was never put.
     */
    @Override
    public Set<Integer> getIntSetSetting(String key) {
        return integerSetHashMap.get(key);
    }

    @Override
    public float getGValueToSaveVideo() {
        // Unparsable or null text leaves the 2.0 default, because any exception is swallowed.
        float value = 2.0f;
        try {
            // The text default matches the initial value, so an unset key also yields 2.0.
            value = Float.parseFloat(getString("pref_gValueToSaveVideo", "2.0"));
        } catch (Exception ignored) {
        }
        return value;
    }

    @Override
    public String getAppVersion() {
        return getString("pref_appVersion", "missing");
    }

    @Override
    public String getServerUrl(String defaultUrl) {
        // The caller's URL is returned unless "pref_serverUrl" was put into the string map.
        return getString("pref_serverUrl", defaultUrl);
    }

    @Override
    public String getSelmeMexLanguage() {
        return getString("pref_selmeMexLanguage", "");
    }

    @Override
    public boolean isAlertPermissionWindow() {
        return false;
    }

    @Override
    public SpeedSource getSpeedSource() {
        // No method here writes this key into the integer map, so with this class's own methods
        // the result is always the first constant.
        int source = getInt("pref_speedLimitRulesSource", 0);
        // The stored int is used as an ordinal. The default 0 selects the first constant; a value
        // outside the range of values() throws ArrayIndexOutOfBoundsException.
        return SpeedSource.values()[source];
    }

    @Override
    public String getVoice() {
        return getString("pref_voice", "");
    }

    /**
     * The key must be built with the same format as in setPurchased. A null SKU formats as
     * "pref_null_purchased".
     */
    @Override
    public boolean isSetSetting(String voiceSku) {
        return getBoolean(String.format("pref_%s_purchased", voiceSku), false);
    }

    @Override
    public int getMetaSignsDownloadedForRegion() {
        // 0 until setMetaSignsDownloadedForRegion is called.
        return getInt("pref_meta_signs_downloaded_for_region", 0);
    }

    @Override
    public int getNeuronDownloadedForRegion() {
        // Fixed 0, matching the setter that discards its region id.
        return 0;
    }

    @Override
    public Date getNeuronDownloadedDate() {
        // Fixed null, matching the setter that discards its date.
        return null;
    }
}
