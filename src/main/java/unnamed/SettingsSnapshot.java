/*
 * Carries the supported resolutions, the directory list and a debug flag between components. One
 * constructor reads them from an Intent and another from a Bundle, while writeToIntent and
 * writeToBundle write them back. Both reading and writing use the same three keys. The getters
 * turn the lists into arrays for the preference screen.
 */
package unnamed;

import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

public class SettingsSnapshot {
    private final ArrayList<String> resolutions;
    private final ArrayList<String> directories;
    private final boolean debugMode;

    public SettingsSnapshot(
            final ArrayList<String> resolutions,
            final ArrayList<String> directories,
            final boolean debugMode
    ) {
        // The lists are held by reference, not copied, so later changes by the caller show
        // through.
        this.resolutions = resolutions;
        this.directories = directories;
        this.debugMode = debugMode;

    }

    public SettingsSnapshot(final Intent intent) {
        resolutions = intent.getStringArrayListExtra("supported_resolutions");
        directories = intent.getStringArrayListExtra("directories");
        // An absent flag reads as false, while absent lists read as null.
        debugMode = intent.getBooleanExtra("debug_mode", false);
    }

    public SettingsSnapshot(final Bundle bundle) {
        resolutions = bundle.getStringArrayList("supported_resolutions");
        directories = bundle.getStringArrayList("directories");
        debugMode = bundle.getBoolean("debug_mode", false);
    }

    public void writeToIntent(final Intent intent) {
        intent.putStringArrayListExtra("supported_resolutions", resolutions);
        intent.putStringArrayListExtra("directories", directories);
        intent.putExtra("debug_mode", debugMode);
    }

    public void writeToBundle(final Bundle bundle) {
        bundle.putStringArrayList("supported_resolutions", resolutions);
        bundle.putStringArrayList("directories", directories);
        bundle.putBoolean("debug_mode", debugMode);
    }

    public String[] getResolutions() {
        // Returns a fresh, exactly sized array on each call, so editing it leaves the stored list
        // unchanged.
        final String[] result = new String[resolutions.size()];
        resolutions.toArray(result);
        return result;
    }

    public String[] getDirectories() {
        // Same copy-out as getResolutions, for the directory list.
        final String[] result = new String[directories.size()];
        directories.toArray(result);
        return result;
    }

    public boolean isDebugMode() {
        return debugMode;
    }
}
