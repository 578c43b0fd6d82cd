// Stand-in for Fabric API: level rendering stages, fired by the stand-in launcher.
package net.fabricmc.fabric.api.client.rendering.v1.level;

import net.fabricmc.fabric.api.event.Event;

public final class LevelRenderEvents {
    private LevelRenderEvents() {}

    /** The stage where geometry is submitted for the frame. */
    public static final Event<CollectSubmits> COLLECT_SUBMITS = new Event<>(all -> context -> all.forEach(l -> l.collectSubmits(context)));

    @FunctionalInterface
    public interface CollectSubmits {
        void collectSubmits(LevelRenderContext context);
    }
}
