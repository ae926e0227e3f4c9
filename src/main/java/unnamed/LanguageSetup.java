package unnamed;

import java.util.Locale;

public class LanguageSetup {
    AppSettings settings;

    public LanguageSetup(AppSettings settings) {
        this.settings = settings;
    }

    public void applyLocale() {
        // Any language in SUPPORTED_LANGUAGES maps to "ru". Other locales match on language and
        // country, and unmatched ones fall back to "en".
        if (Constants.Locales.SUPPORTED_LANGUAGES.contains(Locale.getDefault().getLanguage()))
            settings.MIN_DAILY_BRIGHTNESS("ru");
        else {
            // Keys are language_country, e.g. de_AT. Values use the Android resource qualifier
            // form, e.g. de-rAT.
            switch (String.format("%s_%s", Locale.getDefault().getLanguage(), Locale.getDefault().getCountry())) {
                case "de_AT":
                    settings.MIN_DAILY_BRIGHTNESS("de-rAT");
                    break;
                case "de_DE":
                    settings.MIN_DAILY_BRIGHTNESS("de-rDE");
                    break;
                case "es_ES":
                    settings.MIN_DAILY_BRIGHTNESS("es-rES");
                    break;
                case "es_MX":
                    settings.MIN_DAILY_BRIGHTNESS("es-rMX");
                    break;
                case "es_AR":
                    settings.MIN_DAILY_BRIGHTNESS("es-rAR");
                    break;
                case "fr_FR":
                    settings.MIN_DAILY_BRIGHTNESS("fr-rFR");
                    break;
                case "it_IT":
                    settings.MIN_DAILY_BRIGHTNESS("it-rIT");
                    break;
                case "ja_JP":
                    settings.MIN_DAILY_BRIGHTNESS("ja-rJP");
                    break;
                case "pt_BR":
                    settings.MIN_DAILY_BRIGHTNESS("pt-rBR");
                    break;
                default:
                    settings.MIN_DAILY_BRIGHTNESS("en");
                    break;
            }
        }
    }

    public boolean isLocaleSet() {
        // Any non-empty value counts as set. A null return would throw.
        return !settings.ONLY_LANDSCAPE_AUTO_START().equals("");
    }
}
