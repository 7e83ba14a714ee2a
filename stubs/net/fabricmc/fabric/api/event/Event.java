// Stand-in for Fabric API, not Fabric itself: an event keeps its listeners, and the host calls them
// in registration order.
package net.fabricmc.fabric.api.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Event<T> {
    private final List<T> listeners = new CopyOnWriteArrayList<>();

    public void register(T listener) {
        listeners.add(listener);
    }

    /** Host side: the listeners, in registration order. */
    public List<T> listeners() {
        return listeners;
    }
}
