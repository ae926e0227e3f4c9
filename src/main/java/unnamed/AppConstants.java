/*
 * Holds compile-time constants grouped into nested holder classes: version numbers, the two string
 * parts that EncryptedAssets.decryptStream wraps with digits to build its AES key and IV, asset
 * font paths, a set of device model names, analytics feature codes and event names, intent action
 * strings with their extra keys and values, and supported language codes. The only code that runs
 * is the initialiser of each of the two HashSet fields, which runs once, when its nested class is
 * first used.
 */
package unnamed;

import java.util.Arrays;
import java.util.HashSet;

public final class AppConstants {

    /**
     * The private constructor means the outer class has no instances; only its static members are
     * read.
     */
    private AppConstants() {}

    public static final String APP_NAME = "selmemex";
    /**
     * The int and String fields here are compile-time constants, so Java copies their values into
     * every class that reads them; after changing one, each reader must be recompiled or it keeps
     * the old value.
     */
    public static final int PREFS_VERSION = 3;
    public static final int DB_VERSION = 2;
    /**
     * decryptStream puts one decimal digit before and after this string and parses the result as
     * hex, so it must hold only hex digits. At 30 characters it yields 32 hex digits, which is a
     * 16-byte AES key. AES otherwise accepts only 24 or 32 bytes, which need 46 or 62 characters.
     */
    public static final String SECRET_PART_ONE = "000000000000000000000000000000";
    /**
     * This part is wrapped the same way to build the CBC initialisation vector, which must be
     * exactly 16 bytes for AES, so it has to stay at 30 hex characters.
     */
    public static final String SECRET_PART_TWO = "000000000000000000000000000000";


    public static final class FontPaths {
        private FontPaths(){}

        /**
         * Paths are relative to the assets root with no leading slash, which is the form
         * AssetManager.open takes.
         */
        public static final String COMFORTAA_REGULAR_PATH = "fonts/comfortaa-regular.ttf";
        public static final String COMFORTAA_BOLD_PATH = "fonts/comfortaa-bold.ttf";

    }

    public static final class SamsungDevices {
        /**
         * Each entry is a lowercase maker name, one space and a model code. HashSet.contains
         * matches exactly and is case-sensitive, so a lookup key must be lowercased and spaced the
         * same way. One model string is listed twice, and the set keeps a single copy of it.
         */
        public static final HashSet<String> SAMSUNG_MODELS = new HashSet<String>(Arrays.asList("samsung sm-n910a",
                "samsung sm-n910c", "samsung sm-n910d", "samsung sm-n910e", "samsung sm-n910f",
                "samsung sm-n910g", "samsung sm-n910h", "samsung sm-n910i", "samsung sm-n910j",
                "samsung sm-n910k", "samsung sm-n910l", "samsung sm-n910m", "samsung sm-n910p",
                "samsung sm-n910r", "samsung sm-n910s", "samsung sm-n910t", "samsung sm-n910u",
                "samsung sm-n910v", "samsung sm-n910w", "samsung sm-n910x", "samsung sm-n9100", "samsung sm-g900f",
                "samsung sm-g900h", "samsung sm-g900fd", "samsung sm-g900i", "samsung sm-g900m",
                "samsung sm-g900md", "samsung sm-g900w8", "samsung sm-g9009w", "samsung sm-9008v",
                "samsung sm-g9006v", "samsung sm-g9009d", "samsung g9006w", "samsung sm-9008w",
                "samsung sm-g900j", "samsung sm-04f", "samsung sm-g900k",
                "samsung sm-g900l", "samsung sm-g900s", "samsung sm-g906k", "samsung sm-g906l",
                "samsung sm-g906s", "samsung sm-g900fq", "samsung sm-g900r4", "samsung sm-g900az",
                "samsung sm-g900p", "samsung sm-g900t", "samsung sm-g900t1", "samsung sm-g900r6",
                "samsung sm-g900r7", "samsung sm-g900a", "samsung sm-g900v", "samsung sm-n915fy",
                "samsung sm-n915a", "samsung sm-n915t", "samsung sm-n915k", "samsung sm-n915l",
                "samsung sm-n915d", "samsung sm-n915g", "samsung sm-n915l", "samsung sm-n915s", "samsung sm-n915f"));

    }

    //Analytics collections
    public static final class AnalyticsKeys {

        /**
         * Each feature pairs an int code with two value strings. The value strings repeat across
         * features ("available", "yes", "no"), so only the code tells which feature a value
         * belongs to.
         */
        public static final int FEATURE_ONE_CODE = 1;
        public static final String FEATURE_ONE_AVAILABLE = "available";
        public static final String FEATURE_ONE_NOT_AVAILABLE = "not available";

        public static final int FEATURE_TWO_CODE = 2;
        public static final String FEATURE_TWO_AVAILABLE = "available";
        public static final String FEATURE_TWO_NOT_AVAILABLE = "not available";

        public static final int FEATURE_THREE_CODE = 3;
        public static final String FEATURE_THREE_YES = "yes";
        public static final String FEATURE_THREE_NO = "no";

        public static final int FEATURE_FOUR_CODE = 4;
        public static final String FEATURE_FOUR_YES = "yes";
        public static final String FEATURE_FOUR_NO = "no";

        public static final int FEATURE_FIVE_CODE = 5;
        public static final String FEATURE_FIVE_YES = "yes";
        public static final String FEATURE_FIVE_NO = "no";

        public static final int FEATURE_SIX_CODE = 6;
        public static final String FEATURE_SIX_YES = "yes";
        public static final String FEATURE_SIX_NO = "no";

        /**
         * Holds 1, the same number as FEATURE_ONE_CODE, so anything keyed only by code treats
         * feature seven and feature one alike.
         */
        public static final int FEATURE_SEVEN_CODE = 1;

        public static final String OPT_OUT_SHARE_WITH_FRIENDS_KEY = "opt_out_share_with_friends";
        public static final String OPT_OUT_FAST_DRAIN_KEY = "opt_out_fast_drain";
        /**
         * Comparisons on these names are case-sensitive, so the upper-case POWER_SAVING and SHOP
         * names and the lower-case names below stay distinct strings even where the words match.
         */
        public static final String POWER_SAVING_TURNED_ON_EVENT = "POWER_SAVING_TURNED_ON";
        public static final String POWER_SAVING_TURNED_OFF_EVENT = "POWER_SAVING_TURNED_OFF";
        public static final String POWER_SAVING_FAST_DRAIN_EVENT = "POWER_SAVING_FAST_DRAIN";
        public static final String POWER_SAVING_SLOW_DRAIN_EVENT = "POWER_SAVING_SLOW_DRAIN";
        public static final String POWER_SAVING_STABLE_EVENT = "POWER_SAVING_STABLE";
        /**
         * This field sits among the analytics keys but holds the name "settings". Renaming any
         * field here leaves its stored string unchanged.
         */
        public static final String SETTINGS_PREFS_NAME = "settings";

        public static final String POWER_SAVING_CHARGING_EVENT = "POWER_SAVING_CHARGING";

        /**
         * The three events for one dialog differ only in the button suffix.
         */
        public static final String AFTER_TRIAL_ADVICE_SHOP_BUTTON_EVENT = "AFTER_TRIAL_ADVICE_SHOP_BUTTON";
        public static final String AFTER_TRIAL_ADVICE_EXTEND_BUTTON_EVENT = "AFTER_TRIAL_ADVICE_EXTEND_BUTTON";
        public static final String AFTER_TRIAL_ADVICE_CANCEL_BUTTON_EVENT = "AFTER_TRIAL_ADVICE_CANCEL_BUTTON";

        public static final String HOLDER_SHOP_OPENED_EVENT = "holder_shop_opened";
        public static final String HOLDER_SITE_OPENED_EVENT = "holder_site_opened";
        public static final String WARNING_INTERACTION_EVENT = "warning_interaction";

        public static final String SHARE_WITH_FRIENDS_EVENT = "share_with_friends";
        public static final String ACHIEVEMENTS_BUTTON_EVENT = "achievements_button";
        public static final String FINES_BUTTON_EVENT = "fines_button";
        public static final String SHOP_BUTTON_EVENT = "shop_button";
        public static final String FAST_DRAIN_DIALOG_BUTTON_EVENT = "fast_drain_dialog_button";

        public static final String SHOP_INFO_MAN_VOICE_EVENT = "SHOP_INFO_MAN_VOICE";
        public static final String SHOP_INFO_PREMIUM_EVENT = "SHOP_INFO_PREMIUM";
        public static final String SHOP_BUY_MALE_VOICE_EVENT = "SHOP_BUY_MALE_VOICE";
        public static final String SHOP_BUY_FEMALE_VOICE_EVENT = "SHOP_BUY_FEMALE_VOICE";
        public static final String SHOP_BUY_PREMIUM_EVENT = "SHOP_BUY_PREMIUM";
        /**
         * Each product has two separate strings: SHOP_BUY_<product> and the same name with
         * SUCCESSFUL inserted.
         */
        public static final String SHOP_BUY_SUCCESSFUL_MALE_VOICE_EVENT = "SHOP_BUY_SUCCESSFUL_MALE_VOICE";
        public static final String SHOP_BUY_SUCCESSFUL_FEMALE_VOICE_EVENT = "SHOP_BUY_SUCCESSFUL_FEMALE_VOICE";
        public static final String SHOP_BUY_SUCCESSFUL_PREMIUM_EVENT = "SHOP_BUY_SUCCESSFUL_PREMIUM";
        public static final String SHOP_PLAY_MALE_VOICE_EVENT = "SHOP_PLAY_MALE_VOICE";
        public static final String SHOP_PLAY_FEMALE_VOICE_EVENT = "SHOP_PLAY_FEMALE_VOICE";

        /**
         * Thresholds rise 500, 1000, 2500, 5000 and 10000, and each number is written into its own
         * event string.
         */
        public static final String MILEAGE_EXCEEDS_500_EVENT = "mileage_exceeds_500";
        public static final String MILEAGE_EXCEEDS_1000_EVENT = "mileage_exceeds_1000";
        public static final String MILEAGE_EXCEEDS_2500_EVENT = "mileage_exceeds_2500";
        public static final String MILEAGE_EXCEEDS_5000_EVENT = "mileage_exceeds_5000";
        public static final String MILEAGE_EXCEEDS_10000_EVENT = "mileage_exceeds_10000";
        /**
         * The sign-count buckets 1 to 4, 5 to 10, 11 to 50 and more than 50 cover every positive
         * count exactly once; a count of zero has no event.
         */
        public static final String RECOGNIZED_1_TO_4_SIGNS_EVENT = "recognized_1_to_4_signs";
        public static final String RECOGNIZED_5_TO_10_SIGNS_EVENT = "recognized_5_to_10_signs";
        public static final String RECOGNIZED_11_TO_50_SIGNS_EVENT = "recognized_11_to_50_signs";
        public static final String RECOGNIZED_MORE_THAN_50_SIGNS_EVENT ="recognized_more_than_50_signs";

    }

    /**
     * Action strings share one dotted, package-style prefix, so they differ from actions declared
     * under other prefixes. The shorter strings are keys and values for intent extras.
     */
    public static final class IntentActions {
        private IntentActions(){}

        public static final String SUPPORTED_RESOLUTIONS_KEY = "supported_resolutions";
        public static final String DIRECTORIES_KEY = "directories";
        public static final String DEBUG_MODE_KEY = "debug_mode";
        public static final String RESOLUTIONS_KEY = "resolutions";
        /**
         * Holds the same string as DIRECTORIES_KEY, so an extra put under either constant is read
         * back under the other.
         */
        public static final String DIRECTORIES_EXTRA_KEY = "directories";
        public static final String VIDEO_ID_KEY = "video_id";
        public static final String TOGGLE_VIDEO_RECORD_ACTION = "ru.selmemex.android.toggle_video_record";

        public static final String DRARADEX_EXIT_ACTION = "ru.selmemex.android.draradex.exit";
        /**
         * This is the exit action above with ".force" appended. Intent actions match as whole
         * strings, so a filter for one does not receive the other.
         */
        public static final String DRARADEX_EXIT_FORCE_ACTION = "ru.selmemex.android.draradex.exit.force";
        public static final String EXIT_ACTION = "ru.selmemex.android.exit";
        public static final String BREAK_EXIT_ACTION = "ru.selmemex.android.break.exit";

        public static final String VIDEO_RECORD_START_ACTION = "ru.selmemex.android.video_record_start";
        public static final String VIDEO_RECORD_STOP_ACTION = "ru.selmemex.android.video_record_stop";
        public static final String VIDEO_RECORD_FILE_NEW_ACTION = "ru.selmemex.android.video_record_file_new";
        public static final String VIDEO_RECORD_FILE_STOP_ACTION = "ru.selmemex.android.video_record_file_stop";

        public static final String BACKGROUND_SERVICE_FORCE_STOP_ACTION = "ru.selmemex.android.background_service_force_stop";

        public static final String TOGGLE_POSTPONE_ACTION = "ru.selmemex.android.toggle_postpone";

        public static final String TOGGLE_DISABLE_AUTOSTART_ACTION = "ru.selmemex.android.toggle_disable_autostart";

        public static final String OPT_OUT_ACTION = "ru.selmemex.android.opt_out";
        public static final String START_ACTION = "ru.selmemex.android.start";


        /**
         * The value stored under this extra key is one of the two START_MODE strings below, which
         * are compared by content.
         */
        public static final String START_MODE_KEY = "START_MODE";
        public static final String AUTO_START_MODE_VALUE = "AUTO_START";
        public static final String NOTIFICATION_START_MODE_VALUE = "NOTIFICATION_START";

        /**
         * This key has no action prefix because it names an extra, not an action.
         */
        public static final String SHOW_FAST_DRAIN_DIALOG_KEY =  "SHOW_FAST_DRAIN_DIALOG";

        public static final String SHOW_WARNING_ACTION = "ru.selmemex.android.show_warning";

    }

    public static final class Locales {
        /**
         * "en" is not a member of SUPPORTED_LANGUAGES, so contains("en") on that set returns
         * false.
         */
        public static final String DEFAULT_LANGUAGE = "en";
        /**
         * The set holds fourteen lowercase two-letter codes, the form Locale.getLanguage() returns
         * for these languages. A region-qualified tag such as "ru-RU" does not match.
         */
        public static final HashSet<String> SUPPORTED_LANGUAGES = new HashSet<String>(Arrays.asList("ru", "uk", "be", "az", "kk", "ro", "uz", "hy", "ky", "tg", "tk", "ka", "lv", "lt"));

    }

}
