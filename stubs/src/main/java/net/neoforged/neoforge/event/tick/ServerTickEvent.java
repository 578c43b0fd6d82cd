// Stand-in for NeoForge (loader): the server's tick.
package net.neoforged.neoforge.event.tick;

import net.neoforged.bus.api.Event;

/**
 * No server or hasTime() here, unlike NeoForge's tick events.
 */
public abstract class ServerTickEvent extends Event {
    /** Before the server ticks. */
    public static class Pre extends ServerTickEvent {}

    /** After the server ticked. */
    public static class Post extends ServerTickEvent {}
}
