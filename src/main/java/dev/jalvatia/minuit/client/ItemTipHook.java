package dev.jalvatia.minuit.client;

import com.mojang.datafixers.util.Either;

import dev.jalvatia.minuit.Internal;
import dev.jalvatia.minuit.internal.GameArea;
import dev.jalvatia.minuit.internal.ItemTipTable;
import dev.jalvatia.minuit.theme.Themes;
import dev.jalvatia.minuit.widget.Tip;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.minecraft.world.item.ItemStack;

/**
 * Applies {@link ItemTipTable}'s picks to item tooltips.
 *
 * <p>A stack is stashed with {@link #carry} and consumed by {@link #take}; stashing happens only
 * while {@link #mixinPath} is set.</p>
 */
@Internal
public final class ItemTipHook {

    /**
     * The last tips and the parts built for them, reused by tooltips() while the inputs are
     * unchanged; the generation is -1 before anything is built.
     */
    private static List<Tip> lastTips = List.of();
    private static List<MinuitTooltip> lastParts = List.of();
    private static boolean lastThemed;
    private static int lastGeneration = -1;

    private ItemTipHook() {}

    /** Whether stacks are stashed by {@link #carry}. */
    public static volatile boolean mixinPath;

    /**
     * One slot: a second carry before take replaces the first stash.
     */
    private static ItemStack pending = ItemStack.EMPTY;

    /** Stash the stack a tooltip is being gathered for. */
    public static void carry(ItemStack s) {
        // With mixinPath off, carry clears the stash, so take returns its lines unchanged.
        pending = mixinPath && s != null ? s : ItemStack.EMPTY;
    }

    /** Consumes the stashed stack and returns the tooltip lines with its tips applied. */
    public static List<ClientTooltipComponent> take(
            List<ClientTooltipComponent> lines) {
        var s = pending;
        // Cleared before any check so a stash is used at most once, even when nothing applies.
        pending = ItemStack.EMPTY;
        if (s.isEmpty() || lines == null || ItemTipTable.GAME.isEmpty()) {
            return lines;
        }
        var pick = ItemTipTable.GAME.pick(MinuitItems.view(s));
        if (pick.none()) {
            return lines;
        }
        List<Tip> shown = new ArrayList<>();
        List<ClientTooltipComponent> out =
                new ArrayList<>();
        // A replacement drops the vanilla lines; otherwise they stay and the tips follow them. A
        // replacement R with appends A and B shows R, A, B.
        if (pick.replace() != null) {
            shown.add(pick.replace());
        } else {
            out.addAll(lines);
        }
        shown.addAll(pick.append());
        for (var tip : tooltips(shown)) {
            out.add(tip.client());
        }
        return out;
    }

    /** Applies the stack's tips to {@code lines} in place: a replacement clears them first. Returns whether anything applied. */
    public static boolean gather(
            ItemStack stack,
            List<Either<FormattedText, TooltipComponent>> lines) {
        if (stack == null || stack.isEmpty() || ItemTipTable.GAME.isEmpty()) {
            return false;
        }
        var pick = ItemTipTable.GAME.pick(MinuitItems.view(stack));
        if (pick.none()) {
            return false;
        }
        List<Tip> shown = new ArrayList<>();
        if (pick.replace() != null) {
            // Clears the caller's list itself, not a copy.
            lines.clear();
            shown.add(pick.replace());
        }
        shown.addAll(pick.append());
        for (var tip : tooltips(shown)) {
            lines.add(Either.right(tip));
        }
        return true;
    }

    /**
     * Build the tooltip parts, or return the cached list when the tips, the themed flag and the
     * theme generation are unchanged.
     */
    private static List<MinuitTooltip> tooltips(List<Tip> shown) {
        var themed = MinuitClient.themedItemTips();
        // The tip lists are compared by equality, and the cached parts list itself is returned.
        if (shown.equals(lastTips) && themed == lastThemed && lastGeneration == Themes.generation()) {
            return lastParts;
        }
        List<MinuitTooltip> out = new ArrayList<>();
        for (var tip : shown) {
            // The look is null when item tips are not themed.
            out.add(new MinuitTooltip(tip, themed ? GameArea.TOOLTIPS.look() : null));
        }
        // Copied so later changes to the caller's list cannot alter the cached comparison.
        lastTips = List.copyOf(shown);
        lastParts = out;
        lastThemed = themed;
        lastGeneration = Themes.generation();
        return out;
    }
}
