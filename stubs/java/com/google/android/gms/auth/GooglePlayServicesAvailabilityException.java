// Stand-in for Google Play services auth
// (com.google.android.gms.auth.GooglePlayServicesAvailabilityException).
package com.google.android.gms.auth;

import android.content.Intent;

/**
 * A token failure because Play services are missing or unusable.
 */
public class GooglePlayServicesAvailabilityException extends UserRecoverableAuthException {
    private final int connectionStatusCode;

    public GooglePlayServicesAvailabilityException(int connectionStatusCode, String message, Intent intent) {
        super(message, intent);
        this.connectionStatusCode = connectionStatusCode;
    }

    /** A {@link com.google.android.gms.common.ConnectionResult} code. */
    public int getConnectionStatusCode() {
        return connectionStatusCode;
    }
}
