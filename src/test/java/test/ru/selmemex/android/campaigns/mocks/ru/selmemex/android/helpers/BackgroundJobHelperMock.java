package test.ru.selmemex.android.campaigns.mocks.ru.selmemex.android.helpers;

import com.path.android.jobqueue.Job;

import unnamed.EventBus3;

/**
 * Discards every posted job, so nothing is ever queued or run.
 */
public class BackgroundJobHelperMock implements EventBus3 {
    @Override
    public void addJob(Job job) {
    }
}
