// Stand-in for Fabric API: an event keeps its listeners; the host fires it through invoker().
package net.fabricmc.fabric.api.event;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public final class Event<T> {
    private final List<T> listeners = new ArrayList<>();
    private final Function<List<T>, T> combine;

    /** combine makes one listener that calls every given listener in order. */
    public Event(Function<List<T>, T> combine) {
        this.combine = combine;
    }

    public void register(T listener) {
        // Null is accepted here and only breaks invoker() later; Fabric API rejects it at once.
        listeners.add(listener);
    }

    /** Calls every listener registered so far, in registration order. */
    public T invoker() {
        return combine.apply(List.copyOf(listeners));
    }
}
