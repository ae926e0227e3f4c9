/*
 * Receives activity recognition results and decides whether the device is moving in a vehicle,
 * then either arms an orientation-triggered launch or shows a postponed autostart notification.
 * Idle updates only switch the recognizer into a faster active mode when a confident in-vehicle
 * reading arrives. Active mode collects readings for a short window, judges them by their
 * in-vehicle share, then returns the recognizer to idle. The start time and reading list are
 * static, so they carry over between intents while the process lives.
 */
package ru.selmemex.android.service;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.view.OrientationEventListener;
import android.widget.RemoteViews;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import roboguice.service.RoboIntentService;

import ru.selmemex.android.R;
import ru.selmemex.android.activities.SplashActivity;
import ru.selmemex.android.helper.SystemHelper;

import unnamed.ActivityRecognizer;
import unnamed.AppSettings;
import unnamed.LocaleUtils;
import unnamed.Logger;
import unnamed.Notifier;
import unnamed.SelmeMexLauncher;

public class AutoStartIntentService extends RoboIntentService {
	/**
	 * Length of active-mode sampling; readings arriving after this are judged rather than
	 * collected.
	 */
	private static final int ACTIVITY_WINDOW_MS = 15 * 1000;
	/**
	 * Extra quiet time after an active window during which idle readings are ignored, so a new
	 * active mode starts at least 135 s after the last one began.
	 */
	private static final int POSTPONE_WINDOW_MS = 120 * 1000;
	/**
	 * Minimum gap between postpone notifications, added to the stored time when checking.
	 */
	private static final int POSTPONE_DELAY_MS = 15 * 60 * 1000;
	/**
	 * 6 h is 21,600,000 ms, which still fits an int.
	 */
	private static final int SNOOZE_DURATION_MS = 6 * 60 * 60 * 1000;
	
	private static final int MIN_CONFIDENCE = 70;
	private static final int IN_VEHICLE_TYPE = 0;
	/**
	 * Zero means the idle-branch time check passes for the first reading.
	 */
	private static long activeModeStartTime = 0;
	
	private static final String PREF_POSTPONE_TIME = "pref_postponeNotificationTime";
	
	private OrientationEventListener orientationListener;
	
	private static final String TAG = "AutoStartIntentService";
	private static List<Integer> recentActivities = new ArrayList<Integer>();
	@Inject private AppSettings settings;
	@Inject private Notifier notifier;
	@Inject private SelmeMexLauncher selmeMexLauncher;
	@Inject private ActivityRecognizer activityRecognizer;
	
	public AutoStartIntentService() {
		super("AutoStartIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Intents without a recognition result are ignored entirely.
		if (ActivityRecognitionResult.hasResult(intent)) {
			ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);
			DetectedActivity activity = result.getMostProbableActivity();
			final int confidence = activity.getConfidence();
			final int type = activity.getType();
			Logger.getInstance().info(TAG, "AutoStartService.onHandleIntent() activity: " + type + " confidence: " + confidence);
			
			if (isActiveMode()) {
				if (System.currentTimeMillis() > (activeModeStartTime + ACTIVITY_WINDOW_MS)) {
					int allAct = recentActivities.size();
					int inVeh = 0;
					for (Integer act : recentActivities) {
						if (act == IN_VEHICLE_TYPE) {
							inVeh++;
						}
					}
					// Example: 7 of 10 readings in a vehicle gives 0.7 and triggers a check, while
					// 6 of 10 gives exactly 0.6 and does not. With no readings this is 0/0, which
					// is NaN and fails the comparison.
					float inVehRatio = (float) inVeh / allAct;
					if (inVehRatio > 0.6) {
						checkAutoStart();
					}
					
					// Runs whether or not a check happened, so each active window ends after one
					// judgement.
					resetToIdleMode();
				} else {
					// Low-confidence readings are dropped, so they count neither for nor against
					// the vehicle ratio.
					if (confidence >= MIN_CONFIDENCE) {
						recentActivities.add(type);
					}
				}
				Logger.getInstance().info(TAG, "Active mode " + TextUtils.join(", ", recentActivities));
			} else {
				if (System.currentTimeMillis() > (activeModeStartTime + ACTIVITY_WINDOW_MS + POSTPONE_WINDOW_MS)) {
					final boolean inVeh = (type == IN_VEHICLE_TYPE); 
					// Any idle reading that is not a confident in-vehicle one removes a visible
					// autostart notification.
					if (!inVeh || confidence < MIN_CONFIDENCE) {
						cancelNotification(this);
					} else {
						enterActiveMode();
					}
				}
			}
		}
	}
	
	/**
	 * With autostart allowed, a single orientation listener is created lazily and reused across
	 * checks. Otherwise a notification is shown at most once per 15 minutes after the stored
	 * postpone time.
	 */
	private void checkAutoStart() {
		if (settings.isAutoStart() && SystemHelper.isAutoStartAllowed(this)) {
			Logger.getInstance().info(TAG, "Enable orientation listener");
			if (this.orientationListener == null) {
				this.orientationListener = new OrientationEventListener(this) {
					@Override
					public void onOrientationChanged(int orientation) {
						Logger.getInstance().info(TAG, "Orientation changed to " + orientation);
						
						if (SystemHelper.isSuitableOrientation(AutoStartIntentService.this, orientation)) {
							Logger.getInstance().info(TAG, "Starting SelmeMex...");
							selmeMexLauncher.launch();
						}
						// Disabling after the first callback makes the listener one-shot: one
						// orientation reading decides, and nothing launches if it is unsuitable.
						orientationListener.disable();
					}
				};
			}
			this.orientationListener.enable();
		} else {
			Calendar c = Calendar.getInstance();
			c.setTime(settings.getDateSetting(PREF_POSTPONE_TIME));
			c.add(Calendar.MILLISECOND, POSTPONE_DELAY_MS);
			
			Date d = new Date();
			// The stored date is moved to now only when a notification is shown, so later checks
			// wait a further 15 minutes.
			if (d.after(c.getTime())) {
				notifier.notifyPostponed(TAG);
				settings.setDate(PREF_POSTPONE_TIME, d);
				showPostponeNotification();
			}
		}
	}
	
	private boolean isActiveMode() {
		// 1000 is the interval enterActiveMode passes to activate, so this tests whether the
		// recognizer runs at the fast rate.
		return (activityRecognizer.getCurrentMode() == 1000);
	}
	
	private void resetToIdleMode() {
		// Only restarts when already running, so a deactivated recognizer stays off.
		if (activityRecognizer.isActive()) {
			activityRecognizer.deactivate();
			activityRecognizer.activate(15000);
		}
	}
	
	private void enterActiveMode() {
		if (activityRecognizer.isActive()) {
			// The window start and the list are reset before the fast restart, so old readings
			// never count toward the new window.
			activeModeStartTime = System.currentTimeMillis();
			recentActivities.clear();
			
			activityRecognizer.deactivate();
			activityRecognizer.activate(1000);
		}
	}
	
	@SuppressWarnings("deprecation")
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void showPostponeNotification() {
		// Applies the saved language before the localized strings below are loaded.
		LocaleUtils.setLocaleFromDefaultPrefs(this, "pref_selmeMexLanguage");
		
		NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		if (manager != null) {
			Uri soundUri = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.car);
			Intent startIntent = new Intent(this, SplashActivity.class);
			startIntent.putExtra("START_MODE", "NOTIFICATION_START");
			startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			PendingIntent startPendingIntent = PendingIntent.getActivity(this, 0, startIntent, 0);
			
			Notification notification;
			// Jelly Bean and later get an expanded view with start, postpone and disable buttons.
			// Older releases get a plain notification that only opens the app.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				Intent postponeIntent = new Intent("ru.selmemex.android.toggle_postpone");
				Intent disableIntent = new Intent("ru.selmemex.android.toggle_disable_autostart");
				
				// Both use request code 0 but have different actions, so they remain separate
				// pending intents handled by AutoStartService's receiver.
				PendingIntent postponePendingIntent = PendingIntent.getBroadcast(this, 0, postponeIntent, 0);
				PendingIntent disablePendingIntent = PendingIntent.getBroadcast(this, 0, disableIntent, 0);

				final RemoteViews view = new RemoteViews(getPackageName(), R.layout.notification_autostart);
				view.setOnClickPendingIntent(R.id.parentView, startPendingIntent);
				view.setOnClickPendingIntent(R.id.startButton, startPendingIntent);
				view.setOnClickPendingIntent(R.id.postponeButton, postponePendingIntent);
				view.setOnClickPendingIntent(R.id.disableButton, disablePendingIntent);
				
				view.setCharSequence(R.id.startButton, "setText", getString(R.string.notification_autostart_run));
				view.setCharSequence(R.id.postponeButton, "setText", getString(R.string.notification_autostart_postpone));
				view.setCharSequence(R.id.disableButton, "setText", getString(R.string.notification_autostart_disable));
				
				NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
				.setSmallIcon(R.drawable.ic_launcher)
				.setSound(soundUri)
				.setDefaults(Notification.DEFAULT_VIBRATE)
				.setAutoCancel(true);
				
				notification = builder.build();
				notification.bigContentView = view;
				notification.priority = Notification.PRIORITY_MAX;
				
				manager.notify(AutoStartService.NOTIFICATION_ID, notification);
			} else {
				NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
				.setContentIntent(startPendingIntent)
				.setSmallIcon(R.drawable.ic_launcher)
				.setSound(soundUri)
				.setContentTitle(getString(R.string.autoStartTitle))
				.setContentText(getString(R.string.movementDetectedSmall))
				.setDefaults(Notification.DEFAULT_VIBRATE);
				
				notification = builder.build();
				manager.notify(AutoStartService.NOTIFICATION_ID, notification);
			}
		}
	}
	
	public static void cancelNotification(Context context) {
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (manager != null) {
			manager.cancel(AutoStartService.NOTIFICATION_ID);
		}
	}
	
	/**
	 * Stores now plus 5 h 45 min as the last postpone time.
	 */
	public static void postponeNotification(AppSettings settings) {
		Calendar c = Calendar.getInstance();
		// the postpone delay is added again when checking, so the notification returns after the full snooze duration
		c.add(Calendar.MILLISECOND, SNOOZE_DURATION_MS - POSTPONE_DELAY_MS);
		settings.setDate(PREF_POSTPONE_TIME, c.getTime());
	}
}
