// Stand-in for Forge's event bus (loader): one bus per event type; listeners run by priority, highest first.
package net.minecraftforge.eventbus.api.bus;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public final class EventBus<T> {
    private record Listener<T>(byte priority, Consumer<T> action) {}

    private final Class<T> type;
    private final List<Listener<T>> listeners = new ArrayList<>();

    private EventBus(Class<T> type) {
        this.type = type;
    }

    /** The bus of this event type in the default group. */
    public static <T> EventBus<T> create(Class<T> type) {
        return create(BusGroup.DEFAULT, type);
    }

    /** The bus of this event type in a group (one bus per type and group). */
    @SuppressWarnings("unchecked")
    public static <T> EventBus<T> create(BusGroup group, Class<T> type) {
        return (EventBus<T>) group.buses.computeIfAbsent(type, t -> new EventBus<>(type));
    }

    public Class<T> type() {
        return type;
    }

    /** Adds a listener at normal priority (0). */
    public Consumer<T> addListener(Consumer<T> listener) {
        return addListener((byte) 0, listener);
    }

    /** Adds a listener; higher priorities run first, equal ones in the order added. */
    public Consumer<T> addListener(byte priority, Consumer<T> listener) {
        int at = 0;
        while (at < listeners.size() && listeners.get(at).priority() >= priority) at++;
        listeners.add(at, new Listener<>(priority, listener));
        return listener;
    }

    public boolean hasListeners() {
        return !listeners.isEmpty();
    }

    public int listenerCount() {
        return listeners.size();
    }

    /** Runs every listener with the event; returns the event. */
    public T post(T event) {
        for (Listener<T> listener : List.copyOf(listeners)) listener.action().accept(event);
        return event;
    }
}
