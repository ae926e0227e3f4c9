/*
 * Runs a time-limited trial of voices that have not been bought, keeping its state in AppSettings.
 * startTrial stores a finish date seven days ahead. extendTrial moves that date forward by
 * fourteen days. getAdvices picks at most one dialog to show, based on days left and per-dialog
 * "shown" flags, and onResult sets the matching flag when that dialog reports back. Most methods
 * depend on hasUnpurchasedVoice, which scans every voice in the catalog and returns false for
 * premium users. isAvailable treats a stored Date(0) as "no trial started".
 */
package unnamed;

import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import ru.selmemex.android.R;
import ru.selmemex.android.model.api.Voice;

public class TrialVoicesManager extends AdviceSource implements TrialAdvice.ResultListener {

    static final String TAG = "ac";

    public static final int TRIAL_DAYS = 7;
    public static final int TRIAL_EXTENSION_DAYS = 14;

    public static final String FINISH_DATE_KEY = "pref_trialVoicesFinishDate";
    public static final String FIRST_NOTIFICATION_KEY = "pref_trialVoicesFirstNotification";
    public static final String FIRST_EXPIRATION_NOTIFICATION_KEY = "pref_trialVoicesFirstExpNotification";
    public static final String SECOND_EXPIRATION_NOTIFICATION_KEY = "pref_trialVoicesSecondExpNotification";
    public static final String ADVICE_SHOWN_KEY = "pref_trialVoicesAdviceShown";
    public static final String SHARED_NETWORKS_KEY = "pref_trialVoicesSharedSocialNetworks";

    private final AppSettings preferences;
    private final DatabaseProvider voiceCatalog;
    private final BackgroundJobHelper eventBus;

    /**
     * Request codes given to each dialog. onResult switches on them to choose which flag to set.
     */
    private static final int NOTIFICATION_FIRST = 1;
    private static final int NOTIFICATION_FIRST_EXPIRATION = 2;
    private static final int NOTIFICATION_SECOND_EXPIRATION = 3;
    private static final int NOTIFICATION_ADVICE = 4;

    @Inject
    public TrialVoicesManager(AppSettings preferences, DatabaseProvider voiceCatalog, BackgroundJobHelper eventBus) {
        this.preferences = preferences;
        this.voiceCatalog = voiceCatalog;
        this.eventBus = eventBus;
    }

    @Override
    public Iterable<TrialAdvice> getAdvices() {
        List<TrialAdvice> advices = new ArrayList<TrialAdvice>();
        if (isAvailable() && hasUnpurchasedVoice()) {
            long daysLeft = getDaysLeft();
            // The else-if chain adds at most one advice. The introduction must be acknowledged
            // before any warning or the expiry advice can appear.
            if (!preferences.getBooleanSetting(FIRST_NOTIFICATION_KEY)) {
                advices.add(new DialogNotification(NOTIFICATION_FIRST, this, R.string.trialVoiceInformation));
            } else if (daysLeft <= 4 && daysLeft > 3 &&
                    !preferences.getBooleanSetting(FIRST_EXPIRATION_NOTIFICATION_KEY)) {
                // daysLeft is truncated, so this applies only while it equals 4. That means
                // between 4 and 5 whole days remain; for example, 4 days 20 hours gives 4.
                advices.add(new DialogNotification(NOTIFICATION_FIRST_EXPIRATION, this, R.string.trialVoiceExpirationFirstWarn));
            } else if (daysLeft <= 2 && daysLeft > 1 &&
                    !preferences.getBooleanSetting(SECOND_EXPIRATION_NOTIFICATION_KEY)) {
                // Applies only while daysLeft equals 2, that is, between 2 and 3 days remain. Once
                // that window passes without the dialog, it is not offered again.
                advices.add(new DialogNotification(NOTIFICATION_SECOND_EXPIRATION, this, R.string.trialVoiceExpirationSecondWarn));
            } else if (isTrialExpired() && !preferences.getBooleanSetting(ADVICE_SHOWN_KEY) &&
                        canExtendByShare()) {
                // After expiry this advice is offered only while canExtendByShare holds. It uses
                // TrialAdviceDialog rather than DialogNotification.
                advices.add(new TrialAdviceDialog(NOTIFICATION_ADVICE, this, R.string.trialVoiceExpired));
            }
        }

        return advices;
    }

    @Override
    public void onResult(int requestCode, int action) {
        // The action value is ignored, so OK and cancel both mark the dialog as shown.
        switch (requestCode) {
            case NOTIFICATION_FIRST:
                preferences.putBoolean(FIRST_NOTIFICATION_KEY, true);
                break;
            case NOTIFICATION_FIRST_EXPIRATION:
                preferences.putBoolean(FIRST_EXPIRATION_NOTIFICATION_KEY, true);
                break;
            case NOTIFICATION_SECOND_EXPIRATION:
                preferences.putBoolean(SECOND_EXPIRATION_NOTIFICATION_KEY, true);
                break;
            case NOTIFICATION_ADVICE:
                preferences.putBoolean(ADVICE_SHOWN_KEY, true);
                break;
            default:
                break;
        }
    }

    @Override
    public boolean isAvailable() {
        Date trialDate = getTrialFinishDate();

        // A finish date of Date(0) means no trial date is stored. Availability also requires at
        // least one voice that has not been bought.
        return !trialDate.equals(new Date(0)) && hasUnpurchasedVoice();
    }

    public boolean isTrialExpired() {
        // The result compares against the current clock, so it can become true with no stored
        // state changing.
        return getTrialFinishDate().before(new Date()) && isAvailable();
    }

    public Date getTrialFinishDate() {
        return preferences.getDateSetting(FINISH_DATE_KEY);
    }

    private long getDaysLeft() {
        // The difference becomes negative after expiry. toDays truncates toward zero, so for
        // example 23 hours past expiry still gives 0.
        long millisecondsLeft = preferences.getDateSetting(FINISH_DATE_KEY).getTime() - new Date().getTime();
        return TimeUnit.MILLISECONDS.toDays(millisecondsLeft);
    }

    public void startTrial() {
        // Returns early unless isLoadPurchased is true. It also returns once any finish date is
        // stored while a voice is still unbought, even after expiry, so a trial is never restarted
        // here.
        if (!preferences.isLoadPurchased() || isAvailable()) {
            return;
        }

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        // Calendar days are added, so the finish date falls seven dates later at the same time of
        // day.
        calendar.add(Calendar.DATE, TRIAL_DAYS);

        preferences.setDate(FINISH_DATE_KEY, calendar.getTime());

        // With nothing left to buy, every dialog flag is set as if already shown.
        if (!hasUnpurchasedVoice()) { // All voices are purchased
            preferences.putBoolean(FIRST_NOTIFICATION_KEY, true);
            preferences.putBoolean(FIRST_EXPIRATION_NOTIFICATION_KEY, true);
            preferences.putBoolean(SECOND_EXPIRATION_NOTIFICATION_KEY, true);
            preferences.putBoolean(ADVICE_SHOWN_KEY, true);

            // Do not share after all voices are purchased
            ArrayList<Integer> allNotSharedNetworks = new ArrayList<Integer>();
            allNotSharedNetworks.add(1);
            allNotSharedNetworks.add(4);
            allNotSharedNetworks.add(5);
            allNotSharedNetworks.add(6);
            allNotSharedNetworks.add(7);
            allNotSharedNetworks.add(2);

            // Six entries are stored under SHARED_NETWORKS_KEY, which is above the limit of 4 used
            // in canExtendByShare.
            preferences.setIntegerList(SHARED_NETWORKS_KEY, allNotSharedNetworks);
        } else {// Some are unpurchased
            Voice defaultVoice = voiceCatalog.getVoiceDao().findVoiceBy(preferences);
            // Switches to the default voice only if one is found and it differs from the current
            // voice. The download job is queued before the voice setting changes.
            if (defaultVoice != null && !defaultVoice.getSku().equals(preferences.getVoice()) && !isTrialExpired()) {
                eventBus.addJob(new DownloadVoiceJob(defaultVoice));
                preferences.setVoice(defaultVoice.getSku());
            }
        }
    }

    public void selectActiveVoice() {
        // Leaves the current voice alone when isSetSetting holds for its SKU, the same check
        // hasUnpurchasedVoice uses to count a voice as owned.
        if (!hasUnpurchasedVoice() || !isAvailable() || preferences.isSetSetting(preferences.getVoice())) {
            return;
        }

        // Picks the first qualifying voice in findAll order. If none qualifies, an empty string is
        // stored as the voice.
        for (Voice voice: voiceCatalog.getVoiceDao().findAll()) {
            if (preferences.isSetSetting(voice.getSku())) {
                preferences.setVoice(voice.getSku());
                return;
            }
        }

        preferences.setVoice("");
    }

    public boolean canExtendByShare() {
        // A missing set counts as zero. For example, three stored networks gives 3 < 4, so
        // extension is still allowed.
        int networksShared = preferences.getIntSetSetting(TrialVoicesManager.SHARED_NETWORKS_KEY) != null ?
                preferences.getIntSetSetting(TrialVoicesManager.SHARED_NETWORKS_KEY).size() : 0;

        return isAvailable() && hasUnpurchasedVoice() && networksShared < 4;
    }

    public void extendTrial() {
        if (!hasUnpurchasedVoice()) {
            return;
        }

        Date now = new Date();
        Date baseDate = now;
        Date expirationDate = getTrialFinishDate();
        // An extension is added to the time that remains. With 3 days left, the new finish date is
        // 17 days from now. If the trial has already expired, it is 14 days from now.
        if (now.before(expirationDate)) {
            baseDate = expirationDate;
        }

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(baseDate);
        calendar.add(Calendar.DATE, TRIAL_EXTENSION_DAYS);

        preferences.setDate(FINISH_DATE_KEY, calendar.getTime());
        // Clearing these two flags lets the 4-day and 2-day warnings appear again for the new
        // date. The introduction and advice flags stay set.
        preferences.putBoolean(FIRST_EXPIRATION_NOTIFICATION_KEY, false);
        preferences.putBoolean(SECOND_EXPIRATION_NOTIFICATION_KEY, false);
    }

    public boolean hasUnpurchasedVoice() {
        boolean hasUnpurchasedVoice = false;
        for (Voice voice: voiceCatalog.getVoiceDao().findAll()) {
            if (!preferences.isSetSetting(voice.getSku())) {
                hasUnpurchasedVoice = true;
                break;
            }
        }

        // A premium purchase overrides the voice scan. An empty voice list also gives false.
        return !preferences.isPurchasedPremium() && hasUnpurchasedVoice;
    }
}
