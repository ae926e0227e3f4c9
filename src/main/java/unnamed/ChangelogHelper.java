/*
 * Decides whether to show a changelog by comparing the installed versionName with the last version
 * stored in the default shared preferences, unless never-show-again is set. saveLastShownVersion
 * records the current version so that the same version does not trigger again.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

public class ChangelogHelper {

    private static final String PREF_LAST_SHOWN_VERSION = "CHANGELOG_LAST_SHOWN_VERSION";
    private static final String PREF_DONT_SHOW = "CHANGELOG_DONT_SHOW";

    private final Context context;

    public ChangelogHelper(Context context) {
        this.context = context;
    }


    public boolean shouldShow() {
        // An empty stored version means nothing was ever saved. The current version is stored and
        // false is returned, so a fresh install sees no changelog. Example: stored "1.2",
        // installed "1.3" and no opt-out gives true; once "1.3" is saved, the strings are equal
        // and it gives false.
        if ("".equals(getLastShownVersion())) {
            saveLastShownVersion(); // implicitly mark as not first run
            return false;
        }
        return !isDontShow() && !getAppVersion().equals(getLastShownVersion());
    }


    public void saveLastShownVersion() {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context)
                .edit();
        editor.putString(PREF_LAST_SHOWN_VERSION, getAppVersion());
        // commit writes synchronously, so a shouldShow call made right afterwards already sees the
        // new value.
        editor.commit();
    }


    public void neverShowAgain() {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context)
                .edit();
        editor.putBoolean(PREF_DONT_SHOW, true);
        editor.commit();
    }


    private boolean isDontShow() {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(PREF_DONT_SHOW, false);
    }


    private String getAppVersion() {
        try {
            PackageInfo pi = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Only the app's own package is queried, so the checked exception is wrapped in an
            // unchecked one rather than passed on to callers.
            throw new RuntimeException(e);
        }
    }


    private String getLastShownVersion() {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PREF_LAST_SHOWN_VERSION, "");
    }

}
