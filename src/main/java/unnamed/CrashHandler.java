/*
 * On an uncaught exception, records in SettingsPreferences that the app crashed and turns video
 * recording off. It then passes the exception on to the handler that was the default when this
 * object was constructed.
 */
package unnamed;

import android.content.Context;

public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private static final String TAG = "AppUncaughtExceptionHandler";

    private final Context context;
    private final Thread.UncaughtExceptionHandler defaultHandler;

    public CrashHandler(Context context) {
        // Construct this before installing it as the default, or defaultHandler would be this
        // object itself.
        this.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        this.context = context;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable e) {
        Logger.getInstance().error(TAG, "In uncaught exception handler because of ");
        e.printStackTrace();

        SettingsPreferences settings = new SettingsPreferences(context);
        settings.markAppCrashed();
        settings.setRecordVideo(false);

        defaultHandler.uncaughtException(thread, e);
        Logger.getInstance().error(TAG, "Out of uncaught exception handler");
    }
}
