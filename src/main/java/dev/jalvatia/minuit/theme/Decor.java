package dev.jalvatia.minuit.theme;

import dev.jalvatia.minuit.Box;
import dev.jalvatia.minuit.Incubating;
import dev.jalvatia.minuit.Insets;
import dev.jalvatia.minuit.draw.Draw;
import dev.jalvatia.minuit.draw.Picture;

/**
 * A picture drawn decoratively under or over an element of a component. The sprite covers
 * the element's bounds grown by an {@link #outset(Insets) outset}, or, once {@link #at}
 * is set, a fixed-size rectangle anchored within those bounds; {@link #offset} then
 * nudges it by a pixel offset.
 */
@Incubating
public final class Decor {

    private final Picture picture;
    private final boolean over;
    private final Insets outset;
    private final boolean anchored;
    private final float anchorX;
    private final float anchorY;
    private final int w;
    private final int h;
    private final int dx;
    private final int dy;

    private Decor(Picture picture, boolean over, Insets outset, boolean anchored, float anchorX, float anchorY,
                  int w, int h, int dx, int dy) {
        this.picture = picture;
        this.over = over;
        this.outset = outset;
        this.anchored = anchored;
        this.anchorX = anchorX;
        this.anchorY = anchorY;
        this.w = w;
        this.h = h;
        this.dx = dx;
        this.dy = dy;
    }

    /** A sprite drawn beneath the component. */
    public static Decor under(Picture picture) {
        // w and h stay 0 here. They only take effect once at() sets anchored.
        return new Decor(picture, false, Insets.NONE, false, 0, 0, 0, 0, 0, 0);
    }

    /** A sprite drawn over the component. */
    public static Decor over(Picture picture) {
        return new Decor(picture, true, Insets.NONE, false, 0, 0, 0, 0, 0, 0);
    }

    /** Let the sprite reach this far past the element on every side. */
    public Decor outset(int px) {
        return outset(new Insets(px, px, px, px));
    }

    /** Let the sprite reach past the element by these edges; null means none. */
    public Decor outset(Insets edges) {
        // Each builder returns a new Decor and leaves this one unchanged, so a shared Decor can be
        // derived from safely.
        return new Decor(picture, over, edges == null ? Insets.NONE : edges, anchored, anchorX, anchorY, w, h, dx, dy);
    }

    /**
     * Place and size the sprite: a {@code w}x{@code h} rectangle whose position is {@code
     * anchorX}/{@code anchorY} across the element's slack - 0f lays the sprite's near edge
     * against the element's near edge, 1f its far edge, 0.5f centers it.
     */
    public Decor at(float anchorX, float anchorY, int w, int h) {
        return new Decor(picture, over, outset, true, anchorX, anchorY, w, h, dx, dy);
    }

    /** Nudge the placed sprite by a pixel offset. */
    public Decor offset(int dx, int dy) {
        return new Decor(picture, over, outset, anchored, anchorX, anchorY, w, h, dx, dy);
    }

    public Picture picture() {
        return picture;
    }

    public boolean isOver() {
        return over;
    }

    /** The bounds the sprite occupies for an element at this box, outset included. */
    public Box placed(int x, int y, int w, int h) {
        // The outset grows the element's bounds before anything else. For an element at x=10, w=50
        // with a left and right outset of 4, this gives bx=6 and bw=58.
        int bx = x - outset.left();
        int by = y - outset.top();
        int bw = w + outset.left() + outset.right();
        int bh = h + outset.top() + outset.bottom();
        if (anchored) {
            // When anchored, the slack is the grown width minus the sprite width, scaled by the
            // anchor. With bw=100, a sprite 20 wide and anchorX 0.5, bx moves by round(80*0.5)=40.
            // If the sprite is larger than the bounds, the slack is negative and the sprite
            // overhangs.
            bx += Math.round((bw - this.w) * anchorX);
            by += Math.round((bh - this.h) * anchorY);
            bw = this.w;
            bh = this.h;
        }
        // The offset is added last, so it nudges the sprite in both the outset and the anchored
        // modes.
        return new Box("decor", bx + dx, by + dy, bw, bh);
    }

    /** Paint the sprite for an element at the bounds {@code x},{@code y},{@code w},{@code h}; nothing without a picture. */
    public void draw(Draw d, int x, int y, int w, int h) {
        if (picture == null) {
            return;
        }
        Box b = placed(x, y, w, h);
        picture.fill(d, b.x(), b.y(), b.w(), b.h(), -1);
    }
}
