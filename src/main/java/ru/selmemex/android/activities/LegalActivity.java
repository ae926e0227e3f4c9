package ru.selmemex.android.activities;

import ru.selmemex.android.R;

/**
 * Shows the legal notes: the terms of use and the licences of the open-source libraries the app uses.
 */
public class LegalActivity extends FAQActivity {

    @Override
    protected int getTextId() {
        return R.string.about_legal_text;
    }
}
