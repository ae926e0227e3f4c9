// Stand-in for the Draradex activity-recognition SDK (com.draradex.android.sdk.DraradexSdkRuntimeException).
package com.draradex.android.sdk;

/**
 * An error of the Draradex SDK, with an HTTP-like status code (401 authentication, 500 usage or
 * internal error).
 */
public class DraradexSdkRuntimeException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    private final int statusCode;

    public DraradexSdkRuntimeException(int statusCode, String message) {
        super(message);
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }

    /**
     * Always throws: the exception itself when it is already an SDK exception, otherwise a 500
     * wrapping it.
     */
    public static void throwDraradexSdkRuntimeException(Exception e) {
        if (e instanceof DraradexSdkRuntimeException) {
            throw (DraradexSdkRuntimeException) e;
        }
        DraradexSdkRuntimeException wrapped = new DraradexSdkRuntimeException(500, String.valueOf(e));
        wrapped.initCause(e);
        throw wrapped;
    }

    @Override
    public String toString() {
        return getClass().getName() + ": " + statusCode + " " + getMessage();
    }
}
