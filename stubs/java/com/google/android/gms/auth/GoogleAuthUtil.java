// Stand-in for Google Play services auth (com.google.android.gms.auth.GoogleAuthUtil).
// Stands in for sign-in on the device's accounts: a token is given only for an existing
// "com.google" account in AccountManager, and is derived from the account name.
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Gets OAuth tokens for the device's Google accounts.
 */
public final class GoogleAuthUtil {
    public static final String GOOGLE_ACCOUNT_TYPE = "com.google";
    private static final String TAG = "GoogleAuthUtil";

    private GoogleAuthUtil() {
    }

    /**
     * A token for the named account; the scope does not change it.
     *
     * @throws GoogleAuthException "BadUsername" if the device has no such Google account
     */
    public static String getToken(Context context, String accountName, String scope)
            throws IOException, GoogleAuthException {
        // There is no main-thread check: the library throws IllegalStateException when getToken
        // runs on the main thread, while this stub returns at once.
        for (Account account : AccountManager.get(context).getAccountsByType(GOOGLE_ACCOUNT_TYPE)) {
            if (account.name.equals(accountName)) {
                return "token-" + UUID.nameUUIDFromBytes(accountName.getBytes(StandardCharsets.UTF_8));
            }
        }
        throw new GoogleAuthException("BadUsername");
    }

    /** As {@link #getToken(Context, String, String)}; the account must be a Google account. */
    public static String getToken(Context context, Account account, String scope)
            throws IOException, GoogleAuthException {
        if (account == null || !GOOGLE_ACCOUNT_TYPE.equals(account.type)) {
            throw new GoogleAuthException("BadUsername");
        }
        return getToken(context, account.name, scope);
    }

    /**
     * Drops a token from the cache. Tokens here are derived from the account name and are not
     * cached, so the next getToken gives the same token.
     */
    public static void invalidateToken(Context context, String token) {
        Log.d(TAG, "invalidateToken " + token);
    }
}
