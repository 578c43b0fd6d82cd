// Stand-in for the game (client GUI): an axis-aligned rectangle in GUI pixels.
package net.minecraft.client.gui.navigation;

import org.joml.Matrix3x2f;
import org.joml.Vector2f;

public record ScreenRectangle(int x, int y, int width, int height) {
    public static ScreenRectangle empty() {
        return new ScreenRectangle(0, 0, 0, 0);
    }

    public int left() { return x; }
    public int top() { return y; }
    public int right() { return x + width; }
    public int bottom() { return y + height; }

    public boolean containsPoint(int px, int py) {
        return px >= x && px < right() && py >= y && py < bottom();
    }

    /** The overlap, or null when the two do not overlap. */
    public ScreenRectangle intersection(ScreenRectangle other) {
        int l = Math.max(left(), other.left());
        int t = Math.max(top(), other.top());
        int r = Math.min(right(), other.right());
        int b = Math.min(bottom(), other.bottom());
        return l < r && t < b ? new ScreenRectangle(l, t, r - l, b - t) : null;
    }

    /** The bounds of this rectangle's corners under the matrix. */
    public ScreenRectangle transformMaxBounds(Matrix3x2f pose) {
        float[] xs = new float[4];
        float[] ys = new float[4];
        int i = 0;
        for (int cx : new int[] {left(), right()}) {
            for (int cy : new int[] {top(), bottom()}) {
                Vector2f p = pose.transformPosition(new Vector2f(cx, cy));
                xs[i] = p.x;
                ys[i++] = p.y;
            }
        }
        float l = Math.min(Math.min(xs[0], xs[1]), Math.min(xs[2], xs[3]));
        float r = Math.max(Math.max(xs[0], xs[1]), Math.max(xs[2], xs[3]));
        float t = Math.min(Math.min(ys[0], ys[1]), Math.min(ys[2], ys[3]));
        float b = Math.max(Math.max(ys[0], ys[1]), Math.max(ys[2], ys[3]));
        int il = (int) Math.floor(l);
        int it = (int) Math.floor(t);
        return new ScreenRectangle(il, it, (int) Math.ceil(r) - il, (int) Math.ceil(b) - it);
    }
}
