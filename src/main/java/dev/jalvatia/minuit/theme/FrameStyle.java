package dev.jalvatia.minuit.theme;

import dev.jalvatia.minuit.Box;
import dev.jalvatia.minuit.Incubating;
import dev.jalvatia.minuit.Insets;
import dev.jalvatia.minuit.draw.Draw;
import dev.jalvatia.minuit.draw.Shapes;
import dev.jalvatia.minuit.internal.Maths;
import dev.jalvatia.minuit.internal.OfficialPalettes;
import dev.jalvatia.minuit.widget.ButtonComponent;
import dev.jalvatia.minuit.widget.CheckboxComponent;
import dev.jalvatia.minuit.widget.Effect;
import dev.jalvatia.minuit.widget.FootprintState;
import dev.jalvatia.minuit.widget.FormLook;
import dev.jalvatia.minuit.widget.TitleFont;

import java.util.BitSet;

/**
 * The <em>shape</em> a {@link Theme} gives the widgets: how panels, wells, buttons,
 * tracks, slots and other surfaces are painted from the palette they are given.
 *
 * <p>Frames paint through {@link Shapes} and the {@link Draw} layer.
 */
public interface FrameStyle {

    /**
     * Asks how much this frame's drawing may <em>exceed</em> a widget's build
     * rectangle, per side.
     *
     * <p>The default is zero everywhere, so nothing spills.
     *
     * @return the per-side overhang; {@link #bleedOf} clamps it to 0..3 pixels per
     *     side and at most 4 on each axis
     */
    default Insets bleed() {
        return Insets.NONE;
    }

    /** The largest bleed allowed on one side, and on one axis (both opposite sides together). */
    int BLEED_SIDE = 3;
    /**
     * An opposite pair may total one more than a single side, so both sides of one axis can never
     * both take the full three.
     */
    int BLEED_AXIS = BLEED_SIDE + 1;

    /** The box grown by the style's clamped {@link #bleed() overhang} on each side. */
    static Box withBleed(FrameStyle style, Box box) {
        Insets b = bleedOf(style);
        // The box moves out by left and top and widens by both sides of each axis: x=10, w=20 with
        // left 2 and right 1 gives x=8, w=23.
        return new Box(box.name(), box.x() - b.left(), box.y() - b.top(), box.w() + b.left() + b.right(), box.h() + b.top() + b.bottom());
    }

    /**
     * A bleed held to the budget, per side and per axis together - an opposite pair
     * can never add more than {@link #BLEED_AXIS} on one axis.
     */
    static Insets bleedOf(FrameStyle style) {
        Insets b = style.bleed();
        // Top and left take their full side budget first; bottom and right get only what remains
        // of the axis budget.
        int top = Maths.clamp(b.top(), 0, BLEED_SIDE);
        int left = Maths.clamp(b.left(), 0, BLEED_SIDE);
        // With 3 asked on every side, top is 3, so bottom is held to min(3, 4 - 3) = 1. Negative
        // asks become 0.
        int bottom = Maths.clamp(b.bottom(), 0, Math.min(BLEED_SIDE, BLEED_AXIS - top));
        int right = Maths.clamp(b.right(), 0, Math.min(BLEED_SIDE, BLEED_AXIS - left));
        return new Insets(top, left, right, bottom);
    }

    // ---- primitives ----------------------------------------------------------------

    /** The corner radius this frame rounds its surfaces with - 0 for a hard edge. */
    default int corner() { return 0; }

    /** Paints a shadow shape in the given colour, rounded by {@link #corner()}. */
    default void shadow(Draw d, Palette p, int x, int y, int w, int h, int color) {
        Shapes.rounded(d, x, y, w, h, corner(), color);
    }

    // ---- regions -------------------------------------------------------------------

    /** The effect this frame uses when a widget asks for {@code asked}; by default the same one. */
    @Incubating default Effect effectFor(Effect asked) { return asked; }

    /**
     * Paints the soft drop shadow a floating surface casts, offset {@code depth}
     * pixels down; a {@code depth} of 0 or less paints nothing.
     */
    default void dropShadow(Draw d, Palette p, int x, int y, int w, int h, int depth) {
        if (depth > 0) {
            // The shadow moves down only, never sideways, in the palette's shadow colour taken to
            // alpha 96.
            shadow(d, p, x, y + depth, w, h, Shapes.alpha(p.shadow(), 96));
        }
    }

    /** The inset a panel keeps its content in by. */
    default Insets panelInsets() { return new Insets(3, 3, 3, 3); }

    /** The shadow depth of a panel; 0 by default. */
    default int panelShadow() { return 0; }

    void panel(Draw d, Palette p, int x, int y, int w, int h);

    void header(Draw d, Palette p, int x, int y, int w, int h);

    void section(Draw d, Palette p, int x, int y, int w, int h);

    // ---- components ----------------------------------------------------------------

    void well(Draw d, Palette p, int x, int y, int w, int h, boolean focused);

    /**
     * The well a widget draws for itself, with whether it is lit. The default
     * ignores {@code lit}.
     */
    default void well(Draw d, Palette p, int x, int y, int w, int h, boolean focused, boolean lit) {
        well(d, p, x, y, w, h, focused);
    }

    /** A convex surface of a given colour. */
    default void raised(Draw d, Palette p, int x, int y, int w, int h, int color, boolean highlight) {
        raised(d, p, x, y, w, h, color, highlight ? Shapes.Relief.RAISED : Shapes.Relief.FLAT);
    }

    /** A convex surface in a relief state. */
    default void raised(Draw d, Palette p, int x, int y, int w, int h, int color, Shapes.Relief relief) {
        Shapes.pill(d, x, y, w, h, color, p.shadow(), relief);
    }

    /**
     * A button face of a given role, together with any relief and accent the frame adds
     * around it.
     */
    default void button(Draw d, Palette p, int x, int y, int w, int h,
                        ButtonComponent.Role role, int color, Shapes.Relief relief) {
        // HERO draws an accent rim of radius 3, with the face inset one pixel on every side inside
        // it.
        if (role == ButtonComponent.Role.HERO) {
            Shapes.rounded(d, x, y, w, h, 3, p.accent());
            raised(d, p, x + 1, y + 1, w - 2, h - 2, color, relief);
        } else if (role == ButtonComponent.Role.SECONDARY) {
            // A flat face inside a well-edge rim; only a press shows relief.
            Shapes.rounded(d, x, y, w, h, 3, p.wellEdge());
            raised(d, p, x + 1, y + 1, w - 2, h - 2, color,
                    relief == Shapes.Relief.PRESSED ? relief : Shapes.Relief.FLAT);
        } else {
            // Any other role, including the null passed by chosenSegment, draws a plain raised
            // face; the == tests never dereference role.
            raised(d, p, x, y, w, h, color, relief);
        }
    }

    /** The surface colour a selected control rests in, given how far it is hovered (0..1). */
    default int selectedFace(Palette p, float hover) {
        return Shapes.selectedFace(p, hover);
    }

    /** Extra marking for a selected surface - nothing by default. */
    default void selectedMark(Draw d, Palette p, int x, int y, int w, int h, int color) {}

    /** The relief a selected {@code raised} surface is drawn with. */
    default Shapes.Relief selectedRelief() { return Shapes.Relief.RAISED; }

    /** The plate an icon sits on, {@code size} square at {@code (x, y)}. */
    default void iconFrame(Draw d, Palette p, int x, int y, int size) {
        // The radius never exceeds 2, and the inner plate uses one less, floored at 0.
        int r = Math.min(2, corner());
        // OR-ing in 0xFF000000 makes the palette colour opaque before it is mixed toward black, so
        // a translucent palette still gives an opaque plate.
        int face = Shapes.mix(p.frameDark() | 0xFF000000, 0xFF000000, 0.45F);
        Shapes.rounded(d, x, y, size, size, r, Shapes.mix(p.wellEdge() | 0xFF000000, 0xFF000000, 0.5F));
        Shapes.rounded(d, x + 1, y + 1, size - 2, size - 2, Math.max(0, r - 1), face);
        Shapes.bevel(d, x + 1, y + 1, size - 2, size - 2, Math.max(0, r - 1), face, Shapes.Relief.RAISED);
    }

    /** Ink for an icon on {@link #iconFrame}: the accent mixed most of the way toward white. */
    default int iconFrameInk(Palette p) {
        return Shapes.mix(p.accent() | 0xFF000000, 0xFFFFFFFF, 0.6F);
    }

    /** The frame used to draw icons; this one by default. */
    default FrameStyle iconStyle() { return this; }

    /** How far a {@link #raised} control sinks while held. */
    default int pressTravel() { return 1; }

    /** How long a fresh press holds the control down, in milliseconds; 0 by default. */
    default int pressMs() { return 0; }

    /**
     * Draws a button; a positive {@code sunk} draws it {@link Shapes.Relief#PRESSED pressed}.
     */
    default void button(Draw d, Palette p, int x, int y, int w, int h,
                        ButtonComponent.Role role, int color, Shapes.Relief relief, int sunk) {
        // Any positive sunk forces PRESSED whatever relief was given; 0 or below keeps the relief.
        button(d, p, x, y, w, h, role, color, sunk > 0 ? Shapes.Relief.PRESSED : relief);
    }

    /** The face of a disabled button. */
    @Incubating default void disabledButton(Draw d, Palette p, int x, int y, int w, int h) {
        Shapes.rounded(d, x, y, w, h, 3, p.wellEdge());
        Shapes.rounded(d, x + 1, y + 1, w - 2, h - 2, 2, p.disabled());
    }

    /** How many pixels of lip hang below a button of height {@code h}; none by default. */
    default int buttonLip(int h) { return 0; }

    /** How far a pressed control shifts sideways. */
    default int pressShiftX() { return 1; }

    /** How far a selected control travels; none by default. */
    default int selectedTravel() { return 0; }

    /** Whether this frame draws smoothly; off by default. */
    @Incubating default boolean smooth() { return false; }

    /** The ink a tab's label is written in. */
    default int tabText(Palette p, boolean selected, boolean active) {
        return active ? p.raisedText() : p.disabledText();
    }

    /** The gap between a tab strip's cells. */
    default int tabGap() { return 4; }

    /** The scroller's gap. */
    default int scrollerGap() { return 2; }

    /** Draws a vertical scroller {@code h} tall with its thumb at {@code thumbY}. */
    default void scroller(Draw d, Palette p, int x, int y, int h, int thumbY, int thumbH, boolean lit) {
        int track = FormLook.solid(p.track());
        int thumb = FormLook.solid(lit ? p.textSoft() : p.textFaint());
        // Track and thumb are both 3 pixels wide, one pixel in from x, rounded by 1.
        Shapes.rounded(d, x + 1, y, 3, h, 1, track);
        Shapes.rounded(d, x + 1, thumbY, 3, thumbH, 1, thumb);
    }

    /** A row's face; {@code 0} paints nothing. */
    default void row(Draw d, Palette p, int x, int y, int w, int h, int face) {
        if (face != 0) {
            // The radius is held to half the smaller side, so a short row rounds into a pill and
            // never past it.
            Shapes.rounded(d, x, y, w, h, Math.min(corner(), Math.min(w, h) / 2), face);
        }
    }

    // ---- bars ----------------------------------------------------------------------

    /** A progress bar filled to {@code value} (0..1) in {@code color}. */
    default void bar(Draw d, Palette p, int x, int y, int w, int h, float value, int color) {
        // The radius is at most 3 and at most half the height. The fill keeps a one-pixel margin,
        // so it spans at most w - 2: w=52 at value 0.5 fills 25 pixels. Values outside 0..1 are
        // clamped.
        int r = Math.min(3, h / 2);
        Shapes.rounded(d, x, y, w, h, r, p.track());
        int filled = Math.round(Maths.clamp(value, 0.0F, 1.0F) * (w - 2));
        // A zero-width fill is skipped, so an empty bar shows only the track.
        if (filled > 0) {
            int drawn = FrameStyles.pillWidth(w, h, filled);
            Shapes.rounded(d, x + 1, y + 1, drawn, h - 2, Math.max(0, r - 1), color);
            // Below height 5 the fill is under 3 pixels tall and gets no highlight.
            if (h >= 5) {
                // Highlight line along the top of the fill.
                d.fill(x + 2, y + 1, x + drawn - 1, y + 2, 0x40FFFFFF);
            }
        }
    }

    /**
     * A progress bar with a trail: when {@code trail} is ahead of {@code value}, the
     * span up to {@code trail} is drawn in {@code trailColor} and the part up to
     * {@code value} in {@code color}.
     */
    @Incubating default void bar(Draw d, Palette p, int x, int y, int w, int h, float value, int color,
                                 float trail, int trailColor) {
        // Written as a negation so a NaN in either value also falls back to the plain bar.
        if (!(trail > value)) {
            bar(d, p, x, y, w, h, value, color);
            return;
        }
        // The whole span to trail is drawn in trailColor, then the same trail-length bar is
        // redrawn in color and clipped at the value's edge, so the split keeps the trail bar's
        // rounded shape.
        bar(d, p, x, y, w, h, trail, trailColor);
        // cut matches the plain bar's fill edge: x=0, w=52, value 0.25 gives cut = 1 + round(12.5)
        // = 14.
        int cut = x + 1 + Math.round(Maths.clamp(value, 0.0F, 1.0F) * (w - 2));
        // A value that fills nothing leaves the trail colour alone and opens no scissor.
        if (cut > x + 1) {
            d.scissor(x, y, cut, y + h);
            bar(d, p, x, y, w, h, trail, color);
            d.endScissor();
        }
    }

    /** A rarity frame: a tinted fill, a ring and up to four corner pips; colour 0 paints nothing. */
    @Incubating default void rarity(Draw d, Palette p, int x, int y, int w, int h, int pips, int color) {
        if (color == 0) {
            return;
        }
        d.fill(x + 1, y + 1, x + w - 1, y + h - 1, Shapes.alpha(color, 48));
        Shapes.ring(d, x, y, w, h, 0, color);
        // Pips are 2x2 squares at the inner corners, top-left, top-right, bottom-right,
        // bottom-left; counts over 4 draw four, and 0 or below draw none.
        int[] px = {x + 1, x + w - 3, x + w - 3, x + 1};
        int[] py = {y + 1, y + 1, y + h - 3, y + h - 3};
        for (int i = 0; i < Math.min(4, pips); i++) {
            d.fill(px[i], py[i], px[i] + 2, py[i] + 2, color);
        }
    }

    /** A speech-bubble tail, pointing down or up from {@code edgeY} with its tip at {@code tipX}. */
    @Incubating default void tail(Draw d, Palette p, int tipX, int edgeY, int depth, boolean down) {
        int face = FormLook.surface(p);
        int rim = p.frameDark();
        int dir = down ? 1 : -1;
        // Each row narrows by one pixel per side as it steps away from edgeY: depth 3 gives rows
        // 7, 5, 3 and 1 wide. The face fills all but a row's outer pixels, so the one-pixel tip is
        // rim only.
        for (int r = 0; r <= depth; r++) {
            int half = depth - r;
            int ry = edgeY + dir * r;
            d.fill(tipX - half, ry, tipX + half + 1, ry + 1, rim);
            if (half > 0) {
                d.fill(tipX - half + 1, ry, tipX + half, ry + 1, face);
            }
        }
    }

    // ---- slider --------------------------------------------------------------------

    /** A 7x8 knob, in the primary colour or its hover variant when lit. */
    default void knob(Draw d, Palette p, int x, int y, boolean lit) {
        // A one-pixel frameDark rim around a 5x6 face.
        Shapes.rounded(d, x, y, 7, 8, 2, p.frameDark());
        int face = lit ? p.primaryHover() : p.primary();
        Shapes.rounded(d, x + 1, y + 1, 5, 6, 2, face);
        Shapes.bevel(d, x + 1, y + 1, 5, 6, 2, face, Shapes.Relief.RAISED);
    }

    /** Draws a track, {@code w} by {@code h} at {@code (x, y)}, fully rounded. */
    default void track(Draw d, Palette p, int x, int y, int w, int h, int color) {
        // A radius of half the height makes the ends fully round.
        Shapes.rounded(d, x, y, w, h, h / 2, color);
    }

    /** Draws a one-pixel outline around a track. */
    default void trackEdge(Draw d, Palette p, int x, int y, int w, int h, int color) {
        Shapes.band(d, x, y, w, h, h / 2, 1, color);
    }

    /** Draws a groove with its first {@code filled} pixels in the accent (or disabled) ink. */
    default void groove(Draw d, Palette p, int x, int y, int w, int h, int filled, int steps,
                        boolean active) {
        track(d, p, x, y, w, h, p.wellEdge());
        // The filled part uses a fixed radius of 2, not the track's h / 2.
        Shapes.rounded(d, x, y, filled, h, 2, active ? p.accent() : p.disabledText());
    }

    /** Draws an empty groove with the span {@code from..to} filled. */
    default void grooveSpan(Draw d, Palette p, int x, int y, int w, int h,
                            int from, int to, int steps, boolean active) {
        // The groove is drawn empty first; only a non-empty span is laid over it.
        groove(d, p, x, y, w, h, 0, steps, active);
        if (to > from) {
            Shapes.rounded(d, x + from, y, to - from, h, 2, active ? p.accent() : p.disabledText());
        }
    }

    /** Draws a toggle switch's 8x8 knob. */
    default void toggleKnob(Draw d, Palette p, int x, int y, int face, boolean active) {
        Shapes.rounded(d, x, y, 8, 8, 4, face);
        Shapes.bevel(d, x, y, 8, 8, 4, face, active
                ? Shapes.Relief.RAISED : Shapes.Relief.FLAT);
    }

    /**
     * The knob while the cursor is over it; {@code face} is the colour the component
     * computed. The default ignores {@code lit}.
     */
    default void toggleKnob(Draw d, Palette p, int x, int y, int face, boolean active, boolean lit) {
        toggleKnob(d, p, x, y, face, active);
    }

    /** An 18x18 item slot; {@code hovered} lightens it and {@code marked} rings it. */
    default void slot(Draw d, Palette p, int x, int y, boolean hovered, boolean marked) {
        // A palette whose slot colour is 0 is used unchanged; otherwise the well is painted with
        // slotWell's palette.
        well(d, p.slot() == 0 ? p : slotWell(p), x, y, 18, 18, false);
        // The hover wash stays one pixel inside the 18x18 edge.
        if (hovered) d.fill(x + 1, y + 1, x + 17, y + 17, 0x60FFFFFF);
        if (marked) Shapes.ring(d, x, y, 18, 18, 0, p.accent());
    }

    /**
     * The generalised slot: a well at {@code w}x{@code h} from {@code (x, y)}.
     * {@link #slot} is the {@code 18}x{@code 18} case. {@code lit} lightens the well,
     * a span larger than one slot gets an edge ring, and {@code marked} rings it.
     */
    @Incubating default void slotSpan(Draw d, Palette p, int x, int y, int w, int h, boolean lit, boolean marked) {
        well(d, p.slot() == 0 ? p : slotWell(p), x, y, w, h, false);
        if (w > 18 || h > 18) {
            // Drawn before the wash and the marked ring, so the accent ring covers it.
            Shapes.ring(d, x, y, w, h, 0, Shapes.mix(p.wellEdge(), p.text(), 0.5F));
        }
        if (lit) d.fill(x + 1, y + 1, x + w - 1, y + h - 1, 0x60FFFFFF);
        if (marked) {
            Shapes.ring(d, x, y, w, h, 0, p.accent());
        }
    }

    /**
     * A placement footprint: a grid of {@code pitch}-sized cells washed in the link
     * colour, or the bad colour when blocked; cells set in {@code bad} are darker.
     */
    @Incubating default void footprint(Draw d, Palette p, int x, int y, int w, int h, int pitch,
                                       FootprintState state, BitSet bad) {
        boolean blocked = state == FootprintState.BLOCKED;
        int wash = blocked ? p.bad() : p.link();
        // Integer division drops a partial cell at the right or bottom; pitch must be positive,
        // since 0 throws ArithmeticException.
        int cols = w / pitch;
        int rows = h / pitch;
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                int cx = x + c * pitch;
                int cy = y + r * pitch;
                // bad is read row-major, r * cols + c, and only when blocked; a null set darkens
                // nothing.
                boolean dark = blocked && bad != null && bad.get(r * cols + c);
                d.fill(cx, cy, cx + pitch, cy + pitch, Shapes.alpha(wash, dark ? 144 : 80));
                Shapes.ring(d, cx, cy, pitch, pitch, 0, Shapes.alpha(wash, 96));
            }
        }
        // The outer ring spans the full w x h, including any leftover past the last whole cell.
        Shapes.ring(d, x, y, w, h, 0, blocked ? p.bad() : p.text());
    }

    /** A ring in the warning colour around a footprint. */
    @Incubating default void footprintRing(Draw d, Palette p, int x, int y, int w, int h) {
        Shapes.ring(d, x, y, w, h, 0, p.warn());
    }

    /** The palette a slot's well is painted with when the palette sets a slot colour. */
    private static Palette slotWell(Palette p) {
        // Every colour of p is passed into a new Palette, which OfficialPalettes.derive combines
        // with p.
        return OfficialPalettes.derive(p, new Palette(
                p.frame(), p.frameDark(), p.frameLight(),
                p.trim(), p.surface(), p.surfaceEdge(), p.section(), p.slot(),
                p.wellEdge(),
                p.text(), p.textSoft(), p.textFaint(),
                p.raised(), p.raisedHover(), p.raisedText(),
                p.primary(), p.primaryHover(), p.primaryText(),
                p.accent(), p.accentDeep(),
                p.good(), p.warn(), p.bad(),
                p.destructive(), p.destructiveHover(), p.destructiveText(),
                p.track(), p.disabled(), p.disabledText(),
                p.shadow(), p.link(), p.backdrop(), p.line(), p.mark(), p.slot()));
    }

    /** Paints a text field's surface as a {@link #well} in the field palette. */
    default void field(Draw d, Palette p, int x, int y, int w, int h, boolean focused) {
        well(d, FieldInk.palette(p), x, y, w, h, focused);
    }

    default int fieldText(Palette p) {
        return FieldInk.text(p);
    }

    default int fieldHint(Palette p) {
        return FieldInk.hint(p);
    }

    /** Paints the 182x22 hotbar with its nine slots. */
    default void hotbar(Draw d, Palette p, int x, int y) {
        // A frameDark ring, then 2-pixel frame bands along the top, bottom and left.
        Shapes.ring(d, x, y, 182, 22, 0, p.frameDark());
        d.fill(x + 1, y + 1, x + 181, y + 3, p.frame());
        d.fill(x + 1, y + 19, x + 181, y + 21, p.frame());
        d.fill(x + 1, y + 3, x + 3, y + 19, p.frame());
        for (int i = 0; i < 9; i++) {
            // Cells sit on a 20-pixel pitch from x + 3, each a 16x16 well followed by a 4-pixel
            // frame gap.
            int cx = x + 3 + i * 20;
            // The gap is capped at x + 181, so after the last cell, at cx = x + 163, it stops
            // inside the ring instead of reaching x + 183.
            d.fill(cx + 16, y + 3, Math.min(cx + 20, x + 181), y + 19, p.frame());
            // Dark edges go on the top and left of each well, light ones on its right and bottom.
            d.fill(cx, y + 3, cx + 16, y + 4, translucent(p.wellEdge()));
            d.fill(cx, y + 4, cx + 1, y + 19, translucent(p.wellEdge()));
            d.fill(cx + 1, y + 4, cx + 16, y + 19, translucent(p.well()));
            d.fill(cx + 16, y + 3, cx + 17, y + 20, p.frameLight());
            d.fill(cx, y + 19, cx + 16, y + 20, p.frameLight());
        }
        // Drawn after the loop so these light lines lie over the frame bands along the top and
        // left.
        d.fill(x + 1, y + 1, x + 181, y + 2, p.frameLight());
        d.fill(x + 1, y + 2, x + 2, y + 21, p.frameLight());
    }

    /**
     * Keeps the RGB of c and replaces its alpha with 0xBA, whatever it was.
     */
    private static int translucent(int c) { return 0xBA000000 | (c & 0xFFFFFF); }

    default void hotbarSelection(Draw d, Palette p, int x, int y) {
        // One ring around the 18x18 slot and a second just outside it, 20x20.
        Shapes.ring(d, x - 1, y - 1, 20, 20, 0, p.text());
        Shapes.ring(d, x, y, 18, 18, 0, p.text());
    }

    /** Whether this frame draws the game's own widget look; {@code false} by default. */
    default boolean gameWidgets() { return false; }

    /** Whether a selected button keeps its relief; {@code false} by default. */
    @Incubating default boolean selectedKeepsRelief() { return false; }

    /** The chosen segment of a segmented control, drawn as a raised button. */
    @Incubating default void chosenSegment(Draw d, Palette p, int x, int y, int w, int h, int face) {
        // A null role takes the plain raised branch of button.
        button(d, p, x, y, w, h, null, face, Shapes.Relief.RAISED);
    }

    /** The checkbox side for a row of the given height, between 9 and 20. */
    static int checkboxSide(int rowHeight) {
        // Four pixels less than the row, held to 9..20: a row of 20 gives 16, a row of 10 gives 9,
        // a row of 30 gives 20.
        return Maths.clamp(rowHeight - 4, 9, 20);
    }

    /** A two-state checkbox, {@code side} square; {@code on} fills its centre. */
    default void checkbox(Draw d, Palette p, int x, int y, int side, boolean on, boolean lit, boolean active) {
        Shapes.rounded(d, x, y, side, side, 2, lit ? p.text() : p.wellEdge());
        Shapes.rounded(d, x + 1, y + 1, side - 2, side - 2, 1, active ? p.track() : p.disabled());
        if (on) {
            // The mark is inset 30% of the side, rounded: side 16 gives an inset of 5 and a 6x6
            // centre.
            int in = Math.round(side * 0.3F);
            d.fill(x + in, y + in, x + side - in, y + side - in, active ? p.accent() : p.disabledText());
        }
    }

    /** The bar a slider runs in. */
    default void sliderBar(Draw d, Palette p, int x, int y, int w, int h, boolean lit, boolean active) {
        well(d, p, x, y, w, h, lit);
    }

    /** The slider's grip, on a brighter face when lit. */
    default void sliderHandle(Draw d, Palette p, int x, int y, int h, boolean lit) {
        raised(d, p, x, y, 8, h, lit ? p.raisedHover() : p.raised(), Shapes.Relief.RAISED);
    }

    /** One tab, and whether it is selected. */
    default void tab(Draw d, Palette p, int x, int y, int w, int h, boolean selected, boolean lit) {
        // A selected tab asks selectedFace at full or no hover and uses selectedRelief; an
        // unselected one is always RAISED.
        raised(d, p, x, y, w, h, selected ? selectedFace(p, lit ? 1.0F : 0.0F) : lit ? p.raisedHover() : p.raised(),
                selected ? selectedRelief() : Shapes.Relief.RAISED);
    }

    /** A button's height in pixels. */
    default int buttonHeight() { return 20; }

    /** A tab's height for a given base height; the base itself by default. */
    default int tabHeight(int base) { return base; }

    /** How far a tab is inset; none by default. */
    default int tabInset(int h, boolean selected) { return 0; }

    /** The rule under a tab strip; nothing by default. */
    default void tabRule(Draw d, Palette p, int x, int y, int w, int h) {}

    /** A plate with an optional fill and edge; {@code 0} skips either. */
    default void plate(Draw d, Palette p, int x, int y, int w, int h, int fill, int edge) {
        int r = plateCorner(w, h);
        if (fill != 0) Shapes.rounded(d, x, y, w, h, r, fill);
        if (edge != 0) {
            // With no fill and a rounded corner the ring radius grows by one, still at most half
            // the smaller side: corner 3 on an 8x8 plate gives plateCorner 2 and a ring radius of
            // 3.
            Shapes.ring(d, x, y, w, h, fill == 0 && r > 0 ? Math.min(r + 1, Math.min(w, h) / 2) : r, edge);
        }
    }

    /** A band {@code outset} pixels wide around the control bounds. */
    default void ringAround(Draw d, Palette p, int x, int y, int w, int h, int outset, int color) {
        // The radius grows by outset so the band stays concentric with the plate's corners.
        Shapes.band(d, x - outset, y - outset, w + 2 * outset, h + 2 * outset,
                plateCorner(w, h) + outset, outset, color);
    }

    default int buttonCorner() { return 3; }

    /** A panel's edge band, rounded by {@link #corner}. */
    default void panelEdge(Draw d, Palette p, int x, int y, int w, int h, int thickness, int color) {
        Shapes.band(d, x, y, w, h, corner(), thickness, color);
    }

    /** A plate's edge band, rounded by {@link #plateCorner}. */
    default void plateEdge(Draw d, Palette p, int x, int y, int w, int h, int thickness, int color) {
        Shapes.band(d, x, y, w, h, plateCorner(w, h), thickness, color);
    }

    /** The corner radius of a plate: {@link #corner}, at most a third of its smaller side. */
    default int plateCorner(int w, int h) {
        // A 30x6 plate rounds by at most 2, whatever corner() returns.
        return Math.min(corner(), Math.min(w, h) / 3);
    }

    /** A round dot: a swatch, a marker, a status light. */
    default void dot(Draw d, Palette p, int x, int y, int side, int fill, int edge) {
        if (fill != 0) Shapes.rounded(d, x, y, side, side, side / 2, fill);
        if (edge != 0) Shapes.ring(d, x, y, side, side, side / 2, edge);
    }

    /** A transient overlay card - a dropdown list, a popup - with a drop shadow. */
    default void popup(Draw d, Palette p, int x, int y, int w, int h) {
        dropShadow(d, p, x, y, w, h, 2);
        // A translucent surface gets an opaque backing inside the rounded corners
        // so the shadow does not show through the card.
        int surface = p.surface();
        // c is at least 1, so the backing always stays one pixel inside the card edge.
        int c = Math.max(1, corner());
        // Backing is needed only when the surface alpha is not 255, and drawn only when the card
        // is wider and taller than two corners, so no fill gets a negative size.
        if ((surface >>> 24) != 255 && w > 2 * c && h > 2 * c) {
            int solid = surface | 0xFF000000;
            // A centre column plus left and right strips leave the rounded corners uncovered:
            // corner 3 on a 40-wide card puts the centre from x + 3 to x + 37, with 2-pixel strips
            // on each side.
            d.fill(x + c, y + 1, x + w - c, y + h - 1, solid);
            d.fill(x + 1, y + c, x + c, y + h - c, solid);
            d.fill(x + w - c, y + c, x + w - 1, y + h - c, solid);
        }
        // The panel is painted last, over the shadow and the backing.
        panel(d, p, x, y, w, h);
    }

    /** A three-state checkbox; {@code lit} is the cursor above it. */
    default void checkbox(Draw d, Palette p, int x, int y, int side,
                          CheckboxComponent.State state, boolean lit, boolean active) {
        // The game look reuses the two-state box and adds a dash for MIXED.
        if (gameWidgets()) {
            checkbox(d, p, x, y, side, state == CheckboxComponent.State.ON, lit, active);
            if (state == CheckboxComponent.State.MIXED) {
                FormLook.dash(d, x, y, side, active ? p.accent() : p.disabledText());
            }
        } else if (state == CheckboxComponent.State.OFF) {
            if (active) {
                checkbox(d, p, x, y, side, false, lit, true);
                // An unlit active box gets an extra edge plate; an inactive one draws only an
                // edge.
                if (!lit) plate(d, p, x, y, side, side, 0, FormLook.edge(p));
            } else {
                plate(d, p, x, y, side, side, 0, FormLook.disabledFace(p));
            }
        } else {
            int face = !active ? FormLook.disabledFace(p) : lit ? p.primaryHover() : p.primary();
            int ink = active ? p.primaryText() : p.disabledText();
            // The hover edge shows only when lit and active; 0 skips the edge.
            plate(d, p, x, y, side, side, face, lit && active ? FormLook.hoverEdge(p) : 0);
            if (state == CheckboxComponent.State.ON) FormLook.tick(d, x, y, side, ink);
            else FormLook.dash(d, x, y, side, ink);
        }
    }

    /** A radio button, {@code side} wide, drawn from pixel patterns. */
    default void radio(Draw d, Palette p, int x, int y, int side, boolean on, boolean lit, boolean active) {
        // Patterns scale in whole cells of side / 9, never below 1: side 18 gives 2-pixel cells.
        int cell = Math.max(1, side / 9);
        if (on) {
            int face = !active ? FormLook.disabledFace(p) : lit ? p.primaryHover() : p.primary();
            FormLook.pixels(d, FormLook.RADIO_INSIDE, x, y, cell, face);
            FormLook.pixels(d, FormLook.RADIO_RING, x, y, cell,
                    lit && active ? FormLook.hoverEdge(p) : face);
            // The dot is offset two cells in from the corner.
            FormLook.pixels(d, FormLook.RADIO_DOT, x + 2 * cell, y + 2 * cell, cell,
                    active ? p.primaryText() : p.disabledText());
        } else if (active) {
            FormLook.pixels(d, FormLook.RADIO_INSIDE, x, y, cell, p.track());
            FormLook.pixels(d, FormLook.RADIO_RING, x, y, cell, lit ? FormLook.hoverEdge(p) : FormLook.edge(p));
        } else {
            FormLook.pixels(d, FormLook.RADIO_RING, x, y, cell, FormLook.disabledFace(p));
        }
    }

    /** A toast card. */
    default void toast(Draw d, Palette p, int x, int y, int w, int h) {
        panel(d, p, x, y, w, h);
    }

    /** The glyph a masked text field shows per character. */
    @Incubating default String maskGlyph() { return "*"; }

    /** The text style a heading level is drawn in. */
    @Incubating default int headingStyle(Heading level) {
        return level == Heading.SUBSECTION ? 0 : 1;
    }

    /** The colour a heading level is drawn in. */
    @Incubating default int headingInk(Palette p, Heading level) {
        return level == Heading.SUBSECTION ? p.textSoft() : p.text();
    }

    /** The font titles are set in, or {@code null} for the default text. */
    @Incubating default TitleFont titleFont() { return null; }
}
