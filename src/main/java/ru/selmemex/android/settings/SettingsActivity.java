/*
 * Collects a SettingsSnapshot from stored preferences, storage volumes and the debug flag, and
 * hands it to a SettingsFragment that fills the activity's content area. restart reopens the
 * screen so that a changed language applies.
 */
package ru.selmemex.android.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.io.File;
import java.util.ArrayList;

import roboguice.activity.RoboActivity;

import ru.selmemex.android.helper.SystemHelper;

import unnamed.LocaleUtils;
import unnamed.SettingsPreferences;
import unnamed.SettingsSnapshot;
import unnamed.StorageHelper;

/**
 * The settings screen: hosts SettingsFragment with what it needs to know of the device (the
 * camera's resolutions, the folders that may hold the recordings, debug mode).
 */
public class SettingsActivity extends RoboActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The locale is set before super.onCreate, so views and strings created afterwards use the
        // chosen language.
        LocaleUtils.setLocaleFromDefaultPrefs(this, "pref_selmeMexLanguage");
        super.onCreate(savedInstanceState);
        // On recreation the fragment manager restores the existing fragment, so a new one is added
        // only on first creation.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, SettingsFragment.newInstance(createSnapshot()))
                    .commit();
        }
    }

    private SettingsSnapshot createSnapshot() {
        SettingsPreferences preferences = new SettingsPreferences(this);
        ArrayList<String> resolutions = new ArrayList<>();
        // The camera screen stores the camera's resolutions when it opens the camera.
        if (preferences.getSharedPreferences().contains("pref_supportedResolution")) {
            for (Object resolution : preferences.getSupportedResolutions()) {
                // Each entry is turned into a string, whatever its stored type.
                resolutions.add(String.valueOf(resolution));
            }
        }

        // The default root first, then the other storage volumes' app folders.
        ArrayList<String> directories = new ArrayList<>();
        directories.add(new StorageHelper(this).getDefaultRoot());
        // getExternalFilesDirs can return null for a volume that is not available; those entries
        // are skipped. A path equal to one already listed, such as the default root, is not added
        // twice.
        for (File dir : getExternalFilesDirs(null)) {
            if (dir != null && !directories.contains(dir.getAbsolutePath())) {
                directories.add(dir.getAbsolutePath());
            }
        }
        return new SettingsSnapshot(resolutions, directories, SystemHelper.isDebug());
    }

    /**
     * Opens the settings screen again, so that a new language takes effect.
     */
    public static void restart(Context context) {
        // Finishing the caller first keeps the old screen, with its old language, out of the back
        // stack.
        if (context instanceof Activity) {
            ((Activity) context).finish();
        }
        Intent intent = new Intent(context, SettingsActivity.class);
        if (!(context instanceof Activity)) {
            // A context that is not an activity has no task to start into, so Android requires
            // FLAG_ACTIVITY_NEW_TASK.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
