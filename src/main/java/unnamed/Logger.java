/*
 * Routes log messages at five levels to one sink chosen by a flag, Android logcat or
 * Crashlytics.log, and can also append them to a text file. The single shared instance comes from
 * getInstance, and its three setters configure it. The path must be set before the first message
 * is logged with file logging on, because writeToFile builds its File once, on first use, and new
 * File(null) throws.
 */
package unnamed;

import android.util.Log;

import com.crashlytics.android.Crashlytics;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Logger {
    private static Logger instance;

    private String logFilePath;
    private File logFile;

    /**
     * When true, messages go to logcat; when false, they go to Crashlytics.log instead, so never
     * to both.
     */
    private boolean logcatEnabled = true;
    private boolean fileLogging = false;

    public static synchronized Logger getInstance() {
        if (instance == null) {
            instance = new Logger();
        }

        return instance;
    }

    /**
     * Every level method has this same shape; only the logcat priority differs.
     */
    public void verbose(String tag, String message) {
        if (logcatEnabled) {
            Log.v(tag, message);
        } else {
            // Only the message reaches Crashlytics.log; the tag is not passed on this path.
            Crashlytics.log(message);
        }

        if (fileLogging) {
            writeToFile(tag, message);
        }
    }

    public void debug(String tag, String message) {
        if (logcatEnabled) {
            Log.d(tag, message);
        } else {
            Crashlytics.log(message);
        }

        if (fileLogging) {
            writeToFile(tag, message);
        }
    }

    public void info(String tag, String message) {
        if (logcatEnabled) {
            Log.i(tag, message);
        } else {
            Crashlytics.log(message);
        }

        if (fileLogging) {
            writeToFile(tag, message);
        }
    }

    public void error(String tag, String message) {
        if (logcatEnabled) {
            Log.e(tag, message);
        } else {
            Crashlytics.log(message);
        }

        if (fileLogging) {
            writeToFile(tag, message);
        }
    }

    public void warning(String tag, String message) {
        if (logcatEnabled) {
            Log.w(tag, message);
        } else {
            Crashlytics.log(message);
        }

        if (fileLogging) {
            writeToFile(tag, message);
        }
    }

    public void setLogcatEnabled(boolean logcatEnabled) {
        this.logcatEnabled = logcatEnabled;
    }

    /**
     * Synchronized, so lines written from different threads do not interleave in the file.
     */
    private synchronized void writeToFile(String tag, String message) {
        // The File is fixed on the first call, so a later setLogFilePath does not move a log
        // already in use.
        if (logFile == null) {
            logFile = new File(logFilePath);

            if (!logFile.exists()) {
                try {
                    logFile.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        try {
            // The file is opened in append mode and closed for each line, so every line is in the
            // file once this returns and no handle stays open between messages.
            BufferedWriter buf = new BufferedWriter(new FileWriter(logFile, true));
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // Each line reads like "<yyyy-MM-dd HH:mm:ss> - AppUncaughtExceptionHandler: message",
            // followed by the platform line separator from newLine.
            buf.append(String.format("%s - %s: %s", sdf.format(new Date()), tag, message));
            buf.newLine();
            buf.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void setFileLogging(boolean fileLogging) {
        this.fileLogging = fileLogging;
    }

    public void setLogFilePath(String logFilePath) {
        this.logFilePath = logFilePath;
    }
}
