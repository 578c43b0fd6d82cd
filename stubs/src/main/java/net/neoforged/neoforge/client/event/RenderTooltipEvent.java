// Stand-in for NeoForge (loader): events about an item tooltip.
package net.neoforged.neoforge.client.event;

import com.mojang.datafixers.util.Either;

import java.util.List;

import net.minecraft.network.chat.FormattedText;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.Event;

public abstract class RenderTooltipEvent extends Event {
    private final ItemStack stack;

    protected RenderTooltipEvent(ItemStack stack) {
        this.stack = stack;
    }

    /** The item whose tooltip this is (empty for a plain text tooltip). */
    public ItemStack getItemStack() {
        return stack;
    }

    /** Before an item's tooltip is built: listeners may change its elements (text lines and images) in place. */
    public static class GatherComponents extends RenderTooltipEvent implements net.neoforged.bus.api.ICancellableEvent {
        private final List<Either<FormattedText, TooltipComponent>> elements;

        public GatherComponents(ItemStack stack, List<Either<FormattedText, TooltipComponent>> elements) {
            super(stack);
            this.elements = elements;
        }

        public List<Either<FormattedText, TooltipComponent>> getTooltipElements() {
            return elements;
        }
    }
}
