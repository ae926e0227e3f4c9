/*
 * Lets callers queue a JobManager Job without depending on JobManager itself.
 */
package unnamed;

import com.path.android.jobqueue.Job;

/**
 * Accepts background jobs. The implementation shown queues them without blocking the caller.
 */
public interface BackgroundJobHelper {
    void addJob(Job job);
}
