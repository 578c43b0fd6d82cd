package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.Box;
import dev.jalvatia.minuit.Incubating;
import dev.jalvatia.minuit.draw.Draw;
import dev.jalvatia.minuit.draw.Icon;
import dev.jalvatia.minuit.draw.IconArt;
import dev.jalvatia.minuit.draw.RoundShapes;
import dev.jalvatia.minuit.draw.Shapes;
import dev.jalvatia.minuit.draw.TextMeasure;
import dev.jalvatia.minuit.theme.Palette;
import dev.jalvatia.minuit.theme.Theme;

import java.util.List;

/**
 * A centered empty-state block: an optional icon above a title, an optional wrapped body text, and an optional
 * action {@link ButtonComponent}, each centered horizontally in the box and the whole block centered vertically.
 * Parts that do not fit the box's height are dropped (text first, then the icon).
 *
 * <p>Builder-style: setters take effect on the next render. {@link #card(boolean)} wraps the block in a panel sized
 * to its content. Set any optional part to {@code null} / {@code false} to omit it.
 */
public class EmptyStateComponent extends BaseComponent {
    private static final int GAP = 6;
    private static final int BUTTON_H = 20;
    private static final int BUTTON_PAD = 12;

    /** Side gutter the wrapped text never crosses. */
    private static final int SIDE = 6;

    /** Largest natural glyph size drawn at 2×; bigger glyphs stay 1×. */
    private static final int GLYPH_MAX = 12;

    /** Space between the {@link #card(boolean)} frame's edge and the content inside it. */
    private static final int CARD_PAD = 10;

    /** Space between a card's icon and the disc it sits on. */
    private static final int BADGE_PAD = 5;

    /** Size a card's icon is fitted to. */
    private static final int BADGE_ICON = 12;

    private String title;
    private String text = "";
    private Icon icon;
    private IconArt iconArt;
    private ButtonComponent button;
    private boolean card;

    public EmptyStateComponent(Box box, String title) {
        super(box);
        // Title is never null; an empty title takes no height.
        this.title = title == null ? "" : title;
    }

    public EmptyStateComponent title(String title) {
        this.title = title == null ? "" : title;
        return this;
    }

    /** The wrapped body text under the title; {@code null} or empty omits it. */
    public EmptyStateComponent text(String text) {
        this.text = text == null ? "" : text;
        return this;
    }

    /** Show this theme icon above the title; {@code null} omits the icon. */
    public EmptyStateComponent icon(Icon icon) {
        this.icon = icon;
        this.iconArt = null;
        return this;
    }

    /** Show any {@link IconArt} above the title; {@code null} omits the icon. */
    public EmptyStateComponent icon(IconArt art) {
        this.iconArt = art;
        this.icon = null;
        return this;
    }

    /** Draw the block inside a panel card sized to the content when {@code true}. */
    @dev.jalvatia.minuit.Incubating
    public EmptyStateComponent card(boolean card) {
        this.card = card;
        return this;
    }

    public EmptyStateComponent action(String label, Runnable action) {
        // The box width is 0 here; render() sets the button's real bounds every frame. A null
        // label removes the button.
        this.button = label == null ? null : new ButtonComponent(new Box("action", x, y, 0, BUTTON_H), label, action);
        return this;
    }

    /** The action button (non-null once {@link #action(String, Runnable)} was called with a label). */
    public ButtonComponent button() {
        return button;
    }

    private IconArt art(Theme theme) {
        return iconArt != null ? iconArt : (icon != null ? theme.icon(icon) : null);
    }

    /** 2× for small glyphs, 1× for bigger art. */
    private static int scaleOf(IconArt art) {
        return art.width() <= GLYPH_MAX && art.height() <= GLYPH_MAX ? 2 : 1;
    }

    @Override
    protected void render(Draw d, Theme theme, int mx, int my, boolean hovered) {
        Palette p = theme.palette();
        int under = p.surface();
        // Disabled draws both the title and the body in disabledText.
        int ink = active() ? Ink.on(p, under) : p.disabledText();
        int soft = active() ? Ink.soft(p, under) : p.disabledText();

        // A card insets everything by CARD_PAD, so the wrap width shrinks to match.
        int inset = card ? CARD_PAD : 0;
        // Example: w 200 gives room 188, or 168 in a card.
        int room = Math.max(0, w - 2 * SIDE - 2 * inset);
        IconArt art = art(theme);
        // Theme icons get an 18 px band (small ones drawn 2×, others fitted to it); custom art keeps its own height.
        // In a card the icon is fitted to BADGE_ICON and sits on a disc.
        int scale = art == null ? 1 : scaleOf(art);
        // Custom art keeps its own size, so 10 px art at 2× gives a 20 px band.
        int band = art == null ? 0 : iconArt == null ? 18 : art.height() * scale;
        // Large theme icons are fitted down to the 18 px band.
        if (art != null && iconArt == null && scale == 1) art = ItemArt.fitted(art, band);
        if (art != null && card) {
            // Refetched so the badge fits the original art, not the already-fitted copy.
            art = ItemArt.fitted(art(theme), BADGE_ICON);
            scale = 1;
            // Example: art fitted to 12 px gives a 22 px disc.
            band = Math.max(art.width(), art.height()) + 2 * BADGE_PAD;
        }
        int iconH = art == null ? 0 : band + GAP;
        int titleH = title.isEmpty() ? 0 : 8;
        List<String> lines = (text.isEmpty() || room <= 0) ? List.of() : TextMeasure.wrapAll(text, room);
        // A 3 px gap plus 10 px per line, so two lines need 23.
        int textH = lines.isEmpty() ? 0 : 3 + lines.size() * 10;
        // The button's 20 px plus a 6 px gap above it.
        int buttonH = button == null ? 0 : BUTTON_H + 6;
        int need = titleH + buttonH + 2 * inset;
        // The title, button and card padding always count. The text is dropped first, then the
        // icon if it still does not fit.
        if (need + textH > h) {
            textH = 0;
            lines = List.of();
        }
        if (need + textH + iconH > h) {
            iconH = 0;
            art = null;
        }

        int cx = x + w / 2;
        int stack = iconH + titleH + textH + buttonH;
        // When the stack is taller than the box, it starts at the top edge rather than above it.
        int top = y + Math.max(0, (h - stack) / 2);

        if (card) {
            int content = Math.max(art == null ? 0 : band, TextMeasure.width(title));
            for (String line : lines) content = Math.max(content, TextMeasure.width(line));
            if (button != null) content = Math.max(content, TextMeasure.width(button.label()) + 2 * BUTTON_PAD);
            int cw = Math.min(w, content + 2 * inset);
            // The card never exceeds the box, even when the content is wider or taller.
            int ch = Math.min(h, stack + 2 * inset);
            int cy = y + (h - ch) / 2;
            theme.frame().panel(d, p, cx - cw / 2, cy, cw, ch);
            // In a card, content starts below the padding at the card's top, replacing the stack
            // centering above.
            top = cy + inset;
        }

        if (art != null) {
            int aw = art.width() * scale;
            if (card) {
                // Accent disc behind an accent-colored glyph; both fade when disabled.
                RoundShapes.circle(d, cx - band / 2, top, band, Shapes.alpha(p.accent(), active() ? 80 : 40));
                art.draw(d, cx - aw / 2, top + (band - art.height()) / 2, p.accent(), active() ? 1f : 0.55f);
            } else {
                // Scaling about the pushed origin is why the art is drawn at 0, 0.
                d.push(cx - aw / 2, top + (band - art.height() * scale) / 2, scale);
                art.draw(d, 0, 0, soft, active() ? 1f : 0.55f);
                d.pop();
            }
            top += iconH;
        }

        if (titleH > 0) {
            String shown = d.ellipsize(title, room);
            d.centered(shown, cx, top, ink);
            top += titleH;
        }

        if (textH > 0) {
            // The line is drawn 1 px below its slot.
            top += 3;
            for (String line : lines) {
                d.centered(line, cx, top + 1, soft);
                top += 10;
            }
        }

        if (button != null) {
            top += 6;
            // The button never grows wider than the wrap room.
            int bw = Math.min(room, TextMeasure.width(button.label()) + 2 * BUTTON_PAD);
            button.x = cx - bw / 2;
            button.y = top;
            button.w = bw;
            button.h = BUTTON_H;
            button.active(active());
            button.draw(d, theme, mx, my, delta);
        }
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // Only the action button takes clicks; the rest of the block ignores them.
        return this.button != null && this.button.mouseClicked(mx, my, button);
    }

    @Override
    public boolean mouseReleased(double mx, double my, int button) {
        return this.button != null && this.button.mouseReleased(mx, my, button);
    }

    @Override
    public List<String> tooltipAt(double mx, double my) {
        if (button != null && button.visible() && button.isOver(mx, my)) return button.tooltipAt(mx, my);
        return super.tooltipAt(mx, my);
    }

    @Override
    public List<BaseComponent> stops() {
        // Only the action button can take focus.
        return button == null ? List.of() : button.stops();
    }
}
