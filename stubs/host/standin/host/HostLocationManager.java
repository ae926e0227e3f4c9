// Stand-in for android.location.LocationManager's GpsStatus listeners on a device (a Robolectric
// shadow): Robolectric refuses them on API 31 and up, while a device refuses them only to apps
// that target API 31 or later; for older targets it feeds them from the GNSS status.
package standin.host;

import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.HashMap;
import java.util.Map;

/**
 * addGpsStatusListener/removeGpsStatusListener for apps whose target SDK is below 31: the listener
 * gets GPS_EVENT_STARTED, _STOPPED, _FIRST_FIX and _SATELLITE_STATUS from the GNSS status
 * callbacks (so {@code simulateGnssStatusStarted()} and the like reach it), on the looper of the
 * thread that added it. Newer targets get Robolectric's UnsupportedOperationException, as on a
 * device.
 */
@Implements(LocationManager.class)
public class HostLocationManager extends ShadowLocationManager {
    private final Map<GpsStatus.Listener, GnssStatus.Callback> gpsStatusListeners = new HashMap<>();

    @Implementation
    @Override
    @SuppressWarnings("deprecation")
    protected boolean addGpsStatusListener(final GpsStatus.Listener listener) {
        if (!allowsGpsStatus()) {
            return super.addGpsStatusListener(listener);
        }
        GnssStatus.Callback callback = new GnssStatus.Callback() {
            @Override
            public void onStarted() {
                listener.onGpsStatusChanged(GpsStatus.GPS_EVENT_STARTED);
            }

            @Override
            public void onStopped() {
                listener.onGpsStatusChanged(GpsStatus.GPS_EVENT_STOPPED);
            }

            @Override
            public void onFirstFix(int ttffMillis) {
                // Only the event code reaches the listener here, and ttffMillis is dropped, while
                // on a device the time to first fix can be read through
                // GpsStatus.getTimeToFirstFix.
                listener.onGpsStatusChanged(GpsStatus.GPS_EVENT_FIRST_FIX);
            }

            @Override
            public void onSatelliteStatusChanged(GnssStatus status) {
                listener.onGpsStatusChanged(GpsStatus.GPS_EVENT_SATELLITE_STATUS);
            }
        };
        synchronized (gpsStatusListeners) {
            if (gpsStatusListeners.containsKey(listener)) {
                return true;
            }
            gpsStatusListeners.put(listener, callback);
        }
        return registerGnssStatusCallback(callback, new Handler());
    }

    @Implementation
    @Override
    protected void removeGpsStatusListener(GpsStatus.Listener listener) {
        if (!allowsGpsStatus()) {
            super.removeGpsStatusListener(listener);
            return;
        }
        GnssStatus.Callback callback;
        synchronized (gpsStatusListeners) {
            callback = gpsStatusListeners.remove(listener);
        }
        if (callback != null) {
            unregisterGnssStatusCallback(callback);
        }
    }

    private static boolean allowsGpsStatus() {
        return RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion <= Build.VERSION_CODES.R;
    }
}
