// Stand-in for the service manager's handling of IntentService (a Robolectric shadow): an
// IntentService stops itself as any service does (see HostService).
package standin.host;

import android.app.IntentService;

import org.robolectric.annotation.Implements;

/**
 * IntentService's shadow; it must be a HostService so that Service.stopSelf reaches HostService.
 */
@Implements(IntentService.class)
public class HostIntentService extends HostService {
}
