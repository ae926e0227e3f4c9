/*
 * Shows the disclaimer layout; the accept handler writes the preference, then replaces this screen
 * with the activity class held in SelmemexActivity.activityClass.
 */
package ru.selmemex.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import roboguice.activity.RoboActivity;

import ru.selmemex.android.R;

import unnamed.SettingsPreferences;

/**
 * Shows the disclaimer after the welcome pages. Accepting it records that it was shown, so later
 * launches go straight to the camera screen, and opens the camera screen.
 */
public class DisclaimerActivity extends RoboActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.disclaimer_activity);
    }

    public void onAcceptClick(View view) {
        // The version is saved before the next screen starts, and finish() takes this screen off
        // the back stack so Back does not show it again.
        new SettingsPreferences(this).setDisclaimerVersion();
        startActivity(new Intent(this, SelmemexActivity.activityClass));
        finish();
    }
}
