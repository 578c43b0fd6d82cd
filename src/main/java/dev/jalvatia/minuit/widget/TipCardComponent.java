package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.Box;
import dev.jalvatia.minuit.HeldKeys;
import dev.jalvatia.minuit.Incubating;
import dev.jalvatia.minuit.draw.Draw;
import dev.jalvatia.minuit.internal.TipLayout;
import dev.jalvatia.minuit.theme.Theme;

/**
 * A {@link Tip} card drawn as a {@link BaseComponent}. It lays the tip out with a
 * {@link TipLayout}, sizes itself to the card plus padding, and draws the layout at its origin.
 * The layout is rebuilt when the tip, theme, pixel scale or held state changes, and every frame
 * for tips with game content.
 */
@Incubating
public class TipCardComponent extends BaseComponent {

    /** Default padding around the card. */
    public static final int PAD = 5;

    private Tip tip;
    private TipLayout layout;
    private int padding = PAD;

    /** A tip card over a bounds box. */
    @Incubating
    public TipCardComponent(Box box, Tip tip) {
        super(box);
        this.tip = tip;
    }

    /** Swap the card; the layout is rebuilt on the next frame. */
    @Incubating
    public TipCardComponent tip(Tip tip) {
        this.tip = tip;
        // Clearing the layout forces a rebuild on the next render.
        this.layout = null;
        return this;
    }

    /** The padding around the laid card, at least 4. */
    @Incubating
    public TipCardComponent padding(int px) {
        // A floor of 4 keeps the draw inset, padding - 4, non-negative. The default of 5 gives an
        // inset of 1.
        this.padding = Math.max(4, px);
        return this;
    }

    @Incubating
    public int padding() { return padding; }

    /** The bound card. */
    @Incubating
    public Tip tip() { return tip; }

    @Override
    public TipCardComponent tooltip(String... lines) {
        super.tooltip(lines);
        return this;
    }

    @Override
    protected void render(Draw d, Theme theme, int mx, int my, boolean hovered) {
        if (tip == null || tip.isEmpty()) return;
        // The held form follows the Shift key; only read keys when the tip has a held form.
        HeldKeys keys = tip.hasHeld() ? heldKeys() : null;
        boolean held = keys != null && keys.shift();
        // Tips with item parts are laid out again every frame. Other tips are laid out only when
        // tip, theme, scale or held state stop matching.
        if (layout == null || tip.hasGameContent()
                || !layout.matches(tip, theme, d.pixelScale(), held)) {
            TipLayout old = layout;
            layout = TipLayout.of(d, tip, theme, held);
            layout.keepShine(old); // carry the shine state over from the previous layout
        }
        // The size follows the current layout on every render. An empty tip leaves the last size
        // in place.
        w = layout.w + 2 * padding;
        h = layout.h + 2 * padding;
        // Inset the drawn card within the padding ring.
        layout.draw(d, x, y, padding - 4);
    }
}
