// Stand-in for Google Play services auth (com.google.android.gms.auth.GoogleAuthException).
package com.google.android.gms.auth;

/**
 * A failure to get an OAuth token.
 */
public class GoogleAuthException extends Exception {
    public GoogleAuthException() {
    }

    public GoogleAuthException(String message) {
        super(message);
    }

    public GoogleAuthException(String message, Throwable cause) {
        super(message, cause);
    }

    public GoogleAuthException(Throwable cause) {
        super(cause);
    }
}
