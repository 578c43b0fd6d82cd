// Stand-in for Forge (loader): mods say how their tooltip data is drawn (a client tooltip component per data class).
package net.minecraftforge.client.event;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.minecraftforge.eventbus.api.bus.EventBus;

public final class RegisterClientTooltipComponentFactoriesEvent {
    public static final EventBus<RegisterClientTooltipComponentFactoriesEvent> BUS =
            EventBus.create(RegisterClientTooltipComponentFactoriesEvent.class);

    private final Map<Class<? extends TooltipComponent>, Function<TooltipComponent, ClientTooltipComponent>> factories;

    public RegisterClientTooltipComponentFactoriesEvent(
            Map<Class<? extends TooltipComponent>, Function<TooltipComponent, ClientTooltipComponent>> factories) {
        this.factories = factories;
    }

    @SuppressWarnings("unchecked")
    public <T extends TooltipComponent> void register(Class<T> type, Function<? super T, ? extends ClientTooltipComponent> factory) {
        if (factories.putIfAbsent(type, data -> factory.apply((T) data)) != null)
            throw new IllegalStateException("factory for " + type.getName() + " already registered");
    }
}
