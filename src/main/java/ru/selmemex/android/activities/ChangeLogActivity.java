/*
 * Reuses FAQActivity's layout and up-arrow handling, overriding only getTextId so the same screen
 * shows the change-log string.
 */
package ru.selmemex.android.activities;

import ru.selmemex.android.R;

/**
 * Shows the full change log of the app (the change-log dialog after an update points here).
 */
public class ChangeLogActivity extends FAQActivity {

    @Override
    protected int getTextId() {
        return R.string.about_change_log_text;
    }
}
