package dev.jalvatia.minuit.theme;

import dev.jalvatia.minuit.Incubating;
import dev.jalvatia.minuit.draw.Draw;
import dev.jalvatia.minuit.draw.Shapes;
import dev.jalvatia.minuit.internal.Maths;
import dev.jalvatia.minuit.widget.ButtonComponent;

/**
 * Orbit surface language as a {@link FrameStyle}: crisp 1px keylines and
 * L-shaped corner brackets, square corners, no panel shadow and no press travel.
 */
@Incubating
public final class OrbitFrame implements FrameStyle {

    /**
     * Package-private: instances are created only from within this package.
     */
    OrbitFrame() {}

    /**
     * The crisp single-pixel keyline around a quad: top and bottom plus the two
     * vertical sides. Nothing is drawn for an empty quad.
     */
    public static void keyline(Draw d, int x, int y, int w, int h, int color) {
        // Fills are end-exclusive, so the quad covers x..x+w-1. A zero or negative size draws
        // nothing.
        if (w <= 0 || h <= 0) return;
        d.fill(x, y, x + w, y + 1, color);                  // top
        // A 1px-tall quad is only the top row. The bottom needs h > 1 so it does not repaint the
        // top.
        if (h > 1) d.fill(x, y + h - 1, x + w, y + h, color); // bottom
        // Sides run only between the top and bottom rows, so they exist from h = 3. For example, a
        // 4x3 quad gets two 4px rows and one side pixel at each end of the middle row.
        if (h > 2) {
            d.fill(x, y + 1, x + 1, y + h - 1, color);      // left
            // Skipped at w = 1, where the right side would land on the left one.
            if (w > 1) d.fill(x + w - 1, y + 1, x + w, y + h - 1, color); // right
        }
    }

    /**
     * L-shaped brackets at every corner: the compact corner language used for
     * sections and page marks. {@code len} is the length along each edge, {@code t}
     * the stroke thickness.
     */
    static void brackets(Draw d, int x, int y, int w, int h, int len, int t, int color) {
        // Arms are capped at half the side so opposite brackets never meet. For example, w = 10
        // with len 8 gives 5px arms.
        int lx = Math.min(len, w / 2);
        int ly = Math.min(len, h / 2);
        // An arm shorter than its own thickness cannot form an L, so nothing is drawn.
        if (lx < t || ly < t) return;
        // horizontal arms
        d.fill(x, y, x + lx, y + t, color);
        d.fill(x + w - lx, y, x + w, y + t, color);
        d.fill(x, y + h - t, x + lx, y + h, color);
        d.fill(x + w - lx, y + h - t, x + w, y + h, color);
        // vertical arms
        d.fill(x, y + t, x + t, y + ly, color);
        d.fill(x + w - t, y + t, x + w, y + ly, color);
        d.fill(x, y + h - ly, x + t, y + h - t, color);
        d.fill(x + w - t, y + h - ly, x + w, y + h - t, color);
    }

    /**
     * The rim color for a face: pressed takes the accent, the palette's preset
     * faces take their paired frame tones, anything else synthesizes one from the
     * face itself.
     */
    private static int edgeOf(Palette p, int face, Shapes.Relief relief) {
        // Checks run in this order and compare exact ARGB values. Pressed wins over everything,
        // and a face that equals several palette roles takes the first match.
        if (relief == Shapes.Relief.PRESSED) return p.accent();
        if (face == p.raised()) return p.frame();
        if (face == p.raisedHover()) return p.frameLight();
        if (face == p.disabled()) return p.surfaceEdge();
        // synthesized rim: the opaque face lightened 45% toward white
        int f = 0xFF000000 | face;
        return Shapes.mix(f, 0xFFFFFFFF, 0.45f);
    }

    /** The held face: a touch deeper while alpha stays caller-owned. */
    private static int held(int face) {
        // The RGB is deepened from an opaque copy, then the caller's alpha byte is put back. A
        // face with alpha 0x80 keeps alpha 0x80.
        int rgb = Shapes.mix(0xFF000000 | face, 0xFF000000, 0.35f) & 0x00FFFFFF;
        return (face & 0xFF000000) | rgb;
    }

    // ---- FrameStyle -----------------------------------------------------------

    @Override
    public int corner() {
        return 0;
    }

    @Override
    public int buttonCorner() {
        return 0;
    }

    @Override
    public int panelShadow() {
        return 0;
    }

    @Override
    public int pressTravel() {
        return 0; // pressed is an inset face change, not a 1px jump
    }

    @Override
    public int pressShiftX() {
        return 0;
    }

    @Override
    public void panel(Draw d, Palette p, int x, int y, int w, int h) {
        // Inset 1 keeps the corner brackets on the inner frame keyline rather than on the dark
        // outer one.
        panel(d, p, x, y, w, h, 1);
    }

    @Override
    public void popup(Draw d, Palette p, int x, int y, int w, int h) {
        // grown by 1px on every side, over a drop shadow
        x -= 1; y -= 1; w += 2; h += 2;
        // With the further 1px growth in panel(), the popup frame ends up 2px outside the given
        // box.
        dropShadow(d, p, x, y, w, h, 2);
        // an opaque face even when the surface color is translucent
        int surface = p.surface();
        // Alpha is read with an unsigned shift (0..255). The opaque underlay keeps the translucent
        // surface fill drawn by panel() from letting what lies behind show through.
        if (surface >>> 24 != 0xFF && w > 2 && h > 2) {
            d.fill(x + 1, y + 1, x + w - 1, y + h - 1, 0xFF000000 | surface);
        }
        panel(d, p, x, y, w, h, 0); // brackets flush with the outer edge
    }

    /** Grown 1px so the hairline frame and bracket corners sit clear of the content. */
    private void panel(Draw d, Palette p, int x, int y, int w, int h, int inset) {
        // Every size test below sees the grown bounds, w + 2 and h + 2.
        x -= 1; y -= 1; w += 2; h += 2;
        // double keyline: a dark outer keyline around an inner frame keyline
        keyline(d, x, y, w, h, p.frameDark());
        keyline(d, x + 1, y + 1, w - 2, h - 2, p.frame());
        // The two keylines take 2px on each side, so the body needs more than 4px to be non-empty.
        if (w > 4 && h > 4) d.fill(x + 2, y + 2, x + w - 2, y + h - 2, p.surface());
        // L-brackets at the four corners
        if (w >= 16 && h >= 16) {
            // Bracket length is a quarter of the shorter side, then clamped with bounds 4 and 8. A
            // 40x30 frame gives 7, while 100x60 gives 15 before the clamp. Strokes thicken to 2px
            // from a 24px shorter side.
            int len = Math.min(w, h) / 4;
            len = Maths.clamp(len, 4, 8);
            brackets(d, x + inset, y + inset, w - 2 * inset, h - 2 * inset,
                    len, Math.min(w, h) >= 24 ? 2 : 1, p.trim());
        }
    }

    @Override
    public void header(Draw d, Palette p, int x, int y, int w, int h) {
        // a hairline rule at the foot: a trim lead and end mark around a
        // surface-edge line; narrow headers get the plain line only
        int row = y + h - 1;
        // The rule is inset 2px at each end and sits on the header's last row.
        int x0 = x + 2;
        int x1 = x + w - 2;
        if (x1 - x0 < 8) {
            d.fill(x0, row, x1, row + 1, p.surfaceEdge());
            return;
        }
        // The lead is a sixth of the span, capped at 12. A 60px span gives 10, and a 120px span
        // gives 12.
        int lead = Math.min(12, (x1 - x0) / 6);
        d.fill(x0, row, x0 + lead, row + 1, p.trim());   // lead segment
        // One-pixel gaps separate the middle line from the lead (at x0 + lead) and from the 3px
        // end mark (at x1 - 4).
        d.fill(x0 + lead + 1, row, x1 - 4, row + 1, p.surfaceEdge());
        d.fill(x1 - 3, row, x1, row + 1, p.trim());      // end mark
    }

    @Override
    public void section(Draw d, Palette p, int x, int y, int w, int h) {
        x -= 1; y -= 1; w += 2; h += 2; // grown like the other frames
        keyline(d, x, y, w, h, p.surfaceEdge());
        if (w > 2 && h > 2) d.fill(x + 1, y + 1, x + w - 1, y + h - 1, p.section());
        // Brackets here have fixed 3px, 1px-thick arms, drawn only on frames of at least 12x12
        // after growth.
        if (w >= 12 && h >= 12) {
            brackets(d, x, y, w, h, 3, 1, p.frame());
        }
    }

    @Override
    public void well(Draw d, Palette p, int x, int y, int w, int h, boolean focused) {
        well(d, p, x, y, w, h, focused, false);
    }

    /**
     * Rim color precedence: focused beats lit, which beats the plain well edge.
     */
    @Override
    public void well(Draw d, Palette p, int x, int y, int w, int h, boolean focused, boolean lit) {
        // a keyline rim around the well face
        keyline(d, x, y, w, h, focused ? p.accent()
                : lit ? p.frameLight() : p.wellEdge());
        if (w > 2 && h > 2) d.fill(x + 1, y + 1, x + w - 1, y + h - 1, p.well());
    }

    @Override
    public void raised(Draw d, Palette p, int x, int y, int w, int h, int color, Shapes.Relief relief) {
        // FLAT is a bare fill with no rim, so edgeOf is never consulted for it.
        if (relief == Shapes.Relief.FLAT) {
            d.fill(x, y, x + w, y + h, color);
            return;
        }
        // a 1px rim around the face, deepened when held down
        int edge = edgeOf(p, color, relief);
        keyline(d, x, y, w, h, edge);
        if (w > 2 && h > 2) {
            // Only a pressed face is deepened. Its rim already took the accent in edgeOf.
            int face = (relief == Shapes.Relief.PRESSED) ? held(color) : color;
            d.fill(x + 1, y + 1, x + w - 1, y + h - 1, face);
        }
    }

    /**
     * HERO and SECONDARY draw their own rim and face, and every other role goes through raised().
     * For SECONDARY at rest, a color exactly equal to raised gets the frame rim and any other
     * color gets frameLight.
     */
    @Override
    public void button(Draw d, Palette p, int x, int y, int w, int h, ButtonComponent.Role role, int color,
            Shapes.Relief relief) {
        boolean pressed = (relief == Shapes.Relief.PRESSED);
        if (role == ButtonComponent.Role.HERO) {
            // accent rim (trim while pressed) around the face
            keyline(d, x, y, w, h, pressed ? p.trim() : p.accent());
            if (w > 2 && h > 2) {
                d.fill(x + 1, y + 1, x + w - 1, y + h - 1, pressed ? held(color) : color);
            }
        } else if (role == ButtonComponent.Role.SECONDARY) {
            // an outlined frame that stays open at rest and only takes the
            // raised fill while pressed
            keyline(d, x, y, w, h, pressed ? p.accent()
                    : (color == p.raised() ? p.frame() : p.frameLight()));
            // At rest the interior is left undrawn, so whatever lies beneath shows through. When
            // pressed, it fills with raised regardless of color.
            if (pressed && w > 2 && h > 2) {
                d.fill(x + 1, y + 1, x + w - 1, y + h - 1, p.raised());
            }
        } else {
            // other roles draw as a plain raised face
            raised(d, p, x, y, w, h, color, relief);
        }
    }

    @Override
    public int selectedFace(Palette p, float hover) {
        // Both ends are forced opaque before hover blends between primary and primaryHover.
        return Shapes.mix(0xFF000000 | p.primary(), 0xFF000000 | p.primaryHover(), hover);
    }

    @Override
    public void iconFrame(Draw d, Palette p, int x, int y, int size) {
        // a frame keyline around a darkened plate
        keyline(d, x, y, size, size, p.frame());
        if (size > 2) {
            d.fill(x + 1, y + 1, x + size - 1, y + size - 1,
                    Shapes.mix(0xFF000000 | p.frameDark(), 0xFF000000, 0.45f));
        }
    }

    // ---- Range gauge ----------------------------------------------------------

    @Override
    public void bar(Draw d, Palette p, int x, int y, int w, int h, float value, int color) {
        // the well: a plain keyline bezel around a quiet trough
        keyline(d, x, y, w, h, p.wellEdge());
        // Below 3px on a side there is no interior, so only the bezel is drawn.
        if (w <= 2 || h <= 2) return;
        int inner = w - 2;
        // value is clamped to 0..1 before scaling. For example, w = 52 gives 50 inner columns, and
        // value 0.5 fills 25, ending at x + 26.
        int filled = Math.round(Maths.clamp(value, 0f, 1f) * inner);
        int end = x + 1 + filled;
        // the fill: calm inside, one bright leading column while not full
        if (filled > 1) d.fill(x + 1, y + 1, end - 1, y + h - 1, color);
        // The leading column is lightened halfway toward white only while the bar is not full. A
        // full bar is one even color.
        if (filled > 0) {
            d.fill(end - 1, y + 1, end, y + h - 1,
                    filled < inner ? Shapes.mix(0xFF000000 | color, 0xFFFFFFFF, 0.5f)
                            : color);
        }
        if (filled < inner) {
            d.fill(end, y + 1, x + w - 1, y + h - 1, p.track());
            // tick notches at tenths across the empty trough, the center one taller
            if (w >= 40 && h >= 5) {
                for (int i = 1; i < 10; i++) {
                    // Ticks are spaced over the whole inner width, so with 50 inner columns they
                    // fall every 5px from x + 1.
                    int tx = x + 1 + Math.round(i * inner / 10f);
                    // Ticks are drawn only strictly past the fill's end, so they never mark the
                    // filled part.
                    if (tx > end) {
                        int ty = y + h - 2 - (i == 5 ? 1 : 0);
                        d.fill(tx, ty, tx + 1, y + h - 1, p.surfaceEdge());
                    }
                }
            }
        }
    }

    // ---- Slider and toggle widgets --------------------------------------------

    @Override
    public void knob(Draw d, Palette p, int x, int y, boolean lit) {
        // a 7x8 primary pad with a center tick, trim-rimmed when lit
        keyline(d, x, y, 7, 8, lit ? p.trim() : p.accent());
        // The knob is a fixed 7x8 whatever the track size. The tick is column x + 3, rows y + 2..y
        // + 5.
        d.fill(x + 1, y + 1, x + 6, y + 7, lit ? p.primaryHover() : p.primary());
        d.fill(x + 3, y + 2, x + 4, y + 6, p.primaryText());
    }

    @Override
    public void track(Draw d, Palette p, int x, int y, int w, int h, int color) {
        // a flat fill; the rim around it belongs to trackEdge()
        d.fill(x, y, x + w, y + h, color);
    }

    @Override
    public void trackEdge(Draw d, Palette p, int x, int y, int w, int h, int color) {
        keyline(d, x, y, w, h, color);
    }

    @Override
    public void toggleKnob(Draw d, Palette p, int x, int y, int face, boolean active) {
        toggleKnob(d, p, x, y, face, active, false);
    }

    @Override
    public void toggleKnob(Draw d, Palette p, int x, int y, int face, boolean active, boolean lit) {
        // an inactive knob is a plain 8x8 face without a rim
        if (!active) {
            d.fill(x, y, x + 8, y + 8, face);
            return;
        }
        keyline(d, x, y, 8, 8, lit ? p.trim() : p.frameLight());
        d.fill(x + 1, y + 1, x + 7, y + 7, face);
    }

    @Override
    public void groove(Draw d, Palette p, int x, int y, int w, int h, int filled, int steps, boolean active) {
        // filled is clamped to 0..w, so an overlong or negative fill still splits the width into
        // filled and empty parts.
        int cut = Maths.clamp(filled, 0, w);
        // the filled part
        if (cut > 0) d.fill(x, y, x + cut, y + h, active ? p.accent() : p.disabledText());
        // the empty trough
        if (cut < w) d.fill(x + cut, y, x + w, y + h, p.wellEdge());
        // step marks only for 3..21 discrete steps spaced at least 4px apart
        if (steps > 2 && steps <= 21 && (w - 1) / (steps - 1) >= 4) {
            // Marks go only at interior steps (k = 1..steps - 2), so both ends stay unmarked. For
            // example, w = 41 with 5 steps gives spacing 10 and marks at x + 10, 20 and 30.
            for (int k = 1; k < steps - 1; k++) {
                int tx = x + Math.round((float) (k * (w - 1)) / (steps - 1));
                // frameDark is forced opaque so the marks stay solid over the trough.
                d.fill(tx, y, tx + 1, y + h, p.frameDark() | 0xFF000000);
            }
        }
    }

    @Override
    public void slot(Draw d, Palette p, int x, int y, boolean hovered, boolean marked) {
        // the slot face, a white frost on hover, then a full accent rim for the
        // marked slot or corner brackets for the rest
        d.fill(x + 1, y + 1, x + 17, y + 17, p.slotFace());
        // The frost is translucent white drawn over the face, so it lightens the face rather than
        // replacing it.
        if (hovered) d.fill(x + 1, y + 1, x + 17, y + 17, 0x60FFFFFF);
        // The face is 16x16 at x + 1 and the rim a 20x20 ring at x - 1, which leaves an unpainted
        // 1px ring between them.
        if (marked) {
            keyline(d, x - 1, y - 1, 20, 20, p.accent());
        } else {
            brackets(d, x - 1, y - 1, 20, 20, 4, 1, hovered ? p.accent() : p.frame());
        }
    }

    @Override
    public void hotbar(Draw d, Palette p, int x, int y) {
        // a panel around nine slots in a row
        panel(d, p, x, y, 182, 22);
        // Slots are 20px apart, so their 20px rims abut: slot i's rim spans x + 1 + 20i to x + 21
        // + 20i. Nine of them fill 180 of the panel's 182px.
        for (int i = 0; i < 9; i++) {
            slot(d, p, x + 2 + i * 20, y + 2, false, false);
        }
    }

    @Override
    public void hotbarSelection(Draw d, Palette p, int x, int y) {
        // a trim border over an opaque dark inner keyline
        keyline(d, x - 2, y - 2, 22, 22, p.trim());
        // The inner ring covers exactly a slot's 20x20 rim footprint, with the 22px trim ring just
        // outside it.
        keyline(d, x - 1, y - 1, 20, 20, p.frameDark() | 0xFF000000);
    }

    @Override
    public void disabledButton(Draw d, Palette p, int x, int y, int w, int h) {
        // a well-edge rim around the disabled face
        keyline(d, x, y, w, h, p.wellEdge());
        d.fill(x + 1, y + 1, x + w - 1, y + h - 1, p.disabled());
    }

    @Override
    public void checkbox(Draw d, Palette p, int x, int y, int side, boolean on, boolean lit, boolean active) {
        keyline(d, x, y, side, side, lit ? p.frameLight() : p.wellEdge());
        d.fill(x + 1, y + 1, x + side - 1, y + side - 1,
                active ? p.well() : p.disabled());
        if (on) {
            // The check inset is 30% of the side, rounded. Side 10 gives inset 3 and a 4x4 mark,
            // and side 9 also gives inset 3 with a 3x3 mark.
            int in = Math.round(side * 0.3f);
            d.fill(x + in, y + in, x + side - in, y + side - in,
                    active ? p.accent() : p.disabledText());
        }
    }

    @Override
    public void scroller(Draw d, Palette p, int x, int y, int h, int thumbY, int thumbH, boolean lit) {
        // a 1px track line above and below a 3px-wide square thumb
        int thumb = lit ? p.textSoft() : p.textFaint();
        // The track line (column x + 2) is drawn only above and below the thumb, so the two never
        // overlap. The thumb spans columns x + 1..x + 3.
        if (thumbY > y) d.fill(x + 2, y, x + 3, thumbY, p.surfaceEdge());
        if (thumbY + thumbH < y + h)
            d.fill(x + 2, thumbY + thumbH, x + 3, y + h, p.surfaceEdge());
        d.fill(x + 1, thumbY, x + 4, thumbY + thumbH, thumb);
    }
}
