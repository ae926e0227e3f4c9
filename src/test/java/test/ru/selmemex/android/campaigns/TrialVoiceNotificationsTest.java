/*
 * Checks the trial-voice campaign by driving TrialVoicesManager against in-memory settings,
 * database and background-job mocks that are rebuilt before each test. Each test builds a fresh
 * manager, seeds purchase state and the selected voice through the settings mock, and may start or
 * extend the trial. It then checks the manager's answers about availability, expiry, advices and
 * extension, or the values left in settings. Settings is the state both sides share: the manager
 * writes flags, dates and the chosen voice there, and the tests read them back, sometimes under
 * the manager's private key constants. Expiry tests start a trial and then overwrite the stored
 * finish date, so that the date written by startTrial is replaced.
 */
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

import unnamed.DialogNotification;
import unnamed.TrialVoicesManager;
import unnamed.BackgroundJobHelper;
import unnamed.DatabaseProvider;
import unnamed.VoiceDao;
import unnamed.AppSettings;
import unnamed.TrialAdvice;

/**
 * Tests for TrialVoicesManager. The class reads its own private constants through FieldUtils,
 * so renaming a settings key or alert id there fails these tests at run time, not at compile time.
 */
public class TrialVoiceNotificationsTest extends TestCase {

    /**
     * Passed to every manager this class builds; no test reads it back, so it only has to satisfy
     * the constructor.
     */
    private BackgroundJobHelper backgroundJobHelper;

    /**
     * Typed as the DatabaseProvider interface. Tests also take the VoiceDao from it to pick voices
     * and to compare SKUs with the voice stored in settings.
     */
    private DatabaseProvider ormLiteDatabaseOpenHelper;

    /**
     * The state shared by a test and its manager. The test seeds purchase flags and a voice here,
     * the manager writes its shown-flags, dates and chosen voice here, and the assertions read
     * them back.
     */
    private AppSettings settings;

    /**
     * JUnit 3 runs this before every test method. Each test therefore starts with new mocks, and
     * flags, dates or voices written by an earlier test cannot leak into the next.
     */
    @Override
    public void setUp() throws Exception {
        super.setUp();

        settings = new SettingsMock();
        ormLiteDatabaseOpenHelper = new OrmLiteDatabaseOpenHelperMock();
        backgroundJobHelper = new BackgroundJobHelperMock();
    }

    /**
     * Neither setLoadPurchased(true) nor startTrial is called, so getAdvices must yield an empty
     * iterable.
     */
    public void testGetAlertsWhenCampaignNotActivated() throws Exception {
        // arrange
        TrialVoicesManager target = new TrialVoicesManager(settings, ormLiteDatabaseOpenHelper, backgroundJobHelper);

        // act
        Iterable<TrialAdvice> alerts = target.getAdvices();

        // assert
        assertFalse(alerts.iterator().hasNext());
    }

    /**
     * setLoadPurchased(true) must happen before startTrial takes effect. In
     * testIsActiveAfterActivationWithoutLoadedPurchases the same startTrial call, made without it,
     * leaves the trial unavailable.
     */
    public void testGetAlertsWhenCampaignActivated() throws Exception {
        // arrange
        settings.setLoadPurchased(true);
        TrialVoicesManager target = new TrialVoicesManager(settings, ormLiteDatabaseOpenHelper, backgroundJobHelper);
        target.startTrial();

        // act
        Iterable<TrialAdvice> alerts = target.getAdvices();

        // assert
        Iterator<TrialAdvice> alertsIterator = alerts.iterator();
        // At least one advice must be produced once the trial has started.
        assertTrue(alertsIterator.hasNext());

        TrialAdvice alert = alertsIterator.next();
        // forceAccess true is needed because messageId is not public; the alert must be the
        // information alert and the only one returned.
        int resourceId = (Integer) FieldUtils.readField(alert, "messageId", true);
        assertTrue(alert instanceof DialogNotification);
        assertEquals(R.string.trialVoiceInformation, resourceId);

        assertFalse(alertsIterator.hasNext());
    }

    /**
     * This test and the next three form a table. Each one feeds onResult a single private
     * notification id and expects exactly one of the four shown-flags to turn true while the other
     * three stay false. For example, NOTIFICATION_FIRST sets FIRST_NOTIFICATION_KEY only.
     */
    public void testHandleCallbackFromInformationDialog() throws Exception {
        // arrange
        TrialVoicesManager target = new TrialVoicesManager(settings, ormLiteDatabaseOpenHelper, backgroundJobHelper);
        // No assertion depends on this value; it only fills the second argument of onResult.
        int resultId = 1234;

        // act
        target.onResult((Integer) FieldUtils.readField(target, "NOTIFICATION_FIRST", true), resultId);

        // assert
        assertTrue(settings.getBooleanSetting((String) FieldUtils.readField(target, "FIRST_NOTIFICATION_KEY", true)));
        assertFalse(settings.getBooleanSetting((String) FieldUtils.readField(target, "FIRST_EXPIRATION_NOTIFICATION_KEY", true)));
        assertFalse(settings.getBooleanSetting((String) FieldUtils.readField(target, "SECOND_EXPIRATION_NOTIFICATION_KEY", true)));
        assertFalse(settings.getBooleanSetting((String) FieldUtils.readField(target, "ADVICE_SHOWN_KEY", true)));
    }

    /**
     * Same table row for the first expiration dialog: only FIRST_EXPIRATION_NOTIFICATION_KEY must
     * become true.
     */
    public void testHandleCallbackFromFirstExpDialog() throws Exception {
        // arrange
        TrialVoicesManager target = new TrialVoicesManager(settings, ormLiteDatabaseOpenHelper, backgroundJobHelper);
        int resultId = 1234;

        // act
        target.onResult((Integer) FieldUtils.readField(target, "NOTIFICATION_FIRST_EXPIRATION", true), resultId);

        // assert
        assertFalse(settings.getBooleanSetting((String) FieldUtils.readField(target, "FIRST_NOTIFICATION_KEY", true)));
        assertTrue(settings.getBooleanSetting((String) FieldUtils.readField(target, "FIRST_EXPIRATION_NOTIFICATION_KEY", true)));
        assertFalse(settings.getBooleanSetting((String) FieldUtils.readField(target, "SECOND_EXPIRATION_NOTIFICATION_KEY", true)));
        assertFalse(settings.getBooleanSetting((String) FieldUtils.readField(target, "ADVICE_SHOWN_KEY", true)));
    }

    /**
     * Same table row for the second expiration dialog: only SECOND_EXPIRATION_NOTIFICATION_KEY
     * must become true.
     */
    public void testHandleCallbackFromSecondExpDialog() throws Exception {
        // arrange
        TrialVoicesManager target = new TrialVoicesManager(settings, ormLiteDatabaseOpenHelper, backgroundJobHelper);
        int resultId = 1234;

        // act
        target.onResult((Integer) FieldUtils.readField(target, "NOTIFICATION_SECOND_EXPIRATION", true), resultId);

        // assert
        assertFalse(settings.getBooleanSetting((String) FieldUtils.readField(target, "FIRST_NOTIFICATION_KEY", true)));
        assertFalse(settings.getBooleanSetting((String) FieldUtils.readField(target, "FIRST_EXPIRATION_NOTIFICATION_KEY", true)));
        assertTrue(settings.getBooleanSetting((String) FieldUtils.readField(target, "SECOND_EXPIRATION_NOTIFICATION_KEY", true)));
        assertFalse(settings.getBooleanSetting((String) FieldUtils.readField(target, "ADVICE_SHOWN_KEY", true)));
    }

    /**
     * Same table row for the extending advice: only ADVICE_SHOWN_KEY must become true.
     */
    public void testHandleCallbackFromExtendingAdvice() throws Exception {
        // arrange
        TrialVoicesManager target = new TrialVoicesManager(settings, ormLiteDatabaseOpenHelper, backgroundJobHelper);
        int resultId = 1234;

        // act
        target.onResult((Integer) FieldUtils.readField(target, "NOTIFICATION_ADVICE", true), resultId);

        // assert
        assertFalse(settings.getBooleanSetting((String) FieldUtils.readField(target, "FIRST_NOTIFICATION_KEY", true)));
        assertFalse(settings.getBooleanSetting((String) FieldUtils.readField(target, "FIRST_EXPIRATION_NOTIFICATION_KEY", true)));
        assertFalse(settings.getBooleanSetting((String) FieldUtils.readField(target, "SECOND_EXPIRATION_NOTIFICATION_KEY", true)));
        assertTrue(settings.getBooleanSetting((String) FieldUtils.readField(target, "ADVICE_SHOWN_KEY", true)));
    }

    /**
     * A new manager with no startTrial call reports the trial as unavailable.
     */
    public void testIsActiveBeforeActivation() throws Exception {
        // arrange
        TrialVoicesManager target = new TrialVoicesManager(settings, ormLiteDatabaseOpenHelper, backgroundJobHelper);

        // act
        boolean isActive = target.isAvailable();

        // assert
        assertFalse(isActive);
    }

    public void testIsActiveAfterActivation() throws Exception {
        // arrange
        settings.setLoadPurchased(true);
        // Purchases are loaded before construction here.
        // testActivateWhenVoiceNotificationsDisabled shows that loading them after construction
        // works as well.
        TrialVoicesManager target = new TrialVoicesManager(settings, ormLiteDatabaseOpenHelper, backgroundJobHelper);
        target.startTrial();

        // act
        boolean isActive = target.isAvailable();

        // assert
        assertTrue(isActive);

        // startTrial also switches the selected voice. The SKU in settings must equal the SKU of
        // the voice that findVoiceBy(settings) returns.
        VoiceDao voiceDao = ormLiteDatabaseOpenHelper.getVoiceDao();
        assertEquals(voiceDao.findVoiceBy(settings).getSku(), settings.getVoice());
    }

    /**
     * The purchases-loaded flag is never set, so startTrial has no visible effect and isAvailable
     * stays false.
     */
    public void testIsActiveAfterActivationWithoutLoadedPurchases() throws Exception {
        // arrange
        TrialVoicesManager target = new TrialVoicesManager(settings, ormLiteDatabaseOpenHelper, backgroundJobHelper);
        target.startTrial();

        // act
        boolean isActive = target.isAvailable();

        // assert
        assertFalse(isActive);
    }

    /**
     * Purchases are loaded and premium is bought, but no trial is started, so the manager must not
     * report availability.
     */
    public void testIsActiveBeforeActivationWithPremiumPurchased() throws Exception {
        // arrange
        settings.setLoadPurchased(true);
        settings.setPurchasedPremium(true);
        TrialVoicesManager target = new TrialVoicesManager(settings, ormLiteDatabaseOpenHelper, backgroundJobHelper);

        // act
        boolean isActive = target.isAvailable();

        // assert
        assertFalse(isActive);
    }

    /**
     * Purchases are loaded but startTrial is never called, so availability must stay false.
     */
    public void testIsActiveBeforeActivationWithBothVoicesPurchased() throws Exception {
        // arrange
        settings.setLoadPurchased(true);
        TrialVoicesManager target = new TrialVoicesManager(settings, ormLiteDatabaseOpenHelper, backgroundJobHelper);

        // act
        boolean isActive = target.isAvailable();

        // assert
        assertFalse(isActive);
    }

    /**
     * Before any trial exists, isTrialExpired must answer false rather than treat a missing finish
     * date as past.
     */
    public void testIsExpiredBeforeActivationImmediatlyAfterInstall() throws Exception {
        // arrange
        TrialVoicesManager target = new TrialVoicesManager(settings, ormLiteDatabaseOpenHelper, backgroundJobHelper);

        // act
        boolean isExpired = target.isTrialExpired();

        // assert
        assertFalse(isExpired);
    }

    /**
     * Loading purchases alone does not start anything that could expire.
     */
    public void testIsExpiredBeforeActivation() throws Exception {
        // arrange
        settings.setLoadPurchased(true);
        TrialVoicesManager target = new TrialVoicesManager(settings, ormLiteDatabaseOpenHelper, backgroundJobHelper);

        // act
        boolean isExpired = target.isTrialExpired();

        // assert
        assertFalse(isExpired);
    }

    /**
     * A trial that has just started is not expired.
     */
    public void testIsExpiredAfterActivation() throws Exception {
        // arrange
        TrialVoicesManager target = new TrialVoicesManager(settings, ormLiteDatabaseOpenHelper, backgroundJobHelper);
        settings.setLoadPurchased(true);
        target.startTrial();

        // act
        boolean isExpired = target.isTrialExpired();

        // assert
        assertFalse(isExpired);
    }

    /**
     * startTrial is called first so that the date written next replaces the finish date startTrial
     * stored.
     */
    public void testIsExpiredAfterActivation6DayAgo() throws Exception {
        // arrange
        TrialVoicesManager target = new TrialVoicesManager(settings, ormLiteDatabaseOpenHelper, backgroundJobHelper);
        settings.setLoadPurchased(true);
        target.startTrial();
        Calendar calendar = Calendar.getInstance();
        // The finish date is moved to one day ahead of now, so the trial must still be running.
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        settings.setDate((String) FieldUtils.readField(target, "FINISH_DATE_KEY", true), calendar.getTime());

        // act
        boolean isExpired = target.isTrialExpired();

        // assert
        assertFalse(isExpired);
    }

    public void testIsExpiredAfterActivation7DayAgo() throws Exception {
        // arrange
        TrialVoicesManager target = new TrialVoicesManager(settings, ormLiteDatabaseOpenHelper, backgroundJobHelper);
        settings.setLoadPurchased(true);
        target.startTrial();
        Calendar calendar = Calendar.getInstance();
        // This pins the boundary. isTrialExpired compares the finish date with the current moment
        // (not by whole days), so a finish date a millisecond past already reads as expired.
        calendar.add(Calendar.MILLISECOND, -1);
        settings.setDate((String) FieldUtils.readField(target, "FINISH_DATE_KEY", true), calendar.getTime());

        // act
        boolean isExpired = target.isTrialExpired();

        // assert
        assertTrue(isExpired);
    }

    public void testIsExpiredAfterActivation8DayAgo() throws Exception {
        // arrange
        TrialVoicesManager target = new TrialVoicesManager(settings, ormLiteDatabaseOpenHelper, backgroundJobHelper);
        settings.setLoadPurchased(true);
        target.startTrial();
        Calendar calendar = Calendar.getInstance();
        // One day in the past lies well beyond the millisecond boundary pinned by the previous
        // test, so the trial must read as expired.
        calendar.add(Calendar.DAY_OF_MONTH, -1);
        settings.setDate((String) FieldUtils.readField(target, "FINISH_DATE_KEY", true), calendar.getTime());

        // act
        boolean isExpired = target.isTrialExpired();

        // assert
        assertTrue(isExpired);
    }

    /**
     * The finish date is expected seven days after the start: a trial started now must end on the
     * calendar day a week from today.
     */
    public void testExpiredAt() throws Exception {
        // arrange
        TrialVoicesManager target = new TrialVoicesManager(settings, ormLiteDatabaseOpenHelper, backgroundJobHelper);
        settings.setLoadPurchased(true);
        target.startTrial();

        // act
        Calendar expirationCalendar = Calendar.getInstance();
        expirationCalendar.setTime(target.getTrialFinishDate());

        // assert
        Calendar expectedExpirationCalendar = Calendar.getInstance();
        expectedExpirationCalendar.add(Calendar.DAY_OF_MONTH, 7);
        // isSameDay compares only year and day of year. The milliseconds that pass between
        // startTrial and the Calendar.getInstance above therefore do not affect the result.
        assertTrue(DateUtils.isSameDay(expectedExpirationCalendar, expirationCalendar));
    }

    /**
     * Purchases are not marked loaded, so startTrial must leave the trial unavailable.
     */
    public void testActivateImmediatlyAfterInstall() throws Exception {
        // arrange
        TrialVoicesManager target = new TrialVoicesManager(settings, ormLiteDatabaseOpenHelper, backgroundJobHelper);

        // act
        target.startTrial();

        // assert
        assertFalse(target.isAvailable());
    }

    public void testActivateWhenVoiceNotificationsDisabled() throws Exception {
        // arrange
        TrialVoicesManager target = new TrialVoicesManager(settings, ormLiteDatabaseOpenHelper, backgroundJobHelper);
        // setLoadPurchased runs after the constructor, and the trial still becomes available. The
        // flag is therefore read when startTrial runs, not captured when the manager is built.
        settings.setLoadPurchased(true);

        // act
        target.startTrial();

        // assert
        assertTrue(target.isAvailable());
        VoiceDao voiceDao = ormLiteDatabaseOpenHelper.getVoiceDao();
        // Starting the trial must also select the voice that findVoiceBy(settings) returns.
        assertEquals(voiceDao.findVoiceBy(settings).getSku(), settings.getVoice());
    }

    public void testActivateWhenMaleVoiceNotificationsEnabled() throws Exception {
        // arrange
        TrialVoicesManager target = new TrialVoicesManager(settings, ormLiteDatabaseOpenHelper, backgroundJobHelper);
        settings.setLoadPurchased(true);
        VoiceDao voiceDao = ormLiteDatabaseOpenHelper.getVoiceDao();
        // The reference voice is taken before settings.setVoice changes the selection below, so it
        // reflects the initial settings.
        Voice defaultFemaleVoice = voiceDao.findVoiceBy(settings);
        // Selects the first voice whose id differs from the reference voice. This needs the mock
        // database to hold at least two voices; otherwise no other voice is set.
        for (Voice voice : voiceDao.findAll()) {
            if (voice.getId() != defaultFemaleVoice.getId()) {
                settings.setVoice(voice.getSku());
                break;
            }
        }

        // act
        target.startTrial();

        // assert
        assertTrue(target.isAvailable());
        // startTrial overrides the other voice chosen above and stores the SKU of the reference
        // voice.
        assertEquals(defaultFemaleVoice.getSku(), settings.getVoice());
    }

    public void testActivateWhenFemaleVoiceNotificationsEnabled() throws Exception {
        // arrange
        TrialVoicesManager target = new TrialVoicesManager(settings, ormLiteDatabaseOpenHelper, backgroundJobHelper);
        settings.setLoadPurchased(true);
        VoiceDao voiceDao = ormLiteDatabaseOpenHelper.getVoiceDao();
        Voice defaultFemaleVoice = voiceDao.findVoiceBy(settings);
        // The reference voice is already selected, and startTrial must leave that selection in
        // place.
        settings.setVoice(defaultFemaleVoice.getSku());

        // act
        target.startTrial();

        // assert
        assertTrue(target.isAvailable());
        assertEquals(defaultFemaleVoice.getSku(), settings.getVoice());
    }

    /**
     * With premium bought, startTrial does not make the trial available. Instead it marks every
     * notification and the advice as already shown.
     */
    public void testActivateWhenNotActual() throws Exception {
        // arrange
        TrialVoicesManager target = new TrialVoicesManager(settings, ormLiteDatabaseOpenHelper, backgroundJobHelper);
        settings.setLoadPurchased(true);
        settings.setPurchasedPremium(true);

        // act
        target.startTrial();

        // assert
        assertFalse(target.isAvailable());
        assertTrue(settings.getBooleanSetting((String) FieldUtils.readField(target, "FIRST_NOTIFICATION_KEY", true)));
        assertTrue(settings.getBooleanSetting((String) FieldUtils.readField(target, "FIRST_EXPIRATION_NOTIFICATION_KEY", true)));
        assertTrue(settings.getBooleanSetting((String) FieldUtils.readField(target, "SECOND_EXPIRATION_NOTIFICATION_KEY", true)));
        assertTrue(settings.getBooleanSetting((String) FieldUtils.readField(target, "ADVICE_SHOWN_KEY", true)));
        // The shared-networks set is expected to hold six entries after startTrial in this case.
        assertEquals(6, settings.getIntSetSetting((String) FieldUtils.readField(target, "SHARED_NETWORKS_KEY", true)).size());
    }

    /**
     * selectActiveVoice after a trial with no voice bought must clear the selection to the empty
     * string.
     */
    public void testDeactivateWhenNothingPurchased() throws Exception {
        // arrange
        TrialVoicesManager target = new TrialVoicesManager(settings, ormLiteDatabaseOpenHelper, backgroundJobHelper);
        settings.setLoadPurchased(true);
        target.startTrial();
        VoiceDao voiceDao = ormLiteDatabaseOpenHelper.getVoiceDao();
        Voice defaultFemaleVoice = voiceDao.findVoiceBy(settings);
        // Precondition check: the trial has switched to the reference voice, so the later change
        // to an empty string comes from selectActiveVoice.
        assertEquals(defaultFemaleVoice.getSku(), settings.getVoice());

        // act
        target.selectActiveVoice();

        // assert
        assertEquals("", settings.getVoice());
    }

    public void testDeactivateWhenMaleVoicePurchased() throws Exception {
        // arrange
        TrialVoicesManager target = new TrialVoicesManager(settings, ormLiteDatabaseOpenHelper, backgroundJobHelper);
        settings.setLoadPurchased(true);
        VoiceDao voiceDao = ormLiteDatabaseOpenHelper.getVoiceDao();
        Voice defaultFemaleVoice = voiceDao.findVoiceBy(settings);
        Voice purchasedVoice = null;
        // Marks the first voice other than the reference voice as purchased without selecting it.
        for (Voice voice : voiceDao.findAll()) {
            if (voice.getId() != defaultFemaleVoice.getId()) {
                purchasedVoice = voice;
                settings.setPurchased(purchasedVoice.getSku(), true);
                break;
            }
        }
        target.startTrial();
        // The trial still picks the reference voice even though a different voice is owned.
        assertEquals(defaultFemaleVoice.getSku(), settings.getVoice());

        // act
        target.selectActiveVoice();

        // assert
        assertEquals(purchasedVoice.getSku(), settings.getVoice());
    }

    public void testDeactivateWhenFemaleVoicePurchasedAndMaleVoiceSelected() throws Exception {
        // arrange
        TrialVoicesManager target = new TrialVoicesManager(settings, ormLiteDatabaseOpenHelper, backgroundJobHelper);
        settings.setLoadPurchased(true);
        VoiceDao voiceDao = ormLiteDatabaseOpenHelper.getVoiceDao();
        Voice defaultFemaleVoice = voiceDao.findVoiceBy(settings);
        // The reference voice is marked purchased before the trial starts.
        settings.setPurchased(defaultFemaleVoice.getSku(), true);
        Voice anyVoice = null;
        for (Voice voice : voiceDao.findAll()) {
            if (voice.getId() != defaultFemaleVoice.getId()) {
                anyVoice = voice;
                break;
            }
        }
        target.startTrial();
        // Selecting the unpurchased voice after startTrial replaces the trial's choice.
        // selectActiveVoice must then return to the purchased reference voice.
        settings.setVoice(anyVoice.getSku());

        // act
        target.selectActiveVoice();

        // assert
        assertEquals(defaultFemaleVoice.getSku(), settings.getVoice());
    }

    /**
     * The purchased voice and the selected voice coincide, so neither startTrial nor
     * selectActiveVoice may change the selection.
     */
    public void testDeactivateWhenFemaleVoicePurchasedAndFemaleVoiceSelected() throws Exception {
        // arrange
        TrialVoicesManager target = new TrialVoicesManager(settings, ormLiteDatabaseOpenHelper, backgroundJobHelper);
        settings.setLoadPurchased(true);
        VoiceDao voiceDao = ormLiteDatabaseOpenHelper.getVoiceDao();
        Voice defaultFemaleVoice = voiceDao.findVoiceBy(settings);
        settings.setPurchased(defaultFemaleVoice.getSku(), true);
        settings.setVoice(defaultFemaleVoice.getSku());
        target.startTrial();
        assertEquals(defaultFemaleVoice.getSku(), settings.getVoice());

        // act
        target.selectActiveVoice();

        // assert
        assertEquals(defaultFemaleVoice.getSku(), settings.getVoice());
    }

    /**
     * With no trial started and purchases not loaded, extending by sharing is not offered.
     */
    public void testCanExpandImmediatlyAfterInstall() throws Exception {
        // arrange
        TrialVoicesManager target = new TrialVoicesManager(settings, ormLiteDatabaseOpenHelper, backgroundJobHelper);

        // act
        boolean canExpand = target.canExtendByShare();

        // assert
        assertFalse(canExpand);
    }

    /**
     * A freshly started trial can be extended by sharing.
     */
    public void testCanExpandImmediatlyAfterActivation() throws Exception {
        // arrange
        TrialVoicesManager target = new TrialVoicesManager(settings, ormLiteDatabaseOpenHelper, backgroundJobHelper);
        settings.setLoadPurchased(true);
        target.startTrial();

        // act
        boolean canExpand = target.canExtendByShare();

        // assert
        assertTrue(canExpand);
    }

    /**
     * When premium is bought, startTrial marks everything as shown, and extending by sharing is
     * not offered.
     */
    public void testCanExpandImmediatlyWhenNotActual() throws Exception {
        // arrange
        TrialVoicesManager target = new TrialVoicesManager(settings, ormLiteDatabaseOpenHelper, backgroundJobHelper);
        settings.setLoadPurchased(true);
        settings.setPurchasedPremium(true);
        target.startTrial();

        // act
        boolean canExpand = target.canExtendByShare();

        // assert
        assertFalse(canExpand);
    }

    /**
     * After startTrial and one extendTrial, the finish date must fall 21 days from today. Since
     * testExpiredAt shows startTrial sets 7 days, the extension accounts for 14 days on this path.
     */
    public void testExpand() throws Exception {
        // arrange
        TrialVoicesManager target = new TrialVoicesManager(settings, ormLiteDatabaseOpenHelper, backgroundJobHelper);
        settings.setLoadPurchased(true);
        target.startTrial();

        // act
        target.extendTrial();

        // assert
        Calendar expirationCalendar = Calendar.getInstance();
        expirationCalendar.setTime(target.getTrialFinishDate());

        Calendar expectedExpirationCalendar = Calendar.getInstance();
        expectedExpirationCalendar.add(Calendar.DAY_OF_MONTH, 21);
        // A calendar-day comparison again, so the time of day at which the dates were set does not
        // matter.
        assertTrue(DateUtils.isSameDay(expectedExpirationCalendar, expirationCalendar));
    }

    /**
     * hasUnpurchasedVoice stays true while any voice is still unbought. Only buying every voice,
     * or buying premium, makes it false.
     */
    public void testIsActualWhenNothingPurchased() throws Exception {
        // arrange
        TrialVoicesManager target = new TrialVoicesManager(settings, ormLiteDatabaseOpenHelper, backgroundJobHelper);

        // act
        boolean isActual = target.hasUnpurchasedVoice();

        // assert
        assertTrue(isActual);
    }

    public void testIsActualWhenMaleVoicePurchased() throws Exception {
        // arrange
        TrialVoicesManager target = new TrialVoicesManager(settings, ormLiteDatabaseOpenHelper, backgroundJobHelper);
        VoiceDao voiceDao = ormLiteDatabaseOpenHelper.getVoiceDao();
        Voice defaultFemaleVoice = voiceDao.findVoiceBy(settings);
        Voice anyVoice = null;
        for (Voice voice : voiceDao.findAll()) {
            if (voice.getId() != defaultFemaleVoice.getId()) {
                anyVoice = voice;
                break;
            }
        }
        // Buying one voice other than the reference voice still leaves the reference voice to buy.
        settings.setPurchased(anyVoice.getSku(), true);

        // act
        boolean isActual = target.hasUnpurchasedVoice();

        // assert
        assertTrue(isActual);
    }

    public void testIsActualWhenFemaleVoicePurchased() throws Exception {
        // arrange
        TrialVoicesManager target = new TrialVoicesManager(settings, ormLiteDatabaseOpenHelper, backgroundJobHelper);
        VoiceDao voiceDao = ormLiteDatabaseOpenHelper.getVoiceDao();
        Voice defaultFemaleVoice = voiceDao.findVoiceBy(settings);
        // Buying only the reference voice still leaves another voice to buy.
        settings.setPurchased(defaultFemaleVoice.getSku(), true);

        // act
        boolean isActual = target.hasUnpurchasedVoice();

        // assert
        assertTrue(isActual);
    }

    public void testIsActualWhenBothVoicesPurchased() throws Exception {
        // arrange
        TrialVoicesManager target = new TrialVoicesManager(settings, ormLiteDatabaseOpenHelper, backgroundJobHelper);
        VoiceDao voiceDao = ormLiteDatabaseOpenHelper.getVoiceDao();
        // Marks every voice the mock database returns as purchased, so none remains to offer.
        for (Voice voice : voiceDao.findAll()) {
            settings.setPurchased(voice.getSku(), true);
        }

        // act
        boolean isActual = target.hasUnpurchasedVoice();

        // assert
        assertFalse(isActual);
    }

    public void testIsActualWhenPremiumPurchased() throws Exception {
        // arrange
        TrialVoicesManager target = new TrialVoicesManager(settings, ormLiteDatabaseOpenHelper, backgroundJobHelper);
        // Premium alone is enough to make the voice offer irrelevant, even though no single voice
        // is marked purchased.
        settings.setPurchasedPremium(true);

        // act
        boolean isActual = target.hasUnpurchasedVoice();

        // assert
        assertFalse(isActual);
    }
}
