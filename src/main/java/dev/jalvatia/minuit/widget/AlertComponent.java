package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.Box;
import dev.jalvatia.minuit.Incubating;
import dev.jalvatia.minuit.InputKey;
import dev.jalvatia.minuit.draw.Draw;
import dev.jalvatia.minuit.draw.Icon;
import dev.jalvatia.minuit.draw.IconArt;
import dev.jalvatia.minuit.draw.ItemView;
import dev.jalvatia.minuit.draw.Shapes;
import dev.jalvatia.minuit.draw.TextMeasure;
import dev.jalvatia.minuit.theme.Palette;
import dev.jalvatia.minuit.theme.Theme;

import java.util.ArrayList;
import java.util.List;

/** A notice banner: a colored edge and wash, an icon, a title, wrapped message text,
 *  and an optional close button. */
public class AlertComponent extends BaseComponent {
    private static final int PAD = 5, ICON = 9, ITEM_ICON = 16, ICON_GAP = 5;
    private static final int CLOSE = 11, CLOSE_GAP = 2, MIN_TEXT = 16, LINE = 10, FONT_H = 8;
    private static final int WASH = 0x30, CLOSE_HOVER = 0x30, CLOSE_HELD = 0x60;
    /** How long the dismissed banner folds away. */
    private static final int LEAVE_MS = 130;
    /** How far a disabled banner's color fades toward the surface. */
    private static final float DISABLED_FADE = 0.55f;
    /** Hue distance (degrees) under which accent and good count as the same color. */
    private static final float SAME_HUE = 35f;

    public enum Variant { INFO, SUCCESS, WARNING, ERROR }

    private Variant variant;
    private String title;
    private String message;

    private IconArt icon;
    private boolean dismissible;
    private Runnable onDismiss;

    private List<String> lines = List.of();
    private TextLayout laid; // the wrapped message, with placed runs
    private TextStyle textStyle = TextStyle.DEFAULT;
    private TextStyle laidStyle; // the style laid was wrapped at
    private String laidMessage;
    private int laidRoom = -1;

    private boolean holding;
    private boolean leaving;
    private final SurfaceLook.Tween leave = new SurfaceLook.Tween(LEAVE_MS, 1f);
    /** Whether the title or message doesn't fully fit and a hover tooltip should restate it. */
    private boolean cut;

    public AlertComponent(Box box, Variant variant, String title, String message) {
        super(box);
        this.variant = variant == null ? Variant.INFO : variant;
        this.title = title == null ? "" : title;
        this.message = message == null ? "" : message;
    }

    /** Shows a close button that dismisses the banner. */
    public AlertComponent dismissible(boolean dismissible) {
        this.dismissible = dismissible;
        return this;
    }

    public AlertComponent onDismiss(Runnable onDismiss) {
        this.onDismiss = onDismiss;
        return this;
    }

    /** Draws a custom icon in place of the variant mark. */
    public AlertComponent icon(IconArt icon) {
        this.icon = icon;
        return this;
    }

    @Override
    public AlertComponent active(boolean active) {
        super.active(active);
        return this;
    }

    @Override
    public AlertComponent tooltip(String... lines) {
        super.tooltip(lines);
        return this;
    }

    /** Resizes this banner to fit its content: as wide as given, as tall as the wrapped
     *  message needs. Run it again after a width or text change. */
    public AlertComponent fit() {
        h = preferredHeight();
        return this;
    }

    /** The height that fits the message in the current width. */
    public int preferredHeight() {
        // Raises h to at least the icon cell plus 2 before wrapping. showsIcon() needs that
        // height, so the wrap width leaves room for the icon; without it a flat banner would wrap
        // at full width and then grow taller than the text needs.
        h = Math.max(h, iconBox() + 2);
        wrap(textRoom());
        // At least the icon's height, plus padding above and below.
        int textH = (title.isEmpty() ? 0 : LINE) + (laid == null ? 0 : laid.height() + 2);
        // The -2 drops the gap after the last line. With a title and no message, textH is 10, 10 -
        // 2 = 8 loses to the 9-pixel icon, and the height is 9 + 10 = 19.
        return Math.max(iconBox(), textH - 2) + PAD * 2;
    }

    public Variant variant()                  { return variant; }
    public AlertComponent variant(Variant v)  { this.variant = v == null ? Variant.INFO : v; return this; }

    public String title()                     { return title; }
    public AlertComponent title(String t)     { this.title = t == null ? "" : t; return this; }

    public String message()                   { return message; }
    public AlertComponent message(String m)   { this.message = m == null ? "" : m; return this; }

    /** The typographic treatment of the message. */
    @Incubating
    public AlertComponent textStyle(TextStyle s) {
        this.textStyle = s == null ? TextStyle.DEFAULT : s;
        return this;
    }

    /** Whether part of the title or message is cut off and needs the hover tooltip. */
    public boolean textCut() { return cut; }

    /** How many lines the message wraps to at the banner's current width. */
    int lineCount() {
        wrap(textRoom());
        return lines.size();
    }

    public boolean isDismissible()            { return dismissible; }

    public boolean leaving() { return leaving; }

    /** Plays the folding-away exit, then hides the banner. */
    public void dismiss() {
        // Ignored when hidden or already leaving, so a repeated dismiss doesn't restart the fold.
        if (!visible() || leaving) return;
        holding = false;
        leaving = true;
        leave.go(0f);
        // Ends the exit at once if the tween isn't moving.
        settle();
    }

    /** Shows the banner fully open at once, cancelling a dismiss still playing. */
    public void show() {
        leaving = false;
        leave.snap(1f);
        visible(true);
    }

    /** The close button's box, as drawn and hit-tested. */
    Box closeBox() { return new Box("close", closeX(), closeY(), CLOSE, CLOSE); }

    /** Ends the exit once its fold has run. */
    private void settle() {
        if (leaving && !leave.moving()) {
            leaving = false;
            visible(false);
        }
    }

    /**
     * The button needs at least w = 15 and h = 13.
     */
    private boolean showsClose() { return dismissible && w >= CLOSE + 4 && h >= CLOSE + 2; }

    /**
     * The button sits 3 px in from the right, or centered when narrower. At w = 15 the inset is
     * (15 - 11) / 2 = 2.
     */
    private int closeX() { return x + w - CLOSE - Math.min(3, (w - CLOSE) / 2); }
    /**
     * From h = 17 up the button is pinned 3 px from the top; below that it is centered, so h = 13
     * gives 1.
     */
    private int closeY() { return y + (h >= 17 ? 3 : (h - CLOSE) / 2); }

    private boolean overClose(double mx, double my) {
        int cx = closeX(), cy = closeY();
        return showsClose() && mx >= cx && mx < cx + CLOSE && my >= cy && my < cy + CLOSE;
    }

    private boolean showsIcon() {
        // The icon is dropped when it would leave less than MIN_TEXT for text. With the 9-pixel
        // mark that means w below 40 or h below 11.
        return w - PAD * 2 - iconBox() - ICON_GAP >= MIN_TEXT && h >= iconBox() + 2;
    }

    /** The icon cell: larger for item icons. */
    private int iconBox() { return icon instanceof ItemView ? ITEM_ICON : ICON; }

    private int textLeft() { return x + PAD + (showsIcon() ? iconBox() + ICON_GAP : 0); }

    private int textRoom() {
        // The close button's room is reserved whenever dismissible is set, even when the box is
        // too small for showsClose() to draw it.
        int right = x + w - PAD - (dismissible ? 10 : 0);
        return Math.max(0, right - textLeft());
    }

    /** Rewraps the message only when the room, message or style changed. */
    private void wrap(int room) {
        // The wrap is cached on room, message and style. A change of width or icon space changes
        // the room, so the message is re-laid without an explicit reset.
        if (room == laidRoom && message.equals(laidMessage) && textStyle.equals(laidStyle)) return;
        laidRoom = room;
        laidMessage = message;
        laidStyle = textStyle;
        laid = !message.isEmpty() && room > 0 ? TextLayout.lay(TextMeasure.draw(),
                message, 0, room, LINE, textStyle) : null;
        List<String> plain = new ArrayList<>();
        if (laid != null) for (TextLayout.Line line : laid.lines()) plain.add(line.plain());
        lines = plain;
    }

    private int colorOf(Palette p) { return colorOf(p, variant); }

    static int colorOf(Palette p, Variant variant) {
        return switch (variant) {
            case INFO -> infoColor(p);
            case SUCCESS -> p.good();
            case WARNING -> p.warn();
            case ERROR -> p.bad();
        };
    }

    /** Info uses the accent, unless its hue is too close to good's; then the soft text color. */
    private static int infoColor(Palette p) {
        float apart = Math.abs(hue(p.accent()) - hue(p.good()));
        // Hue distance wraps around the circle: 350 and 10 give 340 apart, and min(340, 20) = 20 <
        // 35 counts as the same hue.
        return Math.min(apart, 360f - apart) < SAME_HUE ? p.textSoft() : p.accent();
    }

    private static float hue(int color) {
        int r = (color >> 16) & 0xFF, g = (color >> 8) & 0xFF, b = color & 0xFF;
        int max = Math.max(r, Math.max(g, b));
        int range = max - Math.min(r, Math.min(g, b));
        // Greys have no hue, and they count as 0.
        if (range == 0) return 0f;
        float h = max == r ? (float) (g - b) / range
                : max == g ? 2f + (float) (b - r) / range : 4f + (float) (r - g) / range;
        // Adding 360 moves the negative red-sector results into range: -0.5 * 60 = -30 becomes
        // 330.
        return (h * 60f + 360f) % 360f;
    }

    private String[] art() { return art(variant); }

    /** A variant's 9x9 mark: '#' the shape, '+' the detail, ' ' left empty. */
    static String[] art(Variant variant) {
        return switch (variant) {
            case INFO -> ART_INFO;
            case SUCCESS -> ART_SUCCESS;
            case WARNING -> ART_WARNING;
            case ERROR -> ART_ERROR;
        };
    }

    private static final String[] ART_INFO = {
            " ####### ",
            "#########",
            "####+####",
            "#########",
            "####+####",
            "####+####",
            "####+####",
            "#########",
            " ####### "
    };
    private static final String[] ART_SUCCESS = {
            " ####### ",
            "#########",
            "#######+#",
            "######+##",
            "#+###+###",
            "##+#+####",
            "###+#####",
            "#########",
            " ####### "
    };
    private static final String[] ART_WARNING = {
            "    #    ",
            "   ###   ",
            "   #+#   ",
            "  ##+##  ",
            "  ##+##  ",
            " ###+### ",
            " ####### ",
            "####+####",
            "#########"
    };
    private static final String[] ART_ERROR = {
            "  #####  ",
            " ####### ",
            "##+###+##",
            "###+#+###",
            "####+####",
            "###+#+###",
            "##+###+##",
            " ####### ",
            "  #####  "
    };

    @Override
    protected void render(Draw d, Theme t, int mx, int my, boolean hovered) {
        // Render also settles the exit, so the banner hides even when tick() isn't called.
        settle();
        if (!visible() || w <= 0 || h <= 0) return;
        Palette p = t.palette();
        float shown = leave.value();
        boolean folding = shown < 1f;
        // The scissor shrinks from the bottom, so the banner folds upward. With h = 40 and shown =
        // 0.5, only the top 20 rows draw.
        if (folding) d.scissor(x, y, x + w, y + Math.round(h * shown));

        // Both colors are forced opaque so the mixes below blend full colors.
        int surface = p.surface() | 0xFF000000;
        int color = colorOf(p) | 0xFF000000;
        if (!active()) color = Shapes.mix(color, surface, DISABLED_FADE);
        int under = Shapes.mix(surface, color, WASH / 255f);
        // Only active banners get the contrast-checked edge (ratio 3.0 against the wash). A
        // disabled one keeps the faded color.
        int edge = active() ? Ink.readable(p, color, under, 3.0) : color;

        t.frame().plate(d, p, x, y, w, h, Shapes.alpha(color, WASH), edge);
        wrap(textRoom());
        // Wrap before the icon and text are drawn: hasTwoLines() and drawText() read lines and
        // laid from this pass.
        if (showsIcon()) drawIcon(d, p, edge, under);
        drawText(d, p, under);
        if (showsClose() && active()) drawClose(d, t, p, under, mx, my);
        if (folding) d.endScissor();
    }

    private void drawIcon(Draw d, Palette p, int color, int under) {
        int ix = x + PAD;
        int box = iconBox();
        // With two or more lines the icon aligns with the top padding if the cell fits; otherwise
        // it is centered vertically.
        int iy = y + (hasTwoLines() && h >= PAD * 2 + box ? PAD : (h - box) / 2);
        if (icon != null) {
            int artW = ItemArt.rowWidth(icon, box);
            ItemArt.inRow(d, p, icon, ix + (box - artW) / 2, iy, box, box, color, active());
        } else {
            // When disabled, the detail is painted in the wash color, so only the outline of the
            // mark shows.
            int ink = active() ? Ink.on(p, color) : under;
            drawArt(d, art(), ix, iy, color, ink);
        }
    }

    /** Paints a cell-coded mark: '#' in the variant color, '+' in the readable ink. */
    static void drawArt(Draw d, String[] rows, int ix, int iy, int color, int ink) {
        for (int row = 0; row < rows.length; row++) {
            String cells = rows[row];
            // Runs of the same cell character take one fill. " ####### " fills columns 1 to 8 in a
            // single call.
            for (int from = 0; from < cells.length();) {
                char c = cells.charAt(from);
                int to = from + 1;
                while (to < cells.length() && cells.charAt(to) == c) to++;
                if (c != ' ') d.fill(ix + from, iy + row, ix + to, iy + row + 1,
                          c == '#' ? color : ink);
                from = to;
            }
        }
    }

    private boolean hasTwoLines() { return (title.isEmpty() ? 0 : 1) + lines.size() > 1; }

    private void drawText(Draw d, Palette p, int under) {
        int room = textRoom();
        // cut is reset and recomputed on every render, so the tooltip reflects the last drawn
        // frame.
        cut = false;
        if (room < MIN_TEXT || h < LINE) {
            // Too small to show anything, so the hover carries the whole notice.
            cut = !title.isEmpty() || !message.isEmpty();
            return;
        }
        int left = textLeft();

        int titleH = title.isEmpty() ? 0 : LINE;
        int count = 0; // How many whole lines fit below the title.
        // lines is rebuilt from laid, so a non-empty lines means laid is non-null here.
        while (count < lines.size()
                && titleH + laid.lines().get(count).y() + LINE <= h) count++;
        // With no message line shown, the -2 turns the title's 10-pixel line into the 8-pixel font
        // height.
        int textH = titleH + (count == 0 ? -2 : laid.lines().get(count - 1).y() + FONT_H);
        int top = hasTwoLines() && textH <= h - PAD * 2
                ? y + PAD : y + (h - textH) / 2; // Two lines start at the top for reading.

        int ink = active() ? Ink.on(p, under) : p.disabledText();
        int soft = active() ? Ink.soft(p, under) : p.disabledText();

        int line = top;
        if (titleH > 0) {
            cut |= d.width(title) > room;
            d.textFit(title, left, line, room, ink);
            line += LINE;
        }
        for (int i = 0; i < count; i++) {
            TextLayout.Line row = laid.lines().get(i);
            // Only the last shown line gets the ellipsis, and only when lines below it were
            // dropped.
            if (i == count - 1 && count < lines.size()) { // The last shown line ends in an ellipsis when more follows.
                String tail = row.plain() + "...";
                d.text(d.ellipsize(tail, room - row.left(), message),
                        left + row.left(), line + row.y(), soft);
            } else {
                for (TextLayout.Placed piece : row.runs()) {
                    d.text(piece.run().text(), left + piece.x(), line + row.y(), soft);
                }
            }
        }
        cut |= count < lines.size();
    }

    private void drawClose(Draw d, Theme t, Palette p, int under, int mx, int my) {
        int cx = closeX(), cy = closeY();
        boolean over = overClose(mx, my);
        int ink = Ink.on(p, under);
        if (over) d.fill(cx, cy, cx + CLOSE, cy + CLOSE,
                Shapes.alpha(ink, holding ? CLOSE_HELD : CLOSE_HOVER));
        IconArt art = t.mark(Icon.CLOSE);
        d.scissor(cx, cy, cx + CLOSE, cy + CLOSE);
        art.draw(d, cx + (CLOSE - art.width()) / 2, cy + (CLOSE - art.height()) / 2,
                over ? ink : Ink.soft(p, under), 1f);
        d.endScissor();
    }

    /** Custom tooltip lines come first; otherwise hovering text that doesn't fit restates
     *  the full banner. The close button never shows a tooltip. */
    @Override
    public List<String> tooltipAt(double mx, double my) {
        if (!visible() || leaving || !super.isOver(mx, my) || overClose(mx, my)) return null;
        if (tooltipLines() != null) return tooltipLines();
        if (!cut) return null;
        return title.isEmpty() ? List.of(message)
                : message.isEmpty() ? List.of(title) : List.of(title, message);
    }

    @Override
    public void tick() { settle(); }

    private boolean live() { return visible() && active() && !leaving; }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // Only a left press that starts on the close button arms it.
        if (!live() || button != 0 || !overClose(mx, my)) return false;
        holding = true;
        return true;
    }

    @Override
    public boolean mouseReleased(double mx, double my, int button) {
        boolean was = holding;
        holding = false;
        if (was && live() && overClose(mx, my)) {
            playerDismiss();
        }
        // A release is consumed whenever a press was armed, even when it ends off the button,
        // which cancels the dismiss.
        return was;
    }

    private void playerDismiss() {
        click();
        dismiss();
        // onDismiss runs only for dismissals by click or key, after the fold has started. A direct
        // dismiss() call doesn't run it.
        if (onDismiss != null) onDismiss.run();
    }

    /** The close button stands in for the banner as one focus target. */
    @Override
    protected boolean navigable() { return live() && showsClose(); }

    @Override
    protected boolean activate() {
        if (!navigable()) return false;
        playerDismiss();
        return true;
    }

    /** The ring hugs the button's glyph, not the whole banner it belongs to. */
    @Override
    protected Box focusBox() {
        // The ring is inset one pixel on each side of the 11-pixel button.
        return showsClose() ? new Box("close", closeX() + 1, closeY() + 1, CLOSE - 2, CLOSE - 2)
                : super.focusBox();
    }

    /** Square corners, like the close button's hover fill. */
    @Override
    protected int focusCorner() { return 0; }

    /** Delete dismisses too. */
    @Override
    public boolean keyPressed(InputKey key, boolean shift) {
        // Delete acts only while the close button is navigable.
        return key == InputKey.DELETE && activate();
    }
}
