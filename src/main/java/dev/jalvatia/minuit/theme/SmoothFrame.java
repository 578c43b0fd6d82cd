/*
 * Draws each frame piece for the smooth style as anti-aliased rounded shapes through RoundShapes.
 * Most pieces pick one of three fixed corner radii, while tracks, grooves, knobs and dots size
 * their radius from their own height or side. Several pieces share steps: panel and popup both end
 * with the glass helper, toast draws exactly as popup, and button builds on raised. The class
 * keeps no state. The ring and edge methods draw rounded shapes only for one-pixel widths and hand
 * every other width to the FrameStyle default.
 */
package dev.jalvatia.minuit.theme;

import dev.jalvatia.minuit.Incubating;
import dev.jalvatia.minuit.Insets;
import dev.jalvatia.minuit.draw.Draw;
import dev.jalvatia.minuit.draw.RoundShapes;
import dev.jalvatia.minuit.draw.Shapes;
import dev.jalvatia.minuit.widget.ButtonComponent;
import dev.jalvatia.minuit.widget.FormLook;

/**
 * The anti-aliased frame style: rounded corners, soft shadows and hairline rims. Reports itself
 * through {@link FrameStyle#smooth()}.
 */
@Incubating
public final class SmoothFrame implements FrameStyle {

    // Corner radii for panels, controls and small pieces.
    private static final int PANEL = 6;
    private static final int CONTROL = 4;
    private static final int SMALL = 3;

    @Override
    public boolean smooth() {
        return true;
    }

    @Override
    public int corner() {
        return PANEL;
    }

    @Override
    public Insets panelInsets() {
        return new Insets(4, 4, 4, 5);
    }

    @Override
    public int buttonCorner() {
        return CONTROL;
    }

    @Override
    public void shadow(Draw d, Palette p, int x, int y, int w, int h, int color) {
        // The palette is ignored here: the shadow is a plain rounded fill in the given colour at
        // the panel radius.
        RoundShapes.fill(d, x, y, w, h, PANEL, color);
    }

    @Override
    public void panel(Draw d, Palette p, int x, int y, int w, int h) {
        // The shadow goes first, one pixel lower, so the glass painted over it leaves only a soft
        // rim showing below the panel.
        RoundShapes.shadow(d, x, y + 1, w, h, PANEL, 5f, p.shadow());
        glass(d, p, x, y, w, h, PANEL);
    }

    /** A panel with a deeper shadow over a translucent surface fill. */
    @Override
    public void popup(Draw d, Palette p, int x, int y, int w, int h) {
        // The shadow sits two pixels lower with a larger spread than the panel's, so popups seem
        // to float higher.
        RoundShapes.shadow(d, x, y + 2, w, h, PANEL, 6f, p.shadow());
        // Translucent surface fill beneath the glass layer.
        RoundShapes.fill(d, x, y, w, h, PANEL, Shapes.alpha(p.surface(), 0xD8));
        // The glass gradient is painted over the translucent fill, so the surface colour shows
        // through it.
        glass(d, p, x, y, w, h, PANEL);
    }

    @Override
    public void toast(Draw d, Palette p, int x, int y, int w, int h) {
        popup(d, p, x, y, w, h);
    }

    /** Gradient fill from the light frame colour to the surface, with a two-tone rim. */
    private static void glass(Draw d, Palette p, int x, int y, int w, int h, float r) {
        // Two colours give a fill graded from frameLight to surface and a rim that shifts from
        // surfaceEdge to frame.
        RoundShapes.fill(d, x, y, w, h, r, p.frameLight(), p.surface());
        RoundShapes.ring(d, x, y, w, h, r, p.surfaceEdge(), p.frame());
    }

    @Override
    public void header(Draw d, Palette p, int x, int y, int w, int h) {
        // Drawn exactly as section: the same fill and rim at the control radius.
        RoundShapes.fill(d, x, y, w, h, CONTROL, p.section());
        RoundShapes.ring(d, x, y, w, h, CONTROL, p.wellEdge());
    }

    @Override
    public void section(Draw d, Palette p, int x, int y, int w, int h) {
        RoundShapes.fill(d, x, y, w, h, CONTROL, p.section());
        RoundShapes.ring(d, x, y, w, h, CONTROL, p.wellEdge());
    }

    @Override
    public void well(Draw d, Palette p, int x, int y, int w, int h, boolean focused) {
        // A well without the lit flag draws the same as one that is not hovered.
        well(d, p, x, y, w, h, focused, false);
    }

    @Override
    public void well(Draw d, Palette p, int x, int y, int w, int h, boolean focused, boolean lit) {
        RoundShapes.fill(d, x, y, w, h, SMALL, p.well());
        // Focus takes priority over lit: a well that is both focused and lit gets the accent rim.
        RoundShapes.ring(d, x, y, w, h, SMALL,
                focused ? p.accent() : (lit ? p.surfaceEdge() : p.wellEdge()));
    }

    @Override
    public void raised(Draw d, Palette p, int x, int y, int w, int h, int color, Shapes.Relief relief) {
        // Pressed swaps the gradient so the darker colour is on top; a raised face runs from color
        // at the top to lower(color) at the bottom.
        int bottom = relief == Shapes.Relief.PRESSED ? color : lower(color);
        int top = relief == Shapes.Relief.PRESSED ? lower(color) : color;
        RoundShapes.fill(d, x, y, w, h, CONTROL, top, bottom);
        // A flat relief keeps the gradient fill and skips the rim.
        if (relief != Shapes.Relief.FLAT) {
            // The rim fades to half the wellEdge alpha, for example 255 / 2 = 127.
            RoundShapes.ring(d, x, y, w, h, CONTROL, p.wellEdge(), Shapes.alpha(p.wellEdge(), (p.wellEdge() >>> 24) / 2));
        }
    }

    private static int lower(int color) {
        int a = color >>> 24;
        // A translucent colour is made lighter in alpha, such as 144 becoming 96. An opaque colour
        // is instead mixed with opaque black at 0.15.
        return a < 255 ? Shapes.alpha(color, a * 2 / 3) : Shapes.mix(color, 0xFF000000, 0.15f);
    }

    @Override
    public void button(Draw d, Palette p, int x, int y, int w, int h, ButtonComponent.Role role, int color,
            Shapes.Relief relief) {
        // A secondary button that is not pressed is only an outline with no fill. A pressed one
        // falls through and is drawn raised.
        if (role == ButtonComponent.Role.SECONDARY && relief != Shapes.Relief.PRESSED) {
            RoundShapes.ring(d, x, y, w, h, CONTROL, p.surfaceEdge());
            return;
        }
        raised(d, p, x, y, w, h, color, relief);
        // Hero adds an accent ring on top of the rim that raised already drew.
        if (role == ButtonComponent.Role.HERO) {
            RoundShapes.ring(d, x, y, w, h, CONTROL, p.accent());
        }
    }

    @Override
    public void disabledButton(Draw d, Palette p, int x, int y, int w, int h) {
        RoundShapes.fill(d, x, y, w, h, CONTROL, p.disabled());
        RoundShapes.ring(d, x, y, w, h, CONTROL, p.wellEdge());
    }

    @Override
    public void chosenSegment(Draw d, Palette p, int x, int y, int w, int h, int face) {
        // Only a fill at the control radius, with no rim.
        RoundShapes.fill(d, x, y, w, h, CONTROL, face);
    }

    @Override
    public void iconFrame(Draw d, Palette p, int x, int y, int size) {
        RoundShapes.fill(d, x, y, size, size, SMALL, p.well());
        RoundShapes.ring(d, x, y, size, size, SMALL, p.wellEdge());
    }

    @Override
    public void knob(Draw d, Palette p, int x, int y, boolean lit) {
        // A 7 by 8 shape with radius 3.5 has fully rounded ends. Its shadow, one pixel lower, is
        // drawn first so the knob covers it.
        RoundShapes.shadow(d, x, y + 1, 7, 8, 3.5f, 1.5f, p.shadow());
        RoundShapes.fill(d, x, y, 7, 8, 3.5f, lit ? p.text() : p.textSoft());
    }

    @Override
    public void track(Draw d, Palette p, int x, int y, int w, int h, int color) {
        // A radius of half the height makes pill-shaped ends; for h = 4 the radius is 2.
        RoundShapes.fill(d, x, y, w, h, h / 2f, color);
    }

    @Override
    public void trackEdge(Draw d, Palette p, int x, int y, int w, int h, int color) {
        RoundShapes.ring(d, x, y, w, h, h / 2f, color);
    }

    @Override
    public void toggleKnob(Draw d, Palette p, int x, int y, int face, boolean active) {
        // The knob casts a shadow only while the toggle is active.
        if (active) {
            RoundShapes.shadow(d, x, y + 1, 8, 8, 4f, 1.5f, p.shadow());
        }
        RoundShapes.circle(d, x, y, 8, face);
    }

    @Override
    public void groove(Draw d, Palette p, int x, int y, int w, int h, int filled, int steps, boolean active) {
        track(d, p, x, y, w, h, p.track());
        // filled is a pixel width measured from x; zero or a negative value leaves only the empty
        // track.
        if (filled > 0) {
            RoundShapes.fill(d, x, y, filled, h, h / 2f, active ? p.accent() : p.disabledText());
        }
    }

    @Override
    public void grooveSpan(Draw d, Palette p, int x, int y, int w, int h, int from, int to, int steps, boolean active) {
        track(d, p, x, y, w, h, p.track());
        // from and to are offsets from x, and an empty or reversed span draws nothing over the
        // track.
        if (to > from) {
            RoundShapes.fill(d, x + from, y, to - from, h, h / 2f, active ? p.accent() : p.disabledText());
        }
    }

    @Override
    public void slot(Draw d, Palette p, int x, int y, boolean hovered, boolean marked) {
        // A slot colour of 0 counts as unset and falls back to the well colour.
        RoundShapes.fill(d, x, y, 18, 18, SMALL, p.slot() == 0 ? p.well() : p.slot());
        if (hovered) {
            // The hover wash is inset one pixel inside the 18-pixel slot. The ring drawn after it
            // stays on top.
            RoundShapes.fill(d, x + 1, y + 1, 16, 16, 2f, 0x60FFFFFF);
        }
        RoundShapes.ring(d, x, y, 18, 18, SMALL, marked ? p.accent() : p.wellEdge());
    }

    @Override
    public void checkbox(Draw d, Palette p, int x, int y, int side, boolean on, boolean lit, boolean active) {
        if (on) {
            // When checked, lit only changes the fill while active; an inactive checkbox uses the
            // disabled colours whatever lit is.
            RoundShapes.fill(d, x, y, side, side, SMALL,
                    active ? (lit ? p.primaryHover() : p.primary()) : p.disabled());
            FormLook.tick(d, x, y, side, active ? p.primaryText() : p.disabledText());
        } else {
            RoundShapes.fill(d, x, y, side, side, SMALL, active ? p.well() : p.disabled());
            RoundShapes.ring(d, x, y, side, side, SMALL, lit ? p.surfaceEdge() : p.wellEdge());
        }
    }

    @Override
    public void radio(Draw d, Palette p, int x, int y, int side, boolean on, boolean lit, boolean active) {
        // Inactive wins over every other flag, so a disabled radio is filled with the disabled
        // colour even when on.
        int face = !active ? p.disabled()
                : on ? (lit ? p.primaryHover() : p.primary()) : p.well();
        RoundShapes.circle(d, x, y, side, face);
        if (on) {
            // Inner dot, inset by about 30% of the side and at least two pixels.
            int in = Math.max(2, Math.round(side * 0.3f));
            // For side 10 the inset is 3 and the dot 4 wide. For side 5 the inset rounds 1.5 up to
            // 2, leaving a 1-pixel dot.
            RoundShapes.circle(d, x + in, y + in, side - 2 * in,
                    active ? p.primaryText() : p.disabledText());
        } else {
            // A radius of half the side turns the ring into a circle that matches the face.
            RoundShapes.ring(d, x, y, side, side, side / 2f, lit ? p.surfaceEdge() : p.wellEdge());
        }
    }

    @Override
    public void scroller(Draw d, Palette p, int x, int y, int h, int thumbY, int thumbH, boolean lit) {
        // The track and thumb share one 3-pixel column inset one pixel from x; the thumb is drawn
        // second, over the track.
        RoundShapes.fill(d, x + 1, y, 3, h, 1.5f, p.track());
        RoundShapes.fill(d, x + 1, thumbY, 3, thumbH, 1.5f, lit ? p.textSoft() : p.textFaint());
    }

    @Override
    public void plate(Draw d, Palette p, int x, int y, int w, int h, int fill, int edge) {
        // A fill or edge of 0 means that part is left out.
        int r = plateCorner(w, h);
        if (fill != 0) {
            RoundShapes.fill(d, x, y, w, h, r, fill);
        }
        if (edge != 0) {
            RoundShapes.ring(d, x, y, w, h, r, edge);
        }
    }

    /** The plate's corner radius: at most {@code CONTROL}, never more than half the shorter side. */
    @Override
    public int plateCorner(int w, int h) {
        // For w = 20 and h = 5 this gives min(4, 2) = 2, and for a 3 by 3 plate it gives 1.
        return Math.min(CONTROL, Math.min(w, h) / 2);
    }

    /** A one-pixel outset ring is drawn rounded; other outsets use the default ring. */
    @Override
    public void ringAround(Draw d, Palette p, int x, int y, int w, int h, int outset, int color) {
        if (outset != 1) {
            FrameStyle.super.ringAround(d, p, x, y, w, h, outset, color);
            return;
        }
        // One pixel outside the plate, with a radius one larger than the plate's corner.
        RoundShapes.ring(d, x - 1, y - 1, w + 2, h + 2, plateCorner(w, h) + 1, color);
    }

    @Override
    public void panelEdge(Draw d, Palette p, int x, int y, int w, int h, int thickness, int color) {
        // Thicknesses other than one pixel use the default edge.
        if (thickness != 1) {
            FrameStyle.super.panelEdge(d, p, x, y, w, h, thickness, color);
            return;
        }
        // A one-pixel panel edge uses the panel radius so it lines up with the rounded panel.
        RoundShapes.ring(d, x, y, w, h, PANEL, color);
    }

    @Override
    public void plateEdge(Draw d, Palette p, int x, int y, int w, int h, int thickness, int color) {
        if (thickness != 1) {
            FrameStyle.super.plateEdge(d, p, x, y, w, h, thickness, color);
            return;
        }
        // Uses the same radius as plate, so the edge follows the plate's outline.
        RoundShapes.ring(d, x, y, w, h, plateCorner(w, h), color);
    }

    @Override
    public void dot(Draw d, Palette p, int x, int y, int side, int fill, int edge) {
        // As with plate, a fill or edge of 0 skips that layer.
        if (fill != 0) {
            RoundShapes.circle(d, x, y, side, fill);
        }
        if (edge != 0) {
            RoundShapes.ring(d, x, y, side, side, side / 2f, edge);
        }
    }

    @Override
    public void row(Draw d, Palette p, int x, int y, int w, int h, int face) {
        if (face != 0) {
            // The radius follows the same rule as plateCorner, written out here; a face of 0 draws
            // nothing.
            RoundShapes.fill(d, x, y, w, h, Math.min(CONTROL, Math.min(w, h) / 2), face);
        }
    }
}
