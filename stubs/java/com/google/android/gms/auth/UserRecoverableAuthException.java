// Stand-in for Google Play services auth (com.google.android.gms.auth.UserRecoverableAuthException).
package com.google.android.gms.auth;

import android.content.Intent;

/**
 * A token failure the user can fix by starting the carried intent.
 */
public class UserRecoverableAuthException extends GoogleAuthException {
    private final Intent intent;

    public UserRecoverableAuthException(String message, Intent intent) {
        super(message);
        this.intent = intent;
    }

    /** A copy of the intent to start for the fix, or null. */
    public Intent getIntent() {
        return intent == null ? null : new Intent(intent);
    }
}
