/*
 * Translates events on the default EventBus into app commands. A ValueEvent, which ShakeDetector
 * posts on a strong jolt, becomes a save-by-shake SaveEvent, and a SimpleEvent becomes a
 * save-as-favorite SaveEvent. Lifecycle STARTED and FINISHED become StateEvent START and STOP,
 * which start and stop ShakeDetector's sensing. Nothing is routed until register has been called.
 */
package unnamed;

import com.google.inject.Singleton;

import de.greenrobot.event.EventBus;

@Singleton
public class EventRouter implements SimpleEventListener, ValueEventListener, LifecycleEventListener {
    private final EventBus eventBus = EventBus.getDefault();


    public void register() {
        // greenrobot EventBus throws when a subscriber registers twice, so this check makes
        // repeated register calls harmless.
        if (!eventBus.isRegistered(this)) {
            eventBus.register(this);
        }
    }

    public void unregister() {
        if (eventBus.isRegistered(this)) {
            eventBus.unregister(this);
        }
    }

    @Override
    public void onEvent(ValueEventListener.ValueEvent event) {
        eventBus.post(new SaveEventListener.SaveEvent(SaveEventListener.SaveEvent.SaveMethod.SAVE_BY_SHAKE));
    }

    @Override
    public void onEvent(LifecycleEvent event) {
        switch (event.getPhase()) {

            case STARTED:
                eventBus.post(new StateEventListener.StateEvent(StateEventListener.StateEvent.ToggleAction.START));
                break;

            case FINISHED:
                eventBus.post(new StateEventListener.StateEvent(StateEventListener.StateEvent.ToggleAction.STOP));
                break;

            default:
                break;
        }
    }

    @Override
    public void onEvent(SimpleEvent event) {
        eventBus.post(new SaveEventListener.SaveEvent(SaveEventListener.SaveEvent.SaveMethod.SAVE_AS_FAVORITE));
    }


}
