/*
 * Long-running started service that keeps activity recognition running at the 15 s idle rate for
 * as long as it lives. It also handles the postpone and disable buttons from the autostart
 * notification. onCreate activates the recognizer and registers the receiver, and onDestroy undoes
 * both. Disabling stops the service, which in turn runs that cleanup.
 */
package ru.selmemex.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.widget.Toast;

import com.google.inject.Inject;

import roboguice.service.RoboService;

import ru.selmemex.android.R;

import unnamed.ActivityRecognizer;
import unnamed.AppSettings;
import unnamed.Logger;
import unnamed.Notifier;
import unnamed.SelmeMexLauncher;
import unnamed.SettingsPreferences;

public class AutoStartService extends RoboService {
	private static final String TAG = "AutoStartService";
	/**
	 * Shared with AutoStartIntentService, so both services post and cancel the same notification.
	 */
	public static final int NOTIFICATION_ID = 131264;
	@Inject private AppSettings settings;
	@Inject private SelmeMexLauncher selmeMexLauncher;
	@Inject private Notifier notifier;
	@Inject private ActivityRecognizer activityRecognizer;
	
	private final BroadcastReceiver postponeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            // Builds fresh settings from the receiving context rather than using the injected
            // instance.
            final AppSettings appSettings = new SettingsPreferences(context);
            if (action != null) {
            	if ("ru.selmemex.android.toggle_postpone".equals(action)) {
            		AutoStartIntentService.postponeNotification(appSettings);
            		Toast.makeText(AutoStartService.this, getString(R.string.toast_postpone_autostart), Toast.LENGTH_LONG).show();
		            AutoStartIntentService.cancelNotification(AutoStartService.this);
		            // Closes the notification shade after the toast is shown.
		            Intent i = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
		            context.sendBroadcast(i);
            	} else if ("ru.selmemex.android.toggle_disable_autostart".equals(action)) {
            		appSettings.setAutoStartNotificationEnabled(false);
            		AutoStartIntentService.cancelNotification(AutoStartService.this);
            		// Stopping the service leads to onDestroy, which deactivates recognition and
            		// unregisters this receiver.
            		stopSelf();
            	}
            }
        }
    };
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Asks the system to recreate the service after it is killed, which runs onCreate and
		// restarts recognition.
		return START_STICKY;
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		Logger.getInstance().info(TAG, "AutoStartService.onCreate()");
		
		super.onCreate();
		activityRecognizer.activate(15000);
		
		final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ru.selmemex.android.toggle_postpone");
        intentFilter.addAction("ru.selmemex.android.toggle_disable_autostart");
        registerReceiver(postponeReceiver, intentFilter);
	}
	
	@Override
	public void onDestroy() {
		Logger.getInstance().info(TAG, "AutoStartService.onDestroy()");
		
		super.onDestroy();
		activityRecognizer.deactivate();
		
		unregisterReceiver(postponeReceiver);
	}
}
