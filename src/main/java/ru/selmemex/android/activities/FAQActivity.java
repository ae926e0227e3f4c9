/*
 * Puts one string resource into the text view of a shared layout and closes on the up arrow;
 * subclasses swap the text by overriding getTextId, which onCreate reads after setContentView.
 */
package ru.selmemex.android.activities;

import android.app.ActionBar;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import ru.selmemex.android.R;

/**
 * Shows the frequently asked questions: how to set the app up, keep recording in the background and save battery.
 */
public class FAQActivity extends RoboBindToServiceActivity {

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.text_activity);

        // getActionBar returns null when the theme has no action bar, and then no up arrow is
        // shown.
        final ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        ((TextView) findViewById(R.id.text)).setText(getTextId());
    }

    /**
     * The text this screen shows.
     */
    protected int getTextId() {
        return R.string.about_faq_text;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // The up arrow finishes this screen and returns to whatever screen lies beneath it, not to
        // a fixed parent.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
