package dev.jalvatia.minuit.client;

import com.mojang.datafixers.util.Either;

import dev.jalvatia.minuit.Internal;
import dev.jalvatia.minuit.internal.TipRuns;
import dev.jalvatia.minuit.mixin.client.GuiGraphicsExtractorInvoker;
import dev.jalvatia.minuit.theme.Theme;
import dev.jalvatia.minuit.widget.BaseComponent;
import dev.jalvatia.minuit.widget.Tip;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent;
import net.minecraft.client.gui.screens.inventory.tooltip.DefaultTooltipPositioner;
import net.minecraft.core.component.DataComponents;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.resources.Identifier;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.minecraft.world.item.ItemStack;

/**
 * Turns a {@link Tip} into a game tooltip: minuit-drawn runs and vanilla item tooltips, queued through
 * the installed {@link Queue}.
 */
@Internal
public final class TipPipe {

    /** A tooltip queue: lines, the anchoring stack, mouse position and tooltip style. */
    public interface Queue {
        void queue(GuiGraphicsExtractor g, Font font, List<Either<FormattedText, TooltipComponent>> lines,
                   ItemStack stack, int mx, int my, Identifier style);
    }

    /** Plain vanilla tooltip queue (no loader API): lines through {@code queueTooltip}. */
    private static final Queue VANILLA = (g, font, lines, stack, mx, my, style) -> {
        // A text line goes through its visual order. A MinuitTooltip image supplies its own client
        // component, and any other image goes through ClientTooltipComponent.create.
        var built = new ArrayList<ClientTooltipComponent>(lines.size());
        for (Either<FormattedText, TooltipComponent> line : lines)
            built.add(line.map(
                    text -> ClientTooltipComponent.create(text instanceof Component c
                            ? c.getVisualOrderText() : Language.getInstance().getVisualOrder(text)),
                    image -> image instanceof MinuitTooltip own
                            ? own.client() : ClientTooltipComponent.create(image)));
        ((GuiGraphicsExtractorInvoker) g).minuit$queueTooltip(font, built, mx, my,
                DefaultTooltipPositioner.INSTANCE, style, false);
    };

    /**
     * Shared by every call; install swaps it for all later tips.
     */
    private static Queue queue = VANILLA;

    private TipPipe() {}

    /** Replaces the tooltip queue, e.g. with a loader's own. */
    public static void install(Queue loaderQueue) { queue = loaderQueue; }

    /** Cached split of the last tip; rebuilt when the tip, the theme or the held state changes. */
    private static Tip lastTip;
    private static Theme lastTheme;
    private static boolean lastHeld;
    private static List<TipRuns.Run> lastRuns;
    private static MinuitTooltip[] lastOwn;

    /** Queue a tip tooltip; false when it had nothing to show. The tip is split into runs: minuit-drawn
     *  ones dressed with {@code dressing}, and item runs passed through as vanilla's item tooltip. Held
     *  detail is used while shift is held. With a null {@code dressing} the first item's own tooltip
     *  style is used. */
    static boolean queue(GuiGraphicsExtractor g, Font font, Tip tip, int mx, int my, Theme dressing) {
        // && binds first: this returns false for a null tip, or for a tip without game content
        // when a dressing is given. A null dressing goes on regardless.
        if (tip == null || !tip.hasGameContent() && dressing != null) return false;
        // Held detail needs both a tip that has it and shift down.
        boolean held = tip.hasHeld() && BaseComponent.heldKeys().shift();
        // The cache is keyed by tip equality, dressing identity and held, so a new but equal tip
        // reuses the split.
        if (!tip.equals(lastTip) || dressing != lastTheme || held != lastHeld) {
            lastRuns = TipRuns.split(tip.form(held));
            lastOwn = new MinuitTooltip[lastRuns.size()];
            Tip outer = tip; // only the first minuit-drawn run is handed the host tip
            for (int i = 0; i < lastOwn.length; i++) {
                Tip own = lastRuns.get(i).own();
                lastOwn[i] = own == null ? null : new MinuitTooltip(own, dressing, outer);
                // After the first minuit-drawn run, outer is null for every later run.
                outer = own == null ? outer : null;
            }
            lastTip = tip;
            lastTheme = dressing;
            lastHeld = held;
        }
        var built = new ArrayList<Either<FormattedText, TooltipComponent>>();
        // The anchor is the first non-empty item stack. It stays EMPTY when only minuit-drawn runs
        // exist.
        ItemStack anchor = ItemStack.EMPTY;
        for (int i = 0; i < lastOwn.length; i++) {
            if (lastOwn[i] != null) {
                built.add(Either.right(lastOwn[i]));
                continue;
            }
            ItemStack stack = GuiDraw.stack(lastRuns.get(i).item());
            // Item runs whose stack resolves to null or empty drop out.
            if (stack == null || stack.isEmpty()) continue;
            if (anchor.isEmpty()) anchor = stack;
            // vanilla's full item tooltip spliced in; its image goes right after its first line
            List<Component> lines = Screen.getTooltipFromItem(Minecraft.getInstance(), stack);
            var image = stack.getTooltipImage();
            int at = built.size();
            for (var line : lines) built.add(Either.left(line));
            // at is taken before the lines go in. With 2 entries already built and 3 item lines,
            // the image lands at index 3, after the item's first line; with no lines it lands at
            // at.
            image.ifPresent(img -> built.add(lines.isEmpty() ? at : at + 1, Either.right(img)));
        }
        // Every run dropped out, so nothing is queued.
        if (built.isEmpty()) return false;
        // Without a dressing the style comes from the anchor, which may give null.
        Identifier style = dressing != null
                ? TipStyles.id(dressing)
                : anchor.get(DataComponents.TOOLTIP_STYLE);
        queue.queue(g, font, built, anchor, mx, my, style);
        return true;
    }
}
