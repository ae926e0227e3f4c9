// Stand-in for the Draradex activity-recognition SDK (com.draradex.android.sdk.authapk.AuthCredentials).
// No key is made or held here: the client id is the app's package name and the "api key" field
// only names the requested APIs and SDK version; AppAuthenticator refuses them anyway.
package com.draradex.android.sdk.authapk;

import android.content.Context;
import android.text.TextUtils;

import java.util.List;

/**
 * The identity an app presents to the SDK's licence check.
 */
public class AuthCredentials {
    public final String clientId;
    public final String apiKey;

    public AuthCredentials(Context context, List<String> apis, String version) {
        clientId = context.getPackageName();
        apiKey = TextUtils.join(",", apis) + ":" + version;
    }

    /** Well-formed: both parts present. Whether they are licensed is AppAuthenticator's answer. */
    public boolean isValid() {
        return !TextUtils.isEmpty(clientId) && !TextUtils.isEmpty(apiKey);
    }
}
