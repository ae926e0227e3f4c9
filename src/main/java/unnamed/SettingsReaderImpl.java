/*
 * Implements SettingsReader as a read-only layer over the default SharedPreferences. Each getter
 * reads one key and supplies a default, usually taken from app resources through the stored
 * Context. Most numeric values are stored as strings and go through getIntSetting, which falls
 * back to the default when the text does not parse. A few keys hold real ints, longs, booleans or
 * string sets and are read with the matching typed getter. Text labels such as video quality or
 * battery mode are mapped to numbers or enums, with a fallback for unknown text. Nothing is
 * cached, so every call sees the latest stored value.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeMap;

import org.jetbrains.annotations.Nullable;

import ru.selmemex.android.R;

/**
 * Reads the settings from the default shared preferences; SettingsPreferences adds the writes.
 */
public class SettingsReaderImpl implements SettingsReader {
	/**
	 * All four brightness bounds are read as text through getIntSetting, so whatever writes them
	 * must store strings; a stored int would make getString throw.
	 */
	public static final String KEY_MIN_DAILY_BRIGHTNESS = "pref_minDailyBrightness";
	public static final String KEY_MAX_DAILY_BRIGHTNESS = "pref_maxDailyBrightness";
	public static final String KEY_MIN_NIGHTLY_BRIGHTNESS = "pref_minNightlyBrightness";
	public static final String KEY_MAX_NIGHTLY_BRIGHTNESS = "pref_maxNightlyBrightness";

	public static final String KEY_ADJUST_EXPOSURE = "pref_adjustExposure";

	/**
	 * These two keys hold real ints compared against fixed numbers in isDisclaimerShown and
	 * isPurchasedVersionShown, so they must be written with putInt.
	 */
	public static final String KEY_SHOW_DISCLAIMER_VERSION = "pref_showDisclaimerVersion";
	public static final String KEY_SHOW_PURCHASED_VERSION = "pref_showPurchasedVersion";

	public static final String KEY_RECOGNIZER_ENABLED = "pref_recognizerEnabled";

	/**
	 * Holds a "WIDTHxHEIGHT" string that getResolutionWidth and getResolutionHeight split on 'x'.
	 */
	public static final String KEY_RESOLUTION = "pref_resolution";

	/**
	 * Every getter reads from this on each call and nothing is copied into fields, so a value
	 * written through the same default preferences is seen at once.
	 */
	private final SharedPreferences preferences;
	/**
	 * Used only for resource lookups of default values.
	 */
	private final Context context;

	/**
	 * Guice supplies the Context; it is stored as given and used for every resource default below.
	 */
	@Inject
	public SettingsReaderImpl(Context context) {
		// This is the app-wide default preferences file, so it holds the same values as any other
		// code that calls getDefaultSharedPreferences with this context.
		this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
		this.context = context;
	}

	/**
	 * Returns the same instance the getters read, for callers that need direct access beyond the
	 * SettingsReader methods.
	 */
	public SharedPreferences getSharedPreferences() {
		return preferences;
	}

	@Override
	public int getMinDailyBrightness() {
		// Each call reads the resource default again as well as the preference, so for an unset
		// key the default follows the current resource configuration.
		return getIntSetting(KEY_MIN_DAILY_BRIGHTNESS, context.getResources().getInteger(R.integer.pref_minDailyBrightnessDefault));
	}

	@Override
	public int getMaxDailyBrightness() {
		return getIntSetting(KEY_MAX_DAILY_BRIGHTNESS, context.getResources().getInteger(R.integer.pref_maxDailyBrightnessDefault));
	}

	@Override
	public int getMinNightlyBrightness() {
		return getIntSetting(KEY_MIN_NIGHTLY_BRIGHTNESS, context.getResources().getInteger(R.integer.pref_minNightlyBrightnessDefault));
	}

	@Override
	public int getMaxNightlyBrightness() {
		return getIntSetting(KEY_MAX_NIGHTLY_BRIGHTNESS, context.getResources().getInteger(R.integer.pref_maxNightlyBrightnessDefault));
	}

	/**
	 * The keys below are private, so outside this class their values can only be reached through
	 * the getters.
	 */
	private static final String KEY_DRARADEX_START_ACCURACY = "pref_draradexStartAccuracy";
	private static final String KEY_DRARADEX_OFF_ACCURACY = "pref_draradexOffAccuracy";
	private static final String KEY_ENABLE_AUTO_START_DRARADEX = "pref_enableAutoStartDraradex";
	private static final String KEY_ENABLE_AUTO_OFF_DRARADEX = "pref_enableAutoOffDraradex";
	private static final String KEY_FIRST_SECOND_CAMERA = "pref_firstSecondCamera";
	private static final String KEY_FIRST_CAMERA = "pref_firstCamera";
	private static final String KEY_SECOND_CAMERA = "pref_secondCamera";
	private static final String KEY_SIMULATE_GPS = "pref_simulateGps";

	private static final String KEY_NEED_CHARGE_TO_START_DRARADEX = "pref_needChargeToStartDraradex";
	private static final String KEY_NEED_CHARGE_TO_OFF_DRARADEX = "pref_needChargeToOffDraradex";
	private static final String KEY_RUN_FULL_MODE_DRARADEX = "pref_runFullModeDraradex";

	private static final String KEY_ONLY_LANDSCAPE_AUTO_START = "pref_onlyLandscapeAutoStart";

	private static final String KEY_DRARADEX_START_BATTERY_LEVEL = "pref_draradexStartBatteryLevel";
	private static final String KEY_SHOW_DEBUG_INFO = "pref_showDebugInfo";

	@Override
	public boolean isSimulateGps() {
		return preferences.getBoolean(KEY_SIMULATE_GPS, false);
	}

	/**
	 * This flag and the four below it all default to true, so they read as on until false is
	 * stored.
	 */
	@Override
	public boolean isAutoStartDraradexEnabled() {
		return preferences.getBoolean(KEY_ENABLE_AUTO_START_DRARADEX, true);
	}

	@Override
	public boolean isAutoOffDraradexEnabled() {
		return preferences.getBoolean(KEY_ENABLE_AUTO_OFF_DRARADEX, true);
	}

	@Override
	public boolean isNeedChargeToStartDraradex() {
		return preferences.getBoolean(KEY_NEED_CHARGE_TO_START_DRARADEX, true);
	}

	@Override
	public boolean isNeedChargeToOffDraradex() {
		return preferences.getBoolean(KEY_NEED_CHARGE_TO_OFF_DRARADEX, true);
	}

	@Override
	public boolean isRunFullModeDraradex() {
		return preferences.getBoolean(KEY_RUN_FULL_MODE_DRARADEX, true);
	}

	/**
	 * Both accuracy values are text parsed by getIntSetting; a bad value gives the resource
	 * default, not an error.
	 */
	@Override
	public int getDraradexStartAccuracy() {
		return getIntSetting(KEY_DRARADEX_START_ACCURACY, context.getResources().getInteger(R.integer.pref_draradexStartAccuracyDefault));
	}

	@Override
	public int getDraradexOffAccuracy() {
		return getIntSetting(KEY_DRARADEX_OFF_ACCURACY, context.getResources().getInteger(R.integer.pref_draradexOffAccuracyDefault));
	}

	@Override
	public boolean isOnlyLandscapeAutoStart() {
		// Boolean keys use getBoolean directly; if a string were stored under such a key,
		// getBoolean would throw ClassCastException.
		return preferences.getBoolean(KEY_ONLY_LANDSCAPE_AUTO_START, context.getResources().getBoolean(R.bool.pref_onlyLandscapeAutoStart_default));
	}

	@Override
	public int getDraradexStartBatteryLevel() {
		return getIntSetting(KEY_DRARADEX_START_BATTERY_LEVEL, context.getResources().getInteger(R.integer.pref_draradexStartBatteryLevel_default));
	}

	@Override
	public boolean isShowDebugInfo() {
		return preferences.getBoolean(KEY_SHOW_DEBUG_INFO, false);
	}

	/**
	 * Public through SettingsReader, so any caller can read a text-stored int key with its own
	 * default; e.g. stored "45" gives 45, unset gives def, and "4.5" gives def because parseInt
	 * rejects decimals.
	 */
	@Override
	public int getIntSetting(String key, int def) {
		// Values are stored as text, so the default is also passed as text. A key that holds a
		// non-string type makes getString throw ClassCastException, and that is not caught.
		String strValue = preferences.getString(key, String.valueOf(def));
		int value;
		try {
			// Text that does not parse, such as "", "abc" or "3000000000" (which overflows int),
			// falls back to def instead of throwing.
			value = Integer.parseInt(strValue);
		} catch (NumberFormatException ignored) {
			value = def;
		}

		return value;
	}

	@Override
	public String getResolution() {
		// Returned unparsed and unchecked, so a malformed value only fails later, in the width and
		// height getters.
		return preferences.getString(KEY_RESOLUTION, context.getString(R.string.pref_resolution_default));
	}

	@Override
	public boolean isFirstSecondCamera() {
		return preferences.getBoolean(KEY_FIRST_SECOND_CAMERA, context.getResources().getBoolean(R.bool.pref_default_firstSecondCamera));
	}

	@Override
	public int getFirstCamera() {
		// Camera indexes are stored as text and parsed like the other ints, with resource
		// defaults.
		return getIntSetting(KEY_FIRST_CAMERA, context.getResources().getInteger(R.integer.pref_default_firstCamera));
	}

	@Override
	public int getSecondCamera() {
		return getIntSetting(KEY_SECOND_CAMERA, context.getResources().getInteger(R.integer.pref_default_secondCamera));
	}

	@Override
	public int getResolutionWidth() {
		String resolution = getResolution();
		// Expects "WIDTHxHEIGHT", e.g. "1280x720" gives 1280. A value without 'x' or with a
		// non-numeric part throws.
		return Integer.parseInt(resolution.split("x")[0]);
	}

	@Override
	public int getResolutionHeight() {
		String resolution = getResolution();
		// Index 1 needs an 'x': "1280" alone throws ArrayIndexOutOfBoundsException, while
		// "1280x720x3" still gives 720 because later parts are ignored.
		return Integer.parseInt(resolution.split("x")[1]);
	}

	@Override
	public float getVideoQuality() {
		float quality;
		// Maps the stored label to a multiplier. Any label not listed here, including "Manually",
		// gives 1.4f.
		switch (preferences.getString(KEY_VIDEO_QUALITY, context.getString(R.string.pref_videoQuality_default))) {
			// Labels are matched exactly and case-sensitively, so "low" gets the default 1.4f, not
			// 0.6f.
			case "Low":
				quality = 0.6f;
				break;
			case "Medium":
				quality = 1.0f;
				break;
			case "Maximum":
				quality = 2.0f;
				break;
			default:
				quality = 1.4f;
		}

		return quality;
	}

	@Override
	public int getManuallyVideoBitrate() {
		return getIntSetting(KEY_VIDEO_BITRATE, context.getResources().getInteger(R.integer.pref_manually_video_bitrate_default));
	}

	/**
	 * Reads the same key as getVideoQuality, so the two agree: whenever this returns true,
	 * getVideoQuality returns its default 1.4f.
	 */
	@Override
	public boolean isManuallyVideoQuality() {
		boolean quality;
		// True only for the exact label "Manually"; any other value, including a missing one,
		// gives false.
		switch (preferences.getString(KEY_VIDEO_QUALITY, context.getString(R.string.pref_videoQuality_default))) {
			case "Manually":
				quality = true;
				break;
			default:
				quality = false;
		}
		return quality;
	}

	@Override
	public String getVoice() {
		// Gives an empty string, not null, when unset.
		return preferences.getString(KEY_VOICE, "");
	}

	@Override
	public int getVideoDuration() {
		int videoDuration;
		try {
			// Text that does not parse already gives the resource default inside getIntSetting, so
			// the usual bad value yields the same number either way.
			videoDuration = getIntSetting(KEY_VIDEO_DURATION, context.getResources().getInteger(R.integer.pref_videoDuration_default));
		} catch (NumberFormatException e) {
			videoDuration = context.getResources().getInteger(R.integer.pref_videoDuration_default);
			e.printStackTrace();
		}

		return videoDuration;
	}

	public static final String KEY_SERVER_URL = "pref_serverUrl";

	/**
	 * The server address that replaces the given default address when it is set, so that a run
	 * can point the program at another server.
	 */
	@Override
	public String getServerUrl(String defaultUrl) {
		// An empty stored string is returned as is here, unlike getStringSetting, which treats
		// empty as unset.
		return preferences.getString(KEY_SERVER_URL, defaultUrl);
	}

	@Override
	public String getStringSetting(String defValue) {
		// Always reads KEY_DIRECTORY. An empty stored string counts as unset and returns defValue.
		String directory = preferences.getString(KEY_DIRECTORY, defValue);
		if (directory.length() > 0) {
			return directory;
		} else {
			return defValue;
		}
	}

	@Override
	public boolean isAudioNotificationsEnabled() {
		// Unset reads as true.
		return preferences.getBoolean(KEY_ADDITIONAL_AUDIO_NOTIFICATIONS, true);
	}

	@Override
	public boolean isSetSetting(String setName) {
		// Builds the key from the name, e.g. "abc" reads "pref_abc_purchased". Unset means false.
		return preferences.getBoolean(String.format(AppSettings.PURCHASED_FORMAT, setName), false);
	}

	@Override
	public boolean isRecordingEnabled() {
		// Recording counts as enabled if either flag is set. The second flag's default comes from
		// resources.
		return preferences.getBoolean(KEY_RECORD_VIDEO, false) || preferences.getBoolean(KEY_ENABLE_RECORD_ANYWAY, context.getResources().getBoolean(R.bool.pref_enable_record_anyway_default));
	}

	@Override
	public boolean isAdjustExposure() {
		// getSharedPreferences() returns the same preferences field, so reads through it match the
		// direct reads elsewhere.
		return getSharedPreferences().getBoolean(KEY_ADJUST_EXPOSURE, context.getResources().getBoolean(R.bool.pref_adjustExposureDefault));
	}

	@Override
	public boolean isDisclaimerShown() {
		// True whenever the stored value is not 3, including when it was never stored (0). Raising
		// the constant makes this true again for everyone who stored an older number.
		int preferenceAppVersion = 3;
		return preferences.getInt(KEY_SHOW_DISCLAIMER_VERSION, 0) != preferenceAppVersion;
	}

	@Override
	public boolean isPurchasedVersionShown() {
		// Same rule as the disclaimer check, against 2. Unset (0) returns true.
		int version = 2;
		return preferences.getInt(KEY_SHOW_PURCHASED_VERSION, 0) != version;
	}

	@Override
	public int getDirectoryDirLimit() {
		// -1 means no limit; the settings screen shows it as "no limits".
		return getIntSetting(KEY_DIRECTORY_DIR_LIMIT, -1);
	}

	@Override
	public int getBatteryMinLevel() {
		// The default resource is a string parsed here. A non-numeric resource throws
		// NumberFormatException outside getIntSetting's fallback.
		return getIntSetting(KEY_BATTERY_MIN_LEVEL, Integer.parseInt(context.getResources().getString(R.string.pref_batteryMinLevelDefault)));
	}

	@Override
	public SavePolicy getBatterySaveMode() {
		SavePolicy mode;
		// Any unrecognised or missing label gives MAX.
		switch (preferences.getString(KEY_BATTERY_SAVE_MODE, context.getString(R.string.pref_batterySaveMode_default))) {
			// Labels are case-sensitive, e.g. "off" or "min" gives MAX.
			case "Off":
				mode = SavePolicy.OFF;
				break;
			case "Min":
				mode = SavePolicy.MIN;
				break;
			case "Standard":
				mode = SavePolicy.STANDARD;
				break;
			default:
				mode = SavePolicy.MAX;
		}
		return mode;
	}

	@Override
	public boolean isDeleteOldVideos() {
		// Unset reads as true.
		return getSharedPreferences().getBoolean(KEY_DELETE_OLD_VIDEOS, true);
	}

	@Override
	public boolean isAppCrashedLastTime() {
		// Unset reads as false.
		return getSharedPreferences().getBoolean(KEY_APP_CRASHED_LAST_TIME, false);
	}

	@Override
	public boolean isLeaveInBackground() {
		return getSharedPreferences().getBoolean(KEY_LEAVE_IN_BACKGROUND, true);
	}

	@Override
	public boolean isBackgroundIndication() {
		return getSharedPreferences().getBoolean(KEY_BACKGROUND_INDICATION, true);
	}

	/**
	 * Holds a long timestamp read with getLong, so it must be written with putLong.
	 */
	public static final String KEY_APP_LAST_RUN_TIME = "pref_appLastRunTime";

	@Override
	public boolean hasAppLastRunTime() {
		// 0 is the "never recorded" value, so a stored time of exactly 0 also reads as absent.
		return preferences.getLong(KEY_APP_LAST_RUN_TIME, 0) != 0;
	}

	@Override
	public boolean isWarnAboutCameras() {
		// The three warning flags here and below all default to true.
		return getSharedPreferences().getBoolean(KEY_WARN_ABOUT_CAMERAS, true);
	}

	@Override
	public boolean isWarnAboutSigns() {
		return getSharedPreferences().getBoolean(KEY_WARN_ABOUT_SIGNS, true);
	}

	@Override
	public boolean isWarnAboutRecognizedSigns() {
		return getSharedPreferences().getBoolean(KEY_RECOGNITION_WARN, true);
	}

	@Override
	public int getWarningsVolume() {
		// Volume is text-stored and parsed by getIntSetting, with a resource default.
		return getIntSetting(KEY_WARNINGS_VOLUME, context.getResources().getInteger(R.integer.pref_warningsVolumeDefault));
	}

	@Override
	public boolean isLockMiniMapNorth() {
		// Both north-lock flags default to false.
		return getSharedPreferences().getBoolean(KEY_LOCK_MINI_MAP_NORTH, false);
	}

	@Override
	public boolean isLockFullMapNorth() {
		return getSharedPreferences().getBoolean(KEY_LOCK_FULL_MAP_NORTH, false);
	}

	@Override
	public SpeedLimitMode getSpeedLimitMode() {
		// Upper-cases with Locale.ENGLISH so that "city" becomes CITY on every device locale. A
		// stored name that is not a SpeedLimitMode constant makes valueOf throw
		// IllegalArgumentException.
		return SpeedLimitMode.valueOf(getSharedPreferences().getString(KEY_SPEED_LIMIT_MODE,
				context.getResources().getString(R.string.pref_speedLimitMode_default)).toUpperCase(Locale.ENGLISH));
	}

	@Override
	public boolean isMiniMapEnabled() {
		return preferences.getBoolean(KEY_ENABLE_MINI_MAP, context.getResources().getBoolean(R.bool.pref_enableMiniMapDefault));
	}

	@Override
	public int getSpeedLimitCity() {
		// City limit, highway limit and allowed speeding are all text-stored ints with resource
		// defaults.
		return getIntSetting(KEY_SPEED_LIMIT_CITY, context.getResources().getInteger(R.integer.pref_speedLimitCityDefault));
	}

	@Override
	public int getSpeedLimitHighway() {
		return getIntSetting(KEY_SPEED_LIMIT_HIGHWAY, context.getResources().getInteger(R.integer.pref_speedLimitHighwayDefault));
	}

	@Override
	public int getAllowedSpeeding() {
		return getIntSetting(KEY_ALLOWED_SPEEDING, context.getResources().getInteger(R.integer.pref_allowedSpeedingDefault));
	}

	@Override
	public boolean isVideoRendererText() {
		return preferences.getBoolean(KEY_ENABLE_VIDEO_RENDERER_TEXT, context.getResources().getBoolean(R.bool.pref_enableVideoRendererText));
	}

	@Override
	public boolean isVideoRendererSigns() {
		return preferences.getBoolean(KEY_ENABLE_VIDEO_RENDERER_SIGNS, context.getResources().getBoolean(R.bool.pref_enableVideoRendererSigns));
	}

	@Override
	public int getBackgroundPanelX() {
		// Stored as a real int, not text, unlike most keys here. Reading it through getIntSetting,
		// or writing it as a string, throws ClassCastException.
		return preferences.getInt(KEY_BACKGROUND_PANEL_X, context.getResources().getInteger(R.integer.pref_backgroundPanelX));
	}

	@Override
	public int getBackgroundPanelY() {
		// Stored as a real int, like the X coordinate.
		return preferences.getInt(KEY_BACKGROUND_PANEL_Y, context.getResources().getInteger(R.integer.pref_backgroundPanelY));
	}

	@Override
	public boolean isOptedOut(OptOutKey optOutKey) {
		// The key comes from the OptOutKey value itself, so each option has its own flag; unset
		// means not opted out.
		return preferences.getBoolean(optOutKey.getPreferenceKey(), false);
	}

	@Override
	public int getVideoFps() {
		return getIntSetting(KEY_VIDEO_FPS, context.getResources().getInteger(R.integer.pref_default_videoFps));
	}

	@Override
	public String getFocus() {
		// Returned as stored, with no check against the modes a camera supports.
		return preferences.getString(KEY_FOCUS, context.getResources().getString(R.string.pref_default_focus));
	}

	@Override
	public boolean isRecognizerEnabled() {
		return preferences.getBoolean(KEY_RECOGNIZER_ENABLED, context.getResources().getBoolean(R.bool.pref_recognizerEnabled));
	}

	@Override
	public boolean isAutoStartNotification() {
		return preferences.getBoolean(KEY_ENABLE_AUTO_START_NOTIFICATION, context.getResources().getBoolean(R.bool.pref_enable_auto_start_notification_default));
	}

	@Override
	public boolean isAutoStartOnBoot() {
		return preferences.getBoolean(KEY_ENABLE_AUTO_START_ON_BOOT, context.getResources().getBoolean(R.bool.pref_enable_auto_start_on_boot_default));
	}

	@Override
	public boolean isAutoStartAny() {
		// True if either auto-start switch is on; isAutoStartOnBoot plays no part in it.
		return isAutoStart() || isAutoStartNotification();
	}

	@Override
	public boolean isAutoStart() {
		return preferences.getBoolean(KEY_ENABLE_AUTO_START, context.getResources().getBoolean(R.bool.pref_enable_auto_start_default));
	}

	@Override
	public boolean isStartInBackground() {
		return preferences.getBoolean(KEY_START_IN_BACKGROUND, context.getResources().getBoolean(R.bool.pref_start_in_background));
	}

	@Override
	public boolean isLogToFile() {
		return preferences.getBoolean(KEY_LOG_TO_FILE, context.getResources().getBoolean(R.bool.pref_logToFileDefault));
	}

	@Override
	public boolean isFloatPanelEnabled() {
		return preferences.getBoolean(KEY_ENABLE_FLOAT_PANEL, context.getResources().getBoolean(R.bool.pref_floatPanelDefault));
	}

	@Override
	public boolean isAudioRecordEnabled() {
		return preferences.getBoolean(KEY_ENABLE_AUDIO_RECORD, context.getResources().getBoolean(R.bool.pref_audioRecordDefault));
	}

	@Override
	public boolean isRotateVideo() {
		return preferences.getBoolean(KEY_ENABLE_ROTATE_VIDEO, context.getResources().getBoolean(R.bool.pref_rotateVideoDefault));
	}

	public static final String KEY_LAST_AREA = "pref_lastArea";
	private static final String KEY_DELAYED_SURVEY_EVENT = "pref_delayedSurveyEvent";
	public static final String KEY_PURCHASED_PREMIUM = "pref_purchasedPremium";
	public static final String KEY_LOAD_PURCHASED = "pref_loadPurchased";

	@Override
	public String getLastArea() {
		// "none" marks that no area has been stored yet.
		return preferences.getString(KEY_LAST_AREA, "none");
	}

	@Override
	@Nullable
	public String getDelayedSurveyEvent() {
		// Returns null when nothing is stored.
		return preferences.getString(KEY_DELAYED_SURVEY_EVENT, null);
	}

	@Override
	public boolean isPurchasedPremium() {
		// Both purchase flags default to false.
		return preferences.getBoolean(KEY_PURCHASED_PREMIUM, false);
	}

	@Override
	public boolean isLoadPurchased() {
		return preferences.getBoolean(KEY_LOAD_PURCHASED, false);
	}

	public static final String KEY_META_SIGNS_DOWNLOADED_FOR_REGION = "pref_meta_signs_downloaded_for_region";

	@Override
	public int getMetaSignsDownloadedForRegion() {
		// 0 when unset or when the stored text is not a number.
		return getIntSetting(KEY_META_SIGNS_DOWNLOADED_FOR_REGION, 0);
	}

	public static final String KEY_NEURON_DOWNLOADED_FOR_REGION = "pref_neuron_downloaded_for_region";
	public static final String KEY_NEURON_DOWNLOADED_DATE = "pref_neuron_downloaded_date";

	@Override
	public int getNeuronDownloadedForRegion() {
		// 0 when unset or when the stored text is not a number.
		return getIntSetting(KEY_NEURON_DOWNLOADED_FOR_REGION, 0);
	}

	@Override
	public Date getNeuronDownloadedDate() {
		// Gives the epoch date, not null, when unset; see getDateSetting.
		return getDateSetting(KEY_NEURON_DOWNLOADED_DATE);
	}

	private static final String KEY_SUPPORTED_RESOLUTION = "pref_supportedResolution";

	@Override
	public ArrayList getSupportedResolutions() {
		// The default is null, so the set must already be stored before this is called.
		@SuppressWarnings("unchecked")
		Set<String> resolutions = preferences.getStringSet(KEY_SUPPORTED_RESOLUTION, null);
		// ordered by width, then height, largest first
		TreeMap<Integer, String> treeMap = new TreeMap<>(Collections.reverseOrder());
		for (String resolution : resolutions) {
			// Each entry must be "WIDTHxHEIGHT" with numeric parts; otherwise Integer.valueOf
			// throws NumberFormatException or the index throws ArrayIndexOutOfBoundsException.
			String[] values = resolution.split("x");
			// Sort key is width*10000+height, e.g. "1920x1080" gives 19201080 and "1280x720" gives
			// 12800720. Two strings with the same key keep only the last one.
			treeMap.put(Integer.valueOf(values[0]) * 10000 + Integer.valueOf(values[1]), resolution);
		}
		// TreeMap iterates in its reversed comparator order, so the list runs from the largest key
		// down, e.g. "1920x1080" before "1280x720".
		return new ArrayList<>(treeMap.values());
	}

	public static final String KEY_VIDEO_SHARING_ACCOUNT = "pref_videoSharingAccount";

	@Override
	public String getVideoSharingAccount() {
		// Gives an empty string when unset.
		return preferences.getString(KEY_VIDEO_SHARING_ACCOUNT, "");
	}

	private static final String KEY_VIDEO_SHARING_ACCESS = "pref_videoSharingAccess";

	@Override
	public String getVideoSharingAccess() {
		return preferences.getString(KEY_VIDEO_SHARING_ACCESS, context.getResources().getString(R.string.pref_videoSharingAccess_default));
	}

	/**
	 * The stored value must be a long; an int or string under the key makes getLong throw
	 * ClassCastException, which is not caught.
	 */
	@Override
	public Date getDateSetting(String key) {
		// Unset gives 0, which becomes the epoch Date rather than null.
		Long timestamp = preferences.getLong(key, 0);
		return new Date(timestamp);
	}

	@Override
	public boolean getBooleanSetting(String key) {
		// Unset reads as false; unlike the named getters, any key can be passed.
		return preferences.getBoolean(key, false);
	}

	@Override
	public Set<Integer> getIntSetSetting(String key) {
		// Comma-separated ints, e.g. "3,5,3" gives {3,5}, and "" gives an empty set. Tokens are
		// not trimmed, so "3, 5" throws NumberFormatException.
		String rawSet = preferences.getString(key, "");

		// StringTokenizer skips empty tokens, so "3,,5" and ",3,5," both give {3,5}.
		StringTokenizer tokenizer = new StringTokenizer(rawSet, ",");

		Set<Integer> result = new HashSet<>();

		while (tokenizer.hasMoreTokens()) {
			result.add(Integer.parseInt(tokenizer.nextToken()));
		}

		return result;
	}

	public static final String KEY_G_VALUE_TO_SAVE_VIDEO = "pref_gValueToSaveVideo";

	/**
	 * Stored as text, so decimals such as "2.5" are kept; Float.parseFloat also accepts forms such
	 * as "2" or "2e0".
	 */
	@Override
	public float getGValueToSaveVideo() {
		float value;
		try {
			// Any failure, including a bad resource default, gives 2.0f.
			value = Float.parseFloat(preferences.getString(KEY_G_VALUE_TO_SAVE_VIDEO, context.getResources().getString(R.string.pref_gValueToSaveVideoDefault)));
		} catch (Exception e) {
			value = 2.0f;
		}

		return value;
	}

	@Override
	public String getAppVersion() {
		// "missing" marks that no version has been stored.
		return preferences.getString(KEY_APP_VERSION, "missing");
	}

	public static final String KEY_SELMEMEX_LANGUAGE = "pref_selmeMexLanguage";

	@Override
	public String getSelmeMexLanguage() {
		// Gives an empty string when unset.
		return preferences.getString(KEY_SELMEMEX_LANGUAGE, "");
	}

	public boolean isChangeBrightness() {
		// Unset reads as true.
		return preferences.getBoolean(KEY_CHANGE_BRIGHTNESS, true);
	}

	public float getBrightnessLevel() {
		float value;
		try {
			// Any parse failure gives 0.2f.
			value = Float.parseFloat(preferences.getString(KEY_BRIGHTNESS_LEVEL, context.getResources().getString(R.string.pref_pref_brightnessLevelDefault)));
		} catch (Exception e) {
			value = 0.2f;
		}

		return value;
	}

	@Override
	public SpeedSource getSpeedSource() {
		SpeedSource speedSource;
		// Unknown labels give DETERMINE_BY_GPS, the same as "ByGps".
		String source = preferences.getString(KEY_SPEED_SOURCE,
				context.getResources().getString(R.string.pref_speedLimitRulesSourceDefault));
		// Java assert statements run only when assertions are enabled; otherwise a null here
		// reaches the switch, which throws NullPointerException on a null string.
		assert source != null;
		switch (source) {
			// Matched case-sensitively; "bygps" falls to the default, which gives the same result.
			case "ByGps":
				speedSource = SpeedSource.DETERMINE_BY_GPS;
				break;
			case "FromPreferences":
				speedSource = SpeedSource.FROM_PREFERENCES;
				break;
			default:
				speedSource = SpeedSource.DETERMINE_BY_GPS;
				break;
		}

		return speedSource;
	}

	/**
	 * The string values are the stored preference names, so renaming one makes values already
	 * saved under the old name unreachable.
	 */
	public static final String KEY_DELETE_OLD_VIDEOS = "pref_deleteOldVideos";
	public static final String KEY_APP_CRASHED_LAST_TIME = "pref_appCrashedLastTime";
	public static final String KEY_DIRECTORY = "pref_directory";
	public static final String KEY_VOICE = "pref_voice";
	public static final String KEY_WARN_ABOUT_CAMERAS = "pref_warnAboutCameras";
	public static final String KEY_WARN_ABOUT_SIGNS = "pref_warnAboutSigns";
	public static final String KEY_RECOGNITION_WARN = "pref_warnAboutRecognizedSigns";
	public static final String KEY_WARNINGS_VOLUME = "pref_warningsVolume";
	public static final String KEY_LEAVE_IN_BACKGROUND = "pref_leaveInBackground";
	public static final String KEY_BACKGROUND_INDICATION = "pref_backgroundIndication";
	public static final String KEY_LOCK_MINI_MAP_NORTH = "pref_lockMiniMapNorth";
	public static final String KEY_LOCK_FULL_MAP_NORTH = "pref_lockFullMapNorth";
	public static final String KEY_SPEED_LIMIT_MODE = "pref_speedLimitMode";
	public static final String KEY_ENABLE_MINI_MAP = "pref_enableMiniMap";
	public static final String KEY_SPEED_LIMIT_CITY = "pref_speedLimitCity";
	public static final String KEY_SPEED_LIMIT_HIGHWAY = "pref_speedLimitHighway";
	public static final String KEY_ALLOWED_SPEEDING = "pref_allowedSpeeding";
	public static final String KEY_ENABLE_VIDEO_RENDERER_TEXT = "pref_enableVideoRendererText";
	public static final String KEY_ENABLE_VIDEO_RENDERER_SIGNS = "pref_enableVideoRendererSigns";
	public static final String KEY_BACKGROUND_PANEL_X = "pref_backgroundPanelX";
	public static final String KEY_BACKGROUND_PANEL_Y = "pref_backgroundPanelY";
	/**
	 * Read by both getVideoQuality and isManuallyVideoQuality, which map the same label in
	 * different ways.
	 */
	public static final String KEY_VIDEO_QUALITY = "pref_videoQuality";
	public static final String KEY_VIDEO_BITRATE = "pref_manually_video_bitrate";
	public static final String KEY_VIDEO_DURATION = "pref_videoDuration";
	public static final String KEY_VIDEO_FPS = "pref_videoFps";
	public static final String KEY_RECORD_VIDEO = "pref_recordVideo";
	public static final String KEY_FOCUS = "pref_focus";
	public static final String KEY_BATTERY_MIN_LEVEL = "pref_batteryMinLevel";
	public static final String KEY_BATTERY_SAVE_MODE = "pref_batterySaveMode";
	public static final String KEY_DIRECTORY_DIR_LIMIT = "pref_directoryDirLimit";
	public static final String KEY_ADDITIONAL_AUDIO_NOTIFICATIONS = "pref_enableAudioNotifications";
	public static final String KEY_ENABLE_AUTO_START = "pref_enableAutoStart";
	public static final String KEY_ENABLE_AUTO_START_NOTIFICATION = "pref_enableAutoStartNotification";
	public static final String KEY_ENABLE_AUTO_START_ON_BOOT = "pref_enableAutoStartOnBoot";
	public static final String KEY_START_IN_BACKGROUND = "pref_startInBackground";
	public static final String KEY_LOG_TO_FILE = "pref_logToFile";
	public static final String KEY_ENABLE_FLOAT_PANEL = "pref_enableFloatPanel";
	public static final String KEY_ENABLE_RECORD_ANYWAY = "pref_enableRecordAnyway";
	public static final String KEY_ENABLE_AUDIO_RECORD = "pref_enableAudioRecord";
	public static final String KEY_ENABLE_ROTATE_VIDEO = "pref_enableRotateVideo";
	public static final String KEY_APP_VERSION = "pref_appVersion";
	public static final String KEY_CHANGE_BRIGHTNESS = "pref_changeBrightness";
	public static final String KEY_BRIGHTNESS_LEVEL = "pref_brightnessLevel";
	public static final String KEY_SPEED_SOURCE = "pref_speedLimitRulesSource";

	@Override
	public boolean isAlertPermissionWindow() {
		// The key is AppSettings.SHOW_ALERT_PERMISSION_WINDOW rather than a constant of this
		// class; unset reads as true.
		return preferences.getBoolean(AppSettings.SHOW_ALERT_PERMISSION_WINDOW, true);
	}
}
