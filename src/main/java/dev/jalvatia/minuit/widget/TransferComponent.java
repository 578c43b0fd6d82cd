/*
 * Splits a deduplicated item list into two checkbox panes, left for unchosen and right for chosen,
 * according to the chosen collection given at construction. The centre buttons call move, which
 * carries the checked items of one pane to the other, re-sorts the target by the first-seen order,
 * clears the source's checks and reports the new chosen list to onChange. layout runs at the start
 * of render, stops and mouseClicked, so pane bounds, button positions and button enablement always
 * follow the current size and check state. Input and drawing fan out to the four parts in the
 * order left, toRight, toLeft, right; Pane adds scrolling and a keyboard cursor.
 */
package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.Box;
import dev.jalvatia.minuit.InputKey;
import dev.jalvatia.minuit.Words;
import dev.jalvatia.minuit.draw.Draw;
import dev.jalvatia.minuit.draw.Icon;
import dev.jalvatia.minuit.draw.TextMeasure;
import dev.jalvatia.minuit.theme.FrameStyle;
import dev.jalvatia.minuit.theme.FrameStyles;
import dev.jalvatia.minuit.theme.Palette;
import dev.jalvatia.minuit.theme.Theme;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * An ordered dual-list picker: every item sits in exactly one of two panes, a click checks or unchecks it,
 * and the centre buttons carry the checked items to the other side.
 *
 * <p>Checking is pane-scoped. Only the checked items move when a button is pressed, and they keep the
 * order the list was given in. The two panes are plain scrolling checkbox lists; this widget only wires
 * them together and lays them out.
 */
public class TransferComponent<T> extends BaseComponent {

    /** Height of every row of both panes. */
    public static final int ROW = 13;

    /** Height of the pane captions. */
    public static final int HEADER = 12;

    /**
     * MIDDLE is the centre column: the button plus 4 pixels on each side. For w = 200, each pane
     * is (200 - 24) / 2 = 88 pixels wide.
     */
    private static final int BUTTON = 16;
    private static final int MIDDLE = BUTTON + 8;
    private static final int PAD = 3;

    private final List<T> order;            // the given order, which a moved item returns to
    private final Function<T, String> name;
    private final Consumer<List<T>> onChange;

    private final TransferComponent<T>.Pane left = new Pane();
    private final TransferComponent<T>.Pane right = new Pane();
    private final ButtonComponent toRight;
    private final ButtonComponent toLeft;

    private String leftTitle = "";
    private String rightTitle = "";
    private String emptyText;
    private String rightTip;
    private String leftTip;

    public TransferComponent(Box box, List<T> items, Collection<T> chosen, Function<T, String> name,
            Consumer<List<T>> onChange) {
        super(box);
        // LinkedHashSet keeps the first occurrence in place, so [a, b, a] becomes [a, b], and each
        // item lands in exactly one pane.
        this.order = new ArrayList<>(new LinkedHashSet<>(items));   // a later duplicate cannot move an item
        // Falling back to a no-op onChange lets move call it without a null check.
        this.name = name != null ? name : String::valueOf;
        this.onChange = onChange != null ? onChange : list -> { };

        // Chosen entries missing from items are ignored, because only order is walked; a null
        // chosen starts every item in the left pane.
        Set<T> start = chosen == null ? Set.of() : new HashSet<>(chosen);
        for (T item : order) {
            (start.contains(item) ? right : left).items.add(item);
        }
        // Both buttons start at the origin; layout moves them each time it runs.
        this.toRight = new ButtonComponent(new Box("toRight", 0, 0, BUTTON, BUTTON), "",
                () -> move(left, right)).icon(Icon.NEXT);
        this.toLeft = new ButtonComponent(new Box("toLeft", 0, 0, BUTTON, BUTTON), "",
                () -> move(right, left)).icon(Icon.PREV);
    }

    /** Captions drawn over the two panes. Empty by default. */
    public TransferComponent<T> titles(String left, String right) {
        this.leftTitle = left == null ? "" : left;
        this.rightTitle = right == null ? "" : right;
        return this;
    }

    /** Text shown inside an empty pane. */
    public TransferComponent<T> emptyText(String text) {
        this.emptyText = text;
        return this;
    }

    /** Tooltips for the two centre buttons: {@code toRight} carries checked left items to the right pane. */
    public TransferComponent<T> buttonTips(String moveRight, String moveLeft) {
        this.rightTip = moveRight;
        this.leftTip = moveLeft;
        return this;
    }

    @Override
    public TransferComponent<T> active(boolean active) {
        super.active(active);
        return this;
    }

    /** The chosen items, in the order the original list gave them. */
    public List<T> chosen() {
        // List.copyOf returns an unmodifiable snapshot, so callers cannot change the pane contents
        // through it.
        return List.copyOf(right.items);
    }

    /** The unchosen items, in the order the original list gave them. */
    public List<T> available() {
        return List.copyOf(left.items);
    }

    /** Set whether one item is checked, wherever it sits. A no-op for an item not in this widget. */
    public TransferComponent<T> check(T item, boolean on) {
        // Checks are held per pane, so only the pane that holds the item is touched.
        Pane pane = left.items.contains(item) ? left : right.items.contains(item) ? right : null;
        if (pane != null) {
            if (on) pane.checked.add(item); else pane.checked.remove(item);
        }
        return this;
    }

    @Override
    void words(Words w) {
        toRight.tooltip(text(rightTip, w, "minuit.transfer.right", "Move the checked ones right"));
        toLeft.tooltip(text(leftTip, w, "minuit.transfer.left", "Move the checked ones left"));
    }

    /**
     * Returning early when nothing is checked means onChange fires only when items really move.
     */
    private void move(Pane from, Pane to) {
        if (from.checked.isEmpty()) return;
        List<T> moving = new ArrayList<>();
        for (T item : from.items) {
            if (from.checked.contains(item)) moving.add(item);
        }
        // Every checked item in the source moves, so its whole check set can be cleared; checks
        // already in the target pane are kept.
        from.items.removeAll(moving);
        from.checked.clear();
        to.items.addAll(moving);
        // Sorting by first-seen index restores the given order: with order [a, b, c, d], right [b]
        // and a, c moving, right becomes [a, b, c].
        to.items.sort((a, b) -> Integer.compare(order.indexOf(a), order.indexOf(b)));
        // The source shrank, so its keyboard cursor may point past its last row.
        from.clampCursor();
        onChange.accept(chosen());
    }

    private void layout() {
        // Worked at w = 200, h = 100: panes are 88 by 88, the right pane starts at x + 112 and the
        // buttons at x + 92. With mid = y + 56, toRight's top is y + 38 and toLeft's is y + 58, 4
        // pixels apart. Placing the right pane from the right edge puts an odd spare pixel in the
        // middle.
        int paneW = (w - MIDDLE) / 2;
        int paneH = h - HEADER;
        left.place(x, y + HEADER, paneW, paneH);
        right.place(x + w - paneW, y + HEADER, paneW, paneH);
        int bx = x + paneW + 4;
        int mid = y + HEADER + paneH / 2;
        toRight.x = bx;
        toRight.y = mid - BUTTON - 2;
        toLeft.x = bx;
        toLeft.y = mid + 2;
        // A button is enabled only while its source pane has a check.
        toRight.active(active() && !left.checked.isEmpty());
        toLeft.active(active() && !right.checked.isEmpty());
        left.active(active());
        right.active(active());
    }

    /** Panes outside, buttons inside - the focus ring order is reading order. */
    private List<BaseComponent> parts() {
        // This order sets the focus ring, the drawing order and which part sees input first.
        return List.of(left, toRight, toLeft, right);
    }

    @Override
    protected void render(Draw d, Theme theme, int mx, int my, boolean hovered) {
        layout();
        Palette p = theme.palette();
        header(d, p, left, leftTitle);
        header(d, p, right, rightTitle);
        for (BaseComponent c : parts()) c.draw(d, theme, mx, my, delta);
    }

    private void header(Draw d, Palette p, Pane pane, String title) {
        // The count reads checked over total, for example "2/5", and is right-aligned. The title's
        // width limit subtracts the count's width, so the two cannot overlap.
        String count = pane.checked.size() + "/" + pane.items.size();
        int countW = TextMeasure.width(count) - 1;
        int ink = active() ? p.text() : p.disabledText();
        int soft = active() ? FormLook.soft(p) : p.disabledText();
        int textY = y + 1;
        d.textFit(title, pane.x + PAD - 2, textY, pane.w - 2 * PAD - countW, ink);
        d.text(count, pane.x + pane.w - countW - 1, textY, soft);
    }

    @Override
    public List<BaseComponent> stops() {
        // Laying out first makes the buttons' active state current before their stops are
        // gathered; an inactive widget offers no stops.
        layout();
        List<BaseComponent> out = new ArrayList<>();
        if (!active()) return out;
        for (BaseComponent c : parts()) {
            if (c.visible() && c.active()) out.addAll(c.stops());
        }
        return out;
    }

    @Override
    public List<String> tooltipAt(double mx, double my) {
        // The first part that returns tooltip lines wins; otherwise the base tooltip is used.
        for (BaseComponent c : parts()) {
            List<String> lines = c.tooltipAt(mx, my);
            if (lines != null) return lines;
        }
        return super.tooltipAt(mx, my);
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // Layout runs before dispatch so hit tests use current positions; the first part that
        // consumes the click ends the loop.
        if (!active() || !isOver(mx, my)) return false;
        layout();
        for (BaseComponent c : parts()) {
            if (c.mouseClicked(mx, my, button)) return true;
        }
        return false;
    }

    @Override
    public boolean mouseReleased(double mx, double my, int button) {
        boolean any = false;
        // The non-short-circuit |= delivers the release to every part, so a scrollbar drag ends in
        // both panes.
        for (BaseComponent c : parts()) any |= c.mouseReleased(mx, my, button);
        return any;
    }

    @Override
    public boolean mouseDragged(double mx, double my, int button, double dx, double dy) {
        return left.mouseDragged(mx, my, button, dx, dy) || right.mouseDragged(mx, my, button, dx, dy);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double amount) {
        return left.mouseScrolled(mx, my, amount) || right.mouseScrolled(mx, my, amount);
    }

    /* ---------------------------------------------------------------------- */

    /** One scrolling checkbox list. */
    private final class Pane extends BaseComponent {
        /**
         * items stays in first-seen order, and checked only ever holds members of this pane's
         * items.
         */
        final List<T> items = new ArrayList<>();
        final Set<T> checked = new HashSet<>();
        private final ScrollBar bar = new ScrollBar();
        private final HoverGlows<T> glows = new HoverGlows<>();
        private FrameStyle frame = FrameStyles.SOFT;
        /**
         * -1 means no keyboard cursor; focusedByKeys reads that, and clampCursor puts it back to
         * -1 once the pane is empty.
         */
        private int cursor = -1;

        Pane() {
            super(0, 0, 0, 0);
        }

        void place(int x, int y, int w, int h) {
            this.x = x;
            this.y = y;
            this.w = w;
            this.h = h;
            // The scroll range is all rows (items times ROW) measured against the inner height.
            bar.content(items.size() * ROW, inner());
        }

        private int inner() {
            // Leaves 2 pixels of frame at top and bottom, never below zero.
            return Math.max(0, h - 4);
        }

        private int barX() {
            return ScrollBar.wellX(frame, x, w);
        }

        private int rowW() {
            // The scrollbar's room is taken from the rows only when the content actually scrolls.
            return w - 4 - (bar.max() > 0 ? ScrollBar.room(frame) : 0);
        }

        /** The row under {@code (mx, my)}, or {@code -1}. */
        int indexAt(double mx, double my) {
            if (!isOver(mx, my)) return -1;
            if (bar.max() > 0 && mx >= barX()) return -1;
            // Example with y = 100, offset 26 and my = 120: (120 - 100 - 2 + 26) / 13 = 3.38, so
            // row 3. floor makes points above the first row negative, and those are rejected.
            int index = (int) Math.floor((my - y - 2.0 + bar.offset()) / (double) ROW);
            return index >= 0 && index < items.size() ? index : -1;
        }

        void clampCursor() {
            if (cursor >= items.size()) cursor = items.size() - 1;
        }

        private void reveal(int index) {
            // Scrolls by the least amount needed: with inner 84 and offset 0, row 7 has top 91 and
            // bottom 104, so the offset becomes 20.
            int top = index * ROW;
            if (top < bar.offset()) bar.offset(top);
            else if (top + ROW > bar.offset() + inner()) bar.offset(top + ROW - inner());
        }

        private void toggle(int index) {
            T item = items.get(index);
            // remove returns false when the item was absent, so one lookup decides whether to
            // uncheck or check.
            if (!checked.remove(item)) checked.add(item);
            click();
        }

        @Override
        protected void render(Draw d, Theme theme, int mx, int my, boolean hovered) {
            Palette p = theme.palette();
            frame = theme.frame();
            // Content is re-synced on every draw because items may change between place calls.
            bar.content(items.size() * ROW, inner());
            frame.well(d, p, x, y, w, h, false);
            if (items.isEmpty()) {
                RowLook.drawEmpty(d, p, TransferComponent.this.emptyText, active(), x, y, w, h);
                return;
            }

            int hoverIndex = active() && hovered ? indexAt(mx, my) : -1;
            glows.frame(clock().getAsLong());
            int side = FrameStyle.checkboxSide(ROW);
            int scroll = bar.offset();
            int ink = RowLook.ink(p, p.well(), false, active());
            d.scissor(x + 1, y + 1, x + w - 1, y + h - 1);
            // Starts at the first row that is at least partly scrolled into view and stops at the
            // first row whose top reaches the bottom edge.
            for (int i = scroll / ROW; i < items.size(); i++) {
                int ry = y + 2 + i * ROW - scroll;
                if (ry >= y + h - 1) break;
                T item = items.get(i);
                // Both the hovered row and the keyboard cursor row glow.
                boolean on = i == hoverIndex || (i == cursor && focusedByKeys());
                float glow = glows.of(item, on);
                if (glow > 0f && active()) {
                    frame.row(d, p, x + 2, ry, rowW(), ROW, RowLook.tint(p, glow));
                }

                // A row for which textCut is true keeps its glow but gets no checkbox or label.
                if (RowLook.textCut(ry, ROW, y + 2, inner())) continue;
                boolean ticked = checked.contains(item);
                frame.checkbox(d, p, x + 2 + 3, ry + (ROW - side) / 2, side, ticked,
                        on && active(), active());
                // The label starts after the 2-pixel frame, a 3-pixel margin, the checkbox and a
                // 4-pixel gap.
                int tx = x + 2 + 3 + side + 4;
                d.textFit(TransferComponent.this.name.apply(item), tx, RowLook.textY(ry, ROW) + 1,
                        x + 2 + rowW() - tx - 3 + 1, ink);
            }

            d.endScissor();
            bar.draw(d, theme, barX(), y + 2, h - 4,
                    hovered && bar.overThumb(mx, my, barX(), y + 2, h - 4));
        }

        private boolean focusedByKeys() {
            return cursor >= 0;
        }

        @Override
        public boolean mouseClicked(double mx, double my, int button) {
            if (!active() || button != 0 || !isOver(mx, my)) return false;
            // Clicks in the scrollbar strip go to the bar. A click on blank space below the last
            // row toggles nothing but is still consumed.
            if (bar.max() > 0 && mx >= barX()) return bar.press(mx, my, barX(), y + 2, h - 4);
            int index = indexAt(mx, my);
            if (index >= 0) toggle(index);
            return true;
        }

        @Override
        public boolean mouseDragged(double mx, double my, int button, double dx, double dy) {
            return bar.drag(my);
        }

        @Override
        public boolean mouseReleased(double mx, double my, int button) {
            // Dragging is read before release, so the result tells whether a drag just ended.
            boolean was = bar.dragging();
            bar.release();
            return was;
        }

        @Override
        public boolean mouseScrolled(double mx, double my, double amount) {
            return isOver(mx, my) && bar.wheel(amount, ROW);
        }

        @Override
        protected boolean navigable() {
            return active();
        }

        @Override
        protected void enter(boolean forward) {
            if (items.isEmpty()) return;
            // Entering forward keeps the previous cursor, clamped, or row 0 when there was none;
            // entering backward starts at the last row.
            cursor = forward ? Math.max(0, Math.min(cursor, items.size() - 1)) : items.size() - 1;
            reveal(cursor);
        }

        @Override
        public boolean keyPressed(InputKey key, boolean shift) {
            int n = items.size();
            if (n == 0) return false;
            // With no cursor yet, the keys act as if it sits on row 0, so DOWN goes straight to
            // row 1.
            int at = Math.max(0, cursor);
            int next = switch (key) {
                case UP -> at - 1;
                case DOWN -> at + 1;
                case HOME -> 0;
                case END -> n - 1;
                default -> Integer.MIN_VALUE;
            };
            // Unknown keys and steps past either end return false, leaving the key unhandled.
            if (next == Integer.MIN_VALUE || next < 0 || next >= n) return false;
            cursor = next;
            reveal(next);
            return true;
        }

        @Override
        protected boolean activate() {
            if (items.isEmpty()) return false;
            // Activation without a cursor places it on row 0 and then toggles that row.
            cursor = Math.max(0, Math.min(cursor, items.size() - 1));
            toggle(cursor);
            return true;
        }
    }
}
