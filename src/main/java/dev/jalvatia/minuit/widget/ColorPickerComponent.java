package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.Box;
import dev.jalvatia.minuit.draw.Draw;
import dev.jalvatia.minuit.draw.Shapes;
import dev.jalvatia.minuit.internal.ColorMath;
import dev.jalvatia.minuit.internal.ColorProfiles;
import dev.jalvatia.minuit.internal.Fmt;
import dev.jalvatia.minuit.internal.Maths;
import dev.jalvatia.minuit.theme.Palette;
import dev.jalvatia.minuit.theme.Theme;

/**
 * Compact colour picker.
 *
 * <p>A 80x80 saturation/value field with hue on a 10-pixel strip beside it, an optional
 * alpha bar beneath, a hex box beside the current-colour swatch and rows of recent colours.
 *
 * <p>Editing commits on release and on Enter in the hex field.
 */
public final class ColorPickerComponent extends BaseComponent {

    /** Fixed: the field, the gap and the hue strip. */
    public static final int WIDTH = 94;

    /**
     * Field size; the hue strip and the alpha bar share this length, and the bar is one pixel-gap
     * shorter than its well.
     */
    private static final int SV = 80;
    private static final int BAR = 10;
    private static final int GAP = 4;
    private static final int SWATCH = 12;
    /** Recent swatches per row. */
    private static final int PER_ROW = 6;

    /** Hue stops down the strip, from red back to red. */
    private static final int[] HUES = {0, 60, 120, 180, 240, 300, 360};

    /**
     * What the held left button is driving; SWATCH carries a colour instead of editing one.
     */
    private enum Drag { NONE, SV, HUE, ALPHA, SWATCH }

    /**
     * What to do with a swatch colour let go outside the picker: the colour, and the
     * release point.
     */
    @FunctionalInterface @dev.jalvatia.minuit.Incubating
    public interface SwatchDrop { void drop(int argb, double mx, double my); }

    private final java.util.function.IntConsumer onChange;
    private java.util.function.IntConsumer onCommit = c -> {};
    private boolean alpha;
    private java.util.List<Integer> recent = new java.util.ArrayList<>();
    /** Rows of recent swatches. */
    private int recentRows = 2;

    private float hue;
    private float sat;
    private float val;
    private int alphaValue = 255;
    private Drag drag = Drag.NONE;
    private final TextFieldComponent hex;
    private boolean addsToRecent = true;

    private SwatchDrop swatchDrop;
    /** What is being carried by the swatch, and whether it has left the widget. */
    private int carried;
    /**
     * Once set during a carry it stays set, even if the pointer comes back; carry() clears it.
     */
    private boolean carriedOut;

    public ColorPickerComponent(Box box, int initialArgb,
                                java.util.function.IntConsumer onChange) {
        // Height starts at 0 and is set once the colour is known.
        super(box.x(), box.y(), WIDTH, 0);
        this.onChange = onChange;
        // 94 - 16 = 78 wide, placed at x + 16, so its right edge meets the picker's at x + 94.
        this.hex = new TextFieldComponent(new Box("hex", 0, 0, WIDTH - 16, 12), "", this::typed)
                .filter(c -> c == '#' || Character.digit(c, 16) >= 0)
                .maxLength(9);
        this.hex.onSubmit(s -> commit());
        setColor(initialArgb);
        this.h = height();
    }

    public ColorPickerComponent alpha(boolean shown) {
        this.alpha = shown;
        this.h = height();
        // Switching alpha changes the hex text between 6 and 8 digits.
        showHex();
        return this;
    }

    /**
     * The choice handed to {@link Peek#hold} while a drag on the field or bars runs.
     *
     * @see Peek
     */
    @dev.jalvatia.minuit.Incubating
    public ColorPickerComponent peekOnDrag(boolean on) {
        this.peekChoice = on;
        return this;
    }

    public ColorPickerComponent recent(java.util.List<Integer> colours) {
        this.recent = colours;
        trimRecent();
        return this;
    }

    /**
     * How many rows the recent colours take; the height follows from it.
     *
     * @param rows how many rows of recent swatches to lay out; {@code 0} removes the row
     */
    public ColorPickerComponent recentRows(int rows) {
        // A negative count is treated as no rows.
        this.recentRows = Math.max(0, rows);
        this.h = height();
        trimRecent();
        return this;
    }

    /** The most recent colours the picker will hold, given the rows it has room for. */
    private int maxRecent() {
        // With the default 2 rows, up to 12 colours.
        return PER_ROW * recentRows;
    }

    /** Drops colours now outside the rows, so what is held is what is drawn. */
    private void trimRecent() {
        while (recent.size() > maxRecent()) recent.remove(recent.size() - 1);
    }

    public ColorPickerComponent onCommit(java.util.function.IntConsumer action) {
        this.onCommit = action;
        return this;
    }

    /**
     * Whether committing a colour moves it to the front of the recent row.
     */
    @dev.jalvatia.minuit.Incubating
    public ColorPickerComponent addsToRecent(boolean on) {
        this.addsToRecent = on;
        return this;
    }

    /** Whether the hex field is capturing the keyboard. */
    @dev.jalvatia.minuit.Incubating
    public boolean hexEditing() {
        return hex.focused();
    }

    /**
     * What to do with a swatch colour carried out of the picker and released.
     *
     * <p>Left unset, swatches cannot be carried.
     */
    @dev.jalvatia.minuit.Incubating
    public ColorPickerComponent onSwatchDrop(SwatchDrop target) {
        this.swatchDrop = target;
        return this;
    }

    public int height() {
        // Defaults, no alpha and 2 rows: 80 + 4 + 12 + (4 + 28 - 2) = 126; with alpha 138.
        return SV + GAP + (alpha ? BAR + 2 : 0) + SWATCH
                + (recentRows == 0 ? 0 : GAP + recentRows * 14 - 2);
    }

    public int color() {
        return ColorMath.argb(hue, sat, val, alpha ? alphaValue : 255);
    }

    public void setColor(int argb) {
        float[] hsv = ColorMath.hsv(argb);
        // Hue is meaningless on a grey - keep the last one so the strip does not leap.
        if (hsv[1] > 0 && hsv[2] > 0) hue = hsv[0];
        sat = hsv[1];
        val = hsv[2];
        // The alpha is kept even while the bar is hidden; color() then reports 255 instead.
        alphaValue = argb >>> 24;
        showHex();
    }

    private String hexText() {
        // Without the alpha bar the alpha byte is masked off and six digits are shown.
        return alpha ? "#" + Fmt.hex(color(), 8) : "#" + Fmt.hex(color() & 0xFFFFFF, 6);
    }

    private void showHex() {
        if (hex != null && !hex.focused()) hex.setText(hexText());
    }

    private void typed(String text) {
        String digits = text.startsWith("#") ? text.substring(1) : text;
        // Applied live, but only a whole, valid colour - a half-typed "#4c7" is left alone.
        if (digits.length() != 6 && !(alpha && digits.length() == 8)) return;

        // A null result means the digits are not a colour; nothing changes.
        Integer parsed = ColorProfiles.parseHex(digits);
        if (parsed == null) return;
        int argb = parsed;
        float[] hsv = ColorMath.hsv(argb);
        if (hsv[1] > 0 && hsv[2] > 0) hue = hsv[0];
        sat = hsv[1];
        val = hsv[2];
        alphaValue = argb >>> 24;
        // Typing only previews; the recent row and onCommit see it on Enter.
        onChange.accept(color());
    }

    private int alphaY() { return y + SV + GAP; }
    private int swatchY() { return alphaY() + (alpha ? BAR + 2 : 0); }
    private int recentY() { return swatchY() + SWATCH + GAP; }

    private Box recentBox(int i) {
        // 14 is a 12-pixel swatch plus a 2-pixel gap; index 7 sits in column 1 of row 1.
        return new Box("recent", x + i % PER_ROW * 14, recentY() + i / PER_ROW * 14, 12, 12);
    }

    @Override
    protected void render(Draw d, Theme theme, int mx, int my, boolean hovered) {
        Palette p = theme.palette();
        int hx = x + SV + GAP;

        Shapes.well(d, x - 1, y - 1, SV + 2, SV + 2, p.wellEdge(), p.well());
        Shapes.well(d, hx - 1, y - 1, BAR + 2, SV + 2, p.wellEdge(), p.well());

        // Saturation grows left to right and value falls top to bottom: white to the pure
        // hue along the top, black along the bottom.
        int pure = ColorMath.argb(hue, 1f, 1f, 0xFF);
        d.gradient(x, y, x + SV, y + SV, 0xFFFFFFFF, pure, 0xFF000000, 0xFF000000);

        // The hue strip, one gradient per 60-degree step.
        for (int i = 0; i < HUES.length - 1; i++) {
            // Multiplying before dividing keeps shared edges, so the six bands tile 80 pixels
            // without gaps: 0, 13, 26, 40, 53, 66, 80.
            int top = y + SV * i / (HUES.length - 1);
            int bottom = y + SV * (i + 1) / (HUES.length - 1);
            int from = ColorMath.argb(HUES[i], 1f, 1f, 0xFF);
            int to = ColorMath.argb(HUES[i + 1], 1f, 1f, 0xFF);
            d.gradient(hx, top, hx + BAR, bottom, from, from, to, to);
        }

        // Markers for the current saturation/value and hue.
        int sx = x + Math.round(sat * (SV - 1));
        int sy = y + Math.round((1 - val) * (SV - 1));
        d.fill(sx - 2, sy - 2, sx + 3, sy + 3, p.shadow());
        d.fill(sx - 1, sy - 1, sx + 2, sy + 2, p.text());
        // The marker centre is drawn opaque whatever the alpha.
        d.fill(sx, sy, sx + 1, sy + 1, color() | 0xFF000000);

        int hy = y + Math.round(hue / 360f * (SV - 1));
        d.fill(hx - 2, hy - 1, hx + BAR + 2, hy + 2, p.shadow());
        d.fill(hx - 1, hy, hx + BAR + 1, hy + 1, p.text());

        if (alpha) {
            int ay = alphaY();
            Shapes.well(d, x - 1, ay - 1, SV + 2, BAR, p.wellEdge(), p.well());
            checker(d, x, ay, x + SV, ay + BAR - 2);
            int opaque = color() | 0xFF000000;
            // Fades from the colour at zero alpha to the opaque colour, over a checker so the
            // transparency shows.
            d.gradient(x, ay, x + SV, ay + BAR - 2,
                    opaque & 0xFFFFFF, opaque, opaque & 0xFFFFFF, opaque);
            int ax = x + Math.round(alphaValue / 255f * (SV - 1));
            d.fill(ax - 1, ay - 2, ax + 2, ay + BAR, p.shadow());
            d.fill(ax, ay - 1, ax + 1, ay + BAR - 1, p.text());
        }

        int swy = swatchY();
        d.fill(x, swy, x + SWATCH, swy + SWATCH, p.surfaceEdge());
        int swatch = color();
        // The checker is only needed when the swatch lets it show through.
        if (swatch >>> 24 != 0xFF) checker(d, x + 1, swy + 1, x + SWATCH - 1, swy + SWATCH - 1);
        d.fill(x + 1, swy + 1, x + SWATCH - 1, swy + SWATCH - 1, swatch);

        // Without focus the hex field is not being edited; show the current colour again.
        if (!focused()) {
            // Unfocusing the hex field lets showHex() replace any half-typed text.
            hex.focused(false);
            showHex();
        }
        // Placed every frame, because the picker's own position can change.
        hex.x = x + SWATCH + GAP;
        hex.y = swy;
        hex.draw(d, theme, mx, my, delta);

        // Recent colours - click one to get it back.
        for (int i = 0; i < Math.min(recent.size(), maxRecent()); i++) {
            Box b = recentBox(i);
            boolean over = b.contains(mx, my);
            d.fill(b.x(), b.y(), b.right(), b.bottom(), over ? p.text() : p.surfaceEdge());
            d.fill(b.x() + 1, b.y() + 1, b.right() - 1, b.bottom() - 1, recent.get(i));
        }

        // The carried colour, drawn on the next layer at the pointer. Only once it has
        // left the picker, because a ghost pinned over the swatch it was taken from is not a drag.
        if (drag == Drag.SWATCH && carriedOut) {
            d.push(0, 0, 1);
            d.nextLayer();
            d.fill(mx + 4, my + 4, mx + 4 + SWATCH, my + 4 + SWATCH, p.surfaceEdge());
            if (carried >>> 24 != 0xFF) {
                checker(d, mx + 5, my + 5, mx + 4 + SWATCH - 1, my + 4 + SWATCH - 1);
            }
            d.fill(mx + 5, my + 5, mx + 4 + SWATCH - 1, my + 4 + SWATCH - 1, carried);
            d.pop();
        }
    }

    private static void checker(Draw d, int x0, int y0, int x1, int y1) {
        d.fill(x0, y0, x1, y1, 0xFF888888);
        // 4-pixel cells; each row of cells is shifted by 4 so the light squares alternate, clipped
        // to the area.
        for (int yy = y0; yy < y1; yy += 4)
            for (int xx = x0 + ((yy - y0) / 4) % 2 * 4; xx < x1; xx += 8)
                d.fill(xx, yy, Math.min(xx + 4, x1), Math.min(yy + 4, y1), 0xFFCCCCCC);
    }

    private void update(double mx, double my) {
        switch (drag) {
            case SV -> {
                // Clamped so a drag that leaves the field pins to its edge.
                sat = (float) Maths.clamp((mx - x) / (SV - 1), 0, 1);
                val = 1 - (float) Maths.clamp((my - y) / (SV - 1), 0, 1);
            }
            // Top and bottom of the strip are both red, 0 and 360.
            case HUE -> hue = (float) Maths.clamp((my - y) / (SV - 1), 0, 1) * 360;
            case ALPHA -> alphaValue = (int) Math.round(Maths.clamp((mx - x) / (SV - 1), 0, 1) * 255);
            // No change is reported when nothing is being dragged or a swatch is carried.
            default -> { return; }
        }
        onChange.accept(color());
        showHex();
    }

    private void commit() {
        int c = color();
        if (addsToRecent) {
            // The cast makes this remove the colour by value rather than by index, so a colour is
            // never listed twice.
            recent.remove((Integer) c);
            recent.add(0, c);
            trimRecent();
        }
        onCommit.accept(c);
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // Only the primary button picks.
        if (!active() || !visible() || button != 0) return false;

        // The hex field takes focus only when clicked while the picker is focused.
        hex.focused(focused() && hex.isOver(mx, my));
        if (hex.focused()) return hex.mouseClicked(mx, my, button);

        // A press on the field or bars starts a drag; the swatch and recent colours are handled
        // and return early.
        if (new Box("sv", x, y, SV, SV).contains(mx, my)) drag = Drag.SV;
        else if (new Box("hue", x + SV + GAP, y, BAR, SV).contains(mx, my)) drag = Drag.HUE;
        else if (alpha && new Box("alpha", x, alphaY(), SV, BAR - 2).contains(mx, my)) drag = Drag.ALPHA;
        else if (swatchDrop != null && new Box("swatch", x, swatchY(), SWATCH, SWATCH).contains(mx, my)) {
            // Carrying is only possible with a drop target set, so mouseReleased can call it
            // without a check.
            carry(color());
            return true;
        } else {
            // A recent swatch is one click: pick the colour and commit. With a drop target
            // set it is also carried, so the click becomes a drag once the pointer moves.
            for (int i = 0; i < Math.min(recent.size(), maxRecent()); i++) {
                if (!recentBox(i).contains(mx, my)) continue;
                int c = recent.get(i);
                // onChange runs before onCommit, and the commit also moves the colour to the front
                // of the recent row.
                setColor(c);
                onChange.accept(color());
                commit();
                if (swatchDrop != null) carry(c);
                return true;
            }
            return false;
        }
        // Reached only for the field and bars; mouseReleased releases it.
        Peek.hold(this, peekChoice);
        update(mx, my);
        return true;
    }

    private void carry(int argb) {
        drag = Drag.SWATCH;
        carried = argb;
        carriedOut = false;
    }

    @Override
    protected boolean takesFocus() {
        return true;
    }

    @Override
    public boolean keyPressed(dev.jalvatia.minuit.InputKey key, boolean shift) {
        return hex.focused() && hex.keyPressed(key, shift);
    }

    @Override
    public boolean charTyped(int codepoint) {
        return hex.focused() && hex.charTyped(codepoint);
    }

    @Override
    public boolean mouseDragged(double mx, double my, int button, double dx, double dy) {
        if (hex.focused()) return hex.mouseDragged(mx, my, button, dx, dy);
        if (drag == Drag.NONE) return false;
        if (drag == Drag.SWATCH) {
            // The colour only becomes a ghost once it has actually left the picker.
            carriedOut |= !isOver(mx, my);
            return true;
        }
        update(mx, my);
        return true;
    }

    @Override
    public boolean mouseReleased(double mx, double my, int button) {
        if (hex.focused()) return hex.mouseReleased(mx, my, button);
        if (drag == Drag.NONE) return false;
        if (drag == Drag.SWATCH) {
            drag = Drag.NONE;
            // Releasing over the picker cancels the carry.
            if (!isOver(mx, my)) swatchDrop.drop(carried, mx, my);
            return true;
        }
        // Swatch carries return above, so release and commit only follow a drag of the field or
        // bars.
        drag = Drag.NONE;
        // The drag is over: release the peek and commit the colour.
        Peek.release(this);
        commit();
        return true;
    }
}
