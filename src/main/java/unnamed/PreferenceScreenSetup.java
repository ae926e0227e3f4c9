/*
 * Fills in the settings screen from a SettingsSnapshot. The directory preference gets the first
 * listed directory as its default, and that value is saved when none is stored yet. The resolution
 * list is fed from the snapshot, and the directory-limit seek bar is bounded by device storage.
 * Each preference is looked up by key and left alone when the lookup returns null.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;

import ru.selmemex.android.settings.SeekBarPreference;

public class PreferenceScreenSetup {
    private final Context context;
    private final PreferenceManager preferenceManager;
    private final SettingsSnapshot config;

    public PreferenceScreenSetup(
            final Context context,
            final PreferenceManager preferenceManager,
            final SettingsSnapshot config
    ) {
        this.context = context;
        this.preferenceManager = preferenceManager;
        this.config = config;
    }

    public void populate() {
        final Preference directoryPreference = preferenceManager.findPreference("pref_directory");
        final SharedPreferences sharedPreferences = preferenceManager.getSharedPreferences();

        final String[] directories = config.getDirectories();
        if (directoryPreference != null && directories != null) {
            // The first entry is taken, so a non-null directory array is expected to hold at least
            // one item.
            directoryPreference.setDefaultValue(directories[0]);
        }
        // A missing key and a stored empty string both count as unset. commit writes
        // synchronously, so the value is saved before the rest of the screen is set up.
        if ("".equals(sharedPreferences.getString("pref_directory", ""))
                && directories != null) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            edit.putString("pref_directory", directories[0]);
            edit.commit();
        }

        final String[] resolutions = config.getResolutions();
        final ListPreference resolutionPreference = (ListPreference) preferenceManager.findPreference("pref_resolution");
        if (resolutionPreference != null && resolutions != null) {
            // The same strings serve as labels and as stored values, so the saved resolution is
            // exactly the displayed text.
            resolutionPreference.setEntries(resolutions);
            resolutionPreference.setEntryValues(resolutions);
        }

        StorageHelper storageHelper = new StorageHelper(context);
        final SeekBarPreference seekBarPreference = (SeekBarPreference) preferenceManager.findPreference("pref_directoryDirLimit");
        if (seekBarPreference != null) {
            seekBarPreference.setMin(100);
            // free plus used space in MB, less 200 MB, but no less than 100 MB
            seekBarPreference.setMax((int) Math.max(
                    (storageHelper.getAvailableSpace() + storageHelper.getVideosSize()) / 1048576 - 200,
                    100));
        }
    }
}
