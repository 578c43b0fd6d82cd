package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.Box;
import dev.jalvatia.minuit.draw.Draw;
import dev.jalvatia.minuit.draw.Icon;
import dev.jalvatia.minuit.draw.IconArt;
import dev.jalvatia.minuit.theme.FrameStyle;
import dev.jalvatia.minuit.theme.Palette;
import dev.jalvatia.minuit.theme.Theme;

import java.util.function.IntConsumer;

/**
 * A large click target showing an icon over its label: a big, icon-led button for a small full-panel menu,
 * as opposed to a text {@link ButtonComponent} in a stacked list
 */
public class IconTileComponent extends BaseComponent {
    public static final int LABEL = 10;

    private String label;
    private Icon themeIcon;
    private IconArt icon;
    private boolean pressed;
    private final IntConsumer action;

    public IconTileComponent(Box box, String label, IntConsumer action) {
        super(box);
        this.label = label;
        this.action = action;
    }

    /** Replace the tile's label */
    public IconTileComponent label(String label) { this.label = label; return this; }
    public String label() { return label; }

    /**
     * This adapter ignores which mouse button was used.
     */
    public IconTileComponent(Box box, String label, Runnable action) { this(box, label, button -> action.run()); }

    public IconTileComponent icon(Icon icon) { this.themeIcon = icon; return this; }

    public IconTileComponent icon(IconArt icon) { this.icon = icon; return this; }

    @Override
    protected void render(Draw d, Theme theme, int mx, int my, boolean hovered) {
        Palette p = theme.palette();
        FrameStyle frame = theme.frame();
        // Dragging off the tile while held draws it raised again.
        boolean down = active() && pressed && hovered;
        boolean lit = active() && (hovered || focused());
        // The well sits above the label row and grows by the press travel while held down
        int wellH = Math.max(6, h - LABEL - (down ? 0 : frame.pressTravel()));
        frame.well(d, p, x, y, w, wellH, false, lit);
        IconArt art = themeIcon != null ? theme.icon(themeIcon) : icon;
        // Label ink: full text when lit, softer at rest, disabled ink when inactive
        int ink = !active() ? p.disabledText() : lit ? p.text() : p.textSoft();
        if (art != null) {
            // Keep the icon above the label: fit it to the smaller of the tile's width and its drawable height
            int restH = h - LABEL - frame.pressTravel();
            // The icon is never fitted below 9, even on a tiny tile.
            art = ItemArt.fitted(art, Math.max(9, Math.min(w, restH) - 2));
            int ox = x + (w - art.width()) / 2;
            int oy = y + (restH - art.height()) / 2;
            // An inactive tile draws its icon at 0.55.
            art.draw(d, ox, oy, p.text(), active() ? 1f : 0.55f);
        }
        if (label != null && !label.isEmpty()) {
            // Fit rather than clip: an overlong label is shortened to the tile's width
            int fit = Math.min(d.width(label), w);
            d.textFit(label, x + (w - fit) / 2, y + h - LABEL + 1, w, ink);
        }
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // Only buttons 0 and 1 press the tile. Other buttons fall through.
        if (active() && isOver(mx, my) && button <= 1) {
            // Play the click and hold the tile down until release
            click();
            pressed = true;
            // The action runs on press, not on release.
            action.accept(button); // passes the mouse button
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseReleased(double mx, double my, int button) {
        pressed = false; // releasing outside still lifts it back up
        // Returns false, so the release is never consumed here.
        return false;
    }

    @Override
    protected boolean navigable() {
        return true;
    }

    // Keyboard / controller accept: acts as a left click (button 0)
    @Override
    protected boolean activate() {
        if (!active()) return false;
        click();
        action.accept(0);
        return true;
    }
}
