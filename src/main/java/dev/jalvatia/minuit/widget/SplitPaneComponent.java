/*
 * Splits its box into two child areas along one axis with a divider between them, and routes
 * drawing, pointer, wheel, key and focus events to the pane under the pointer or to the focused
 * stop. The divider position is stored in want, either as a fraction of the travel or as a kept
 * side's pixel size. target() turns want into a clamped pixel position, placeNow() eases toward it
 * during fold animations, and layout() places both children and the inner Divider stop from the
 * result. Collapsing pins the position to an edge, and callbacks report moves, commits, folds and
 * layout changes. Most entry points call syncActive() and layout() first, so active state and pane
 * boxes are current before anything reads them.
 */
package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.Box;
import dev.jalvatia.minuit.InputKey;
import dev.jalvatia.minuit.KeyPress;
import dev.jalvatia.minuit.Words;
import dev.jalvatia.minuit.draw.Draw;
import dev.jalvatia.minuit.draw.Shapes;
import dev.jalvatia.minuit.theme.Palette;
import dev.jalvatia.minuit.theme.Theme;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

/**
 * Two panes separated by a draggable divider. Sides can optionally collapse through fold arrows on the divider,
 * and the divider itself is a keyboard stop.
 */
public class SplitPaneComponent extends BaseComponent {
    /**
     * Default divider thickness in px.
     */
    public static final int DIVIDER = 7;

    /**
     * Minimum width of the divider's hit band in px.
     */
    private static final int MIN_HIT = 6;

    /**
     * Length of the grip mark drawn in the middle of the divider.
     */
    private static final int HANDLE_LEN = 11;

    /**
     * Thickness, across the divider, of the grip mark in px.
     */
    private static final int HANDLE_THICK = 3;

    /**
     * Length of one fold-arrow cell along the divider.
     */
    private static final int ARROW_CELL = 9;

    /**
     * Alpha of the divider rule.
     */
    private static final int LINE_ALPHA = 64;

    /**
     * Alpha of the primary-colour fill drawn over the whole divider while it is being dragged.
     */
    private static final int HELD_ALPHA = 64;

    /**
     * Strength of the hover wash on the divider body.
     */
    private static final float HOVER_WASH = 0.5f;

    /**
     * Minimum contrast against the background for the primary colour to be used on a lit handle.
     */
    private static final double MIN_LIT_CONTRAST = 1.5;

    /**
     * Pixels a drag must move away from the edge before a collapsed side opens again.
     */
    private static final int DRAG_OUT = 3;

    /**
     * Multiplier applied to keyStep while shift is held.
     */
    private static final int KEY_STEPS_SHIFT = 4;

    /**
     * Passed to a pane in place of the real pointer coordinates when the pointer is not over that
     * pane or a drag is running, so the pane gets a point far outside any area.
     */
    private static final int OFF_POINTER = -2147483648;

    /**
     * Two presses within this many milliseconds count as a double-click.
     */
    private static final long DOUBLE_CLICK_MS = 350;

    /**
     * Fold animation length in milliseconds.
     */
    private static final int FOLD_MS = 120;

    /**
     * Minimum contrast for the soft text colour to be used.
     */
    private static final double READABLE = 4.5;

    /**
     * Empty-state line height in px.
     */
    private static final int LINE_H = 10;

    /**
     * Axis along which the panes are laid out.
     */
    public enum Orientation {
        /**
         * Panes side by side.
         */
        HORIZONTAL,
        /**
         * Panes stacked top and bottom.
         */
        VERTICAL
    }

    /**
     * One side of the split.
     */
    public enum Side {
        /**
         * Top or left.
         */
        FIRST,
        /**
         * Bottom or right.
         */
        SECOND
    }

    private final Orientation orientation;
    /**
     * Cached axis test used by every axis-dependent branch; when true, the first pane is on the
     * left and the split axis is x.
     */
    private final boolean horizontal;
    /**
     * Indexed by Side.ordinal(), so 0 is the first side and 1 the second; either slot may be null,
     * and render() then draws the empty text there.
     */
    private final BaseComponent[] panes = new BaseComponent[2];
    /**
     * Each pane's own active state, restored when this split becomes active again.
     */
    private final boolean[] paneRest = {true, true};
    /**
     * Indexed by Side.ordinal(); set only by collapsible(), and read by arrows() and by the
     * divider's Enter/Space handling.
     */
    private final boolean[] canCollapse = new boolean[2];
    /**
     * Per-side minimum and maximum sizes in px.
     */
    private final int[] min = {0, 0};
    /**
     * Maximums start unbounded; clamp() works in long, so room - Integer.MAX_VALUE cannot
     * overflow.
     */
    private final int[] max = {Integer.MAX_VALUE, Integer.MAX_VALUE};
    /**
     * Pane areas from the last layout.
     */
    private final Box[] rects = {new Box("first", 0, 0, 0, 0), new Box("second", 0, 0, 0, 0)};
    /**
     * Keyboard stop standing for the divider; layout() sets its box, and it draws nothing itself.
     */
    private final Divider divider = new Divider();
    /**
     * Fades the hover highlight; each frame step() gets -1 for none, 0 for the divider body, or 1
     * + ordinal for an arrow.
     */
    private final RowLook.HoverFade hover = new RowLook.HoverFade();

    private int thickness = DIVIDER;
    /**
     * Inset in px between each pane area and its child.
     */
    private int padding = 2;
    /**
     * Pixels moved per arrow key or wheel step; multiplied by KEY_STEPS_SHIFT while shift is held.
     */
    private int keyStep = 4;
    private boolean framed;
    private String emptyText;
    /**
     * Null means not set, so tooltipAt() falls back to this component's own tooltip.
     */
    private List<String> dividerTip;
    private List<String> arrowTip;
    /**
     * Each callback may be null and is then skipped; only user actions fire them, not the public
     * setters.
     */
    private IntConsumer onChange;
    private IntConsumer onCommit;
    private BiConsumer<Side, Boolean> onCollapse;
    private Consumer<SplitPaneComponent> onLayout;
    /**
     * Panel whose overlay popup gets an opaque backing drawn by this split.
     */
    private PanelComponent popupHost;
    /**
     * The popup seen on the previous frame.
     */
    private BaseComponent backedPopup;

    /**
     * With keep null, this is a fraction of room(), so 0.25 of 400 px gives position 100. With
     * keep set, it is the kept side's size in px, so a resize moves the divider to preserve that
     * size.
     */
    private double want = 0.5;
    /**
     * Side whose size is kept in pixels, or null to keep a fraction.
     */
    private Side keep;
    /**
     * Collapsed side, or null.
     */
    private Side collapsed;
    /**
     * Used only while homePixels is -1.
     */
    private double homeFraction = 0.5;
    /**
     * Home position in px, or -1 to use homeFraction.
     */
    private int homePixels = -1;

    /**
     * Divider position used by the last layout.
     */
    private int shownPos;
    /**
     * While true, placeNow() eases from animFrom toward target() over FOLD_MS, starting at animAt.
     */
    private boolean animating;
    private int animFrom;
    private long animAt;

    /**
     * True from a left press on the divider body until release, Escape, deactivation or hiding.
     */
    private boolean dragging;
    /**
     * Pointer offset from the divider's near edge at press.
     */
    private int grab;

    // State at press, used to detect a drag that moved nothing and to restore on cancel.
    private int pressPos;
    /**
     * want and collapsed at press, restored exactly by cancelDrag().
     */
    private double pressWant;
    private Side pressCollapsed;

    /**
     * Time of the last divider press; starts far in the past so the first press is never a double-click.
     */
    private long lastPressAt = Long.MIN_VALUE / 2;

    /**
     * The focused child: a pane stop, the divider, or null.
     */
    private BaseComponent current;

    /**
     * Focus state at the last sync.
     */
    private boolean wasFocused;
    /**
     * Active state at the last syncActive.
     */
    private boolean shownActive = true;
    /**
     * Re-entrancy guard for layout().
     */
    private boolean laying;
    /**
     * Kept so a pane added later through setPane() receives the same words.
     */
    private Words words;

    /**
     * @param box         the split box
     * @param orientation which axis the panes divide
     * @param first       top/left child, or null
     * @param second      bottom/right child, or null
     */
    public SplitPaneComponent(Box box, Orientation orientation, BaseComponent first, BaseComponent second) {
        super(box);
        this.orientation = Objects.requireNonNull(orientation, "orientation");
        this.horizontal = orientation == Orientation.HORIZONTAL;
        this.panes[0] = first;
        this.panes[1] = second;
        // Takes each child's own active state as its resting state before this split can force it
        // off.
        rememberRest();
    }

    /**
     * Stores the words and hands them to both children; setPane() passes them on to children added
     * later.
     */
    @Override
    void words(Words words) {
        this.words = words;
        for (BaseComponent pane : panes) {
            if (pane != null) pane.words(words);
        }
    }

    /**
     * Home position as a fraction of the travel; 0.5 centers the divider.
     */
    public SplitPaneComponent fraction(double share) {
        // Out-of-range shares are clamped, so fraction(1.4) becomes 1.0. Clearing homePixels makes
        // this fraction the home, and goHome() moves the divider there at once, without animation.
        homeFraction = Math.max(0, Math.min(1, share));
        homePixels = -1;
        goHome();
        return this;
    }

    /**
     * Home position in px from the first side's edge.
     */
    public SplitPaneComponent position(int pixels) {
        // Negative pixels become 0. Because homePixels is then at least 0, this pixel home
        // overrides any fraction until fraction() is called again.
        homePixels = Math.max(0, pixels);
        goHome();
        return this;
    }

    /**
     * Minimum and maximum size of a side in px.
     */
    public SplitPaneComponent limits(Side side, int smallest, int largest) {
        int i = side.ordinal();
        // A largest below smallest is raised to it, so limits(FIRST, 50, 20) gives min 50 and max
        // 50. The wanted position is not rewritten here; target() applies the new limits the next
        // time it clamps.
        min[i] = Math.max(0, smallest);
        max[i] = Math.max(min[i], largest);
        return this;
    }

    /**
     * Keeps the given side's size in pixels when the split is resized.
     */
    public SplitPaneComponent keepSize(Side side) {
        // Keep the current divider position under the new mode.
        int pos = target();
        keep = side;
        setWant(pos);
        return this;
    }

    /**
     * Sides that can be collapsed with a fold arrow; none by default.
     */
    public SplitPaneComponent collapsible(Side... sides) {
        // Both flags are cleared first, so each call replaces the set rather than adding to it; a
        // side listed twice is harmless.
        canCollapse[0] = false;
        canCollapse[1] = false;
        for (Side side : sides) canCollapse[side.ordinal()] = true;
        return this;
    }

    /**
     * Divider thickness in px (min 1).
     */
    public SplitPaneComponent dividerSize(int size) {
        // The stored want is not touched, so in fraction mode a thicker divider shrinks room() and
        // shifts the pixel position.
        thickness = Math.max(1, size);
        return this;
    }

    /**
     * Inset in px between each pane area and its child.
     */
    public SplitPaneComponent padding(int padding) {
        this.padding = Math.max(0, padding);
        return this;
    }

    /**
     * Keyboard and wheel step in px (min 1).
     */
    public SplitPaneComponent keyStep(int keyStep) {
        this.keyStep = Math.max(1, keyStep);
        return this;
    }

    /**
     * Draws the split inside a well frame.
     */
    public SplitPaneComponent framed(boolean framed) {
        this.framed = framed;
        return this;
    }

    /**
     * Text shown centered in a side without a child; null draws nothing.
     */
    public SplitPaneComponent emptyText(String emptyText) {
        this.emptyText = emptyText;
        return this;
    }

    /**
     * Tooltip on the divider body, in place of this component's tooltip.
     */
    public SplitPaneComponent dividerTooltip(String... lines) {
        // Passing no lines clears the tooltip to null; List.of throws on a null element.
        this.dividerTip = lines.length == 0 ? null : List.of(lines);
        return this;
    }

    /**
     * Tooltip on the fold arrows.
     */
    public SplitPaneComponent arrowTooltip(String... lines) {
        this.arrowTip = lines.length == 0 ? null : List.of(lines);
        return this;
    }

    /**
     * Called with the new position whenever the user moves the divider.
     */
    public SplitPaneComponent onChange(IntConsumer consumer) {
        onChange = consumer;
        return this;
    }

    /**
     * Called with the final position at the end of a user gesture that moved the divider.
     */
    public SplitPaneComponent onCommit(IntConsumer consumer) {
        onCommit = consumer;
        return this;
    }

    /**
     * Called with a side and whether it is now collapsed, when the user folds or unfolds it.
     */
    public SplitPaneComponent onCollapse(BiConsumer<Side, Boolean> consumer) {
        onCollapse = consumer;
        return this;
    }

    /**
     * Called after a layout that changed either pane area.
     */
    public SplitPaneComponent onLayout(Consumer<SplitPaneComponent> consumer) {
        onLayout = consumer;
        return this;
    }

    /**
     * Panel whose overlay popup this split draws an opaque backing behind.
     */
    public SplitPaneComponent popupHost(PanelComponent host) {
        popupHost = host;
        return this;
    }

    @Override
    public SplitPaneComponent active(boolean active) {
        // Pushes the change to the divider and the panes now, instead of waiting for the next
        // render.
        super.active(active);
        syncActive();
        return this;
    }

    @Override
    public SplitPaneComponent tooltip(String... lines) {
        super.tooltip(lines);
        return this;
    }

    public BaseComponent first() {
        return panes[0];
    }

    public BaseComponent second() {
        return panes[1];
    }

    /**
     * Replaces the child of a side.
     */
    public void setPane(Side side, BaseComponent widget) {
        int i = side.ordinal();
        BaseComponent old = panes[i];
        // The same widget, or null replacing null, changes nothing.
        if (old == widget) return;

        if (old != null) {
            // Drop focus and give the old child back its own active state.
            dropFlags();
            old.focused(false);
            // While this split is inactive the old child was forced off, so it gets back the state
            // it had before it was added.
            if (!active()) old.active(paneRest[i]);
        }

        panes[i] = widget;

        if (widget != null) {
            if (words != null) widget.words(words);
            // Remember its own active state, then apply ours.
            paneRest[i] = widget.active();
            if (!active()) widget.active(false);
        }
    }

    public Orientation orientation() {
        return orientation;
    }

    /**
     * Divider position in px from the first side's edge.
     */
    public int position() {
        return target();
    }

    /**
     * Size of the second side in px.
     */
    public int secondSize() {
        // Capped at max[1], the same cap layout() gives the second area, so space beyond the cap
        // is not counted.
        return Math.min(room() - target(), max[1]);
    }

    /**
     * Divider position as a fraction of the travel, 0..1.
     */
    public double share() {
        int room = room();
        // A room of zero, meaning the split is no longer than the divider, reports 0 instead of
        // dividing by zero.
        return room == 0 ? 0 : (double) target() / room;
    }

    /**
     * Moves the divider to a clamped pixel position without animation.
     */
    public void setPosition(int pixels) {
        // Stopping the animation makes the next layout show the new target directly. No callbacks
        // fire here.
        animating = false;
        setWant(clamp(pixels, room()));
    }

    /**
     * Moves the divider to a fraction of the travel.
     */
    public void setShare(double share) {
        // Rounded to the nearest px, so share 0.5 of room 193 gives 97.
        setPosition((int) Math.round(Math.max(0, Math.min(1, share)) * room()));
    }

    /**
     * Expands any collapsed side and animates the divider back to its home position.
     */
    public void reset() {
        // Read before the state changes, so the animation starts where the divider is drawn now,
        // even in the middle of another animation.
        int from = shownNow();
        collapsed = null;
        goHome();
        animate(from);
    }

    /**
     * Collapsed side, or null if both are open.
     */
    public Side collapsed() {
        return collapsed;
    }

    public boolean isCollapsed(Side side) {
        return collapsed == side;
    }

    /**
     * Collapses a side; does nothing if it is already collapsed.
     */
    public void collapse(Side side) {
        Objects.requireNonNull(side, "side");
        if (collapsed == side) return;
        int from = shownNow();
        BaseComponent pane = panes[side.ordinal()];
        // Focus inside the collapsing pane moves to the divider.
        boolean moveKeys = current != null && pane != null && pane.stops().contains(current);
        collapsed = side;
        animate(from);
        if (moveKeys) {
            // The divider takes the keys so they are not left inside a pane that is closing.
            dropFlags();
            divider.focused(true);
        }
    }

    /**
     * Expands a collapsed side.
     */
    public void expand() {
        // Does nothing when both sides are open. No onCollapse fires here; toggleSide() fires it
        // for user actions.
        if (collapsed != null) {
            int from = shownNow();
            collapsed = null;
            animate(from);
        }
    }

    /**
     * True while a fold animation runs.
     */
    public boolean animating() {
        return animating;
    }

    /**
     * True while the divider is being dragged.
     */
    public boolean dragging() {
        return dragging;
    }

    /**
     * Divider box from a fresh layout.
     */
    Box dividerBox() {
        // Each of these accessors runs layout() first, so the boxes match the current position,
        // including an animation in progress.
        layout();
        return divider.box().named("divider");
    }

    /**
     * Box given to a side's child, from a fresh layout.
     */
    Box paneBox(Side side) {
        layout();
        return inset(rects[side.ordinal()]);
    }

    /**
     * Area of a side before the padding inset, from a fresh layout.
     */
    Box paneArea(Side side) {
        layout();
        return rects[side.ordinal()];
    }

    /**
     * The child currently holding keyboard focus, or null.
     */
    public BaseComponent keyboardAt() {
        return current;
    }

    /**
     * True while the divider holds keyboard focus.
     */
    public boolean dividerHasKeys() {
        return current == divider;
    }

    private int inner() {
        // A frame takes 1 px on every side of the box.
        return framed ? 1 : 0;
    }

    private int regionX() {
        return x + inner();
    }

    private int regionY() {
        return y + inner();
    }

    private int regionW() {
        // Never negative, even when the frame is wider than the box.
        return Math.max(0, w - 2 * inner());
    }

    private int regionH() {
        return Math.max(0, h - 2 * inner());
    }

    private int length() {
        return horizontal ? regionW() : regionH();
    }

    /**
     * Travel of the divider: the length left after the divider itself.
     */
    private int room() {
        // Example: framed, w 300 and thickness 7 give length 298 and room 291. A split shorter
        // than the divider has room 0.
        return Math.max(0, length() - thickness);
    }

    /**
     * Unclamped first-side size from the wanted fraction or kept pixel size.
     */
    private int firstFromWant(int room) {
        // Example with room 400: want 120 gives 120 under keep FIRST and 280 under keep SECOND; in
        // fraction mode, want 0.3 gives 120.
        if (keep == null) return (int) Math.round(want * room);
        return keep == Side.FIRST ? (int) Math.round(want) : room - (int) Math.round(want);
    }

    private void setWant(int pos) {
        int room = room();
        if (keep == null) {
            // With room 0 the fraction is left as it was, so a split laid out at zero size keeps
            // its proportion.
            if (room > 0) want = (double) pos / room;
        } else {
            // Stored in px as the kept side's size; in SECOND mode that is the space after the
            // divider.
            want = keep == Side.FIRST ? pos : room - pos;
        }
    }

    /**
     * Sets the wanted position to the home position.
     */
    private void goHome() {
        int room = room();
        // A pixel home wins. Otherwise fraction mode stores homeFraction directly, and pixel mode
        // converts it to px for the kept side.
        if (homePixels >= 0) setWant(clamp(homePixels, room));
        else if (keep == null) want = homeFraction;
        else setWant((int) Math.round(homeFraction * room));
    }

    /**
     * Clamps a divider position to the side limits; when both minimums cannot fit, the room is shared in their ratio.
     */
    private int clamp(int pos, int room) {
        // Summed in long so two large minimums cannot overflow.
        long minimums = (long) min[0] + min[1];
        int lowest;
        int highest;
        if (minimums > room) {
            // When both minimums cannot fit, the position is fixed so the room is shared in their
            // ratio: minimums 100 and 60 in room 120 give 75.
            lowest = highest = (int) ((long) room * min[0] / Math.max(1, minimums));
        } else {
            // lowest comes from the first side's minimum and the second side's maximum; highest
            // comes from the first side's maximum and the second side's minimum. Example: room
            // 300, min[0] 50, max[1] 200, others at their defaults, gives lowest 100 and highest
            // 300.
            lowest = (int) Math.max(min[0], (long) room - max[1]);
            highest = (int) Math.min(max[0], (long) room - min[1]);
            // When the limits conflict, the upper bound wins.
            if (lowest > highest) lowest = highest;
        }
        // pos is first kept inside 0..room, then inside the limits; in the example above, 40
        // becomes 100.
        return Math.max(lowest, Math.min(highest, Math.max(0, Math.min(room, pos))));
    }

    /**
     * Resting divider position; a collapsed side pins it to that edge.
     */
    private int target() {
        int room = room();
        // A collapsed side ignores the limits: a collapsed FIRST gives 0, and a collapsed SECOND
        // gives room.
        if (collapsed == Side.FIRST) return 0;
        if (collapsed == Side.SECOND) return room;
        return clamp(firstFromWant(room), room);
    }

    /**
     * Starts animating from the given position toward the target, unless motion is reduced.
     */
    private void animate(int from) {
        animating = false;
        // Reduced motion, or no distance to travel, jumps straight to the target. animating is
        // cleared first, so an earlier animation does not continue from its old start.
        if (reducedMotion() || from == target()) return;
        animating = true;
        animFrom = from;
        // The start time comes from the same clock that placeNow() reads.
        animAt = clock().getAsLong();
    }

    /**
     * The divider position currently shown.
     */
    private int shownNow() {
        // A fresh layout makes shownPos include the current animation frame.
        layout();
        return shownPos;
    }

    /**
     * The divider position for this moment: eases toward the target while animating.
     */
    private int placeNow() {
        int goal = target();
        if (!animating) return goal;
        // Age in ms; once FOLD_MS has passed, the animation ends here, on the first layout after
        // it finishes.
        long age = clock().getAsLong() - animAt;
        if (reducedMotion() || age >= FOLD_MS) {
            animating = false;
            return goal;
        }
        // Cubic ease-out.
        float t = 1 - Math.max(0, age) / (float) FOLD_MS;
        float eased = 1 - t * t * t;
        return animFrom + Math.round((goal - animFrom) * eased);
    }

    private Box area(String name, int along, int size) {
        // along is measured on the split axis from the region's start; the other axis always spans
        // the whole region.
        return horizontal
                ? new Box(name, regionX() + along, regionY(), size, regionH())
                : new Box(name, regionX(), regionY() + along, regionW(), size);
    }

    /**
     * A pane area shrunk by the padding on every side.
     */
    private Box inset(Box rect) {
        // Example: padding 2 on a 10x6 area gives a 6x2 box at +2,+2; sizes never go below 0.
        return new Box(rect.name(), rect.x() + padding, rect.y() + padding,
                Math.max(0, rect.w() - 2 * padding), Math.max(0, rect.h() - 2 * padding));
    }

    /**
     * Places the divider and the children.
     */
    private void layout() {
        // A re-entrant call returns at once and leaves the current boxes in place.
        if (laying) return;
        laying = true;

        int room = room();
        // Kept inside 0..room, because an eased value or a shrunken split could fall outside it.
        int pos = Math.max(0, Math.min(room, placeNow()));
        shownPos = pos;
        int firstAt = 0;
        // Capped at max[0], so a divider pinned past that limit, as when SECOND is collapsed,
        // leaves a gap instead of overgrowing the first pane.
        Box areaFirst = area("first", firstAt, Math.min(pos, max[0]));
        // The second side starts after the divider and is capped at max[1] in the same way.
        Box areaSecond = area("second", pos + thickness,
                Math.max(0, Math.min(room - pos, max[1])));
        // Normally the full thickness. When the split is shorter than the divider, room is 0 and
        // the divider shrinks to fit the length.
        Box areaDivider = area("divider", pos, Math.min(thickness, Math.max(0, length() - pos)));

        // Compared before the overwrite, so onLayout fires only when an area really changed.
        boolean box = !areaFirst.equals(rects[0]) || !areaSecond.equals(rects[1]);
        rects[0] = areaFirst;
        rects[1] = areaSecond;
        for (int i = 0; i < 2; i++) {
            if (panes[i] != null) place(panes[i], inset(rects[i]));
        }
        divider.place(areaDivider);

        laying = false;
        // Fired after laying is cleared, so the callback can call methods that lay out again.
        if (box && onLayout != null) onLayout.accept(this);
    }

    /**
     * Moves a widget, and the children of a scroll container, by dx/dy px.
     */
    private static void move(BaseComponent widget, int dx, int dy) {
        if (dx == 0 && dy == 0) return;
        widget.x += dx;
        widget.y += dy;
        // A scroll container's children are shifted by the same amount, so they keep their offsets
        // inside it.
        if (widget instanceof ScrollComponent scroll) for (BaseComponent child : scroll.children()) move(child, dx, dy);
    }

    /**
     * Fits a child into its box; a nested split lays itself out again.
     */
    private static void place(BaseComponent widget, Box to) {
        // Moved by the difference rather than assigned, so move() can carry scroll children along.
        move(widget, to.x() - widget.x, to.y() - widget.y);
        widget.w = to.w();
        widget.heightGiven(to.h());
        // A nested split rebuilds its own areas and children for its new box.
        if (widget instanceof SplitPaneComponent split) split.layout();
    }

    /**
     * True if the pane exists, is visible and both it and its area have a size.
     */
    private boolean paneLive(int i) {
        BaseComponent pane = panes[i];
        // A side with a zero area, such as a fully collapsed one, is not live even if its child is
        // visible.
        return pane != null && pane.visible()
                && pane.w > 0 && pane.h > 0 && rects[i].w() > 0 && rects[i].h() > 0;
    }

    /**
     * True if the pane is live and its side is not collapsed.
     */
    private boolean paneOpen(int i) {
        return paneLive(i) && (collapsed == null || collapsed.ordinal() != i);
    }

    private int paneAt(double mx, double my) {
        for (int i = 0; i < 2; i++) {
            // The areas do not overlap, so at most one side matches; -1 means the divider, the
            // padding or a closed side.
            if (paneOpen(i) && rects[i].contains(mx, my)) return i;
        }
        return -1;
    }

    /**
     * Divider hit test; a thin divider gets a band at least MIN_HIT wide, centered on it.
     */
    private boolean overDivider(double mx, double my) {
        Box g = divider.box();
        // The pointer must also be over the split itself, so the widened band never reaches
        // outside it.
        if (g.w() <= 0 || g.h() <= 0 || !isOver(mx, my)) return false;
        // The band is widened only across the divider. Example: thickness 1 gives slop 3, a 7 px
        // band; thickness 6 or more gives 0.
        int slop = Math.max(0, (MIN_HIT - thickness + 1) / 2);
        if (horizontal) {
            return mx >= g.x() - slop && mx < g.right() + slop && my >= g.y() && my < g.bottom();
        }
        return my >= g.y() - slop && my < g.bottom() + slop && mx >= g.x() && mx < g.right();
    }

    /**
     * The pointer coordinate along the split axis.
     */
    private int alongOf(double mx, double my) {
        // floor rather than a cast, so negative fractional coordinates round down, not toward
        // zero.
        return (int) Math.floor(horizontal ? mx : my);
    }

    /**
     * Fold arrows to show, in slot order: the collapsible sides, or only the collapsed one. Empty when the divider is too
     * thin or too short to hold them.
     */
    private List<Side> arrows() {
        // Arrows need at least 5 px across to draw a 3 px chevron.
        if (thickness < 5) return List.of();
        List<Side> out = new ArrayList<>(2);
        if (collapsed != null) {
            // While a side is collapsed, only that side's arrow shows, and only if it is
            // collapsible, so the arrow serves as the expand button.
            if (canCollapse[collapsed.ordinal()]) out.add(collapsed);
        } else {
            if (canCollapse[0]) out.add(Side.FIRST);
            if (canCollapse[1]) out.add(Side.SECOND);
        }
        Box g = divider.box();
        int along = horizontal ? g.h() : g.w();
        // Each arrow takes ARROW_CELL px, plus 2 px of margin in all, so two arrows need 20 px
        // along. The across test drops the arrows when layout clipped the divider below its
        // thickness.
        return out.size() * ARROW_CELL + 2 <= along && (horizontal ? g.w() : g.h()) >= thickness ? out : List.of();
    }

    /**
     * Arrow side under the pointer, or null.
     */
    private Side arrowAt(double mx, double my) {
        List<Side> sides = arrows();
        Box g = divider.box();
        int offset = horizontal ? (int) Math.floor(my) - g.y() : (int) Math.floor(mx) - g.x();
        // After a 1 px margin come 9 px cells: offsets 1..9 are slot 0, 10..18 are slot 1, and
        // offset 0 hits no arrow.
        final int i = offset < 1 ? -1 : (offset - 1) / ARROW_CELL;
        return i >= 0 && i < sides.size() && overDivider(mx, my) ? sides.get(i) : null;
    }

    @Override
    protected void render(Draw d, Theme t, int mx, int my, boolean hovered) {
        // Order matters: active state first, then fresh boxes, then focus reconciled against stops
        // built from those boxes.
        syncActive();
        layout();
        sync();
        Palette p = t.palette();
        if (framed) t.frame().well(d, p, x, y, w, h, focused() && active());

        // Panes get no hover while the divider is dragged.
        int pane = dragging ? -1 : paneAt(mx, my);
        for (int i = 0; i < 2; i++) {
            Box rect = rects[i];
            // Zero-size areas draw nothing, including a collapsed side once its animation has
            // ended.
            if (rect.w() <= 0 || rect.h() <= 0) continue;
            if (panes[i] == null) {
                drawEmpty(d, p, rect);
            } else if (paneLive(i)) {
                // Each child is clipped to its area so overflowing content cannot paint over the
                // divider or the other side.
                d.scissor(rect.x(), rect.y(), rect.right(), rect.bottom());
                // Only the pane under the pointer gets the real coordinates; the other pane gets
                // OFF_POINTER.
                panes[i].draw(d, t, pane == i ? mx : OFF_POINTER,
                        pane == i ? my : OFF_POINTER, delta);
                d.endScissor();
            }
        }

        // Drawn after the panes so it sits over them; the popup backing comes last of all.
        drawDivider(d, p, mx, my, hovered);
        backPopup(d, t);
    }

    /**
     * Draws an opaque backing behind the host's popup when the surface colour is translucent, from the second frame
     * the same popup is open.
     */
    private void backPopup(Draw d, Theme t) {
        BaseComponent popup = popupHost == null ? null : popupHost.overlay();
        // The first frame a popup is seen only records it, and an opaque surface needs no backing,
        // so both cases just remember the popup.
        if (popup == null || popup != backedPopup || t.palette().surface() >>> 24 == 255) {
            backedPopup = popup;
            return;
        }
        backedPopup = popup;
        // Two overlapping fills leave the corners open.
        Box box = popup.box();
        // The surface colour forced to full alpha.
        int solid = t.palette().surface() | 0xFF000000;
        // At least 1 px, so the two fills always differ in shape.
        int corner = Math.max(1, t.frame().corner());
        d.nextLayer();
        d.fill(box.x() + corner, box.y() + 1, box.right() - corner, box.bottom() - 1, solid);
        d.fill(box.x() + 1, box.y() + corner, box.right() - 1, box.bottom() - corner, solid);
    }

    private void drawEmpty(Draw d, Palette p, Box rect) {
        if (emptyText == null || emptyText.isEmpty()) return;
        // Readability is judged against the opaque background the text sits on: the well when
        // framed, otherwise the surface.
        int back = (framed ? p.well() : p.surface()) | 0xFF000000;
        int ink = !active() ? p.disabledText()
                : Shapes.contrast(p.textSoft(), back) >= READABLE ? p.textSoft() : p.text();
        // Leaves 3 px on each side, and at least 1 px to wrap into.
        int room = Math.max(1, rect.w() - 6);
        List<String> lines = d.wrapAll(emptyText, room);
        // As many lines as fit, but at least one. Example: a height of 35 fits 3 lines, so 5
        // wrapped lines give count 3 and a cut last line.
        int count = Math.min(Math.max(1, rect.h() / LINE_H), lines.size());
        // Centers the block vertically: height 35 with 3 lines gives top = y + 2 + 1.
        int top = rect.y() + Math.max(0, (rect.h() - count * LINE_H) / 2) + 1;
        int middle = rect.x() + rect.w() / 2;

        // Clip to the side; the last visible line is ellipsized when more lines do not fit.
        d.scissor(rect.x(), rect.y(), rect.right(), rect.bottom());
        for (int i = 0; i < count; i++) {
            // Only the last shown line of cut text gets "..." appended before ellipsize fits it to
            // room.
            String line = i == count - 1 && count < lines.size()
                    ? d.ellipsize(lines.get(i) + "...", room, emptyText) : lines.get(i);
            d.text(line, middle - d.width(line) / 2, top + i * LINE_H, ink);
        }
        d.endScissor();
    }

    private void drawDivider(Draw d, Palette p, int mx, int my, boolean hovered) {
        Box g = divider.box();
        // A zero-size divider draws nothing, but the hover fade still steps toward none.
        if (g.w() <= 0 || g.h() <= 0) {
            hover.step(-1);
            return;
        }
        // No hover while dragging or while inactive.
        boolean over = active() && hovered && !dragging && overDivider(mx, my);
        Side overArrow = over ? arrowAt(mx, my) : null;
        // -1 = none, 0 = body, 1 + ordinal = an arrow.
        hover.step(!over ? -1 : overArrow == null ? 0 : 1 + overArrow.ordinal());
        // Lit while dragged or focused; a lit grip uses litInk().
        boolean lit = active() && (dragging || divider.focused());
        int soft = softInk(p);

        // The held fill shows while dragging; the hover wash covers the body only when the pointer
        // is not on an arrow.
        if (dragging) {
            d.fill(g.x(), g.y(), g.right(), g.bottom(), Shapes.alpha(p.primary(), HELD_ALPHA));
        } else if (over && overArrow == null) {
            d.fill(g.x(), g.y(), g.right(), g.bottom(), RowLook.tint(p, HOVER_WASH * hover.fade()));
        }

        List<Side> sides = arrows();
        // Middle column across the thickness; for thickness 7 the 1 px rule sits at offset 3.
        int cross = (thickness - 1) / 2;
        int along = horizontal ? g.h() : g.w();
        // Keep the rule clear of the focus ring.
        int inset = divider.focused() && !dragging ? 2 + inner() : 0;
        // The rule starts after the arrow cells, at 19 with two arrows; without arrows it starts
        // at the focus inset.
        int ruleFrom = sides.isEmpty() ? inset : sides.size() * ARROW_CELL + 1;
        int ruleTo = along - inset;
        int lineInk = !active() ? Shapes.alpha(p.disabledText(), LINE_ALPHA)
                : dragging ? p.primary() : Shapes.alpha(p.text(), LINE_ALPHA);
        if (ruleFrom < ruleTo) {
            strip(d, g, ruleFrom, ruleTo, cross, cross + 1, lineInk);
        }

        for (int i = 0; i < sides.size(); i++) {
            drawArrow(d, p, g, i, sides.get(i), sides.get(i) == overArrow, soft);
        }

        // Grip handle in the middle, only where it does not overlap the arrows.
        if (thickness >= 5 && (collapsed == null || sides.isEmpty())) {
            int handle = Math.min(HANDLE_LEN, along - 2);
            int from = (along - handle) / 2;
            // The grip must reach HANDLE_THICK along and start at or after the rule. Example:
            // along 100 gives a handle of 11 starting at 44.
            if (handle >= HANDLE_THICK && from >= ruleFrom) {
                int ink = !active() ? p.disabledText() : lit ? litInk(p) : soft;
                // Centered across: thickness 7 gives offsets 2..5.
                int across = (thickness - HANDLE_THICK) / 2;
                strip(d, g, from, from + handle, across, across + HANDLE_THICK, ink);
            }
        }
    }

    /**
     * Primary colour if it contrasts enough with the background, otherwise the text colour.
     */
    private int litInk(Palette p) {
        int back = (framed ? p.well() : p.surface()) | 0xFF000000;
        // Contrast is measured against the same opaque background that softInk() and drawEmpty()
        // use.
        return Shapes.contrast(p.primary(), back) >= MIN_LIT_CONTRAST ? p.primary() : p.text();
    }

    /**
     * Fills a rectangle given in divider coordinates: along the divider and across its thickness.
     */
    private void strip(Draw d, Box g, int fromAlong, int toAlong, int fromCross, int toCross, int color) {
        if (horizontal) {
            // In a horizontal split, along is y and across is x; a vertical split swaps them.
            d.fill(g.x() + fromCross, g.y() + fromAlong, g.x() + toCross, g.y() + toAlong, color);
        } else {
            d.fill(g.x() + fromAlong, g.y() + fromCross, g.x() + toAlong, g.y() + toCross, color);
        }
    }

    /**
     * Draws one fold arrow in its cell, pointing toward the side it moves the divider to.
     */
    private void drawArrow(Draw d, Palette p, Box g, int index, Side side, boolean over, int soft) {
        // Cells start after a 1 px margin, matching the slots in arrowAt().
        int cellFrom = 1 + index * ARROW_CELL;
        if (over) {
            strip(d, g, cellFrom, cellFrom + ARROW_CELL, 0, thickness, RowLook.tint(p, hover.fade()));
        }
        int ink = !active() ? p.disabledText() : over ? p.text() : soft;
        // An open FIRST arrow points toward FIRST, to collapse it, and a collapsed FIRST arrow
        // points away from it, to expand it; SECOND is the reverse.
        boolean towardsFirst = (side == Side.FIRST) != (collapsed == side);
        // Middle of the 9 px cell.
        int middleAlong = cellFrom + 4;
        int middleCross = (thickness - 1) / 2;
        for (int k = 0; k < 3; k++) {
            // Three rows 1, 3 and 5 px long; the 1 px tip sits on the cross side the arrow points
            // to.
            int rowCross = towardsFirst ? middleCross - 1 + k : middleCross + 1 - k;
            strip(d, g, middleAlong - k, middleAlong + k + 1, rowCross, rowCross + 1, ink);
        }
    }

    /**
     * Soft text colour if it is readable on the background, otherwise the text colour.
     */
    private int softInk(Palette p) {
        int back = (framed ? p.well() : p.surface()) | 0xFF000000;
        return Shapes.contrast(p.textSoft(), back) >= READABLE ? p.textSoft() : p.text();
    }

    /**
     * Records each pane's own active state.
     */
    private void rememberRest() {
        for (int i = 0; i < 2; i++) {
            // An empty slot keeps its last recorded value.
            if (panes[i] != null) paneRest[i] = panes[i].active();
        }
    }

    /**
     * Applies a change of this split's active state to the divider and panes.
     */
    private void syncActive() {
        // Runs only on a change, so calling it on every event costs little.
        if (active() == shownActive) return;
        shownActive = active();
        divider.active(active());
        if (active()) {
            for (int i = 0; i < 2; i++) if (panes[i] != null) panes[i].active(paneRest[i]);
        } else {
            // A running drag ends and commits before the split goes inactive.
            endDrag(true);
            // Recorded before the panes are forced off, so re-enabling restores each pane's own
            // state.
            rememberRest();
            for (BaseComponent pane : panes) if (pane != null) pane.active(false);
        }
    }

    private void fireChange(int before) {
        int now = target();
        // Fires only on a real change of the resting position.
        if (now != before && onChange != null) onChange.accept(now);
    }

    private void fireCommit() {
        // Always fires; callers decide whether anything moved.
        if (onCommit != null) onCommit.accept(target());
    }

    private void fireCollapse(Side side, boolean now) {
        if (onCollapse != null) onCollapse.accept(side, now);
    }

    /**
     * Collapses the side, or expands it if it is the collapsed one.
     */
    private void toggleSide(Side side) {
        click();
        if (collapsed == side) {
            expand();
            fireCollapse(side, false);
        } else {
            // When switching sides, the old side is reported expanded before the new side is
            // reported collapsed.
            Side before = collapsed;
            if (before != null) fireCollapse(before, false);
            collapse(side);
            fireCollapse(side, true);
        }
    }

    /**
     * User-triggered reset, with notifications.
     */
    private void resetByPlayer() {
        click();
        // collapsed is read before reset() clears it, so the unfold can be reported.
        int before = target();
        Side folded = collapsed;
        reset();
        if (folded != null) fireCollapse(folded, false);
        fireChange(before);
        // Commits only when the resting position moved; otherwise a reset only clicks and reports
        // any unfold.
        if (target() != before) fireCommit();
    }

    /**
     * Moves the divider by px; does nothing while a side is collapsed.
     */
    private void nudge(int by) {
        // A collapsed divider ignores arrow keys and the wheel; expanding it goes through
        // toggleSide().
        if (collapsed != null) return;
        jump(target() + by);
    }

    private void jump(int to) {
        int before = target();
        // A keyboard jump cancels any animation and shows the new position at once.
        animating = false;
        setWant(clamp(to, room()));
        int now = target();
        if (now != before) {
            // A jump is a finished gesture, so it fires both change and commit, but only when the
            // position moved.
            fireChange(before);
            fireCommit();
        }
    }

    private void endDrag(boolean commit) {
        if (!dragging) return;
        dragging = false;
        // Compared with the state at press. A press and release in place leaves lastPressAt set,
        // so a second press soon after counts as a double-click.
        if (target() != pressPos || collapsed != pressCollapsed) {
            // A drag that moved the divider disarms the double-click.
            lastPressAt = Long.MIN_VALUE / 2;
            if (commit) fireCommit();
        }
    }

    /**
     * Cancels a drag and restores the state at press.
     */
    private void cancelDrag() {
        int before = target();
        Side folded = collapsed;
        dragging = false;
        // The raw want is restored, so the divider returns exactly in either mode; no animation is
        // started.
        want = pressWant;
        collapsed = pressCollapsed;
        if (folded != collapsed) {
            if (pressCollapsed != null) fireCollapse(pressCollapsed, true);
        }
        fireChange(before);
    }

    /**
     * Drag step: a collapsed side opens once the pointer is DRAG_OUT px away from its edge.
     */
    private void dragTo(double mx, double my) {
        int origin = horizontal ? regionX() : regionY();
        int room = room();
        // Subtracting grab keeps the same point of the divider under the pointer: grab 3 with the
        // pointer at origin + 103 gives 100.
        int to = alongOf(mx, my) - grab - origin;
        if (collapsed != null) {
            // A collapsed FIRST opens once to reaches 3; a collapsed SECOND opens once to is at
            // most room - 3. Until then the step is ignored and the side stays shut.
            boolean out = collapsed == Side.FIRST ? to >= DRAG_OUT : to <= room - DRAG_OUT;
            if (!out) return;
            Side was = collapsed;
            collapsed = null;
            fireCollapse(was, false);
        }
        int before = target();
        // fireChange() compares with before, so steps that do not move the divider stay silent.
        setWant(clamp(to, room));
        fireChange(before);
    }

    /**
     * Clears focus on every stop, the divider and both panes.
     */
    private void dropFlags() {
        for (BaseComponent stop : stops()) stop.focused(false);
        divider.focused(false);
        // Panes not in stops() still need their flag cleared.
        for (BaseComponent pane : panes) if (pane != null) pane.focused(false);
        // Nothing holds keys until sync() or the caller picks a stop.
        current = null;
    }

    /**
     * Reconciles focus flags: a newly focused stop becomes current, a stale current is dropped, and focus arriving on
     * this split goes to the divider.
     */
    private void sync() {
        List<BaseComponent> all = stops();
        BaseComponent newest = null;
        // Takes the last focused stop other than current, in list order, so a child that gained
        // focus on its own wins.
        for (BaseComponent stop : all) if (stop.focused() && stop != current) newest = stop;
        if (newest != null) {
            current = newest;
            // Focus inside a child means this split is focused too; all other stops are cleared so
            // only one holds focus.
            focused(true);
            for (BaseComponent stop : all) if (stop != newest) stop.focused(false);
            reveal(newest);
        } else if (current != null && (!focused() || !current.focused() || !all.contains(current))) {
            // current is dropped if this split lost focus, the stop lost its flag, or the stop
            // left the list, for example when its pane collapsed.
            current.focused(false);
            current = null;
        } else if (focused() && !wasFocused && current == null && active() && all.contains(divider)) {
            // Reached only on the change to focused (wasFocused false) with nothing current, so
            // focus arriving from outside lands on the divider.
            divider.focused(true);
            current = divider;
        }
        wasFocused = focused();
        // A pane is focused only while it is open and contains the current stop.
        for (int i = 0; i < 2; i++) {
            BaseComponent pane = panes[i];
            if (pane != null) pane.focused(current != null && paneOpen(i) && pane.stops().contains(current));
        }
    }

    /**
     * Scrolls a scroll pane so the given stop is visible.
     */
    private void reveal(BaseComponent stop) {
        for (BaseComponent pane : panes) {
            // Only a scroll pane that contains the stop is scrolled.
            if (!(pane instanceof ScrollComponent scroll) || !scroll.stops().contains(stop)) continue;
            Box box = stop.focusBox();
            // The stop's y is shifted by the scroll offset and padded by 2 px above and below.
            scroll.reveal(new Box("stop", box.x(), box.y() + scroll.scroll() - 2, box.w(), box.h() + 4));
        }
    }

    /**
     * True if this split takes input at all.
     */
    private boolean accepts() {
        return visible() && active() && settled();
    }

    @Override
    public List<BaseComponent> stops() {
        // A fresh layout lets paneOpen() see the current areas.
        layout();
        List<BaseComponent> out = new ArrayList<>();
        // Stops are ordered as the first pane's, then the divider, then the second pane's, which
        // matches their order on screen.
        addStops(out, 0);
        if (divider.navigable()) out.add(divider);
        addStops(out, 1);
        return out;
    }

    /**
     * Adds the stops of an open, active pane.
     */
    private void addStops(List<BaseComponent> out, int i) {
        // Collapsed, hidden, zero-size or inactive panes contribute no stops.
        if (!paneOpen(i) || !panes[i].active()) return;
        List<BaseComponent> kids = panes[i].stops();
        if (!kids.isEmpty()) out.addAll(kids);
    }

    @Override
    protected boolean takesFocus() {
        return active();
    }

    @Override
    protected boolean capturesKeys() {
        // Keys are captured only when the focused child exists, is visible and captures them
        // itself.
        return current != null && current.visible() && current.capturesKeys();
    }

    @Override
    public boolean keyCaptured(KeyPress press) {
        return current != null && current.keyCaptured(press);
    }

    @Override
    public boolean keyReleasedCaptured(KeyPress press) {
        return current != null && current.keyReleasedCaptured(press);
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        syncActive();
        if (!accepts() || !isOver(mx, my)) return false;

        // Set to the present state so the sync() below does not treat this click as focus arriving
        // and move it to the divider.
        wasFocused = focused();
        layout();

        if (overDivider(mx, my)) {
            dropFlags();
            // The divider gets focus only when the split itself holds it.
            if (focused()) divider.focused(true);
            sync();

            // Other buttons on the divider are consumed without any action.
            if (button == 0) pressDivider(mx, my);
            return true;
        }

        int i = paneAt(mx, my);
        dropFlags();
        boolean took = false;
        if (i >= 0) {
            BaseComponent pane = panes[i];
            // The pane is focused only if the split is focused and the pane is active, takes focus
            // and is under the pointer; the click is forwarded either way.
            pane.focused(focused() && pane.active() && pane.takesFocus() && pane.isOver(mx, my));
            took = pane.mouseClicked(mx, my, button);
        }
        sync();
        // False for clicks on padding or on an empty side.
        return took;
    }

    // A left press on the divider: toggles an arrow, resets on double-click, or starts a drag.
    private void pressDivider(double mx, double my) {
        long now = clock().getAsLong();
        Side arrow = arrowAt(mx, my);
        if (arrow != null) {
            // An arrow press clears the double-click timer, so the next body press starts a fresh
            // pair.
            lastPressAt = Long.MIN_VALUE / 2;
            toggleSide(arrow);
        } else if (now - lastPressAt <= DOUBLE_CLICK_MS) {
            // lastPressAt is set only by a body press that starts a drag, so two body presses
            // within DOUBLE_CLICK_MS trigger a reset.
            lastPressAt = Long.MIN_VALUE / 2; // a third click starts afresh
            resetByPlayer();
        } else {
            lastPressAt = now;
            // A drag stops any animation, and the state at press is saved for endDrag() and
            // cancelDrag().
            animating = false;
            dragging = true;
            Box g = divider.box();
            // Offset within the divider, which dragTo() subtracts again.
            grab = alongOf(mx, my) - (horizontal ? g.x() : g.y());
            pressPos = target();
            pressWant = want;
            pressCollapsed = collapsed;
        }
    }

    @Override
    public boolean mouseDragged(double mx, double my, int button, double dx, double dy) {
        syncActive();
        // A running drag is served even when the split does not accept input; hiding the split
        // ends and commits it.
        if (dragging) {
            if (!visible()) {
                endDrag(true);
                return false;
            }
            dragTo(mx, my);
            // Lays out after each step so the divider follows the pointer on this frame.
            layout();
            return true;
        }

        if (!accepts()) return false;
        for (int i = 0; i < 2; i++) {
            // Otherwise the first open pane that takes the drag consumes it.
            if (paneOpen(i) && panes[i].mouseDragged(mx, my, button, dx, dy)) return true;
        }

        return false;
    }

    @Override
    public boolean mouseReleased(double mx, double my, int button) {
        syncActive();
        // Only a left release ends a drag.
        boolean was = dragging && button == 0;
        if (was) endDrag(true);

        // Releases go to both panes regardless of position.
        for (BaseComponent pane : panes) {
            // The |= operator does not short-circuit, so every pane receives the release even
            // after one returns true.
            if (pane != null) was |= pane.mouseReleased(mx, my, button);
        }

        return was;
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double amount) {
        syncActive();
        if (!visible() || !settled() || !isOver(mx, my)) return false;

        layout();
        if (overDivider(mx, my)) {
            // An inactive split passes no wheel steps to the divider.
            if (!active()) return false;
            // While dragging, a wheel step over the divider is consumed but ignored.
            if (!dragging) {
                // At least one step per wheel notch, opposite to the scroll direction.
                int by = (int) Math.round(amount * keyStep);
                // Example with keyStep 4: amount 1 gives nudge(-4), and amount 0.1 rounds to 0 and
                // falls back to -4.
                nudge(by != 0 ? -by : amount > 0 ? -keyStep : keyStep);
            }

            return true;
        }
        int i = paneAt(mx, my);
        return i >= 0 && panes[i].mouseScrolled(mx, my, amount);
    }

    @Override
    public boolean keyPressed(InputKey key, boolean shift) {
        syncActive();
        if (!visible() || !settled()) return false;

        layout();
        sync();
        // An inactive split consumes no keys.
        return active() ? current != null && current.keyPressed(key, shift) : false;
    }

    @Override
    public boolean charTyped(int codePoint) {
        syncActive();
        if (!accepts()) return false;

        sync();
        return current != null && current.charTyped(codePoint);
    }

    @Override
    public void tick() {
        // Ticks go to both panes, including collapsed or hidden ones.
        for (BaseComponent pane : panes) if (pane != null) pane.tick();
    }

    @Override
    protected void panelClosed() {
        for (BaseComponent pane : panes) if (pane != null) pane.panelClosed();
    }

    // Arrow tip, then divider tip, then the pane's own tip, falling back to this component's tooltip.
    @Override
    public List<String> tooltipAt(double mx, double my) {
        if (!visible() || !settled() || !isOver(mx, my)) return null;
        // Returns an empty list rather than null, before any pane or fallback tooltip is
        // consulted.
        if (dragging) return List.of();
        layout();
        if (overDivider(mx, my)) {
            // The arrow tip shows only while the split is active.
            if (active() && arrowTip != null && arrowAt(mx, my) != null) return arrowTip;
            return dividerTip != null ? dividerTip : tooltipLines();
        }
        int i = paneAt(mx, my);
        if (i >= 0) {
            List<String> words = panes[i].tooltipAt(mx, my);
            if (words != null) return words;
        }

        return tooltipLines();
    }

    @Override
    public Box tooltipAvoids(double mx, double my) {
        return tipBox(mx, my, false);
    }

    @Override
    public Box tooltipRoom(double mx, double my) {
        return tipBox(mx, my, true);
    }

    /**
     * Tooltip box of the pane under the pointer, if that pane has a tooltip there.
     */
    private Box tipBox(double mx, double my, boolean room) {
        if (!visible() || !settled() || !isOver(mx, my) || dragging) return null;

        layout();
        // The divider has no pane box to avoid.
        if (overDivider(mx, my)) return null;

        int i = paneAt(mx, my);
        // A box is given only where the pane actually has a tooltip.
        return i >= 0 && panes[i].tooltipAt(mx, my) != null ? panes[i].tooltipBox(mx, my, room) : null;
    }

    /**
     * The divider as a keyboard stop: arrow keys move it, Home/End jump to the ends, Enter/Space fold or reset,
     * Escape cancels a drag.
     */
    private final class Divider extends BaseComponent {
        Divider() {
            // Starts with a zero box until the first layout places it.
            super(0, 0, 0, 0);
        }

        void place(Box box) {
            this.x = box.x();
            this.y = box.y();
            this.w = box.w();
            this.h = box.h();
        }

        @Override
        protected void render(Draw d, Theme t, int mx, int my, boolean hovered) {
            // Drawn by the split in drawDivider.
        }

        @Override
        public boolean isOver(double mx, double my) {
            // Hit-tests with the split's widened band, not just the divider's own box.
            return SplitPaneComponent.this.visible() && overDivider(mx, my);
        }

        @Override
        protected boolean takesFocus() {
            return SplitPaneComponent.this.active();
        }

        @Override
        protected boolean navigable() {
            // A zero-size divider is left out of stops().
            return SplitPaneComponent.this.active() && w > 0 && h > 0;
        }

        @Override
        protected Box focusBox() {
            // The focus ring is inset 2 px across, and further along in a framed split so it
            // clears the frame.
            int across = 2;
            int along = 2 + SplitPaneComponent.this.inner();
            return horizontal
                    ? new Box("divider", x + across, y + along, Math.max(0, w - 2 * across), Math.max(0, h - 2 * along))
                    : new Box("divider", x + along, y + across, Math.max(0, w - 2 * along), Math.max(0, h - 2 * across));
        }

        @Override
        protected int focusCorner() {
            return 0;
        }

        @Override
        protected boolean activate() {
            if (!accepts()) return false;
            // Enter and Space unfold a collapsed side; otherwise they collapse the first
            // collapsible side, preferring FIRST.
            if (collapsed != null) toggleSide(collapsed);
            else if (canCollapse[0]) toggleSide(Side.FIRST);
            else if (canCollapse[1]) toggleSide(Side.SECOND);
            else resetByPlayer(); // nothing can collapse: reset instead

            return true;
        }

        @Override
        public boolean keyPressed(InputKey key, boolean shift) {
            if (!accepts()) return false;
            // Escape is handled only during a mouse drag; otherwise it reaches the default case
            // and is not consumed.
            if (key == InputKey.ESCAPE && dragging) {
                cancelDrag();
                return true;
            }

            // Only the arrow keys along the split axis move the divider.
            boolean back = horizontal ? key == InputKey.LEFT : key == InputKey.UP;
            boolean forth = horizontal ? key == InputKey.RIGHT : key == InputKey.DOWN;
            if (!back && !forth) {
                switch (key) {
                    case HOME, END -> {
                        // Home and End first expand a collapsed side, then jump; jump() clamps 0
                        // and room() to the limits.
                        if (collapsed != null) toggleSide(collapsed);
                        jump(key == InputKey.HOME ? 0 : room());
                        return true;
                    }
                    case ENTER, SPACE -> {
                        return activate();
                    }
                    default -> {
                        return false;
                    }
                }
            }

            // While collapsed, only the key pointing away from the collapsed edge expands it.
            if (collapsed == null) {
                // With shift held, a keyStep of 4 moves 16 px.
                int step = shift ? KEY_STEPS_SHIFT * keyStep : keyStep;
                nudge(back ? -step : step);
            } else if (collapsed == Side.FIRST ? forth : back) toggleSide(collapsed);
            // The key is consumed even when the nudge is clamped, or when a collapsed side ignores
            // the key pointing toward its edge.
            return true;
        }
    }
}
