/*
 * Robolectric tests of the settings screen: each test brings up SettingsActivity (directly, after
 * a recreate, or from the camera screen's menu) and lets the main looper run so SettingsFragment
 * is attached. It then works the preferences as a user would and checks what lands in shared
 * preferences and what SettingsReaderImpl reads back. Numbers go through enter, which opens an
 * EditTextPreference dialog and presses OK. assertRefused checks a refusal by the latest toast and
 * by the stored value staying as it was. The remaining tests cover the folder picker's result
 * moving recordings, the folder size slider, the language restart and the premium gate on voice
 * downloads.
 */
package ru.selmemex.android.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.SeekBar;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import roboguice.RoboGuice;
import ru.selmemex.android.activities.CameraActivity;
import ru.selmemex.android.activities.FileBrowserActivity;
import ru.selmemex.android.activities.ShopActivity;
import ru.selmemex.android.model.api.Voice;
import standin.StandInServer;
import unnamed.SelmemexOrmHelper;
import unnamed.SettingsPreferences;
import unnamed.StorageHelper;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import ru.selmemex.android.R;
import ru.selmemex.android.TestSupport;
import unnamed.SettingsReaderImpl;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {
    /**
     * The application handed back by TestSupport.device() in setUp; the tests use it for strings,
     * files and the readers and preferences they build.
     */
    private Application app;

    @Before
    public void setUp() {
        app = TestSupport.device();
    }

    @After
    public void tearDown() {
        // Runs after every test, so work a test left running in the program does not carry into
        // the next one.
        TestSupport.stopProgram();
    }

    /**
     * Builds and sets up a SettingsActivity, then lets the static open fetch its fragment once the
     * looper has run.
     */
    private SettingsFragment open() {
        return open(Robolectric.buildActivity(SettingsActivity.class).setup().get());
    }

    /**
     * The looper is idled first because a fragment transaction committed during setup only runs
     * when the main looper processes it; without the idle the lookup by android.R.id.content could
     * return null.
     */
    private static SettingsFragment open(Activity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        return (SettingsFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    @Test
    public void screenOpensFromTheCameraScreenWithSummariesThatFollowTheValues() {
        // The disclaimer version is stored before the camera screen is built, so that screen opens
        // with that setting already in place.
        new SettingsPreferences(app).setDisclaimerVersion();
        Activity camera = Robolectric.buildActivity(CameraActivity.class).setup().get();
        // Clicking the menu item only records the started intent; TestSupport.open is handed that
        // intent and the static open then fetches the fragment of the activity it returns.
        shadowOf(camera).clickMenuItem(R.id.settings);
        SettingsFragment fragment = open(TestSupport.open(shadowOf(camera).getNextStartedActivity()));
        assertNotNull(fragment.findPreference("pref_directoryDirLimit"));
        // A release build hides the debug-only GPS simulation.
        assertNull(fragment.findPreference("pref_simulateGps"));
        Preference duration = fragment.findPreference("pref_videoDuration");
        // The value is written through the preference's own editor rather than the dialog, and the
        // summary still reads 120 seconds, so the summary follows the stored value itself.
        duration.getEditor().putString("pref_videoDuration", "120").commit();
        assertEquals("120 seconds", duration.getSummary().toString());
        // The first candidate folder becomes the root when none is set.
        assertEquals(new unnamed.StorageHelper(app).getDefaultRoot(),
                new SettingsReaderImpl(app).getStringSetting("x"));
    }

    @Test
    public void aRecreatedScreenKeepsTheResolutionsAndHidesTheDebugEntry() {
        // Resolutions are stored before the activity exists; after setup and a recreate the list's
        // first entry is still 1280x720, so the fragment fills the list from stored preferences
        // each time it is created.
        new SettingsPreferences(app).setSupportedResolutions(new ArrayList<>(Arrays.asList("1280x720")));
        SettingsFragment fragment = open(Robolectric.buildActivity(SettingsActivity.class).setup().recreate().get());
        assertNull(fragment.findPreference("pref_simulateGps"));
        assertEquals("1280x720", ((ListPreference) fragment.findPreference("pref_resolution")).getEntries()[0]);
    }

    @Test
    public void outOfRangeNumbersAreRefusedWithTheFragmentsMessageAndValidOnesAreRead() {
        SettingsFragment fragment = open();
        SettingsReaderImpl settings = new SettingsReaderImpl(app);
        // Duration bounds: 5 is refused as below the minimum and 601 as above the maximum, while
        // 600 is accepted further down, so 600 is the inclusive top; text that is no number gets
        // the invalid-value message.
        assertRefused(fragment, "pref_videoDuration", "5", R.string.pref_videoDurationMinLimit);
        assertRefused(fragment, "pref_videoDuration", "601", R.string.pref_videoDurationMaxLimit);
        assertRefused(fragment, "pref_videoDuration", "abc", R.string.pref_invalidValue);
        // Each field has its own message: 301 km/h for the highway, -1 for allowed speeding and 9
        // for night brightness all fall outside their regions.
        assertRefused(fragment, "pref_speedLimitHighway", "301", R.string.pref_speedLimitRegion);
        assertRefused(fragment, "pref_allowedSpeeding", "-1", R.string.pref_allowedSpeedingRegion);
        assertRefused(fragment, "pref_maxNightlyBrightness", "9", R.string.pref_brightnessRegion);
        // Accepted values are stored as text but SettingsReaderImpl returns them as the ints 600,
        // 70 and 20.
        enter(fragment, "pref_videoDuration", "600");
        enter(fragment, "pref_speedLimitCity", "70");
        enter(fragment, "pref_minDailyBrightness", "20");
        assertEquals(600, settings.getVideoDuration());
        assertEquals(70, settings.getSpeedLimitCity());
        assertEquals(20, settings.getMinDailyBrightness());
    }

    /**
     * The stored string is read before entering and may be null for a key never set; after
     * entering, the latest toast must carry the given message and the stored string must be
     * unchanged, so a refused value never reaches shared preferences.
     */
    private void assertRefused(SettingsFragment fragment, String key, String text, int message) {
        String before = fragment.getPreferenceManager().getSharedPreferences().getString(key, null);
        enter(fragment, key, text);
        assertEquals(app.getString(message), ShadowToast.getTextOfLatestToast());
        assertEquals(before, fragment.getPreferenceManager().getSharedPreferences().getString(key, null));
    }

    /**
     * Types the text into the setting's dialog and presses OK, as the user does.
     */
    private static void enter(SettingsFragment fragment, String key, String text) {
        EditTextPreference preference = (EditTextPreference) fragment.findPreference(key);
        // onClick is protected on Preference, so reflection opens the dialog the way a tap does;
        // the text is then typed into the dialog's edit field and the positive button runs the
        // preference's change check.
        ReflectionHelpers.callInstanceMethod(preference, "onClick");
        preference.getEditText().setText(text);
        ((AlertDialog) preference.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the dialog's dismissal and any toast the change check posts run before the
        // caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void choosingAFolderSetsTheRootAndMovesTheRecordings() throws Exception {
        SettingsFragment fragment = open();
        // The StorageHelper is taken from the application's injector; after the picker result it
        // reports the root the fragment set.
        StorageHelper storage = RoboGuice.getInjector(app).getInstance(StorageHelper.class);
        // An empty recording created in the current videos folder is what the move has to carry to
        // the new root.
        File video = new File(storage.getVideosDir(), "a.mp4");
        assertTrue(video.createNewFile());
        // The new root is only a path under the app's files dir here; nothing creates it before
        // the result is delivered.
        File newRoot = new File(app.getFilesDir(), "card");

        // The folder picker answers with the chosen folder.
        fragment.onActivityResult(0, Activity.RESULT_OK, new Intent()
                .putExtra(FileBrowserActivity.EXTRA_DIRECTORY_PATH_RET, newRoot.getPath()));
        // The root changes as soon as the result arrives, before the move dialog is answered; its
        // positive button then starts moving the recordings.
        assertEquals(newRoot.getPath(), storage.getRootDir());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        File moved = new File(newRoot, "videos/a.mp4");
        // The move runs in the background, so the test waits up to 10 s for videos/a.mp4 under the
        // new root before checking that the old file is gone and the thumbs folder follows the
        // root.
        TestSupport.await("the videos to move", 10000, moved::exists);
        assertFalse(video.exists());
        assertEquals(new File(newRoot, "thumbs").getPath(), storage.getThumbsDir());
    }

    @Test
    public void folderPickerWalksTheFoldersAndReturnsTheShownOne() {
        File root = app.getFilesDir();
        assertTrue(new File(root, "sub").mkdirs());
        // The browser starts at the files dir, which now holds the folder sub; its adapter lists
        // folder names as strings, so getPosition finds sub by name.
        FileBrowserActivity browser = Robolectric.buildActivity(FileBrowserActivity.class, new Intent()
                .putExtra(FileBrowserActivity.EXTRA_DIRECTORY_PATH, root.getPath())).setup().get();
        ListView list = browser.getListView();
        @SuppressWarnings("unchecked")
        int sub = ((ArrayAdapter<String>) list.getAdapter()).getPosition("sub");
        // Clicking sub moves the browser into that folder, and onSelectClick returns the shown
        // folder's path rather than the starting one.
        shadowOf(list).performItemClick(sub);
        browser.onSelectClick(null);
        assertEquals(new File(root, "sub").getPath(), shadowOf(browser).getResultIntent()
                .getStringExtra(FileBrowserActivity.EXTRA_DIRECTORY_PATH_RET));
    }

    @Test
    public void folderSizeLimitIsStoredAsTextAndReadBack() {
        SettingsFragment fragment = open();
        SeekBarPreference limit = (SeekBarPreference) fragment.findPreference("pref_directoryDirLimit");
        // onClick is protected, so reflection opens the slider dialog as a tap would; the SeekBar
        // is then found by type inside the dialog's decor view.
        ReflectionHelpers.callInstanceMethod(limit, "onClick");
        AlertDialog dialog = (AlertDialog) limit.getDialog();
        SeekBar bar = TestSupport.find(dialog.getWindow().getDecorView(), SeekBar.class);
        // Progress 150 above the minimum stores 100 + 150 = 250 as the string "250", which the
        // reader parses back to the int 250.
        bar.setProgress(150);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The slider starts at the 100 MB minimum.
        assertEquals("250", limit.getSharedPreferences().getString("pref_directoryDirLimit", null));
        assertEquals(250, new SettingsReaderImpl(app).getDirectoryDirLimit());
    }

    @Test
    public void choosingALanguageRestartsTheScreenInItAndTheNextStartAppliesIt() {
        SettingsFragment fragment = open();
        // Eleven languages are offered; setting de-rDE finishes the settings activity and starts
        // it again so the choice takes effect on the new screen.
        ListPreference language = (ListPreference) fragment.findPreference("pref_selmeMexLanguage");
        assertEquals(11, language.getEntries().length);
        language.setValue("de-rDE");

        Activity settings = fragment.getActivity();
        assertTrue(settings.isFinishing());
        Activity restarted = TestSupport.open(shadowOf(settings).getNextStartedActivity());
        assertEquals(Locale.GERMANY, restarted.getResources().getConfiguration().locale);

        // Resetting the default locale and running the application's onCreate again shows the
        // stored choice is also applied when the program starts, not only on the restarted screen.
        Locale.setDefault(Locale.US);
        app.onCreate();
        assertEquals(Locale.GERMANY, Locale.getDefault());
    }

    @Test
    public void aVoiceIsDownloadedOnlyWhenAllowedOtherwiseTheDialogLeadsToTheShop() throws Exception {
        // The server is stopped in the finally block below, since tearDown in this class stops
        // only the program.
        StandInServer server = TestSupport.server();
        try {
            String sku = "voice_female_en";
            // The voice row points its archive and welcome sound at the server, so the download
            // can be counted by path.
            RoboGuice.getInjector(app).getInstance(SelmemexOrmHelper.class).getVoiceDao().create(
                    new Voice(1, "en_US", "Emma", "Emma", server.url() + "/files/voices/" + sku + ".zip",
                            server.url() + "/files/voices/" + sku + "/welcome.wav", sku, new Date()));
            SettingsFragment fragment = open();
            Preference voice = fragment.findPreference("pref_voice");

            // Without premium the change listener still returns true but shows a dialog; its
            // negative button opens ShopActivity instead of downloading.
            assertTrue(voice.getOnPreferenceChangeListener().onPreferenceChange(voice, sku));
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(ShopActivity.class.getName(),
                    shadowOf(fragment.getActivity()).getNextStartedActivity().getComponent().getClassName());

            // With premium set, the same change downloads the pack; the wait allows 20 s for the
            // unpacked give_way folder, and one hit on the archive shows the refused attempt
            // fetched nothing.
            new SettingsPreferences(app).setPurchasedPremium(true);
            voice.getOnPreferenceChangeListener().onPreferenceChange(voice, sku);
            File pack = new File(RoboGuice.getInjector(app).getInstance(StorageHelper.class).getVoicesDir(), sku);
            TestSupport.await("the voice pack", 20000, () -> new File(pack, "give_way").isDirectory());
            assertEquals(1, server.hits("/files/voices/" + sku + ".zip"));
        } finally {
            server.stop();
        }
    }
}
