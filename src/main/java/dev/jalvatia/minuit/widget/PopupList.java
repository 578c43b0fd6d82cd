package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.Box;
import dev.jalvatia.minuit.InputKey;
import dev.jalvatia.minuit.Insets;
import dev.jalvatia.minuit.draw.Draw;
import dev.jalvatia.minuit.theme.FrameStyle;
import dev.jalvatia.minuit.theme.FrameStyles;
import dev.jalvatia.minuit.theme.Palette;
import dev.jalvatia.minuit.theme.Theme;

/**
 * The shared list that opens beside a field: placement, scrolling, wheel and drag, the lit row and the themed
 * draw live here, and each keeper supplies only its rows and keys.
 */
final class PopupList {

    /** Distance kept between the popup and the edges of its area. */
    static final int MARGIN = 2;
    private static final int GAP = MARGIN;
    private static final int TEXT_LEFT = 4;

    final int rowH;
    private final ScrollBar bar = new ScrollBar();
    private final RowLook.HoverFade hover = new RowLook.HoverFade();
    private int count;
    private int lit = -1;
    private boolean above;
    private Insets inset = new Insets(5, 5, 5, 5);
    private FrameStyle frame = FrameStyles.VANILLA;
    int x, y, w, h;

    /** The inset around the row area for a frame style: the style's panel insets plus the gap. */
    static Insets inset(FrameStyle frame) {
        Insets in = frame.panelInsets();
        return new Insets(in.top() + GAP, in.left() + GAP, in.right() + GAP, in.bottom() + GAP);
    }

    PopupList(int rowH) {
        this.rowH = rowH;
    }

    void count(int count) {
        this.count = Math.max(0, count);
        // A lit row past the new count is cleared rather than clamped.
        if (lit >= this.count) lit = -1;
        bar.content(this.count, viewRows());
    }

    int count() {
        return count;
    }

    int lit() {
        return lit;
    }

    void lit(int row) {
        lit = row >= 0 && row < count ? row : -1;
        reveal();
    }

    int offset() {
        return bar.offset();
    }

    void offset(int row) {
        bar.offset(row);
    }

    boolean above() {
        return above;
    }

    /** Clears the side, lit row, scroll and drag when the popup closes. */
    void reset() {
        above = false;
        lit = -1;
        bar.offset(0);
        bar.release();
    }

    /**
     * Places the popup beside a field, switching sides when the current side fits fewer than the wanted rows and
     * the other side fits more, and sizing to the rows. The width is at least {@code minWidth}, overflowing rows
     * scroll, and the window stays inside {@code area}.
     */
    void place(Theme t, int ax, int ay, int aw, int ah, Box area, int width, int minWidth, int maxRows) {
        frame = t.frame();
        inset = inset(frame);
        int top = area.y() + MARGIN;
        int bottom = area.bottom() - MARGIN;
        int roomBelow = bottom - (ay + ah + GAP);
        int roomAbove = ay - GAP - top;
        // At least one row is wanted even for an empty list, so the empty text has room.
        int wanted = Math.max(1, Math.min(maxRows, count));
        // The side persists between calls: the popup stays where it is until that side fits fewer
        // than wanted and the other side fits more. For example, with 8 wanted, 3 fitting below
        // and 6 above, it flips above and shows 6 rows.
        int fitHere = rowsFit(above ? roomAbove : roomBelow);
        int fitThere = rowsFit(above ? roomBelow : roomAbove);
        if (fitHere < wanted && fitThere > fitHere) {
            above = !above;
            fitHere = fitThere;
        }
        // Keeps at least one row even when neither side has room; the clamp below then may overlap
        // the field.
        int rows = Math.max(1, Math.min(wanted, fitHere));
        h = rows * rowH + inset.top() + inset.bottom();
        y = above ? ay - GAP - h : ay + ah + GAP;
        // When the popup is taller than the area, the top edge wins.
        y = Math.max(top, Math.min(y, bottom - h));
        int fitW = Math.max(1, area.w() - MARGIN * 2);
        // Uses the given width, or the field's width when the given width is 0 or less. It is
        // raised to minWidth, but the area's width minus margins caps it, even below minWidth.
        w = Math.min(fitW, Math.max(minWidth, width > 0 ? width : aw));
        // Slides left to stay inside the area; the left margin wins when the popup is wider than
        // the area.
        x = Math.max(area.x() + MARGIN, Math.min(ax, area.right() - MARGIN - w));
        bar.content(count, viewRows());
    }

    private int rowsFit(int room) {
        // For example, 100 pixels of room with insets of 7 and 7 and rows 12 tall gives 86 / 12 =
        // 7 rows.
        return Math.max(0, (room - inset.top() - inset.bottom()) / rowH);
    }

    private int viewY() {
        return y + inset.top();
    }

    private int viewH() {
        return Math.max(0, h - inset.top() - inset.bottom());
    }

    private int viewRows() {
        return viewH() / rowH;
    }

    /** Whether the rows overflow and the scroll bar takes room beside them. */
    private boolean overflows() {
        return bar.max() > 0;
    }

    /** The left edge rows start at. */
    int rowX() {
        return x + inset.left();
    }

    /** The rows' width inside the window, less the scroll bar when the rows overflow. */
    int rowW() {
        return Math.max(0, w - inset.left() - inset.right() - (overflows() ? ScrollBar.room(frame) : 0));
    }

    private int barX() {
        // The scroll bar sits at the inner right edge of the frame's padding.
        return ScrollBar.x(frame, x + w - inset.right());
    }

    boolean contains(double mx, double my) {
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    /** The row under a point, or -1. */
    int rowAt(double mx, double my) {
        if (mx < rowX() || mx >= rowX() + rowW() || my < viewY() || my >= viewY() + viewH()) return -1;
        // Fractional pointer positions are floored before the row division.
        int row = ((int) Math.floor(my) - viewY()) / rowH + bar.offset();
        // The blank space past the last row in the view maps to no row.
        return row < count ? row : -1;
    }

    int rowY(int row) {
        return viewY() + (row - bar.offset()) * rowH;
    }

    boolean pressBar(double mx, double my) {
        return overflows() && bar.press(mx, my, barX(), viewY(), viewH());
    }

    boolean drag(double my) {
        return bar.drag(my);
    }

    boolean release() {
        boolean was = bar.dragging();
        bar.release();
        return was;
    }

    boolean dragging() {
        return bar.dragging();
    }

    boolean wheel(double amount) {
        return bar.wheel(amount, 1);
    }

    /** Steps the lit row with wrap: from nothing, down steps onto the first row and up the last. */
    void move(int by) {
        if (count == 0) return;
        // Wraps both ways. For example, with 5 rows, up from row 0 lands on row 4.
        lit = lit < 0 ? (by > 0 ? 0 : count - 1) : Math.floorMod(lit + by, count);
        reveal();
    }

    /** The keys common to every keeper; {@code false} when the key is not a list key. */
    boolean key(InputKey key) {
        switch (key) {
            case DOWN -> move(1);
            case UP -> move(-1);
            case HOME -> lit(count == 0 ? -1 : 0);
            // With no rows this passes -1, which clears the lit row.
            case END -> lit(count - 1);
            default -> {
                return false;
            }
        }
        return true;
    }

    /** Scrolls the minimum to bring the lit row into view. */
    void reveal() {
        if (lit < 0) return;
        // At least one row, so a zero-height view still scrolls to the lit row.
        int rows = Math.max(1, viewRows());
        // For example, with 5 visible rows, offset 0 and lit row 7, the offset becomes 3 so row 7
        // is the last one shown.
        if (lit < bar.offset()) bar.offset(lit);
        else if (lit >= bar.offset() + rows) bar.offset(lit - rows + 1);
    }

    /**
     * Draws the framed window and, once fully shown, the rows supplied by {@code rows} (or the {@code empty} text)
     * and the scroll bar.
     */
    void draw(Draw d, Theme t, int mx, int my, Rows rows, String empty, float shown) {
        Palette p = t.palette();
        FrameStyle frame = t.frame();
        // Draws on a fresh layer so the popup covers what was drawn before.
        d.nextLayer();
        boolean moving = shown < 1f;
        if (moving) {
            // While opening, reveal the frame from the edge nearest the field.
            int showing = Math.max(1, Math.round(h * Math.max(0f, shown)));
            int clipTop = above ? y + h - showing : y;
            d.scissor(x - MARGIN, clipTop, x + w + MARGIN, clipTop + showing);
        }
        frame.popup(d, p, x, y, w, h);
        if (moving) {
            d.endScissor();
            // The hover fades out while opening, so no row starts lit when the rows appear.
            hover.step(-1);
            return;
        }
        int vx = rowX();
        int vw = rowW();
        // No row hovers while the scroll bar is dragged.
        int hoverRow = bar.dragging() ? -1 : rowAt(mx, my);
        hover.step(hoverRow);
        if (vw > 0 && viewH() > 0) {
            d.scissor(vx, viewY(), vx + vw, viewY() + viewH());
            if (count == 0) {
                d.textFit(empty, vx + TEXT_LEFT, RowLook.textY(viewY(), rowH), Math.max(0, vw - TEXT_LEFT * 2),
                        Ink.soft(p, p.surface()));
            } else {
                int first = bar.offset();
                int last = Math.min(count, first + viewRows());
                for (int row = first; row < last; row++) {
                    int ry = rowY(row);
                    boolean on = row == hoverRow;
                    // The keeper's face for the row, given the hover fade when it is under the pointer.
                    int face = rows.face(p, row, on, on ? hover.fade() : 0f);
                    frame.row(d, p, vx, ry, vw, rowH, face);
                    rows.draw(d, t, row, vx, ry, vw, rowH, face);
                }
            }
            d.endScissor();
        }
        // The bar is highlighted while dragging or when the pointer is inside the popup at or
        // right of the bar's left edge.
        bar.draw(d, t, barX(), viewY(), viewH(), bar.dragging() || mx >= barX() && contains(mx, my));
    }

    /** What a keeper supplies to the shared drawing. */
    interface Rows {
        /** The row's face, used for the row fill and passed on to {@link #draw}. */
        int face(Palette palette, int row, boolean on, float hoverFade);

        void draw(Draw d, Theme t, int row, int x, int y, int w, int rowH, int face);
    }
}
