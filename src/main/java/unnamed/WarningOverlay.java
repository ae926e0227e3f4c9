/*
 * Shows a full-size warning for a sign over other content and plays a matching voice clip or
 * built-in sound. The inflated view, the show flag and the cooldown timer are static, so every
 * instance shares them. show stores the sign and posts the view update to the handler; a tap calls
 * suppress, which hides the view and blocks all instances for 45 seconds; reset unregisters and
 * removes the view. Between show and reset the instance listens on the default EventBus for voice
 * events and refreshes its cached voice and sound players when the selected voice stops.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewManager;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.google.inject.Inject;
import com.google.inject.Injector;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

import roboguice.RoboGuice;

import ru.selmemex.android.R;
import ru.selmemex.android.model.api.MetaSign;
import ru.selmemex.android.model.api.Voice;

public class WarningOverlay implements VoiceEventListener {
    /**
     * While false, show does nothing in any instance; suppress clears it and the timer sets it
     * back after the cooldown.
     */
    private static boolean canShow = true;
    /**
     * Pending cooldown timer, kept so a later suppress can cancel it before it re-enables warnings
     * early.
     */
    private static Timer timer;
    /**
     * One view for all instances, created by inflateWarningView; displayWarning uses it without a
     * null check, so inflation must come first.
     */
    private static View warningView;

    /**
     * Scheduled as 45 * 1000 = 45000 milliseconds.
     */
    private final static int WARNING_COOLDOWN_SECONDS = 45;
    private final Handler handler;
    private final Context context;
    private final ViewManager viewManager;
    /**
     * Kept per instance, but applied to the shared view when a warning is displayed.
     */
    private boolean cameraVisible;
    private final SoundPlayer soundPlayer;
    private final EventBus eventBus;

    private static final boolean DEBUG = false;
    private static final String LOG_TAG = "WarningTAG";


    @Inject private SignTextResolver textProvider;
    @Inject private VoiceFileResolver fileStore;

    @Inject private SelmemexOrmHelper dbHelper;

    /**
     * Voice record for the currently selected SKU, looked up lazily in playSound.
     */
    private Voice voice;

    /**
     * The last sign let through by show, with its index and value; playSound reads them and reset
     * clears them.
     */
    private MetaSign sign;
    private int index;
    private String value;

    /**
     * Only the first call inflates; later calls keep the existing view.
     */
    public synchronized static void inflateWarningView(LayoutInflater layoutInflater) {
        if (null == warningView) {
            warningView = layoutInflater.inflate(R.layout.warning_view, null);
        }
    }

    public WarningOverlay(Context context, Handler handler, ViewManager viewManager) {
        final Injector injector = RoboGuice.getInjector(context);

        // Fills the @Inject fields first; the constructor does not set them itself.
        injector.injectMembers(this);

        this.context = context;
        this.handler = handler;
        this.viewManager = viewManager;
        this.eventBus = EventBus.getDefault();
        soundPlayer = new SoundPlayer(context);
    }

    /**
     * Synchronized with reset, so registration and the stored sign change together.
     */
    public synchronized void show(final MetaSign sign, int index, String value) {
        // Guarded so repeated shows register this listener only once.
        if (!eventBus.isRegistered(this)) {
            eventBus.register(this);
        }

        // During a cooldown the call only registers; the stored sign stays as it was, which is
        // null after a suppress.
        if (canShow) {
            this.sign = sign;
            this.index = index;
            this.value = value;

            displayWarning(sign, index, value);
        }
    }

    /**
     * Not synchronized; it reads the state set by show and does nothing before any show or after
     * reset, since sign is then null.
     */
    public void playSound () {
        if (sign == null) {
            return;
        }

        final SettingsReaderImpl settings = new SettingsReaderImpl(context);
        // An empty voice SKU setting means no voice is selected.
        boolean isVoiceEnabled = !TextUtils.isEmpty(settings.getVoice());

        // Stays empty when there is no voice, voice record or matching file, which selects a
        // built-in sound below.
        String uri = "";

        if (isVoiceEnabled) {
            // The voice is cached until another voice is selected. A VoiceStopEvent for the
            // selected voice replaces it.
            if (voice == null || !settings.getVoice().equals(voice.getSku())) {
                voice = dbHelper.getVoiceDao().findBySku(settings.getVoice());
            }

            if (voice != null) {
                File randomVoiceFile = fileStore.pickRandomVoiceFile(voice, sign, index, value);

                if (randomVoiceFile != null) {
                    uri = randomVoiceFile.getPath();
                }
            }
        }

        if (settings.isAudioNotificationsEnabled()) {
            if (!TextUtils.isEmpty(uri)) {
                // single is true here, since uri is only set when a voice is enabled, so the clip
                // is skipped while any URI clip is playing.
                soundPlayer.playUri(uri, isVoiceEnabled);
            } else {
                // Fallback chosen by slug, ignoring case: a slug such as "MaxSpeed" lowers to
                // "maxspeed", contains "speed" and gets warning_sound; other slugs get
                // single_warning_sound.
                if (sign.getSlug().toLowerCase().contains("speed")) {
                    soundPlayer.playResource(R.raw.warning_sound, true);
                } else {
                    soundPlayer.playResource(R.raw.single_warning_sound, true);
                }
            }
        }
    }

    /**
     * Stops voice events and clears the sign so playSound goes quiet; the view is removed later on
     * the handler thread.
     */
    public synchronized void reset() {
        if (eventBus.isRegistered(this)) {
            eventBus.unregister(this);
        }
        this.sign = null;
        this.index = 0;
        this.value = "";

        removeViewsLater();
    }

    private void removeViews() {
        // The view may have been added through the system WindowManager or through viewManager, so
        // removal is tried on both and the miss is ignored.
        try {
            ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).removeView(warningView);
        } catch (IllegalArgumentException e) {
            // IllegalArgumentException if view is not in view manager - no need to print stack trace
        }

        try {
            viewManager.removeView(warningView);
        } catch (IllegalArgumentException e) {
            // IllegalArgumentException if view is not in view manager - no need to print stack trace
        }
    }

    /**
     * Posted to the same handler that adds the view, so adds and removes run in the order they
     * were posted.
     */
    private void removeViewsLater() {
        handler.post(new Runnable() {
            public void run() {
                removeViews();
            }
        });
    }

    private void displayWarning(final MetaSign sign, int index, String value) {
        // The broadcast goes out at once on every display, before the view work queued on the
        // handler.
        Intent intent = new Intent("ru.selmemex.android.show_warning");
        context.sendBroadcast(intent);

        // A tap on the warning starts the cooldown.
        warningView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                suppress();
            }
        });

        handler.post(new Runnable() {
            @Override
            public void run() {
                // Detaches the shared view first so it is not added twice when warnings follow one
                // another.
                removeViews();

                ImageView image = (ImageView) warningView.findViewById(R.id.warningImageView);
                TextView text = (TextView) warningView.findViewById(R.id.warningTextView);
                TextView description = (TextView) warningView.findViewById(R.id.warningDescriptionTextView);

                text.setText(textProvider.getSignLabel(sign));
                description.setText(textProvider.describeSign(sign));

                // Only switches the camera part on; switching it off is left to hideCamera.
                if (cameraVisible) {
                    warningView.findViewById(R.id.cameraContainer).setVisibility(View.VISIBLE);
                }

                try {
                    // The sign image is requested at size 150; without one, the warning is not
                    // shown at all.
                    Drawable signDrawable = SignImageLoader.loadSignDrawable(sign, context, 150);

                    if (signDrawable != null) {
                        image.setImageDrawable(signDrawable);

                        // A RelativeLayout gets full-size child layout params and a WindowManager
                        // gets overlay window params; any other ViewManager gets no view.
                        if (viewManager instanceof RelativeLayout) {
                            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                                    RelativeLayout.LayoutParams.MATCH_PARENT,
                                    RelativeLayout.LayoutParams.MATCH_PARENT);
                            viewManager.addView(warningView, params);
                        } else if (viewManager instanceof WindowManager) {
                            WindowManager.LayoutParams params = new WindowManager.LayoutParams();
                            params.width = WindowManager.LayoutParams.MATCH_PARENT;
                            params.height = WindowManager.LayoutParams.MATCH_PARENT;
                            // TYPE_APPLICATION_OVERLAY is the overlay type from Android O on;
                            // earlier releases use TYPE_SYSTEM_ALERT.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                params.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
                            } else {
                                //noinspection deprecation
                                params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
                            }
                            // The flags are distinct single bits, so ^ gives the same mask as |:
                            // not focusable, outside touches passed through and reported, hardware
                            // accelerated.
                            params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE ^ WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL ^
                                    WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH ^ WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED;
                            params.format = PixelFormat.TRANSLUCENT;
                            params.gravity = Gravity.CENTER;
                            viewManager.addView(warningView, params);
                        }
                    } else {
                        removeViews();
                    }
                } catch (RuntimeException e) {
                    Crashlytics.logException(e);
                }
            }
        });
    }

    /**
     * Clears this instance's state, then blocks show in every instance for
     * WARNING_COOLDOWN_SECONDS.
     */
    public void suppress() {
        reset();
        // Cancelling the old timer keeps an earlier cooldown from ending the new one early.
        if (timer != null) {
            timer.cancel();
        }
        canShow = false;
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Runs on the timer's own thread, not on the handler.
                canShow = true;
            }
        }, WARNING_COOLDOWN_SECONDS * 1000);
    }

    /**
     * The flag affects later displays; the shared view, if inflated, changes right away.
     */
    public void showCamera() {
        cameraVisible = true;
        if (warningView != null) {
            warningView.findViewById(R.id.cameraContainer).setVisibility(View.VISIBLE);
        }
    }

    public void hideCamera() {
        cameraVisible = false;
        if (warningView != null) {
            warningView.findViewById(R.id.cameraContainer).setVisibility(View.INVISIBLE);
        }
    }
    /**
     * Players are recreated on the next play, so sounds keep working after this call.
     */
    public void releaseSounds () {
        soundPlayer.release();
    }


    /**
     * Progress needs no reaction here; the method exists for VoiceEventListener.
     */
    @Override
    public void onEvent(VoiceEventListener.VoiceProgressEvent event) {

    }

    @Override
    public void onEvent(VoiceEventListener.VoiceStopEvent event) {
        SettingsReaderImpl settings = new SettingsReaderImpl(context);

        // Stop events for other voices leave the cached voice untouched.
        if (settings.getVoice().equals(event.getVoice().getSku())) {
            this.voice = event.getVoice();

            // Takes the same lock as SoundPlayer's synchronized methods, so release cannot
            // interleave with a play or stop; the cached players are dropped and rebuilt on
            // demand.
            synchronized (soundPlayer) {
                soundPlayer.release();
            }
        }
    }

    /**
     * Start needs no reaction here either.
     */
    @Override
    public void onEvent(VoiceEventListener.VoiceStartEvent event) {

    }
}
