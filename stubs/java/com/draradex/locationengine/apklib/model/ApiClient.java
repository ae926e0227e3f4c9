// Stand-in for the Draradex location engine (com.draradex.locationengine.apklib.model.ApiClient).
package com.draradex.locationengine.apklib.model;

/**
 * An app's request to the engine: its package and the broadcast receiver class that gets the
 * results. Equal when both are equal.
 */
public class ApiClient {
    public String packageName;
    public String receiverClassName;

    public ApiClient() {
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ApiClient)) {
            return false;
        }
        ApiClient other = (ApiClient) o;
        return equal(packageName, other.packageName) && equal(receiverClassName, other.receiverClassName);
    }

    @Override
    public int hashCode() {
        return 31 * (packageName != null ? packageName.hashCode() : 0)
                + (receiverClassName != null ? receiverClassName.hashCode() : 0);
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public String toString() {
        return "ApiClient{" + packageName + "/" + receiverClassName + '}';
    }
}
