package dev.jalvatia.minuit.client;

import dev.jalvatia.minuit.Internal;
import dev.jalvatia.minuit.internal.TipDelay;

import net.minecraft.client.renderer.GlStateManager;

/**
 * Draws the picture {@link dev.jalvatia.minuit.internal.ItemTipTable} picks for an item's tooltip, through a shared
 * {@link TipDelay}.
 */
@Internal
public final class ItemTipDraw {

    private static final TipDelay DELAY = new TipDelay();

    /** Guards against drawing a tip from inside another. */
    private static boolean drawing;

    private ItemTipDraw() {
    }

    /** Draws a picture for {@code stack} if the table picks one; returns whether it did. */
    public static boolean draw(final net.minecraft.item.ItemStack stack, final int mouseX, final int mouseY) {
        // drawing stops a nested call from drawing a picture inside the one being drawn.
        if (drawing || stack == null || stack.func_190926_b() || dev.jalvatia.minuit.internal.ItemTipTable.GAME.isEmpty())
            return false;
        final dev.jalvatia.minuit.draw.ItemView view = MinuitItems.view(stack);
        final dev.jalvatia.minuit.internal.ItemTipTable.Pick pick = dev.jalvatia.minuit.internal.ItemTipTable.GAME.pick(view);
        if (pick.none()) return false;
        // Set before the matrix push; the finally block clears it even if the draw fails.
        drawing = true;
        // Lifted above the tooltip.
        GlStateManager.func_179094_E();
        // 400 puts the picture above the themed frame and lines, which GameTooltips draws at 300.
        GlStateManager.func_179109_b(0f, 0f, 400f);
        try {
            DELAY.draw(new GuiDraw(),
                    // Themed tips get the tooltip area's look.
                    MinuitClient.themedItemTips() ? dev.jalvatia.minuit.internal.GameArea.TOOLTIPS.look() : null,
                    pick.whole(view), mouseX, mouseY, null);
        } finally {
            // Restored in finally, so a failed draw still pops the matrix and leaves the guard
            // cleared.
            GlStateManager.func_179121_F();
            net.minecraft.client.renderer.RenderHelper.func_74518_a();
            GlStateManager.func_179140_f();
            drawing = false;
        }
        return true;
    }
}
