/*
 * Singleton adapter from BackgroundJobHelper to one injected JobManager, so every caller shares
 * the same queue.
 */
package unnamed;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.JobManager;

/**
 * Forwards jobs to JobManager; addJobInBackground returns without waiting for the job to be
 * queued.
 */
@Singleton
public class BackgroundJobHelperImpl implements BackgroundJobHelper {
    private JobManager jobManager;

    @Inject
    public BackgroundJobHelperImpl(JobManager jobManager) {
        this.jobManager = jobManager;
    }

    @Override
    public void addJob(Job job) {
        // Queueing happens off the caller's thread, so the job may not be queued yet when this
        // returns.
        jobManager.addJobInBackground(job);
    }
}
