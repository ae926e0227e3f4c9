// Stand-in for the Draradex activity-recognition SDK (com.draradex.android.sdk.authapk.AuthState).
package com.draradex.android.sdk.authapk;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * The stored result of the licence check, kept in a file in the SDK's auth directory.
 */
public class AuthState {
    private static final String FILE_NAME = "auth_state";

    /** The licence check's answer. */
    public enum Status {
        UNKNOWN,
        REFUSED
    }

    public Status status = Status.UNKNOWN;
    public long timestamp;
    public String apiKey;
    public String clientId;

    /**
     * Reads the state saved in the directory path. False when there is none or it cannot be read.
     */
    public boolean load(String path) {
        File file = new File(path, FILE_NAME);
        if (!file.isFile()) {
            return false;
        }
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            properties.load(in);
            status = Status.valueOf(properties.getProperty("status", Status.UNKNOWN.name()));
            timestamp = Long.parseLong(properties.getProperty("timestamp", "0"));
            apiKey = properties.getProperty("apiKey");
            clientId = properties.getProperty("clientId");
            return true;
        } catch (IOException | IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * Writes the state to the directory path. False when it cannot be written.
     */
    public boolean save(String path) {
        File dir = new File(path);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            return false;
        }
        Properties properties = new Properties();
        properties.setProperty("status", status.name());
        properties.setProperty("timestamp", String.valueOf(timestamp));
        if (apiKey != null) {
            properties.setProperty("apiKey", apiKey);
        }
        if (clientId != null) {
            properties.setProperty("clientId", clientId);
        }
        try (OutputStream out = new FileOutputStream(new File(dir, FILE_NAME))) {
            properties.store(out, null);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
