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
public class EventBus2 implements EventBus3 {
    private JobManager jobManager;

    @Inject
    public EventBus2(JobManager jobManager) {
        this.jobManager = jobManager;
    }

    @Override
    public void addJob(Job job) {
        jobManager.addJobInBackground(job);
    }
}
