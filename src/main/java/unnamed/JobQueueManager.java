/*
 * Builds the app's job manager with a fixed consumer-pool configuration. The library's debug and
 * error logging is routed to the app Logger under the JOBS tag.
 */
package unnamed;

import android.content.Context;

import com.path.android.jobqueue.JobManager;
import com.path.android.jobqueue.config.Configuration;
import com.path.android.jobqueue.log.CustomLogger;

public class JobQueueManager extends JobManager {
    private static final String TAG = "JOBS";

    public JobQueueManager(Context context) {
        super(context, new Configuration.Builder(context)
                .customLogger(new CustomLogger() {
                    @Override
                    public boolean isDebugEnabled() {
                        // Debug logging is always on, so every queue debug message is formatted
                        // and sent to Logger.
                        return true;
                    }

                    @Override
                    public void d(String text, Object... args) {
                        // Messages use String.format placeholders whose arguments are supplied by
                        // the queue library.
                        Logger.getInstance().debug(TAG, String.format(text, args));
                    }

                    @Override
                    public void e(Throwable t, String text, Object... args) {
                        // The Throwable is not passed on; only the formatted message reaches the
                        // error log.
                        Logger.getInstance().error(TAG, String.format(text, args));
                    }

                    @Override
                    public void e(String text, Object... args) {
                        Logger.getInstance().error(TAG, String.format(text, args));
                    }
                })
                .minConsumerCount(1)//always keep at least one consumer alive
                .maxConsumerCount(3)//up to 3 consumers at a time
                .loadFactor(3)//3 jobs per consumer
                .consumerKeepAlive(120)//wait 2 minute
                .build()
        );
    }
}
