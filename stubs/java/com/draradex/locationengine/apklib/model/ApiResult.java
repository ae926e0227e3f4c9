// Stand-in for the Draradex location engine (com.draradex.locationengine.apklib.model.ApiResult).
package com.draradex.locationengine.apklib.model;

/**
 * The engine's answer to a request: an HTTP-like status code (200 done, 500 error) and a message.
 */
public class ApiResult {
    public static final int STATUS_OK = 200;
    public static final int STATUS_ERROR = 500;

    public final int statusCode;
    public final String message;

    public ApiResult(int statusCode, String message) {
        this.statusCode = statusCode;
        this.message = message;
    }

    @Override
    public String toString() {
        return "ApiResult{" + statusCode + " " + message + '}';
    }
}
