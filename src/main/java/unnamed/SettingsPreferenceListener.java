/*
 * Keeps the settings screen's summaries, titles and enabled states in step with the stored
 * preferences. When a preference changes, onSharedPreferenceChanged refreshes that key's summary
 * through getSummary, restarts the settings activity if the language changed, and then reapplies
 * enabled states. updateSummaries runs the same summary pass over every stored key and also sets
 * the directory title and two fixed summaries. getSummary builds text from ListPreference entries,
 * raw strings, formatted numbers and voice lookups in the data store. It returns null for keys
 * whose summary should be left alone. updateEnabledStates turns dependent preferences on or off
 * from boolean flags read through SettingsPreferences.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.util.Set;

import org.jetbrains.annotations.Nullable;

import roboguice.RoboGuice;

import ru.selmemex.android.R;
import ru.selmemex.android.model.api.Voice;
import ru.selmemex.android.settings.SettingsActivity;

public class SettingsPreferenceListener implements SharedPreferences.OnSharedPreferenceChangeListener {
	private final Context context;
	private final PreferenceManager preferenceManager;
	/**
	 * Built here from the context rather than passed in; it supplies the voice, the language and
	 * the boolean flags behind enabled states.
	 */
	private final SettingsPreferences userPreferences;
	private final SelmemexOrmHelper dataStore;
	private final LocalFormatter speedFormatter;

	public SettingsPreferenceListener(Context context, PreferenceManager preferenceManager, SelmemexOrmHelper dataStore, LocalFormatter speedFormatter) {
		this.context = context;
		this.preferenceManager = preferenceManager;
		this.userPreferences = new SettingsPreferences(context);
		this.dataStore = dataStore;
		this.speedFormatter = speedFormatter;
	}

	@Override
	public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, String key) {
		// A null summary leaves the preference's summary as it is; a non-null one assumes the key
		// has a preference on this screen.
		String summary = getSummary(key, sharedPreferences);
		if (summary != null) {
			preferenceManager.findPreference(key).setSummary(summary);
		}

		// The new language is saved through setSelmeMexLanguage before the settings activity
		// restarts; a missing value is read as an empty string.
		if (key.equals(SettingsReaderImpl.KEY_SELMEMEX_LANGUAGE)) {
			String language = sharedPreferences.getString(key, "");
			userPreferences.setSelmeMexLanguage(language);
			SettingsActivity.restart(context);
		}

		// Runs after every key change, not only changes to the flags it reads, so enabled states
		// are always recomputed.
		updateEnabledStates();
	}

	public void updateSummaries() {
		SharedPreferences sharedPreferences = preferenceManager.getSharedPreferences();

		String summary;
		Preference preference;
		// getAll() holds only keys that have a stored value, so preferences never written keep
		// their default summary; keys with no preference on this screen are skipped.
		Set<String> keys = sharedPreferences.getAll().keySet();
		for (String key : keys) {
			preference = preferenceManager.findPreference(key);
			if (preference == null) {
				continue;
			}
			summary = getSummary(key, sharedPreferences);
			if (summary != null) {
				preference.setSummary(summary);
			}
		}

		// The directory title carries the current total size of saved videos, formatted by
		// FormatUtils.formatBytes into the pref_directoryWithSize pattern.
		StorageHelper storageHelper = RoboGuice.getInjector(context).getInstance(StorageHelper.class);
		long fullDirSize = storageHelper.getVideosSize();
		String formattedDirSize = FormatUtils.formatBytes(fullDirSize, true);
		String dir = String.format(context.getString(R.string.pref_directoryWithSize), formattedDirSize);
		preferenceManager.findPreference(SettingsReaderImpl.KEY_DIRECTORY).setTitle(dir);

		// The battery level and G value summaries are set outside the loop, so they appear even
		// when those keys are absent from getAll().
		preferenceManager.findPreference(SettingsReaderImpl.KEY_BATTERY_MIN_LEVEL).
				setSummary(getSummary(SettingsReaderImpl.KEY_BATTERY_MIN_LEVEL, sharedPreferences));

		preferenceManager.findPreference(SettingsReaderImpl.KEY_G_VALUE_TO_SAVE_VIDEO).
				setSummary(getSummary(SettingsReaderImpl.KEY_G_VALUE_TO_SAVE_VIDEO, sharedPreferences));
	}

	@Nullable
	private String getSummary(String key, SharedPreferences sharedPreferences) {
		// A fresh reader is built on each call; its typed getters supply the numeric values used
		// by the branches below.
		SettingsReaderImpl settings = new SettingsReaderImpl(context);
		if (key.equals(SettingsReaderImpl.KEY_VIDEO_QUALITY) || key.equals(SettingsReaderImpl.KEY_SPEED_LIMIT_MODE) ||
				key.equals(SettingsReaderImpl.KEY_BATTERY_SAVE_MODE) || key.equals(SettingsReaderImpl.KEY_SPEED_SOURCE)) {
			ListPreference listPreference = (ListPreference) preferenceManager.findPreference(key);
			return listPreference.getEntry().toString();
		} else if (key.equals(SettingsReaderImpl.KEY_VOICE)) {
			// An empty voice SKU and one not found by findBySku both show the disabled label.
			final String voice = userPreferences.getVoice();
			if (TextUtils.isEmpty(voice)) {
				return context.getString(R.string.pref_voiceWarning_entries_disabled);
			}

			Voice voiceEntity = dataStore.getVoiceDao().findBySku(voice);
			return voiceEntity != null ? voiceEntity.getLocalName() : context.getString(R.string.pref_voiceWarning_entries_disabled);
		} else if (key.equals(SettingsReaderImpl.KEY_RESOLUTION) || key.equals(SettingsReaderImpl.KEY_DIRECTORY) ||
				key.equals(SettingsReaderImpl.KEY_MIN_DAILY_BRIGHTNESS) || key.equals(SettingsReaderImpl.KEY_MAX_DAILY_BRIGHTNESS) ||
				key.equals(SettingsReaderImpl.KEY_MIN_NIGHTLY_BRIGHTNESS) || key.equals(SettingsReaderImpl.KEY_MAX_NIGHTLY_BRIGHTNESS)) {
			return sharedPreferences.getString(key, "");
		} else if (key.equals(SettingsReaderImpl.KEY_VIDEO_DURATION)) {
			int videoDuration = settings.getVideoDuration();
			// The duration serves both to pick the plural form and as its format argument, so 1
			// and 5 can get different wording.
			return context.getResources().getQuantityString(R.plurals.pref_videoDurationHuman, videoDuration, videoDuration);
		} else if (key.equals(SettingsReaderImpl.KEY_DIRECTORY_DIR_LIMIT)) {
			int directoryDirLimit = settings.getDirectoryDirLimit();
			// -1 stands for no limit; any other value, such as 500, is put into the dirSizeLimit
			// pattern.
			if (directoryDirLimit == -1) {
				return context.getString(R.string.dirSizeNoLimits);
			} else {
				return String.format(context.getString(R.string.dirSizeLimit), directoryDirLimit);
			}
		} else if (key.equals(SettingsReaderImpl.KEY_BATTERY_MIN_LEVEL)) {
			int batteryLevel = settings.getBatteryMinLevel();
			return String.format(context.getString(R.string.lessBatteryLevel), batteryLevel);
		} else if (key.equals(SettingsReaderImpl.KEY_SPEED_LIMIT_CITY)) {
			int speedLimitCity = settings.getSpeedLimitCity();
			// The city, highway and allowed-speeding values all go through the injected speed
			// formatter.
			return speedFormatter.format(speedLimitCity);
		} else if (key.equals(SettingsReaderImpl.KEY_SPEED_LIMIT_HIGHWAY)) {
			int speedLimitHighway = settings.getSpeedLimitHighway();
			return speedFormatter.format(speedLimitHighway);
		} else if (key.equals(SettingsReaderImpl.KEY_ALLOWED_SPEEDING)) {
			int allowedSpeeding = settings.getAllowedSpeeding();
			return speedFormatter.format(allowedSpeeding);
		} else if (key.equals(SettingsReaderImpl.KEY_VIDEO_SHARING_ACCOUNT)) {
			return settings.getVideoSharingAccount();
		} else if (key.equals(SettingsReaderImpl.KEY_G_VALUE_TO_SAVE_VIDEO)) {
			return String.valueOf(settings.getGValueToSaveVideo());
		}

		// Keys not handled above return null, which the change handler and the summary loop take
		// to mean leave the summary unchanged.
		return null;
	}

	/**
	 * Each dependent preference is enabled exactly when its controlling flag is true; all eight
	 * must exist on this screen.
	 */
	public void updateEnabledStates() {
		boolean recognizerEnabled = userPreferences.isRecognizerEnabled();
		Preference batteryPref = preferenceManager.findPreference(SettingsReaderImpl.KEY_BATTERY_MIN_LEVEL);
		Preference batterySavePref = preferenceManager.findPreference(SettingsReaderImpl.KEY_BATTERY_SAVE_MODE);
		if (recognizerEnabled) {
			batteryPref.setEnabled(true);
			batterySavePref.setEnabled(true);
		} else {
			batteryPref.setEnabled(false);
			batterySavePref.setEnabled(false);
		}

		// The four daily and nightly brightness bounds follow the adjust-exposure flag together.
		boolean adjustExposure = userPreferences.isAdjustExposure();
		Preference minDailyBrightness = preferenceManager.findPreference(SettingsReaderImpl.KEY_MIN_DAILY_BRIGHTNESS);
		Preference maxDailyBrightness = preferenceManager.findPreference(SettingsReaderImpl.KEY_MAX_DAILY_BRIGHTNESS);
		Preference minNightlyBrightness = preferenceManager.findPreference(SettingsReaderImpl.KEY_MIN_NIGHTLY_BRIGHTNESS);
		Preference maxNightlyBrightness = preferenceManager.findPreference(SettingsReaderImpl.KEY_MAX_NIGHTLY_BRIGHTNESS);
		if (adjustExposure) {
			minDailyBrightness.setEnabled(true);
			maxDailyBrightness.setEnabled(true);
			minNightlyBrightness.setEnabled(true);
			maxNightlyBrightness.setEnabled(true);
		} else {
			minDailyBrightness.setEnabled(false);
			maxDailyBrightness.setEnabled(false);
			minNightlyBrightness.setEnabled(false);
			maxNightlyBrightness.setEnabled(false);
		}

		boolean manuallyVideoQuality = userPreferences.isManuallyVideoQuality();
		Preference videoBitratePref = preferenceManager.findPreference(SettingsReaderImpl.KEY_VIDEO_BITRATE);
		if (manuallyVideoQuality) {
			videoBitratePref.setEnabled(true);
		} else {
			videoBitratePref.setEnabled(false);
		}

		boolean changeBrightness = userPreferences.isChangeBrightness();
		Preference brightnessLevelPref = preferenceManager.findPreference(SettingsReaderImpl.KEY_BRIGHTNESS_LEVEL);
		if (changeBrightness) {
			brightnessLevelPref.setEnabled(true);
		} else {
			brightnessLevelPref.setEnabled(false);
		}
	}
}
