package dev.jalvatia.minuit.client;

import dev.jalvatia.minuit.Internal;
import dev.jalvatia.minuit.internal.ItemTipLook;
import dev.jalvatia.minuit.internal.TipLayout;
import dev.jalvatia.minuit.internal.TipRuns;
import dev.jalvatia.minuit.theme.Theme;
import dev.jalvatia.minuit.widget.BaseComponent;
import dev.jalvatia.minuit.widget.Tip;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent;

/**
 * Draws an item tooltip laid out by {@code TipLayout} in the game's tooltip box,
 * re-measuring when shift is pressed or released and when the tooltip theme changes.
 */
@Internal
public final class MinuitClientTooltip implements ClientTooltipComponent {
    // The full tip, so the held form can be taken again when shift changes.
    private final Tip whole;
    private Tip tip;
    private boolean held;
    // Null when the tip is not dressed.
    private final Tip dress;
    private Theme theme;
    private TipLayout layout;

    MinuitClientTooltip(Tip tip, Theme theme) {
        this(tip, theme, tip);
    }

    MinuitClientTooltip(Tip tip, Theme theme, Tip dress) {
        this.dress = TipLayout.dresses(dress) ? dress : null;
        whole = tip;
        held = heldNow();
        // The held form is picked before the first layout, so the first measured size already
        // matches the shift state.
        this.tip = TipRuns.withoutItems(tip.form(held));
        this.theme = theme;
        layout = TipLayout.of(GuiDraw.measure(), this.tip, theme);
    }

    private boolean heldNow() {
        // Counts as held only when the tip has a held form and shift is down.
        return whole.hasHeld() && BaseComponent.heldKeys().shift();
    }

    /** Re-measures when shift was pressed or released since the last layout. */
    private void follow() {
        boolean now = heldNow();
        if (now != held) {
            held = now;
            tip = TipRuns.withoutItems(whole.form(now));
            layout = TipLayout.of(GuiDraw.measure(), tip, theme);
        }
    }

    @Override
    public int getHeight(Font font) {
        // Every size query and draw calls follow first, so width, height and drawing come from the
        // same layout.
        follow();
        return layout.partsHeight();
    }

    @Override
    public int getWidth(Font font) {
        follow();
        return layout.partsWidth();
    }

    @Override
    public void extractImage(Font font, int x, int y, int w, int h, GuiGraphicsExtractor g) {
        ItemTipLook look = ItemTipLook.current();
        Theme box = look == null ? null : look.theme();
        GuiDraw draw = new GuiDraw(g);
        follow();
        // Re-lay out when the tooltip theme changed.
        if (box != theme) {
            theme = box;
            layout = TipLayout.of(draw, tip, box);
        }
        layout.drawInGameBox(draw, dress, x, y);
    }

    /** Whether this tooltip is drawn dressed. */
    boolean dresses() {
        return dress != null;
    }
}
