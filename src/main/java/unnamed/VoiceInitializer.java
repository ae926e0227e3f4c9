/*
 * Picks an initial voice at most once and queues its download. It acts only when purchases are
 * loaded, no voice is chosen yet and a voice matches the stored preferences. Afterwards a stored
 * flag stops it from running again.
 */
package unnamed;

import ru.selmemex.android.model.api.Voice;

public class VoiceInitializer {
	public static final String TAG = "SettingsVoiceInitializerTAG";

	/**
	 * Key of the boolean setting that records that initialization has run.
	 */
	public static final String INITIALIZED_KEY = "key_settingsVoiceInitializer";

	public static void initialize(SettingsPreferences preferences, SelmemexOrmHelper dataStore, BackgroundJobHelper eventBus) {
		// An empty voice or the literal "Disabled" both count as no voice chosen.
		if (preferences.isLoadPurchased() &&
				!preferences.getBooleanSetting(INITIALIZED_KEY) &&
				(preferences.getVoice().equals("") || preferences.getVoice().equals("Disabled")) &&
				dataStore.getVoiceDao().findVoiceBy(preferences) != null) {

			VoiceDao voiceDao = dataStore.getVoiceDao();
			// Premium users get the matched voice directly; others get it only if its SKU setting
			// is set, else the first voice from findAll whose SKU setting is set.
			if (preferences.isPurchasedPremium()) {
				Voice voice = voiceDao.findVoiceBy(preferences);
				if (voice != null) {
					eventBus.addJob(new DownloadVoiceJob(voice));
					preferences.setVoice(voice.getSku());
				}
			} else {
				Voice nexus = voiceDao.findVoiceBy(preferences);
				if (nexus != null && preferences.isSetSetting(nexus.getSku())) {
					eventBus.addJob(new DownloadVoiceJob(nexus));
					preferences.setVoice(nexus.getSku());
				} else {
					for (Voice voice : voiceDao.findAll()) {
						if (preferences.isSetSetting(voice.getSku())) {
							eventBus.addJob(new DownloadVoiceJob(voice));
							preferences.setVoice(voice.getSku());
							break;
						}
					}
				}
			}

			// Set even when no voice was chosen, so later calls do nothing.
			preferences.putBoolean(INITIALIZED_KEY, true);
		}
	}
}
