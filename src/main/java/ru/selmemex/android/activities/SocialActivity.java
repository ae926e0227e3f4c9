/*
 * Hosts the social networks fragment in a container under an Up-enabled action bar. It also
 * records in settings that the trial voices advice has been shown. Activity results are passed to
 * the fragment found by socialFragmentTag; if no fragment has that tag, the result goes no further
 * than the superclass.
 */
package ru.selmemex.android.activities;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuItem;

import com.crashlytics.android.Crashlytics;

import ru.selmemex.android.R;
import ru.selmemex.android.fragments.SocialNetworksFragment;

import unnamed.SettingsPreferences;

public class SocialActivity extends RoboBindToServiceFragmentActivity {
    /**
     * The tag that onActivityResult uses to find the fragment.
     */
    public static String socialFragmentTag = "socialNetworksFragment";

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.social_activity);

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // The fragment is added only on a fresh start. After re-creation the fragment manager
        // restores it, so adding it again would give two copies.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, new SocialNetworksFragment())
                    .commit();
        }


        SettingsPreferences prefs = new SettingsPreferences(getApplicationContext());
        // The flag is written once; later starts find it already true and skip the write.
        if (!prefs.getBooleanSetting("pref_trialVoicesAdviceShown")) {
            prefs.putBoolean("pref_trialVoicesAdviceShown", true); //says, we have shown advice
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Returning true lets the menu be shown, but no items are inflated into it.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            // The Up button finishes this screen, which returns to the caller, for example
            // ShopActivity waiting on REQUEST_PURCHASE.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(SocialActivity.socialFragmentTag);
        if (fragment != null) {
            // A NullPointerException thrown by the fragment is caught and reported to Crashlytics,
            // so it does not end the activity.
            try {
                fragment.onActivityResult(requestCode, resultCode, data);
            } catch (NullPointerException e) {
                Crashlytics.logException(e);
            }

        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
