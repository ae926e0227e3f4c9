package test.ru.selmemex.android.campaigns;

import java.util.Calendar;
import java.util.Iterator;

import junit.framework.TestCase;

import org.apache.commons.lang3.reflect.FieldUtils;
import org.apache.commons.lang3.time.DateUtils;

import ru.selmemex.android.R;
import ru.selmemex.android.model.api.Voice;

import test.ru.selmemex.android.campaigns.mocks.ru.selmemex.android.helpers.BackgroundJobHelperMock;
import test.ru.selmemex.android.campaigns.mocks.ru.selmemex.android.settings.SettingsMock;
import test.ru.selmemex.android.model.database.OrmLiteDatabaseOpenHelperMock;

import unnamed.TrialVoiceInformationAlert;
import unnamed.TrialVoiceNotifications;
import unnamed.BackgroundJobHelper;
import unnamed.DatabaseHelper;
import unnamed.VoiceDao;
import unnamed.Settings;
import unnamed.Alert;

/**
 * Tests for TrialVoiceNotifications. The class reads its own private constants through FieldUtils,
 * so renaming a settings key or alert id there fails these tests at run time, not at compile time.
 */
public class TrialVoiceNotificationsTest extends TestCase {

    private BackgroundJobHelper backgroundJobHelper;

    private DatabaseHelper ormLiteDatabaseOpenHelper;

    private Settings settings;

    /**
     * Each test gets fresh settings, database and job mocks, so flags and voices written by one
     * test cannot leak into the next.
     */
    @Override
    public void setUp() throws Exception {
        super.setUp();

        settings = new SettingsMock();
        ormLiteDatabaseOpenHelper = new OrmLiteDatabaseOpenHelperMock();
        backgroundJobHelper = new BackgroundJobHelperMock();
    }

    public void testGetAlertsWhenCampaignNotActivated() throws Exception {
        // arrange
        TrialVoiceNotifications target = new TrialVoiceNotifications(settings, ormLiteDatabaseOpenHelper, backgroundJobHelper);

        // act
        Iterable<Alert> alerts = target.getAlerts();

        // assert
        assertFalse(alerts.iterator().hasNext());
    }

    public void testGetAlertsWhenCampaignActivated() throws Exception {
        // arrange
        settings.setLoadPurchased(true);
        TrialVoiceNotifications target = new TrialVoiceNotifications(settings, ormLiteDatabaseOpenHelper, backgroundJobHelper);
        // activate only takes effect once purchases are loaded (see
        // testIsActiveAfterActivationWithoutLoadedPurchases), so setLoadPurchased(true) must come
        // first.
        target.activate();

        // act
        Iterable<Alert> alerts = target.getAlerts();

        // assert
        Iterator<Alert> alertsIterator = alerts.iterator();
        assertTrue(alertsIterator.hasNext());

        Alert alert = alertsIterator.next();
        // forceAccess true is needed because resourceId is not public; the alert must be the
        // information alert and the only one returned.
        int resourceId = (Integer) FieldUtils.readField(alert, "resourceId", true);
        assertTrue(alert instanceof TrialVoiceInformationAlert);
        assertEquals(R.string.trialVoiceInformation, resourceId);

        assertFalse(alertsIterator.hasNext());
    }

    public void testHandleCallbackFromInformationDialog() throws Exception {
        // arrange
        TrialVoiceNotifications target = new TrialVoiceNotifications(settings, ormLiteDatabaseOpenHelper, backgroundJobHelper);
        // Every callback test uses the same result id, so the differing flags come from the alert
        // id alone. Each alert id sets exactly its own flag and leaves the other three false.
        int resultId = 1234;

        // act
        target.handleCallback((Integer) FieldUtils.readField(target, "INFORMATION_ALERT", true), resultId);

        // assert
        assertTrue(settings.getBoolean((String) FieldUtils.readField(target, "KEY_TRIAL_VOICES_1ST_NOTIFY", true)));
        assertFalse(settings.getBoolean((String) FieldUtils.readField(target, "KEY_TRIAL_VOICES_1ST_EXP_NOTIFY", true)));
        assertFalse(settings.getBoolean((String) FieldUtils.readField(target, "KEY_TRIAL_VOICES_2ND_EXP_NOTIFY", true)));
        assertFalse(settings.getBoolean((String) FieldUtils.readField(target, "KEY_TRIAL_VOICES_EXPAND_ADVICE_SHOWN", true)));
    }

    public void testHandleCallbackFromFirstExpDialog() throws Exception {
        // arrange
        TrialVoiceNotifications target = new TrialVoiceNotifications(settings, ormLiteDatabaseOpenHelper, backgroundJobHelper);
        int resultId = 1234;

        // act
        target.handleCallback((Integer) FieldUtils.readField(target, "FIRST_EXPIRATION_ALERT", true), resultId);

        // assert
        assertFalse(settings.getBoolean((String) FieldUtils.readField(target, "KEY_TRIAL_VOICES_1ST_NOTIFY", true)));
        assertTrue(settings.getBoolean((String) FieldUtils.readField(target, "KEY_TRIAL_VOICES_1ST_EXP_NOTIFY", true)));
        assertFalse(settings.getBoolean((String) FieldUtils.readField(target, "KEY_TRIAL_VOICES_2ND_EXP_NOTIFY", true)));
        assertFalse(settings.getBoolean((String) FieldUtils.readField(target, "KEY_TRIAL_VOICES_EXPAND_ADVICE_SHOWN", true)));
    }

    public void testHandleCallbackFromSecondExpDialog() throws Exception {
        // arrange
        TrialVoiceNotifications target = new TrialVoiceNotifications(settings, ormLiteDatabaseOpenHelper, backgroundJobHelper);
        int resultId = 1234;

        // act
        target.handleCallback((Integer) FieldUtils.readField(target, "SECOND_EXPIRATION_ALERT", true), resultId);

        // assert
        assertFalse(settings.getBoolean((String) FieldUtils.readField(target, "KEY_TRIAL_VOICES_1ST_NOTIFY", true)));
        assertFalse(settings.getBoolean((String) FieldUtils.readField(target, "KEY_TRIAL_VOICES_1ST_EXP_NOTIFY", true)));
        assertTrue(settings.getBoolean((String) FieldUtils.readField(target, "KEY_TRIAL_VOICES_2ND_EXP_NOTIFY", true)));
        assertFalse(settings.getBoolean((String) FieldUtils.readField(target, "KEY_TRIAL_VOICES_EXPAND_ADVICE_SHOWN", true)));
    }

    public void testHandleCallbackFromExtendingAdvice() throws Exception {
        // arrange
        TrialVoiceNotifications target = new TrialVoiceNotifications(settings, ormLiteDatabaseOpenHelper, backgroundJobHelper);
        int resultId = 1234;

        // act
        target.handleCallback((Integer) FieldUtils.readField(target, "EXTENDING_ADVICE", true), resultId);

        // assert
        assertFalse(settings.getBoolean((String) FieldUtils.readField(target, "KEY_TRIAL_VOICES_1ST_NOTIFY", true)));
        assertFalse(settings.getBoolean((String) FieldUtils.readField(target, "KEY_TRIAL_VOICES_1ST_EXP_NOTIFY", true)));
        assertFalse(settings.getBoolean((String) FieldUtils.readField(target, "KEY_TRIAL_VOICES_2ND_EXP_NOTIFY", true)));
        assertTrue(settings.getBoolean((String) FieldUtils.readField(target, "KEY_TRIAL_VOICES_EXPAND_ADVICE_SHOWN", true)));
    }

    public void testIsActiveBeforeActivation() throws Exception {
        // arrange
        TrialVoiceNotifications target = new TrialVoiceNotifications(settings, ormLiteDatabaseOpenHelper, backgroundJobHelper);

        // act
        boolean isActive = target.isActive();

        // assert
        assertFalse(isActive);
    }

    public void testIsActiveAfterActivation() throws Exception {
        // arrange
        settings.setLoadPurchased(true);
        TrialVoiceNotifications target = new TrialVoiceNotifications(settings, ormLiteDatabaseOpenHelper, backgroundJobHelper);
        target.activate();

        // act
        boolean isActive = target.isActive();

        // assert
        assertTrue(isActive);

        VoiceDao voiceDao = ormLiteDatabaseOpenHelper.getVoiceDao();
        // Activation switches the selected voice to the DAO's default female voice.
        assertEquals(voiceDao.getDefaultFemaleVoice(settings).getSku(), settings.getVoice());
    }

    public void testIsActiveAfterActivationWithoutLoadedPurchases() throws Exception {
        // arrange
        TrialVoiceNotifications target = new TrialVoiceNotifications(settings, ormLiteDatabaseOpenHelper, backgroundJobHelper);
        // With purchases not yet loaded, activate leaves the campaign inactive.
        target.activate();

        // act
        boolean isActive = target.isActive();

        // assert
        assertFalse(isActive);
    }

    public void testIsActiveBeforeActivationWithPremiumPurchased() throws Exception {
        // arrange
        settings.setLoadPurchased(true);
        settings.setPremiumPurchased(true);
        TrialVoiceNotifications target = new TrialVoiceNotifications(settings, ormLiteDatabaseOpenHelper, backgroundJobHelper);

        // act
        boolean isActive = target.isActive();

        // assert
        assertFalse(isActive);
    }

    public void testIsActiveBeforeActivationWithBothVoicesPurchased() throws Exception {
        // arrange
        settings.setLoadPurchased(true);
        TrialVoiceNotifications target = new TrialVoiceNotifications(settings, ormLiteDatabaseOpenHelper, backgroundJobHelper);

        // act
        boolean isActive = target.isActive();

        // assert
        assertFalse(isActive);
    }

    public void testIsExpiredBeforeActivationImmediatlyAfterInstall() throws Exception {
        // arrange
        TrialVoiceNotifications target = new TrialVoiceNotifications(settings, ormLiteDatabaseOpenHelper, backgroundJobHelper);

        // act
        boolean isExpired = target.isExpired();

        // assert
        assertFalse(isExpired);
    }

    public void testIsExpiredBeforeActivation() throws Exception {
        // arrange
        settings.setLoadPurchased(true);
        TrialVoiceNotifications target = new TrialVoiceNotifications(settings, ormLiteDatabaseOpenHelper, backgroundJobHelper);

        // act
        boolean isExpired = target.isExpired();

        // assert
        assertFalse(isExpired);
    }

    public void testIsExpiredAfterActivation() throws Exception {
        // arrange
        TrialVoiceNotifications target = new TrialVoiceNotifications(settings, ormLiteDatabaseOpenHelper, backgroundJobHelper);
        // setLoadPurchased is called after the constructor and still counts, so the flag is read
        // when activate runs, not when the object is built.
        settings.setLoadPurchased(true);
        target.activate();

        // act
        boolean isExpired = target.isExpired();

        // assert
        assertFalse(isExpired);
    }

    public void testIsExpiredAfterActivation6DayAgo() throws Exception {
        // arrange
        TrialVoiceNotifications target = new TrialVoiceNotifications(settings, ormLiteDatabaseOpenHelper, backgroundJobHelper);
        settings.setLoadPurchased(true);
        target.activate();
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        // A finish date one day ahead is not expired.
        settings.putDate((String) FieldUtils.readField(target, "KEY_TRIAL_VOICES_FINISH_DATE", true), calendar.getTime());

        // act
        boolean isExpired = target.isExpired();

        // assert
        assertFalse(isExpired);
    }

    public void testIsExpiredAfterActivation7DayAgo() throws Exception {
        // arrange
        TrialVoiceNotifications target = new TrialVoiceNotifications(settings, ormLiteDatabaseOpenHelper, backgroundJobHelper);
        settings.setLoadPurchased(true);
        target.activate();
        Calendar calendar = Calendar.getInstance();
        // This pins the boundary. A finish date of the current moment, already a few milliseconds
        // past by the time isExpired runs, must still read as not expired. Only a date a day back,
        // as in the next test, counts as expired.
        settings.putDate((String) FieldUtils.readField(target, "KEY_TRIAL_VOICES_FINISH_DATE", true), calendar.getTime());

        // act
        boolean isExpired = target.isExpired();

        // assert
        assertFalse(isExpired);
    }

    public void testIsExpiredAfterActivation8DayAgo() throws Exception {
        // arrange
        TrialVoiceNotifications target = new TrialVoiceNotifications(settings, ormLiteDatabaseOpenHelper, backgroundJobHelper);
        settings.setLoadPurchased(true);
        target.activate();
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, -1);
        // A finish date one day back is expired.
        settings.putDate((String) FieldUtils.readField(target, "KEY_TRIAL_VOICES_FINISH_DATE", true), calendar.getTime());

        // act
        boolean isExpired = target.isExpired();

        // assert
        assertTrue(isExpired);
    }

    public void testExpiredAt() throws Exception {
        // arrange
        TrialVoiceNotifications target = new TrialVoiceNotifications(settings, ormLiteDatabaseOpenHelper, backgroundJobHelper);
        settings.setLoadPurchased(true);
        target.activate();

        // act
        Calendar expirationCalendar = Calendar.getInstance();
        expirationCalendar.setTime(target.getExpirationDate());

        // assert
        Calendar expectedExpirationCalendar = Calendar.getInstance();
        expectedExpirationCalendar.add(Calendar.DAY_OF_MONTH, 7);
        // isSameDay compares by calendar day only, so the time between the two
        // Calendar.getInstance calls does not matter. Activation puts expiry 7 days out.
        assertTrue(DateUtils.isSameDay(expectedExpirationCalendar, expirationCalendar));
    }

    public void testActivateImmediatlyAfterInstall() throws Exception {
        // arrange
        TrialVoiceNotifications target = new TrialVoiceNotifications(settings, ormLiteDatabaseOpenHelper, backgroundJobHelper);

        // act
        target.activate();

        // assert
        assertFalse(target.isActive());
    }

    public void testActivateWhenVoiceNotificationsDisabled() throws Exception {
        // arrange
        TrialVoiceNotifications target = new TrialVoiceNotifications(settings, ormLiteDatabaseOpenHelper, backgroundJobHelper);
        settings.setLoadPurchased(true);

        // act
        target.activate();

        // assert
        assertTrue(target.isActive());
        VoiceDao voiceDao = ormLiteDatabaseOpenHelper.getVoiceDao();
        assertEquals(voiceDao.getDefaultFemaleVoice(settings).getSku(), settings.getVoice());
    }

    public void testActivateWhenMaleVoiceNotificationsEnabled() throws Exception {
        // arrange
        TrialVoiceNotifications target = new TrialVoiceNotifications(settings, ormLiteDatabaseOpenHelper, backgroundJobHelper);
        settings.setLoadPurchased(true);
        VoiceDao voiceDao = ormLiteDatabaseOpenHelper.getVoiceDao();
        Voice defaultFemaleVoice = voiceDao.getDefaultFemaleVoice(settings);
        // Takes the first voice that is not the default female one. This relies on the mock DAO
        // holding at least two voices; otherwise setVoice is never called.
        for (Voice voice : voiceDao.getVoices()) {
            if (voice.getId() != defaultFemaleVoice.getId()) {
                settings.setVoice(voice.getSku());
                break;
            }
        }

        // act
        target.activate();

        // assert
        assertTrue(target.isActive());
        // Activation overrides the voice the user had selected.
        assertEquals(defaultFemaleVoice.getSku(), settings.getVoice());
    }

    public void testActivateWhenFemaleVoiceNotificationsEnabled() throws Exception {
        // arrange
        TrialVoiceNotifications target = new TrialVoiceNotifications(settings, ormLiteDatabaseOpenHelper, backgroundJobHelper);
        settings.setLoadPurchased(true);
        VoiceDao voiceDao = ormLiteDatabaseOpenHelper.getVoiceDao();
        Voice defaultFemaleVoice = voiceDao.getDefaultFemaleVoice(settings);
        settings.setVoice(defaultFemaleVoice.getSku());

        // act
        target.activate();

        // assert
        assertTrue(target.isActive());
        assertEquals(defaultFemaleVoice.getSku(), settings.getVoice());
    }

    public void testActivateWhenNotActual() throws Exception {
        // arrange
        TrialVoiceNotifications target = new TrialVoiceNotifications(settings, ormLiteDatabaseOpenHelper, backgroundJobHelper);
        settings.setLoadPurchased(true);
        settings.setPremiumPurchased(true);

        // act
        target.activate();

        // assert
        assertFalse(target.isActive());
        assertTrue(settings.getBoolean((String) FieldUtils.readField(target, "KEY_TRIAL_VOICES_1ST_NOTIFY", true)));
        assertTrue(settings.getBoolean((String) FieldUtils.readField(target, "KEY_TRIAL_VOICES_1ST_EXP_NOTIFY", true)));
        assertTrue(settings.getBoolean((String) FieldUtils.readField(target, "KEY_TRIAL_VOICES_2ND_EXP_NOTIFY", true)));
        assertTrue(settings.getBoolean((String) FieldUtils.readField(target, "KEY_TRIAL_VOICES_EXPAND_ADVICE_SHOWN", true)));
        // When the campaign is not actual, activate marks every notification as shown and fills
        // the shared-networks set to size 6, so nothing from the campaign will be offered later.
        assertEquals(6, settings.getIntegerSet((String) FieldUtils.readField(target, "KEY_TRIAL_VOICES_SHARED_SOCIAL_NETWORKS", true)).size());
    }

    public void testDeactivateWhenNothingPurchased() throws Exception {
        // arrange
        TrialVoiceNotifications target = new TrialVoiceNotifications(settings, ormLiteDatabaseOpenHelper, backgroundJobHelper);
        settings.setLoadPurchased(true);
        target.activate();
        VoiceDao voiceDao = ormLiteDatabaseOpenHelper.getVoiceDao();
        Voice defaultFemaleVoice = voiceDao.getDefaultFemaleVoice(settings);
        // Checks the voice activation set, so that the change after deactivate is seen against a
        // known starting value.
        assertEquals(defaultFemaleVoice.getSku(), settings.getVoice());

        // act
        target.deactivate();

        // assert
        assertEquals("", settings.getVoice());
    }

    public void testDeactivateWhenMaleVoicePurchased() throws Exception {
        // arrange
        TrialVoiceNotifications target = new TrialVoiceNotifications(settings, ormLiteDatabaseOpenHelper, backgroundJobHelper);
        settings.setLoadPurchased(true);
        VoiceDao voiceDao = ormLiteDatabaseOpenHelper.getVoiceDao();
        Voice defaultFemaleVoice = voiceDao.getDefaultFemaleVoice(settings);
        // Stays null if the DAO has no voice besides the default female one, and the final assert
        // would then throw.
        Voice purchasedVoice = null;
        for (Voice voice : voiceDao.getVoices()) {
            if (voice.getId() != defaultFemaleVoice.getId()) {
                purchasedVoice = voice;
                // Only the purchase is recorded. The selected voice is left unset before
                // activation.
                settings.setVoicePurchased(purchasedVoice.getSku(), true);
                break;
            }
        }
        target.activate();
        // Activation still picks the default female voice even though a different voice is the
        // purchased one.
        assertEquals(defaultFemaleVoice.getSku(), settings.getVoice());

        // act
        target.deactivate();

        // assert
        assertEquals(purchasedVoice.getSku(), settings.getVoice());
    }

    public void testDeactivateWhenFemaleVoicePurchasedAndMaleVoiceSelected() throws Exception {
        // arrange
        TrialVoiceNotifications target = new TrialVoiceNotifications(settings, ormLiteDatabaseOpenHelper, backgroundJobHelper);
        settings.setLoadPurchased(true);
        VoiceDao voiceDao = ormLiteDatabaseOpenHelper.getVoiceDao();
        Voice defaultFemaleVoice = voiceDao.getDefaultFemaleVoice(settings);
        settings.setVoicePurchased(defaultFemaleVoice.getSku(), true);
        Voice anyVoice = null;
        for (Voice voice : voiceDao.getVoices()) {
            if (voice.getId() != defaultFemaleVoice.getId()) {
                anyVoice = voice;
                break;
            }
        }
        target.activate();
        // The user switches voice after activation. Deactivate must still end on the purchased
        // default female voice, not on this selection.
        settings.setVoice(anyVoice.getSku());

        // act
        target.deactivate();

        // assert
        assertEquals(defaultFemaleVoice.getSku(), settings.getVoice());
    }

    public void testDeactivateWhenFemaleVoicePurchasedAndFemaleVoiceSelected() throws Exception {
        // arrange
        TrialVoiceNotifications target = new TrialVoiceNotifications(settings, ormLiteDatabaseOpenHelper, backgroundJobHelper);
        settings.setLoadPurchased(true);
        VoiceDao voiceDao = ormLiteDatabaseOpenHelper.getVoiceDao();
        Voice defaultFemaleVoice = voiceDao.getDefaultFemaleVoice(settings);
        settings.setVoicePurchased(defaultFemaleVoice.getSku(), true);
        settings.setVoice(defaultFemaleVoice.getSku());
        target.activate();
        // Activation keeps an already selected default female voice.
        assertEquals(defaultFemaleVoice.getSku(), settings.getVoice());

        // act
        target.deactivate();

        // assert
        assertEquals(defaultFemaleVoice.getSku(), settings.getVoice());
    }

    public void testCanExpandImmediatlyAfterInstall() throws Exception {
        // arrange
        TrialVoiceNotifications target = new TrialVoiceNotifications(settings, ormLiteDatabaseOpenHelper, backgroundJobHelper);

        // act
        boolean canExpand = target.canExpand();

        // assert
        assertFalse(canExpand);
    }

    /**
     * Extension is offered from the moment of activation.
     */
    public void testCanExpandImmediatlyAfterActivation() throws Exception {
        // arrange
        TrialVoiceNotifications target = new TrialVoiceNotifications(settings, ormLiteDatabaseOpenHelper, backgroundJobHelper);
        settings.setLoadPurchased(true);
        target.activate();

        // act
        boolean canExpand = target.canExpand();

        // assert
        assertTrue(canExpand);
    }

    /**
     * With premium purchased the campaign is not actual, so activate does not enable it and
     * canExpand stays false.
     */
    public void testCanExpandImmediatlyWhenNotActual() throws Exception {
        // arrange
        TrialVoiceNotifications target = new TrialVoiceNotifications(settings, ormLiteDatabaseOpenHelper, backgroundJobHelper);
        settings.setLoadPurchased(true);
        settings.setPremiumPurchased(true);
        target.activate();

        // act
        boolean canExpand = target.canExpand();

        // assert
        assertFalse(canExpand);
    }

    public void testExpand() throws Exception {
        // arrange
        TrialVoiceNotifications target = new TrialVoiceNotifications(settings, ormLiteDatabaseOpenHelper, backgroundJobHelper);
        settings.setLoadPurchased(true);
        target.activate();

        // act
        target.expand();

        // assert
        Calendar expirationCalendar = Calendar.getInstance();
        expirationCalendar.setTime(target.getExpirationDate());

        Calendar expectedExpirationCalendar = Calendar.getInstance();
        // Activate then expand lands 21 days out, against 7 after activate alone (testExpiredAt).
        // So expand, called right after activation, adds 14 days to the trial.
        expectedExpirationCalendar.add(Calendar.DAY_OF_MONTH, 21);
        assertTrue(DateUtils.isSameDay(expectedExpirationCalendar, expirationCalendar));
    }

    public void testIsActualWhenNothingPurchased() throws Exception {
        // arrange
        TrialVoiceNotifications target = new TrialVoiceNotifications(settings, ormLiteDatabaseOpenHelper, backgroundJobHelper);

        // act
        boolean isActual = target.isActual();

        // assert
        assertTrue(isActual);
    }

    public void testIsActualWhenMaleVoicePurchased() throws Exception {
        // arrange
        TrialVoiceNotifications target = new TrialVoiceNotifications(settings, ormLiteDatabaseOpenHelper, backgroundJobHelper);
        VoiceDao voiceDao = ormLiteDatabaseOpenHelper.getVoiceDao();
        Voice defaultFemaleVoice = voiceDao.getDefaultFemaleVoice(settings);
        Voice anyVoice = null;
        for (Voice voice : voiceDao.getVoices()) {
            if (voice.getId() != defaultFemaleVoice.getId()) {
                anyVoice = voice;
                break;
            }
        }
        // Owning one voice other than the default female voice does not stop the campaign.
        settings.setVoicePurchased(anyVoice.getSku(), true);

        // act
        boolean isActual = target.isActual();

        // assert
        assertTrue(isActual);
    }

    public void testIsActualWhenFemaleVoicePurchased() throws Exception {
        // arrange
        TrialVoiceNotifications target = new TrialVoiceNotifications(settings, ormLiteDatabaseOpenHelper, backgroundJobHelper);
        VoiceDao voiceDao = ormLiteDatabaseOpenHelper.getVoiceDao();
        Voice defaultFemaleVoice = voiceDao.getDefaultFemaleVoice(settings);
        settings.setVoicePurchased(defaultFemaleVoice.getSku(), true);

        // act
        boolean isActual = target.isActual();

        // assert
        assertTrue(isActual);
    }

    public void testIsActualWhenBothVoicesPurchased() throws Exception {
        // arrange
        TrialVoiceNotifications target = new TrialVoiceNotifications(settings, ormLiteDatabaseOpenHelper, backgroundJobHelper);
        VoiceDao voiceDao = ormLiteDatabaseOpenHelper.getVoiceDao();
        // Buying every voice the DAO lists makes the campaign not actual.
        for (Voice voice : voiceDao.getVoices()) {
            settings.setVoicePurchased(voice.getSku(), true);
        }

        // act
        boolean isActual = target.isActual();

        // assert
        assertFalse(isActual);
    }

    public void testIsActualWhenPremiumPurchased() throws Exception {
        // arrange
        TrialVoiceNotifications target = new TrialVoiceNotifications(settings, ormLiteDatabaseOpenHelper, backgroundJobHelper);
        // Premium alone, with no voice purchases, also makes the campaign not actual.
        settings.setPremiumPurchased(true);

        // act
        boolean isActual = target.isActual();

        // assert
        assertFalse(isActual);
    }
}
