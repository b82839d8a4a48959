/*
 * Keeps a list of listeners and calls each one's onEvent with null whenever notifyEvent runs.
 */
package as.leap;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells every registered listener that there is something to send.
 */
public class EventManager {

    /**
     * Copy-on-write, so a listener added during notifyEvent does not disturb the running loop; a
     * listener added twice is called twice.
     */
    private final List<EventAdapter> listeners = new CopyOnWriteArrayList<EventAdapter>();

    public void addListener(EventAdapter listener) {
        listeners.add(listener);
    }

    public void notifyEvent() {
        for (EventAdapter listener : listeners) {
            listener.onEvent(null);
        }
    }
}
