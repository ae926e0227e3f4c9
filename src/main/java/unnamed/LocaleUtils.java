package unnamed;

import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import java.util.Locale;

/**
 * Helper class to work with dynamic locale change
 */
public class LocaleUtils {
	
	/**
	 * Default locale at class load. Nothing here updates it, so a forced empty locale always
	 * restores this startup value.
	 */
	protected static Locale currentLocale;
	static {
		LocaleUtils.currentLocale = Locale.getDefault();
	}

	/**
	 * Method to set correct locale from application settings
	 */
	public static void setLocaleFromDefaultPrefs(ContextWrapper context, String key) {
		setLocaleFromPrefs(context, key, PreferenceManager.getDefaultSharedPreferences(context));
	}

	/**
	 * Method to set correct locale from custom settings
	 */
	public static void setLocaleFromPrefs(ContextWrapper context, String key, SharedPreferences prefs) {
		// A missing key gives "", which leaves the current locale unchanged.
		String locale = prefs.getString(key, "");
        setLocale(context, locale);
	}

	/**
	 * Method to set correct locale from custom string
	 */
    public static void setLocale(ContextWrapper context, String locale) {
        applyLocale(context, locale, false);
    }
	
	/**
	 * An empty locale is ignored unless force is set; then the startup locale comes back. "pt-rBR"
	 * and "pt-BR" both become language "pt" with region "BR"; a code without "-" is language only.
	 */
	public static void applyLocale(ContextWrapper context, String locale, boolean force) {
        if (!locale.equals("") || force) {
            try {
            	Locale myLocale = null;
                if (locale.equals("")) {
                    myLocale = currentLocale;
                } else {
                    if(locale.contains("-r") || locale.contains("-")) {
                        // we have Region here, try to transform it to Locale
                        String[] localeStrings = locale.split("\\-(r)?");
                        myLocale = new Locale(localeStrings[0], localeStrings[1]);
                    } else {
                    	// set default locale
                    	myLocale = new Locale(locale);
                    }
                }
                if(myLocale != null) {
	                // Updates both the base context's resources and the JVM default, so resource
	                // lookups and Locale.getDefault() agree.
	                Resources res = context.getBaseContext().getResources();
	    			Configuration conf = res.getConfiguration();
	    			conf.locale = myLocale;
	                res.updateConfiguration(conf, res.getDisplayMetrics());
	                Locale.setDefault(myLocale);
                }
            } catch (Exception e) {

            }
        }
    }

    /**
     * Always the startup locale, even after applyLocale has switched languages.
     */
    public static Locale getCurrentLocale() {
    	return currentLocale;
    }
}
