/*
 * An immutable named rectangle whose operations return new boxes. Right and bottom edges are
 * exclusive, so boxes that touch do not overlap.
 */
package dev.jalvatia.minuit;

/** A named rectangle in GUI pixels: x and y are the top-left corner, w and h the size. */
public record Box(String name, int x, int y, int w, int h) {
    public int right() {
        return x + w;
    }

    public int bottom() {
        return y + h;
    }

    /** Whether a point falls inside; half-open, so x 10, w 40 takes 10 up to but not including 50. */
    public boolean contains(double px, double py) {
        return px >= x && px < x + w && py >= y && py < y + h;
    }

    /** Whether the other box lies wholly inside this one. */
    public boolean contains(Box other) {
        return other.x >= x && other.y >= y && other.right() <= right() && other.bottom() <= bottom();
    }

    /** Whether the two boxes share any area. */
    public boolean intersects(Box other) {
        // Comparisons are strict: x 0 w 10 and x 10 w 5 only share an edge and do not intersect.
        return other.x < right() && x < other.right() && other.y < bottom() && y < other.bottom();
    }

    /** The same box moved by dx, dy, under the same name. */
    public Box offset(int dx, int dy) {
        return new Box(name, x + dx, y + dy, w, h);
    }

    public Box named(String newName) {
        return new Box(newName, x, y, w, h);
    }

    /**
     * Splits the box into n columns with gap pixels between them. Pixels left over after an even
     * split go one each to the first columns, so the columns always fill the box exactly.
     */
    public Box[] columns(int n, int gap) {
        Box[] cells = new Box[Math.max(0, n)];
        if (n <= 0) return cells;
        // When the gaps are wider than the box, room clamps to 0 and every column is 0 wide.
        int room = Math.max(0, w - gap * (n - 1));
        int each = room / n;
        // For w 101, n 3, gap 5: room is 91, each 30 and extra 1. That gives widths 31, 30 and 30
        // at x, x+36 and x+71, ending exactly at x+101.
        int extra = room % n;
        int cx = x;
        for (int i = 0; i < n; i++) {
            int cw = each + (i < extra ? 1 : 0);
            cells[i] = new Box(name, cx, y, cw, h);
            cx += cw + gap;
        }
        return cells;
    }

    /** Where this box lands when its owner is drawn at ox, oy with the given scale. */
    public Box drawnAt(float ox, float oy, float scale) {
        // Each value rounds on its own, so a scaled right edge may be a pixel off the rounded sum
        // of x and w.
        return new Box(name, Math.round(ox + x * scale), Math.round(oy + y * scale),
                Math.round(w * scale), Math.round(h * scale));
    }
}
