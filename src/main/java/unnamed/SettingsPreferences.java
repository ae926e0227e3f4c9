/*
 * Writes app settings into the SharedPreferences supplied by SettingsReaderImpl and reads some of
 * them back. Every setter ends in one of the put helpers. Each helper opens an editor, writes a
 * single key, commits synchronously and logs a Crashlytics message instead of throwing when the
 * commit fails. Each map area is kept as two string keys, longitude and latitude, and read back as
 * a nullable LatLng. Date values are kept as long epoch milliseconds. Many numeric settings are
 * stored as decimal strings rather than numbers, so readers of those keys must parse them.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import javax.inject.Inject;

import org.jetbrains.annotations.Nullable;

public class SettingsPreferences extends SettingsReaderImpl implements AppSettings {
    /**
     * Category label passed to Logger when an opt-out is recorded.
     */
    private static final String SETTINGS_CATEGORY = "Settings";

    @Inject
    public SettingsPreferences(final Context context) {
        super(context);
    }

    public void registerPreferenceListener(
            final SharedPreferences.OnSharedPreferenceChangeListener listener
    ) {
        // The listener fires once per committed key, so a setter that writes two keys notifies it
        // twice. Android keeps only a weak reference to registered listeners, so the caller must
        // hold on to the listener itself.
        getSharedPreferences().registerOnSharedPreferenceChangeListener(listener);
    }

    public void initDefaultValues(final Context context) {
        // With readAgain false, defaults from the preferences XML are applied only if this has
        // never run before for the app. Defaults never overwrite values that are already stored.
        PreferenceManager.setDefaultValues(context, ru.selmemex.android.R.xml.preferences, false);
    }

    @Override
    public void setAudioNotificationsEnabled(boolean isEnabled) {
        putBoolean("pref_enableAudioNotifications", isEnabled);
    }

    @Override
    public void setPurchased(final String type, final boolean isPurchased) {
        // The key is built from the type; for example, type "abc" gives "pref_abc_purchased".
        putBoolean(String.format("pref_%s_purchased", type), isPurchased);
    }

    @Override
    public void setRecordVideo(final boolean isRecordVideo) {
        putBoolean("pref_recordVideo", isRecordVideo);
    }

    /** Whether the user switched recording on (pref_recordVideo, written by setRecordVideo). */
    public boolean isRecordVideo() {
        return getBooleanSetting("pref_recordVideo");
    }

    @Override
    public void setDisclaimerVersion() {
        // Stores the constant 3, not a value supplied by the caller.
        putInt("pref_showDisclaimerVersion", 3);
    }

    @Override
    public void setPurchasedVersion() {
        // Stores the constant 2, not a value supplied by the caller.
        putInt("pref_showPurchasedVersion", 2);
    }

    @Override
    public void markAppCrashed() {
        putBoolean("pref_appCrashedLastTime", true);
    }

    @Override
    public void saveLastRunTime() {
        // Stores seconds since the epoch, unlike setDate, which stores milliseconds; a clock
        // reading of 12,345 ms is saved as 12.
        putLong("pref_appLastRunTime", System.currentTimeMillis() / 1000);
    }

    @Override
    public void setDirectoryLimit(final long limit) {
        // Stored as a string, so 500 becomes "500". PreferenceScreenSetup sets up the seek bar for
        // this same key.
        putString("pref_directoryDirLimit", String.valueOf(limit));
    }

    @Override
    public void putBoolean(final String key, final boolean value) {
        final SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putBoolean(key, value);
        // commit reports failure by returning false. The failure is only logged, so the caller
        // carries on as if the value had been stored.
        if (!editor.commit()) {
            Crashlytics.log(key + " changes commit failed");
        }
    }

    @Override
    public void setBackgroundPanelPosition(final int x, final int y) {
        // Two separate commits, so a registered listener sees the X change before Y is written.
        putInt("pref_backgroundPanelX", x);
        putInt("pref_backgroundPanelY", y);
    }

    private void putInt(final String key, final int value) {
        final SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putInt(key, value);
        if (!editor.commit()) {
            Crashlytics.log(key + " changes commit failed");
        }
    }

    private void putLong(final String key, final long value) {
        final SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putLong(key, value);
        if (!editor.commit()) {
            Crashlytics.log(key + " changes commit failed");
        }
    }

    /**
     * A null value removes the key instead of storing null, which clearDelayedSurveyEvent relies
     * on.
     */
    private void putString(final String key, final String value) {
        final SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putString(key, value);
        if (!editor.commit()) {
            Crashlytics.log(key + " changes commit failed");
        }
    }

    private void putStringSet(final String key, final Set<String> value) {
        final SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putStringSet(key, value);
        if (!editor.commit()) {
            Crashlytics.log(key + " changes commit failed");
        }
    }

    @Override
    public void setIntegerList(final String key, final Iterable<Integer> value) {
        // Each number is followed by a comma, so [1, 2, 3] is stored as "1,2,3," and an empty list
        // as "".
        final StringBuilder stringBuilder = new StringBuilder();
        for (final Integer i : value) {
            stringBuilder.append(i).append(",");
        }
        putString(key, stringBuilder.toString());
    }

    @Override
    public void setDate(final String key, final Date date) {
        // Stores epoch milliseconds from Date.getTime; a null date throws a NullPointerException
        // here.
        putLong(key, date.getTime());
    }

    @Override
    public void setLockMiniMapNorth(final boolean isLock) {
        putBoolean("pref_lockMiniMapNorth", isLock);
    }

    @Override
    public void setLockFullMapNorth(final boolean isLock) {
        putBoolean("pref_lockFullMapNorth", isLock);
    }

    @Override
    public void setResolution(final String resolution) {
        putString("pref_resolution", resolution);
    }

    @Override
    public void setFirstSecondCamera(final boolean enabled) {
        putBoolean("pref_firstSecondCamera", enabled);
    }

    @Override
    public void setFirstCamera(final int camera) {
        putInt("pref_firstCamera", camera);
    }

    @Override
    public void setSecondCamera(final int camera) {
        putInt("pref_secondCamera", camera);
    }

    @Override
    public void optOut(final OptOutKey optOutKey) {
        // Logs the preference key first, then sets that key to true.
        Logger.getInstance().info(SETTINGS_CATEGORY, "Opt out " + optOutKey.getPreferenceKey());
        putBoolean(optOutKey.getPreferenceKey(), true);
    }

    @Override
    public void setDelayedSurveyEvent(final String delayedSurveyEvent) {
        putString("pref_delayedSurveyEvent", delayedSurveyEvent);
    }

    @Override
    public void clearDelayedSurveyEvent() {
        // Passing null removes the stored event entirely.
        putString("pref_delayedSurveyEvent", null);
    }

    @Override
    public void setPurchasedPremium(final boolean isPremium) {
        putBoolean("pref_purchasedPremium", isPremium);
    }

    @Override
    public void setLoadPurchased(final boolean isPremium) {
        putBoolean("pref_loadPurchased", isPremium);
    }

    @Override
    public void setVoice(String voice) {
        putString("pref_voice", voice);
    }

    @Override
    public void setAutoStartNotificationEnabled(final boolean isEnabled) {
        putBoolean("pref_enableAutoStartNotification", isEnabled);
    }

    @Override
    public void setSupportedResolutions(final ArrayList<String> supportedResolutions) {
        // Copying into a HashSet drops duplicates and order. ["640x480", "640x480", "1280x720"] is
        // stored as two entries in no fixed order, and the stored set is detached from the
        // caller's list.
        putStringSet("pref_supportedResolution", new HashSet<>(supportedResolutions));
    }

    @Override
    public void setCityArea(final double lon, final double lat) {
        // Each coordinate gets its own commit. If one fails, only one key exists and getCityArea
        // returns null.
        putString("pref_cityAreaLon", String.valueOf(lon));
        putString("pref_cityAreaLat", String.valueOf(lat));
    }

    @Override
    public @Nullable
    LatLng getNodesArea() {
        // Setters take longitude first but LatLng takes latitude first, so the values are swapped
        // here. setNodesArea(37.6, 55.7) is read back as LatLng(55.7, 37.6).
        String lon = getSharedPreferences().getString("pref_nodesAreaLon", null);
        String lat = getSharedPreferences().getString("pref_nodesAreaLat", null);
        // Returns null unless both halves are stored. The strings come from
        // String.valueOf(double), so Double.valueOf parses them back to the same value.
        if (lat != null && lon != null) {
            return new LatLng(Double.valueOf(lat), Double.valueOf(lon));
        }
        return null;
    }

    @Override
    public void setNodesArea(double lon, double lat) {
        putString("pref_nodesAreaLon", String.valueOf(lon));
        putString("pref_nodesAreaLat", String.valueOf(lat));
    }

    @Override
    public Date getNodesTimestamp() {
        // getDateSetting from the base class reads the key that setNodesTimestamp writes through
        // setDate.
        return getDateSetting("pref_nodesTimestamp");
    }

    @Override
    public void setNodesTimestamp(Date timestamp) {
        setDate("pref_nodesTimestamp", timestamp);
    }

    @Override
    public @Nullable
    LatLng getIntersectionsArea() {
        // Same two-key pattern as getNodesArea, with latitude placed first in the LatLng.
        String lon = getSharedPreferences().getString("pref_intersectionsAreaLon", null);
        String lat = getSharedPreferences().getString("pref_intersectionsAreaLat", null);
        if (lat != null && lon != null) {
            return new LatLng(Double.valueOf(lat), Double.valueOf(lon));
        }
        return null;
    }

    @Override
    public void setIntersectionsArea(double lon, double lat) {
        putString("pref_intersectionsAreaLon", String.valueOf(lon));
        putString("pref_intersectionsAreaLat", String.valueOf(lat));
    }

    @Override
    public Date getIntersectionsTimestamp() {
        return getDateSetting("pref_intersectionsTimestamp");
    }

    @Override
    public void setIntersectionsTimestamp(Date timestamp) {
        setDate("pref_intersectionsTimestamp", timestamp);
    }

    @Override
    public @Nullable
    LatLng getCityArea() {
        // Same two-key read as the other areas; the keys are written by setCityArea.
        String lon = getSharedPreferences().getString("pref_cityAreaLon", null);
        String lat = getSharedPreferences().getString("pref_cityAreaLat", null);
        if (lat != null && lon != null) {
            return new LatLng(Double.valueOf(lat), Double.valueOf(lon));
        }
        return null;
    }

    @Override
    public Date getCityTimestamp() {
        return getDateSetting("pref_cityTimestamp");
    }

    @Override
    public void setCityTimestamp(Date timestamp) {
        setDate("pref_cityTimestamp", timestamp);
    }

    @Override
    public @Nullable
    LatLng getCamerasArea() {
        // Same two-key read; the keys are written by setCamerasArea.
        String lon = getSharedPreferences().getString("pref_camerasAreaLon", null);
        String lat = getSharedPreferences().getString("pref_camerasAreaLat", null);
        if (lat != null && lon != null) {
            return new LatLng(Double.valueOf(lat), Double.valueOf(lon));
        }
        return null;
    }

    @Override
    public void setCamerasArea(double lon, double lat) {
        putString("pref_camerasAreaLon", String.valueOf(lon));
        putString("pref_camerasAreaLat", String.valueOf(lat));
    }

    @Override
    public Date getCamerasTimestamp() {
        return getDateSetting("pref_camerasTimestamp");
    }

    @Override
    public void setCamerasTimestamp(Date timestamp) {
        setDate("pref_camerasTimestamp", timestamp);
    }

    @Override
    public void setRegionArea(double lon, double lat) {
        putString("pref_regionAreaLon", String.valueOf(lon));
        putString("pref_regionAreaLat", String.valueOf(lat));
    }

    @Override
    public @Nullable
    LatLng getRegionArea() {
        // Same two-key read; the keys are written by setRegionArea.
        String lon = getSharedPreferences().getString("pref_regionAreaLon", null);
        String lat = getSharedPreferences().getString("pref_regionAreaLat", null);
        if (lat != null && lon != null) {
            return new LatLng(Double.valueOf(lat), Double.valueOf(lon));
        }
        return null;
    }

    @Override
    public Date getRegionsTimestamp() {
        return getDateSetting("pref_regionsTimestamp");
    }

    @Override
    public void setRegionsTimestamp(Date timestamp) {
        setDate("pref_regionsTimestamp", timestamp);
    }

    @Override
    public void setSpeedLimitModeAutomatic() {
        // Writes the literal string "Automatic", the only mode value this class sets.
        putString("pref_speedLimitMode", "Automatic");
    }

    @Override
    public void setLastArea(final String value) {
        putString("pref_lastArea", value);
    }

    @Override
    public void setVideoSharingAccount(final String value) {
        putString("pref_videoSharingAccount", value);
    }

    @Override
    public void setAppVersion(String value) {
        putString("pref_appVersion", value);
    }

    @Override
    public void setSelmeMexLanguage(String value) {
        putString("pref_selmeMexLanguage", value);
    }

    public void setBrightnessLevel(String value) {
        putString("pref_brightnessLevel", value);
    }

    @Override
    public Date getRulesTimestamp() {
        return getDateSetting("pref_rulesTimestamp");
    }

    @Override
    public void setRulesTimestamp(Date timestamp) {
        setDate("pref_rulesTimestamp", timestamp);
    }

    @Override
    public void setSpeedLimitCity(int value) {
        // Stored as a decimal string, so 60 becomes "60"; the other int settings below are stored
        // the same way.
        putString("pref_speedLimitCity", String.valueOf(value));
    }

    @Override
    public void setSpeedLimitHighway(int value) {
        putString("pref_speedLimitHighway", String.valueOf(value));
    }

    @Override
    public void setAllowedSpeeding(int value) {
        putString("pref_allowedSpeeding", String.valueOf(value));
    }

    @Override
    public void setMetaSignsDownloadedForRegion(int value) {
        putString("pref_meta_signs_downloaded_for_region", String.valueOf(value));
    }

    @Override
    public void setNeuronDownloadedForRegion(int downloadedForRegion) {
        putString("pref_neuron_downloaded_for_region", String.valueOf(downloadedForRegion));
    }

    @Override
    public void setNeuronDownloadedDate(Date date) {
        // Stored as epoch milliseconds through setDate.
        setDate("pref_neuron_downloaded_date", date);
    }

    @Override
    public void setAlertPermissionWindowShown(boolean alertPermissionWindowShown) {
        putBoolean("pref_showAlertPermissionWindow", alertPermissionWindowShown);
    }
}
