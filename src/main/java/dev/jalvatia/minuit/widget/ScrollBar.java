package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.draw.Draw;
import dev.jalvatia.minuit.internal.Maths;
import dev.jalvatia.minuit.theme.FrameStyle;
import dev.jalvatia.minuit.theme.Theme;

/**
 * One vertical scrollbar: the geometry, the wheel, and thumb dragging.
 */
public final class ScrollBar {

    /**
     * Width of a scrollbar.
     */
    static final int WIDTH = 6;

    private static final int MIN_THUMB = 10;

    /**
     * Rows a single wheel tick moves a vertical list.
     */
    static final int WHEEL_ROWS = 1;

    private int total;
    private int view;
    private int offset;

    /** The x of a scrollbar whose area ends at {@code right}, shifted by the frame's scroller gap. */
    public static int x(FrameStyle frame, int right) {
        return right - WIDTH + frame.scrollerGap();
    }

    static int room(FrameStyle frame) {
        return WIDTH + 1 - frame.scrollerGap();
    }

    static int wellX(FrameStyle frame, int x, int w) {
        return x(frame, x + w - 2);
    }

    static int wellRoom(FrameStyle frame) {
        return room(frame) + 1;
    }

    private double grab = -1;
    private int grabOffset;
    private int grabTrack;

    /**
     * Sets the content height and the viewport height, keeping the offset in range.
     */
    void content(int total, int view) {
        this.total = Math.max(0, total);
        this.view = Math.max(0, view);
        // The stored offset is clamped again because the new sizes may shrink the range.
        offset(offset);
    }

    int offset() {
        return offset;
    }

    void offset(int value) {
        offset = Maths.clamp(value, 0, max());
    }

    int max() {
        return Math.max(0, total - view);
    }

    /**
     * Scrolls by wheel ticks; returns whether the offset moved.
     */
    boolean wheel(double amount, int step) {
        int before = offset;
        // A positive amount lowers the offset, so it scrolls toward the top.
        offset(offset - (int) Math.round(amount * step));
        return offset != before;
    }

    /** Thumb length along a track of {@code h}. */
    int thumbLength(int h) {
        // The thumb is in proportion to view / total. A track of 100 with view 50 and total 200
        // gives 25. It is held at MIN_THUMB or more but never longer than the track, and max(1, …)
        // guards a total of 0.
        return Math.min(h, Math.max(ScrollBar.MIN_THUMB, h * view / Math.max(1, total)));
    }

    /** Thumb top along a track of {@code h} starting at {@code y}. */
    int thumbTop(int y, int h) {
        int max = max();
        // The thumb's free travel is shared out by offset / max. With h 100, thumb 25 and offset
        // 75 of max 150, it is y + 37.
        return y + (max == 0 ? 0 : (h - thumbLength(h)) * offset / max);
    }

    boolean overThumb(double mx, double my, int x, int y, int h) {
        int top = thumbTop(y, h);
        return mx >= x && mx < x + ScrollBar.WIDTH && my >= top && my < top + thumbLength(h);
    }

    /**
     * Press on the bar: a press on the track outside the thumb pages one view towards it, and any
     * press on the bar starts a drag. Returns {@code false} when there is nothing to scroll or the
     * press is beside the bar.
     */
    boolean press(double mx, double my, int x, int y, int h) {
        if (max() == 0 || mx < x || mx >= x + ScrollBar.WIDTH) {
            return false;
        }
        int top = thumbTop(y, h);
        if (my < top || my >= top + thumbLength(h)) {
            // A press on the track pages one view toward the press. offset(...) clamps it at the
            // ends.
            offset(offset + (my < top ? -view : view));
        }
        // The drag starts even after paging. Its origin is the paged offset, so later movement is
        // relative to the press point.
        grab = my;
        grabOffset = offset;
        grabTrack = h;
        return true;
    }

    /**
     * Moves the thumb while a drag is active. Returns {@code true} when a drag is active.
     */
    boolean drag(double my) {
        if (grab < 0) {
            return false;
        }
        int travel = grabTrack - thumbLength(grabTrack);
        // There is no travel when the thumb fills the track, which avoids dividing by zero.
        if (travel > 0) {
            // Pixels moved are scaled by max / travel. With travel 75 and max 150, 10 px moves the
            // offset by 20.
            offset(grabOffset + (int) Math.round((my - grab) * max() / travel));
        }
        return true;
    }

    void release() {
        grab = -1;
    }

    boolean dragging() {
        return grab >= 0;
    }

    /**
     * Draws along a track of {@code h} through the theme's {@link FrameStyle#scroller}, lit while
     * hovered or dragged. Nothing is drawn when there is nothing to scroll.
     */
    void draw(Draw d, Theme t, int x, int y, int h, boolean lit) {
        if (max() > 0) {
            t.frame().scroller(d, t.palette(), x, y, h, thumbTop(y, h), thumbLength(h),
                    lit || dragging());
        }
    }
}
