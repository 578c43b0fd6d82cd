// Stand-in for Forge (loader): game tick events.
package net.minecraftforge.event;

import net.minecraftforge.eventbus.api.bus.EventBus;

public abstract class TickEvent {
    /** The client's tick. */
    public abstract static class ClientTickEvent extends TickEvent {
        /** After the client ticked. */
        public static final class Post extends ClientTickEvent {
            public static final EventBus<Post> BUS = EventBus.create(Post.class);
        }
    }

    /** The server's tick. */
    public abstract static class ServerTickEvent extends TickEvent {
        /** After the server ticked. */
        public static final class Post extends ServerTickEvent {
            public static final EventBus<Post> BUS = EventBus.create(Post.class);
        }
    }
}
