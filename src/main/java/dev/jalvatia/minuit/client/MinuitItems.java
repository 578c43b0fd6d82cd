package dev.jalvatia.minuit.client;

import dev.jalvatia.minuit.draw.ItemView;
import dev.jalvatia.minuit.port.mc.GameIds;

import net.minecraft.world.item.ItemStack;

/** The loader adapter's item descriptions. */
public final class MinuitItems {

    private MinuitItems() {}

    /** An item's registry name, count and stack. */
    public static ItemView view(ItemStack stack) {
        // Keyed by the item's registry name, so stacks of one item differ only by count and stack.
        return new ItemView(GameIds.ITEMS.getKey(stack.getItem()).toString(),
                stack.getCount(), stack);
    }
}
