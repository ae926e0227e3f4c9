/*
 * Runs the voice shop and the phone-holder shop under Robolectric against the StandInServer. Each
 * test starts from a fresh server and device with the disclaimer version already recorded, and
 * tearDown stops the program before the server. The voice test first launches the camera screen
 * twice so that both the catalog and the trial exist. It then works the shop's rows through row
 * and find, which search only the list's laid-out children.
 */
package ru.selmemex.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Map;

import roboguice.RoboGuice;
import ru.selmemex.android.R;
import ru.selmemex.android.TestSupport;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;
import standin.StandInServer;
import unnamed.SelmemexOrmHelper;
import unnamed.SettingsPreferences;
import unnamed.TrialVoicesManager;

/**
 * The shops reached from the camera screen's panel: the voice shop (list, More, Buy, Info, Play)
 * and the phone-holder shop.
 */
@RunWith(RobolectricTestRunner.class)
public class ShopTest {
    private StandInServer server;
    private Application app;

    @Before
    public void setUp() {
        server = TestSupport.server();
        app = TestSupport.device();
        // The disclaimer version is stored before any activity starts, so every screen built in a
        // test sees it.
        new SettingsPreferences(app).setDisclaimerVersion();
    }

    @After
    public void tearDown() {
        // The program stops before the server it may still be calling.
        TestSupport.stopProgram();
        server.stop();
    }

    /**
     * Two launches of the camera screen: the first fetches the voices, the second starts the voice
     * trial with the catalog known.
     */
    static ActivityController<CameraActivity> launchWithTrial(Application app) {
        // This first launch only fetches the voices; its activity stays up and is not returned.
        Robolectric.buildActivity(CameraActivity.class).setup();
        SelmemexOrmHelper orm = RoboGuice.getInjector(app).getInstance(SelmemexOrmHelper.class);
        // Three voice rows in the database mean the catalog has arrived, which the trial depends
        // on.
        TestSupport.await("the voices", 30000, () -> orm.getVoiceDao().findAll().size() == 3);
        ActivityController<CameraActivity> camera = Robolectric.buildActivity(CameraActivity.class).setup();
        SettingsPreferences settings = new SettingsPreferences(app);
        // A finish date of 0 ms means no trial has been started yet.
        TestSupport.await("the trial", 30000, () -> settings.getDateSetting(TrialVoicesManager.FINISH_DATE_KEY).getTime() != 0);
        return camera;
    }

    @Test
    public void shopListsPremiumAndVoicesWithTrialMarksButBuysNothing() {
        CameraActivity camera = launchWithTrial(app).get();
        File welcome = new File(new unnamed.StorageHelper(app).getVoicesDir(), "voice_female_en/welcome");
        // The Play check below needs a clip on disk, and welcome.list() stays null until the
        // directory exists.
        TestSupport.await("the welcome clips", 20000, () -> welcome.list() != null && welcome.list().length > 0);

        TestSupport.click(camera, camera.getString(R.string.shop));
        // A taller screen is set before the shop opens so the list lays out every row that row()
        // has to find.
        RuntimeEnvironment.setQualifiers("+h1000dp");
        ShopActivity shop = TestSupport.open(shadowOf(camera).getNextStartedActivity());
        TestSupport.await("the inventory", 20000, () -> shop.findViewById(R.id.textViewPleaseWait).getVisibility() == View.GONE);
        // The expected trial line is built the way the shop must show it: the expiration text
        // around the finish date, in the device's date format.
        String trial = shop.getString(R.string.trialVoiceExpiration, DateFormat.getDateFormat(shop).format(
                new SettingsPreferences(app).getDateSetting(TrialVoicesManager.FINISH_DATE_KEY)));
        String texts = TestSupport.texts(shop);
        assertTrue(texts, texts.contains("Emma\n" + trial) && texts.contains("James\n" + trial));
        // Before More is pressed, the voice listed only after More must be absent, and before any
        // purchase no row may be marked bought.
        assertFalse(texts, texts.contains("\u0410\u043b\u0451\u043d\u0430") || texts.contains(shop.getString(R.string.shop_bought)));
        assertTrue(texts.contains(shop.getString(R.string.trial_expanding_advice)));

        // Play: the voice's welcome clip plays.
        row(shop, "Emma").findViewById(R.id.buttonPlayVoice).performClick();
        // The shop's voice player keeps one media player per clip path, and the test reads the
        // first entry.
        Map<String, MediaPlayer> players = ReflectionHelpers.getField(ReflectionHelpers.getField(shop, "voicePlayer"), "uriPlayers");
        assertEquals(welcome.listFiles()[0].getAbsolutePath(), players.keySet().iterator().next());
        assertTrue(players.values().iterator().next().isPlaying());

        // Info: premium shows its description; a voice the store does not list shows nothing.
        row(shop, "Emma").findViewById(R.id.buttonInfoVoice).performClick();
        // Idling runs the posted fragment and dialog work, so their absence or presence can be
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shop.getSupportFragmentManager().findFragmentByTag("purchase_info_dialog"));
        row(shop, shop.getString(R.string.all_premium_function)).findViewById(R.id.buttonInfo).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(shop.getString(R.string.premium_description),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // Buy: billing is not supported here, so nothing is bought and every row still offers Buy.
        row(shop, shop.getString(R.string.all_premium_function)).findViewById(R.id.buyButton).performClick();
        row(shop, "Emma").findViewById(R.id.voiceBuyButton).performClick();
        // Billing answers asynchronously, so the test lets 1 s of real time pass before checking
        // that nothing happened.
        long end = System.currentTimeMillis() + 1000;
        TestSupport.await("billing's answer", 5000, () -> System.currentTimeMillis() > end);
        assertNull(shadowOf(shop).getNextStartedActivity());
        assertFalse(new SettingsPreferences(app).isPurchasedPremium() || new SettingsPreferences(app).isSetSetting("voice_female_en"));
        assertFalse(TestSupport.texts(shop).contains(shop.getString(R.string.shop_bought)));

        // More lists every voice.
        TestSupport.click(shop, shop.getString(R.string.more_purchases));
        texts = TestSupport.texts(shop);
        assertTrue(texts, texts.contains("\u0410\u043b\u0451\u043d\u0430\n" + trial));
        // Once every voice is listed, the More entry disappears.
        assertFalse(texts, texts.contains(shop.getString(R.string.more_purchases)));

        // The share advice leads to the trial extension.
        TestSupport.click(shop, shop.getString(R.string.trial_expanding_advice));
        assertEquals(SocialActivity.class.getName(), shadowOf(shop).getNextStartedActivity().getComponent().getClassName());

        // Up goes back to the camera screen.
        assertTrue(shadowOf(shop).clickMenuItem(android.R.id.home));
        // Up leads to the parent declared for the shop, which is the camera activity.
        assertEquals(CameraActivity.class.getName(), shop.getParentActivityIntent().getComponent().getClassName());
    }

    private static View row(ShopActivity shop, String text) {
        // Only the rows currently laid out are children of the wrapped list, which is why the test
        // uses a taller screen.
        ListView list = ((StickyListHeadersListView) shop.findViewById(R.id.list)).getWrappedList();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (find(list.getChildAt(i), text)) {
                return list.getChildAt(i);
            }
        }
        // The failure message names the row text that was not found.
        throw new AssertionError("No row " + text);
    }

    private static boolean find(View view, String text) {
        // contentEquals compares the displayed CharSequence, styled or not, with the wanted text.
        // The search goes depth-first through nested groups.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (find(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void phoneHolderShopShowsThreeProductsWhoseLinksOpenTheBrowser() {
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class).setup().get();
        TestSupport.click(camera, camera.getString(R.string.phone_holders));
        PhoneHolderShop holders = TestSupport.open(shadowOf(camera).getNextStartedActivity());
        String texts = TestSupport.texts(holders);
        // Each product shows a pair of prices.
        assertTrue(texts, texts.contains("1150 900") && texts.contains("1050 800") && texts.contains("1300 1000"));
        // There are two buttons per product, so the first three ids and the last three ids lead to
        // the same three pages.
        int[] links = {R.id.firstHolderSiteButton, R.id.secondHolderSiteButton, R.id.thirdHolderSiteButton,
                R.id.onetto_easy_flex_3_mount, R.id.onetto_mount_easy_view_2, R.id.onetto_one_touch_mini};
        String[] pages = {"easy-flex-iii-mount", "mount-easy-view-2", "one-touch-mini"};
        for (int i = 0; i < links.length; i++) {
            holders.findViewById(links[i]).performClick();
            Intent browser = shadowOf(holders).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, browser.getAction());
            // i % 3 pairs id 3 with page 0, id 4 with page 1 and id 5 with page 2.
            assertEquals("http://holders.example/product/" + pages[i % 3] + "/", browser.getDataString());
        }
    }
}
