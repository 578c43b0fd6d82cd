package dev.jalvatia.minuit.theme;

import dev.jalvatia.minuit.draw.Draw;
import dev.jalvatia.minuit.draw.RoundShapes;
import dev.jalvatia.minuit.draw.Shapes;

/**
 * How a button row shows its selected segment. {@link #pushed} says which segments sink below the
 * resting line:
 * <ul>
 *   <li>{@link #OVERLAP} - the selected ones (unless the style keeps their relief);</li>
 *   <li>{@link #RAISED_SELECTED} - the unselected ones, so the selected one stands above them;</li>
 *   <li>{@link #SEPARATE} and {@link #LINE} - none.</li>
 * </ul>
 */
public enum PressStyle {
    OVERLAP, RAISED_SELECTED, SEPARATE, LINE;

    /** Does {@code selected} send its segment below the resting line? */
    public boolean pushed(boolean selected) {
        // RAISED_SELECTED sinks only unselected segments and OVERLAP only selected ones; SEPARATE
        // and LINE never sink any.
        return this == RAISED_SELECTED ? !selected : this == OVERLAP && selected;
    }

    /** How far a pushed segment sinks: {@code lip} when the template draws one, else the style's
     *  {@linkplain FrameStyle#pressTravel() press travel}, at least one pixel. */
    public static int sink(FrameStyle style, int lip) {
        // Never below one pixel, so a pushed segment visibly moves even when the style's press
        // travel is zero.
        return lip > 0 ? lip : Math.max(1, style.pressTravel());
    }

    /** How far a pushed segment's face drops from the row's top edge: {@code lip} when the template
     *  draws one, else the style's {@linkplain FrameStyle#pressTravel() press travel}, which may be zero. */
    static int drop(FrameStyle style, int lip) {
        // Unlike sink, this may return zero: it only offsets the selection ring and the shift
        // handed back to callers.
        return lip > 0 ? lip : style.pressTravel();
    }

    /** One segment: the style's raised button with the given face colour, sunk by {@code sunk}. */
    public static void segment(Draw d, Palette p, FrameStyle style,
                               int x, int y, int w, int h, int face, int sunk) {
        style.button(d, p, x, y, w, h, null, face, Shapes.Relief.RAISED, sunk);
    }

    /** The edge colour of a selected segment: the primary colour darkened toward black. */
    public static int selectedEdge(Palette p) {
        return Shapes.mix(p.primary(), 0xFF000000, 0.45f);
    }

    /** A one-pixel outline with the corner pixels left out. */
    static void outline(Draw d, int x, int y, int w, int h, int color) {
        // The four strips skip the corner pixels: for w = 10 the top row covers x + 1 up to x + 9,
        // eight pixels.
        d.fill(x + 1, y, x + w - 1, y + 1, color);
        d.fill(x + 1, y + h - 1, x + w - 1, y + h, color);
        d.fill(x, y + 1, x + 1, y + h - 1, color);
        d.fill(x + w - 1, y + 1, x + w, y + h - 1, color);
    }

    /**
     * Draws a laid-out row of segments. Segments after the first overlap their left neighbour by a
     * pixel, and shared sides are drawn square. Selected segments are marked according to the style.
     *
     * @param xs       the {@code n+1} left edges of each segment plus the row's right edge
     * @param faces    each segment's face colour
     * @param selected which segments are selected
     * @return each segment's downward push, so a caller can drop anything it draws over the row in step
     */
    public int[] row(Draw d, Palette p, FrameStyle style, int[] xs, int y, int h,
                     int[] faces, boolean[] selected) {
        // xs needs n + 1 entries and selected at least n.
        int n = faces.length;
        int lip = style.buttonLip(h);
        int travel = PressStyle.sink(style, lip);
        int drop = PressStyle.drop(style, lip);
        int[] shift = new int[n];
        // Pushed segments first, the rest after, so a neighbour's overlap crosses under the raised ones.
        for (int pass = 0; pass < 2; pass++) {
            for (int i = 0; i < n; i++) {
                // An OVERLAP segment whose style keeps selected relief draws its own chosen look
                // and is never pushed.
                boolean stands = this == OVERLAP && selected[i] && style.selectedKeepsRelief();
                boolean pushed = pushed(selected[i]) && !stands;
                // Pass 0 draws the segments that are not pushed, pass 1 the pushed ones.
                if (pushed != (pass == 1)) continue;
                // Every segment but the first starts a pixel left of its edge: with xs = {0, 20,
                // 40}, segment 1 spans 19 to 40, width 21.
                int x0 = i == 0 ? xs[i] : xs[i] - 1;
                int w = xs[i + 1] - x0;
                int sunk = pushed ? travel : 0;
                int down = pushed ? drop : 0;
                // Bit 1 squares the left side, bit 2 the right; the first segment keeps a rounded
                // left, the last a rounded right, and a lone segment stays fully rounded.
                Shapes.squareSides = (i > 0 ? 1 : 0) | (i < n - 1 ? 2 : 0);
                try {
                    if (stands) {
                        style.chosenSegment(d, p, x0, y, w, h, faces[i]);
                    } else if (selected[i] && style.smooth()) {
                        smoothChosen(d, p, style, x0, y, w, h, faces[i], sunk, i > 0 && selected[i - 1], i < n - 1 && selected[i + 1]);
                    } else {
                        segment(d, p, style, x0, y, w, h, faces[i], sunk);
                    }
                } finally {
                    // squareSides is shared static state; clearing it in finally keeps a failed
                    // draw from squaring everything drawn later.
                    Shapes.squareSides = 0;
                }
                if (stands) {
                    // A standing segment draws its own relief and is not pushed.
                } else if (selected[i] && style.smooth()) {
                    // smoothChosen has already ringed it.
                } else if (selected[i] && style.gameWidgets()) {
                    // Game widgets: a black one-pixel rule round the chosen segment.
                    d.fill(x0, y, x0 + w, y + 1, 0xFF000000); // top
                    d.fill(x0, y + h - 1, x0 + w, y + h, 0xFF000000); // bottom
                    d.fill(x0, y + 1, x0 + 1, y + h - 1, 0xFF000000); // left
                    d.fill(x0 + w - 1, y + 1, x0 + w, y + h - 1, 0xFF000000); // right
                } else if (selected[i] && style.corner() > 0) {
                    // Rounded styles: a ring in the selected edge colour, square at shared sides,
                    // gapped back to the face colour.
                    Shapes.squareSides = (i > 0 ? 1 : 0) | (i < n - 1 ? 2 : 0);
                    // The ring radius is capped at 3 whatever the style's corner.
                    int r = Math.min(3, style.corner());
                    // Offset by the drop so the ring hugs the sunk face rather than the row's top
                    // edge.
                    Shapes.ring(d, x0, y + down, w, h - down, r, PressStyle.selectedEdge(p));
                    Shapes.ringGap(d, x0, y + down, w, h - down, r, faces[i]);
                    Shapes.squareSides = 0;
                } else if (selected[i]) {
                    PressStyle.outline(d, x0, y + down, w, h - down, PressStyle.selectedEdge(p));
                }
                // Pushed segments report the drop; standing and raised ones report 0.
                shift[i] = down;
            }
        }
        return shift;
    }

    /// A chosen segment in a smooth style: its face and ring are drawn reaching past the joint into
    /// any selected neighbour and clipped to this segment, so a run of chosen segments reads as one
    /// rounded shape.
    private static void smoothChosen(Draw d, Palette p, FrameStyle style, int x, int y, int w, int h, int face, int sunk, boolean joinLeft, boolean joinRight) {
        // Stretching past the joint by the corner plus two pixels puts the rounded ends outside
        // the clip, so a joined side is cut straight.
        int reach = style.buttonCorner() + 2;
        int x0 = joinLeft ? x - reach : x, x1 = joinRight ? x + w + reach : x + w;
        d.scissor(x, y, x + w, y + h);
        segment(d, p, style, x0, y, x1 - x0, h, face, sunk);
        int ring = PressStyle.selectedEdge(p);
        RoundShapes.ring(d, x0, y, x1 - x0, h, style.buttonCorner(), ring);
        d.endScissor();
    }

    /** The height of a pushed segment's face in a row of height {@code h}. */
    public static int faceHeight(FrameStyle style, int h) {
        int lip = style.buttonLip(h);
        // With no lip and kept relief the face fills the row; otherwise it loses the drop, e.g. h
        // = 20 and press travel 2 give 18.
        return lip == 0 && style.selectedKeepsRelief() ? h : h - PressStyle.drop(style, lip);
    }
}
