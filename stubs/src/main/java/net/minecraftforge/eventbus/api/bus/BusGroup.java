// Stand-in for Forge's event bus (loader): a group of buses, one per event type (the game's default group, or one per mod).
package net.minecraftforge.eventbus.api.bus;

import java.util.LinkedHashMap;
import java.util.Map;

public final class BusGroup {
    public static final BusGroup DEFAULT = new BusGroup("default");

    final Map<Class<?>, EventBus<?>> buses = new LinkedHashMap<>();
    private final String name;

    private BusGroup(String name) {
        this.name = name;
    }

    public static BusGroup create(String name) {
        return new BusGroup(name);
    }

    /** Every bus of this group, in the order they were made. */
    public java.util.Collection<EventBus<?>> buses() {
        return java.util.List.copyOf(buses.values());
    }

    public String name() {
        return name;
    }
}
