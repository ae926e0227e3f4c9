/*
 * Collects TrialAdvice items from a list of AdviceSource providers. The constructor registers one
 * provider: the TrialVoicesManager instance from the RoboGuice injector for the given context.
 * getAllNotifications flattens the advices of every provider into a new list, in provider order.
 * findProvider returns the first registered provider of the requested type, or null.
 */
package unnamed;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import roboguice.RoboGuice;

public class NotificationRegistry {

    private List<AdviceSource> providers = new ArrayList<AdviceSource>();

    public NotificationRegistry(Context context) {
        providers.add(RoboGuice.getInjector(context).getInstance(TrialVoicesManager.class));
    }

    public <T extends AdviceSource> T findProvider(Class<T> listenerClass) {
        for (AdviceSource provider: providers) {
            if (listenerClass.isInstance(provider)) {
                return listenerClass.cast(provider);
            }
        }

        return null;
    }

    public Iterable<TrialAdvice> getAllNotifications() {
        List<TrialAdvice> notifications = new ArrayList<TrialAdvice>();
        for (AdviceSource provider: providers) {
            // getAdvices is called on each request, so the result reflects the providers' state at
            // call time.
            for (TrialAdvice notification: provider.getAdvices()) {
                notifications.add(notification);
            }
        }

        return notifications;
    }
}
