/*
 * Shows voice download progress as system notifications driven by EventBus events once register is
 * called. Each progress event posts or updates a notification whose id is the voice id, and start
 * and stop events cancel that notification.
 */
package unnamed;

import android.app.NotificationManager;
import android.content.Context;
import android.support.v4.app.NotificationCompat;

import com.google.inject.Singleton;

import de.greenrobot.event.EventBus;

import ru.selmemex.android.SelmemexApplication;

@Singleton
public class VoiceDownloadNotifier implements VoiceEventListener {
    private final EventBus eventBus = EventBus.getDefault();
    /**
     * The context and the NotificationManager come from the application instance at construction,
     * so that instance must already exist.
     */
    private final Context context = SelmemexApplication.getInstance();

    private final NotificationManager notificationManager =
            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

    public void register() {
        if (!eventBus.isRegistered(this)) {
            eventBus.register(this);
        }
    }

    public void unregister() {
        if (eventBus.isRegistered(this)) {
            eventBus.unregister(this);
        }
    }

    @Override
    public void onEvent(VoiceProgressEvent event) {
        int id = event.getVoice().getId();
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setContentTitle("Voice Download")
                .setContentText(String.format("Download %s voice in progress", event.getVoice().getLocalName()))
                .setSmallIcon(android.R.drawable.stat_sys_download);
        // The maximum is 100 and the float progress is rounded, so a progress of 42.6 shows as 43
        // of 100.
        builder.setProgress(100, Math.round(event.getProgress()), false);
        notificationManager.notify(id, builder.build());
    }

    @Override
    public void onEvent(VoiceStartEvent voiceStartEvent) {
        notificationManager.cancel(voiceStartEvent.getVoice().getId());
    }

    @Override
    public void onEvent(VoiceStopEvent voiceStopEvent) {
        notificationManager.cancel(voiceStopEvent.getVoice().getId());
    }

}
