/*
 * Base for the listeners that EventManager notifies through onEvent.
 */
package as.leap;

public abstract class EventAdapter {

    public abstract void onEvent(Object o);
}
