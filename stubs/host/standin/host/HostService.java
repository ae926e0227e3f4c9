// Stand-in for Android's handling of android.app.Service.stopSelf (a Robolectric shadow): the
// service is destroyed as on a device, not only marked as stopped.
package standin.host;

import android.app.Service;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowService;

/**
 * stopSelf/stopSelfResult of a service run by {@link HostContext}: it is destroyed (posted to the
 * main looper) once nothing bound with BIND_AUTO_CREATE holds it; stopSelf(startId) only when
 * startId is its last start. Robolectric's records (isStoppedBySelf) are kept.
 */
@Implements(Service.class)
public class HostService extends ShadowService {
    @RealObject
    private Service service;

    @Implementation
    @Override
    protected void stopSelf() {
        super.stopSelf();
        HostContext.stopSelf(service, -1);
    }

    @Implementation
    @Override
    protected void stopSelf(int startId) {
        super.stopSelf(startId);
        HostContext.stopSelf(service, startId);
    }

    @Implementation
    @Override
    protected boolean stopSelfResult(int startId) {
        super.stopSelfResult(startId);
        return HostContext.stopSelf(service, startId);
    }
}
