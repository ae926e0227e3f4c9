/*
 * Reads device, OS and app identity values from the platform build constants, the package manager
 * and the activity service.
 */
package unnamed;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.google.inject.Inject;

public class DeviceInfo {
    private final Context context;
    @Inject
    public DeviceInfo(Context context) {
        this.context = context;
    }

    public static String getDeviceModel() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // Avoids repeating the manufacturer: a model that already starts with it is returned as
        // is, otherwise the two are joined with a space. An empty manufacturer also takes the
        // joined branch.
        if (manufacturer.length() > 0 && model.startsWith(manufacturer)) {
            return model;
        } else {
            return manufacturer + " " + model;
        }
    }
    public String getDeviceId() {
        return InstallationId.getInstallationId(context);
    }
    public String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public String getAppVersion() {
        PackageInfo pInfo = null;
        try {
            pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Falls back to "unknown" when the package lookup failed.
        return pInfo != null ? pInfo.versionName : "unknown";
    }

    public int getMemoryClass() {
    	// Per-app memory budget in megabytes, as reported by ActivityManager.
    	return ((ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
    }
}
