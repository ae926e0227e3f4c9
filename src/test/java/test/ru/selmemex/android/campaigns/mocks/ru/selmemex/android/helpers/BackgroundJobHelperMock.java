/*
 * Implements BackgroundJobHelper with an addJob that ignores each job it is given, queuing
 * nothing.
 */
package test.ru.selmemex.android.campaigns.mocks.ru.selmemex.android.helpers;

import com.path.android.jobqueue.Job;

import unnamed.BackgroundJobHelper;

public class BackgroundJobHelperMock implements BackgroundJobHelper {
    @Override
    public void addJob(Job job) {
    }
}
