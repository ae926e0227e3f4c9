/*
 * Chooses the app language code from the device's default Locale and stores it in AppSettings.
 * applyLocale takes "ru" for any device language listed in
 * AppConstants.Locales.SUPPORTED_LANGUAGES. Otherwise it matches the exact language and country
 * pair against a fixed table and falls back to "en". isLocaleSet reports whether a code has been
 * stored.
 */
package unnamed;

import java.util.Locale;

public class LanguageSetup {
    AppSettings settings;

    public LanguageSetup(AppSettings settings) {
        this.settings = settings;
    }

    public void applyLocale() {
        if (AppConstants.Locales.SUPPORTED_LANGUAGES.contains(Locale.getDefault().getLanguage()))
            settings.setSelmeMexLanguage("ru");
        else {
            // The key is language_country: German in Austria gives "de_AT" and maps to "de-rAT".
            // German in Switzerland gives "de_CH", which matches no case and ends as "en".
            switch (String.format("%s_%s", Locale.getDefault().getLanguage(), Locale.getDefault().getCountry())) {
                case "de_AT":
                    settings.setSelmeMexLanguage("de-rAT");
                    break;
                case "de_DE":
                    settings.setSelmeMexLanguage("de-rDE");
                    break;
                case "es_ES":
                    settings.setSelmeMexLanguage("es-rES");
                    break;
                case "es_MX":
                    settings.setSelmeMexLanguage("es-rMX");
                    break;
                case "es_AR":
                    settings.setSelmeMexLanguage("es-rAR");
                    break;
                case "fr_FR":
                    settings.setSelmeMexLanguage("fr-rFR");
                    break;
                case "it_IT":
                    settings.setSelmeMexLanguage("it-rIT");
                    break;
                case "ja_JP":
                    settings.setSelmeMexLanguage("ja-rJP");
                    break;
                case "pt_BR":
                    settings.setSelmeMexLanguage("pt-rBR");
                    break;
                default:
                    settings.setSelmeMexLanguage("en");
                    break;
            }
        }
    }

    public boolean isLocaleSet() {
        // An empty string means no language has been stored yet; every code applyLocale writes is
        // non-empty.
        return !settings.getSelmeMexLanguage().equals("");
    }
}
