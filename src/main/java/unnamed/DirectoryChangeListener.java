/*
 * Keeps the storage directory in step with preferences. Registered as a shared-preference
 * listener, it reacts only to the directory key and pushes the newly read value into the storage
 * helper; it ignores every other key.
 */
package unnamed;

import android.content.SharedPreferences;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import ru.selmemex.android.model.sensor.GPSListener;

@Singleton
public class DirectoryChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener {
    private final SettingsPreferences settings;
    private final StorageHelper storageInfo;
    private final GPSListener gpsListener;

    @Inject
    public DirectoryChangeListener(
            final SettingsPreferences settings,
            final StorageHelper storageInfo,
            final GPSListener gpsListener
    ) {
        this.settings = settings;
        this.storageInfo = storageInfo;
        this.gpsListener = gpsListener;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Reads the new value through getStringSetting, passing the storage helper's default root,
        // then applies the result with setDirectory.
        if (key.equals(SettingsReaderImpl.KEY_DIRECTORY)) {
            storageInfo.setDirectory(settings.getStringSetting(storageInfo.getDefaultRoot()));
        }
    }
}
