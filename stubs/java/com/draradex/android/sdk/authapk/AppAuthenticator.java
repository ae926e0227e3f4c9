// Stand-in for the Draradex activity-recognition SDK (com.draradex.android.sdk.authapk.AppAuthenticator).
// The SDK's licence check. There is no licence here, so it always refuses: authenticate() answers
// false, and DraradexLocationProviderApiSupport drops the requests that need authentication.
package com.draradex.android.sdk.authapk;

import android.util.Log;

/**
 * Checks the app's SDK licence, with its state stored under path.
 */
public class AppAuthenticator {
    private static final String TAG = "AppAuthenticator";

    public final String path;
    public boolean initialized;
    public AuthCredentials credentials;
    public final AuthState state = new AuthState();
    private final boolean production;

    public AppAuthenticator(String path, boolean production) {
        this.path = path;
        this.production = production;
    }

    /**
     * The licence check. No licence is held, online or offline, so the answer is always false; the
     * refusal is stored in the state.
     */
    public boolean authenticate(boolean connected) {
        Log.w(TAG, "Licence check refused (connected=" + connected + ", production=" + production + ")");
        state.status = AuthState.Status.REFUSED;
        state.timestamp = System.currentTimeMillis() / 1000;
        state.save(path);
        return false;
    }
}
