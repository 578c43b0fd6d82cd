package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.Box;
import dev.jalvatia.minuit.Slide;
import dev.jalvatia.minuit.draw.Draw;
import dev.jalvatia.minuit.draw.Shapes;
import dev.jalvatia.minuit.theme.Palette;
import dev.jalvatia.minuit.theme.Theme;

/**
 * Where a {@linkplain Surface surface} sits: the side it opens from, how it
 * {@linkplain SurfaceAlign aligns} along it, the {@link #gap} off the anchor,
 * and whether to draw the {@link #arrow caret}. It knows nothing about the
 * card inside, which sizes into {@link #maxWidth}/{@link #maxHeight}, and it
 * answers "am I over the anchor?" through {@link #contains}.
 */
final class SurfaceAnchor {

    /**
     * Kept between the card and every edge of the region, and also subtracted from each side's
     * free room.
     */
    private static final int MARGIN = 2;

    /** Depth of the caret, pointing back at the anchor. */
    static final int ARROW_H = 3;

    // How far the caret's base is held off the card's corners.
    private static final int ARROW_W = 5;

    // Contrast a frame colour must reach against the backing to read as an outline.
    private static final double EDGE_CONTRAST = 1.8;

    private final BaseComponent widget;
    private final Box box;
    private final PanelComponent host;

    SurfaceSide side = SurfaceSide.BOTTOM;
    SurfaceAlign align = SurfaceAlign.START;
    int gap = 6;
    /** Keep-inside region; {@code null} = the surface's {@link PanelComponent#bounds}. */
    Box area;
    /** Whether to draw the caret on an open of at least {@link #ARROW_H}. */
    boolean arrow = true;

    /** Set by {@link #place}: the resolved rect and the side actually used. */
    int x;
    int y;
    int w;
    int h;
    SurfaceSide placed = SurfaceSide.BOTTOM;

    /** The caret's along-edge offset from the card's {@link #x}/{@link #y}, or -1 = none. */
    int arrowAt = -1;

    /**
     * When widget is null, every position read comes from box, so at least one of the two must be
     * non-null.
     */
    SurfaceAnchor(BaseComponent widget, Box box, PanelComponent host) {
        this.widget = widget;
        this.box = box;
        this.host = host;
    }

    /** The widget's live rect, so a moving anchor is tracked frame by frame. */
    int left() { return widget != null ? widget.x : box.x(); }

    int top() { return widget != null ? widget.y : box.y(); }

    int width() { return widget != null ? widget.w : box.w(); }

    int height() { return widget != null ? widget.h : box.h(); }

    /** A widget anchor counts only while shown; a box anchor always counts. */
    boolean shown() { return widget == null || widget.visible(); }

    /** The anchor's widget, or {@code null} when anchored to a {@link #box}. */
    BaseComponent widget() { return widget; }

    /** Whether {@code (mx, my)} is over the anchor while it shows. */
    boolean contains(double mx, double my) {
        // The rect is half-open: the right and bottom edges themselves are outside.
        return shown() && mx >= left() && mx < left() + width() && my >= top() && my < top() + height();
    }

    /** The region the surface keeps itself inside. */
    Box areaBox() { return area != null ? area : host.bounds(); }

    // The free room on one side between the anchor and the region's edge on that side.
    private int room(SurfaceSide s, Box a) {
        return switch (s) {
            case TOP    -> top() - a.y() - MARGIN;
            case BOTTOM -> a.bottom() - MARGIN - (top() + height());
            case LEFT   -> left() - a.x() - MARGIN;
            case RIGHT  -> a.right() - MARGIN - (left() + width());
        };
    }

    /** The widest the card may be, so it always fits the region. */
    int maxWidth() { return Math.max(1, areaBox().w() - 2 * MARGIN); }

    /** The tallest the card may be, so it always fits vertically too. */
    int maxHeight() { return Math.max(1, areaBox().h() - 2 * MARGIN); }

    /**
     * Place a {@code cardW} by {@code cardH} card beside the anchor, flipping to the
     * opposite side when the preferred one cannot hold it and has less room, then
     * clamping it inside the region.
     */
    void place(int cardW, int cardH) {
        Box a = areaBox();
        w = Math.min(cardW, maxWidth());
        h = Math.min(cardH, maxHeight());
        // Room needed on the preferred side is the card's depth on that axis plus the gap: for
        // BOTTOM, a card 40 tall with gap 6 needs 46.
        int need = (side.vertical() ? h : w) + gap;
        placed = side;
        // Flips only when the preferred side is short and the opposite side has strictly more
        // room. On a tie it stays, and the clamp below may then push the card over the anchor.
        if (room(side, a) < need && room(side.opposite(), a) > room(side, a)) {
            placed = side.opposite();
        }
        int ax = left(), ay = top(), aw = width(), ah = height();
        switch (placed) {
            case TOP    -> { y = ay - gap - h;  x = along(ax, aw, w); }
            case BOTTOM -> { y = ay + ah + gap; x = along(ax, aw, w); }
            case LEFT   -> { x = ax - gap - w;  y = along(ay, ah, h); }
            case RIGHT  -> { x = ax + aw + gap; y = along(ay, ah, h); }
        }
        // Clamp the whole card back inside the region, margin to each edge.
        x = Math.max(a.x() + MARGIN, Math.min(x, a.right() - MARGIN - w));
        y = Math.max(a.y() + MARGIN, Math.min(y, a.bottom() - MARGIN - h));
        placeArrow(ax, ay, aw, ah);
    }

    // The cross-axis start offset, from the align mode.
    private int along(int start, int length, int size) {
        return switch (align) {
            case START  -> start;
            // Integer division truncates toward zero: a 31-wide card on a 20-wide anchor starts at
            // start - 5.
            case CENTER -> start + (length - size) / 2;
            // Every mode other than START and CENTER lines up the trailing edges.
            default     -> start + length - size;
        };
    }

    // Offer the caret only if the gap is deep enough and the card stays clear of the anchor by the caret's depth.
    private void placeArrow(int ax, int ay, int aw, int ah) {
        arrowAt = -1;
        // A gap shallower than the caret has no room for it.
        if (!arrow || gap < ARROW_H) {
            return;
        }
        boolean clear = switch (placed) {
            // Above the anchor, the card's drop shadow sits between the two, so it counts too.
            case TOP    -> y + h + host.theme().frame().panelShadow() + ARROW_H <= ay;
            case BOTTOM -> y - ARROW_H >= ay + ah;
            case LEFT   -> x + w + ARROW_H <= ax;
            case RIGHT  -> x - ARROW_H >= ax + aw;
        };
        if (!clear) {
            return;
        }
        // Where along the edge the caret's base may sit: the anchor's centre, but off the
        // card's corners.
        int inset = ARROW_W;
        int start = placed.vertical() ? x : y;
        int size  = placed.vertical() ? w : h;
        // The caret base must fall both within the anchor span and within the card span inset by
        // ARROW_W. A card at x=10, w=60 allows 15..65; an anchor at 50, 40 wide gives lo=50,
        // hi=65.
        int lo = Math.max(placed.vertical() ? ax : ay, start + inset);
        int hi = Math.min(placed.vertical() ? ax + aw : ay + ah, start + size - inset);
        if (lo > hi) {
            return;
        }
        int centre = placed.vertical() ? ax + aw / 2 : ay + ah / 2;
        // The hi - 1 keeps the caret inside the half-open span. In the example above, centre 70
        // clamps to 64, so arrowAt is 54.
        arrowAt = Math.max(lo, Math.min(centre, hi - 1)) - start;
    }

    /** Draw the caret at its {@linkplain #place placed} edge, or nothing. */
    void drawArrow(Draw d, Theme t) {
        if (arrowAt < 0) {
            return;
        }
        // The surface's own frame colour, so the caret reads as part of its border.
        int edge = edgeOf(t) | 0xFF000000;
        // Reach across the shadow band so the caret spans it too, not just the card.
        int shadow = t.frame().panelShadow();
        switch (placed) {
            // Each caret points back at the anchor.
            case TOP    -> Shapes.arrow(d, x + arrowAt, y + h + shadow + ARROW_H - 1, ARROW_H, Shapes.Point.DOWN, edge);
            case BOTTOM -> Shapes.arrow(d, x + arrowAt, y - ARROW_H, ARROW_H, Shapes.Point.UP, edge);
            case RIGHT  -> Shapes.arrow(d, x - ARROW_H, y + arrowAt, ARROW_H, Shapes.Point.LEFT, edge);
            case LEFT   -> Shapes.arrow(d, x + w + ARROW_H - 1, y + arrowAt, ARROW_H, Shapes.Point.RIGHT, edge);
        }
    }

    /**
     * The caret's fill: the palette's dark frame colour, or, while that reads too flat
     * against the {@link Palette#surface() surface}, the first sharper one of the frame,
     * surface edge and faint text colours.
     */
    private static int edgeOf(Theme t) {
        Palette p = t.palette();
        int surface = p.surface() | 0xFF000000;
        int best = p.frameDark();
        // Order matters: frameDark is kept if it already reaches EDGE_CONTRAST. Otherwise each
        // later colour replaces it only with strictly higher contrast.
        best = stronger(best, p.frame(), surface);
        best = stronger(best, p.surfaceEdge(), surface);
        return stronger(best, p.textFaint(), surface);
    }

    // `challenger` wins only while the running best is below the bar and the challenger is sharper.
    private static int stronger(int best, int challenger, int surface) {
        // Both colours are made opaque, so only their RGB decides the contrast.
        double have = Shapes.contrast(best | 0xFF000000, surface);
        return have >= EDGE_CONTRAST ? best
             : Shapes.contrast(challenger | 0xFF000000, surface) > have ? challenger : best;
    }

    /** The slide direction a surface placed on this side reveals from. */
    Slide slideFrom() {
        return switch (placed) {
            case TOP    -> Slide.DOWN;
            case BOTTOM -> Slide.UP;
            case LEFT   -> Slide.RIGHT;
            case RIGHT  -> Slide.LEFT;
        };
    }
}
