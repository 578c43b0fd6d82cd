// Stand-in for NeoForge (loader): the client's tick.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

public abstract class ClientTickEvent extends Event {
    /** Before the client ticks. */
    public static class Pre extends ClientTickEvent {}

    /** After the client ticked. */
    public static class Post extends ClientTickEvent {}
}
