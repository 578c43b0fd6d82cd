// Stand-in for Fabric API: turns tooltip data into a client tooltip component.
package net.fabricmc.fabric.api.client.rendering.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent;
import net.minecraft.world.inventory.tooltip.TooltipComponent;

@FunctionalInterface
public interface ClientTooltipComponentCallback {
    /** The first listener answering non-null wins. */
    Event<ClientTooltipComponentCallback> EVENT = new Event<>(all -> data -> {
        for (ClientTooltipComponentCallback l : all) {
            ClientTooltipComponent made = l.getComponent(data);
            if (made != null) {
                return made;
            }
        }
        return null;
    });

    ClientTooltipComponent getComponent(TooltipComponent data);
}
