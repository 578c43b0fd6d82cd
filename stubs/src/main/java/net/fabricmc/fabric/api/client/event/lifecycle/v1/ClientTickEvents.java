// Stand-in for Fabric API: client tick events, fired by the stand-in launcher.
package net.fabricmc.fabric.api.client.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.Minecraft;

public final class ClientTickEvents {
    private ClientTickEvents() {}

    public static final Event<EndTick> END_CLIENT_TICK = new Event<>(all -> client -> all.forEach(l -> l.onEndTick(client)));

    @FunctionalInterface
    public interface EndTick {
        void onEndTick(Minecraft client);
    }
}
