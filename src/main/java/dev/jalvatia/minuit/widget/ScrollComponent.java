package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.Box;
import dev.jalvatia.minuit.InputKey;
import dev.jalvatia.minuit.KeyPress;
import dev.jalvatia.minuit.Words;
import dev.jalvatia.minuit.draw.Draw;
import dev.jalvatia.minuit.theme.FrameStyle;
import dev.jalvatia.minuit.theme.Palette;
import dev.jalvatia.minuit.theme.Theme;

import java.util.ArrayList;
import java.util.List;

/**
 * A viewport that clips its children and scrolls them vertically.
 *
 * <p>Children keep absolute positions; {@link #add} shifts a child up by the current scroll, and every
 * scroll change moves all children by the amount actually scrolled.</p>
 *
 * <p>{@code fit} makes the viewport hug its content up to {@code max}.</p>
 */
public class ScrollComponent extends BaseComponent {

    /** Gutter reserved for the scrollbar. */
    public static final int BAR = 6;

    /**
     * The share of {@code max} a fitted viewport takes when its content does not fit.
     */
    public static final double NORMAL = 0.8;

    private final List<BaseComponent> children = new ArrayList<>();
    private boolean fit = false;
    private int max;
    private int step = 10;
    /** Empty space after the content's last row, counted in the content height. */
    private int bottomRoom = 0;
    private final ScrollBar bar = new ScrollBar();

    /**
     * The words handed to this viewport, passed on to each child as it is added.
     */
    private Words words;

    /**
     * Bottom bleed of the theme's frame, sampled each paint and counted in the content height.
     */
    private int bleed;

    public ScrollComponent(Box box) {
        super(box);
        // The limit starts at the initial height until heightGiven sets it.
        this.max = h;
    }

    /** Fits the viewport to its content instead of filling its proposal. */
    public ScrollComponent fit(boolean fit) {
        this.fit = fit;
        return this;
    }

    /**
     * Whether the viewport hugs its content instead of filling its proposal.
     */
    public boolean fit() {
        return fit;
    }

    /** The tallest the viewport may grow to before it scrolls. */
    public ScrollComponent max(int max) {
        this.max = max;
        return this;
    }

    /**
     * The tallest the viewport may grow to before it scrolls.
     */
    public int max() {
        return max;
    }

    /**
     * How far a single wheel notch moves.
     */
    public ScrollComponent step(int step) {
        this.step = step;
        return this;
    }

    /**
     * How far a single wheel notch moves.
     */
    public int step() {
        return step;
    }

    /** Grants empty room below the last row, counted in {@link #contentHeight()} so the range covers it. */
    public ScrollComponent bottomRoom(int bottomRoom) {
        this.bottomRoom = bottomRoom;
        return this;
    }

    /** Empty room below the last row. */
    public int bottomRoom() {
        return bottomRoom;
    }

    /**
     * Adds a child, shifting it up by the current scroll so it lines up with the children already
     * scrolled.
     */
    public <W extends BaseComponent> W add(W child) {
        // Children keep absolute positions, so a child added while scrolled is lifted to match the
        // others.
        child.y -= bar.offset();
        if (words != null) {
            child.words(words);
        }
        children.add(child);
        return child;
    }

    @Override
    void words(Words words) {
        // Kept so children added later get the same words.
        this.words = words;
        children.forEach(child -> child.words(words));
    }

    /**
     * Removes a child: undoes the scroll shift of {@link #add}, unfocuses it and keeps the scroll in
     * range of the remaining content. Returns whether the child was in this viewport.
     */
    public boolean remove(BaseComponent child) {
        if (!children.remove(child)) {
            return false;
        }
        // Its unscrolled position is restored, so the child is not left offset if it is placed
        // elsewhere.
        child.y += bar.offset();
        child.focused(false);
        // The scroll is clamped again because the content may now be shorter.
        setScroll(bar.offset());
        return true;
    }

    /**
     * Removes every child and scrolls back to the top.
     */
    public void clear() {
        // A copy is iterated because remove changes the list.
        for (BaseComponent child : List.copyOf(children)) {
            remove(child);
        }
        setScroll(0);
    }

    /**
     * Replaces the children, keeping the scroll as far as the new content allows.
     */
    public void replaceChildren(List<? extends BaseComponent> children) {
        int kept = bar.offset();
        for (BaseComponent child : List.copyOf(this.children)) {
            remove(child);
        }
        // Resetting to 0 before adding stops add from shifting the new children. setScroll(kept)
        // then moves them all together and clamps to the new content.
        bar.offset(0);
        children.forEach(this::add);
        setScroll(kept);
    }

    public List<BaseComponent> children() {
        return List.copyOf(children);
    }

    /** The height the children would ask for if unscrolled. */
    public int contentHeight() {
        int bottom = 0;
        for (BaseComponent child : children) {
            if (child.visible()) {
                // Adding the offset undoes the scroll shift, and subtracting y makes the bottom
                // relative to the viewport top.
                bottom = Math.max(bottom, child.y + bar.offset() + child.h - y);
            }
        }
        // Leave room below the last row for the bottom room and the frame's bleed.
        return bottom == 0 ? 0 : bottom + bottomRoom + bleed;
    }

    public int scroll() {
        return bar.offset();
    }

    /**
     * Sets the scroll, clamped against the current content, moving the children by the change that
     * was actually applied.
     */
    public void setScroll(int value) {
        int before = bar.offset();
        // The range is refreshed before clamping so the current content height is used.
        bar.content(contentHeight(), h);
        bar.offset(value);
        follow(before);
    }

    /** Applies the lift {@code before -> bar.offset()} to every child. */
    private void follow(int before) {
        // Children move by the change actually applied, not the one asked for, so a clamped scroll
        // never leaves them out of line.
        int moved = bar.offset() - before;
        for (BaseComponent child : children) {
            child.y -= moved;
        }
    }

    /** Scrolls the least needed to bring the box into view. */
    public void reveal(Box box) {
        // The box's top in content space.
        int top = box.y() - y;
        if (top < bar.offset()) {
            setScroll(top);
        } else if (top + box.h() > bar.offset() + h) {
            setScroll(top + box.h() - h);
        }
    }

    @Override
    void heightGiven(int h) {
        // The given height becomes the limit the viewport may grow to.
        max = h;
        fitContent();
    }

    private void fitContent() {
        if (!fit) {
            h = max;
            return;
        }
        h = fitted(contentHeight(), max, true);
    }

    /**
     * The height of a viewport for a content: {@code max} when not fitting, otherwise the content when
     * it fits and {@link #NORMAL} of {@code max} when it does not.
     */
    static int fitted(int content, int max, boolean fit) {
        if (!fit) {
            return max;
        }
        return content <= max ? content : (int) Math.round(max * NORMAL);
    }

    private int maxScroll() {
        bar.content(contentHeight(), h);
        return bar.max();
    }

    /**
     * Whether the point is over the clipped content - i.e. not over the bar.
     */
    private boolean inside(double mx, double my) {
        // The rightmost BAR pixels are the scrollbar gutter.
        return isOver(mx, my) && mx < x + w - ScrollComponent.BAR;
    }

    /**
     * Whether the content viewport - not the full row, scrollbar included - takes the point.
     */
    boolean inView(double mx, double my) {
        return inside(mx, my);
    }

    /**
     * Whether any part of the box falls vertically inside the viewport.
     */
    boolean shows(Box box) {
        return box.y() < y + h && box.y() + box.h() > y;
    }

    @Override
    protected void render(Draw d, Theme theme, int mx, int my, boolean hovered) {
        setScroll(bar.offset());
        // Children cannot stay focused while the viewport is not.
        if (!focused()) {
            children.forEach(child -> child.focused(false));
        }

        boolean in = inside(mx, my);
        // Outside the clipped content, the cursor is passed on as MIN_VALUE so no child reacts to
        // hover over the bar or beyond the clip.
        int cx = in ? mx : Integer.MIN_VALUE;
        int cy = in ? my : Integer.MIN_VALUE;
        // The bleed is sampled only here, so contentHeight before the first paint leaves it out.
        this.bleed = FrameStyle.bleedOf(theme.frame()).bottom();

        // Fitting can change h and the bleed can change the content height, so the scroll is
        // clamped again afterward.
        fitContent();
        setScroll(bar.offset());

        // Only children that overlap the viewport are drawn, clipped to it.
        d.clipChildren(x, y, x + w, y + h);
        for (BaseComponent child : children) {
            if (child.y < y + h && child.y + child.h > y) {
                child.draw(d, theme, cx, cy, delta);
            }
        }
        d.endClipChildren();

        int barX = x + w - ScrollComponent.BAR;
        // The track is inset 2 px top and bottom. mouseClicked passes the same geometry to press,
        // and the two must agree.
        boolean lit = hovered && bar.overThumb(mx, my, barX, y + 2, h - 4);
        bar.draw(d, theme, barX, y + 2, h - 4, lit);
        edgeCue(d, theme.palette());
    }

    /**
     * Draws an edge line at the top and bottom where the content continues past the viewport.
     */
    private void edgeCue(Draw d, Palette p) {
        int max = maxScroll();
        if (max <= 0) {
            return;
        }
        int line = p.surfaceEdge();
        int offset = bar.offset();
        if (offset > 0) {
            d.fill(x, y, x + w, y + 1, line);
        }
        if (offset < max) {
            d.fill(x, y + h - 1, x + w, y + h, line);
        }
    }

    @Override
    public List<String> tooltipAt(double mx, double my) {
        if (!inside(mx, my)) {
            return null;
        }
        // The search runs from the last child, so the most recently added child wins where
        // children overlap.
        for (int i = children.size() - 1; i >= 0; i--) {
            BaseComponent child = children.get(i);
            List<String> lines = child.visible() ? child.tooltipAt(mx, my) : null;
            if (lines != null) {
                return lines;
            }
        }
        // No child has a tooltip here: fall back to the viewport's own.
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
     * Follows {@link #tooltipAt}'s search so the box belongs to the topmost child whose tooltip is
     * shown.
     */
    private Box tipBox(double mx, double my, boolean room) {
        if (!inside(mx, my)) {
            return null;
        }
        for (int i = children.size() - 1; i >= 0; i--) {
            BaseComponent child = children.get(i);
            if (child.visible() && child.tooltipAt(mx, my) != null) {
                return child.tooltipBox(mx, my, room);
            }
        }
        return null;
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        if (!visible() || !isOver(mx, my)) {
            return false;
        }
        if (!inside(mx, my)) {
            // A click in the bar's gutter is always taken; a left click there works the bar.
            if (maxScroll() > 0 && button == 0) {
                int before = bar.offset();
                bar.press(mx, my, x + w - ScrollComponent.BAR, y + 2, h - 4);
                follow(before);
            }
            return true;
        }
        focusChild(mx, my);
        // A copy is iterated because a click handler may add or remove children.
        for (BaseComponent child : List.copyOf(children)) {
            if (child.visible() && child.mouseClicked(mx, my, button)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Focuses only the visible, active, focusable child under the cursor, and only while this viewport
     * is focused itself.
     */
    private void focusChild(double mx, double my) {
        for (BaseComponent child : children) {
            // Every other child is unfocused, so at most the one under the cursor keeps focus.
            child.focused(focused() && child.visible() && child.active()
                    && child.takesFocus() && child.isOver(mx, my));
        }
    }

    @Override
    public List<BaseComponent> stops() {
        // Walk the visible, active children in reading order and collect their own stops.
        List<BaseComponent> stops = new ArrayList<>();
        for (BaseComponent child : PanelComponent.readingOrder(children)) {
            if (child.visible() && child.active()) {
                stops.addAll(child.stops());
            }
        }
        return stops;
    }

    @Override
    protected boolean takesFocus() {
        return children.stream().anyMatch(BaseComponent::takesFocus);
    }

    @Override
    public boolean keyPressed(InputKey key, boolean shift) {
        // Only focused children are offered the key.
        for (BaseComponent child : children) {
            if (child.focused() && child.keyPressed(key, shift)) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected boolean capturesKeys() {
        return children.stream().anyMatch(child -> child.focused() && child.capturesKeys());
    }

    @Override
    public boolean keyCaptured(KeyPress key) {
        for (BaseComponent child : children) {
            if (child.focused() && child.capturesKeys() && child.keyCaptured(key)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean keyReleasedCaptured(KeyPress key) {
        for (BaseComponent child : children) {
            if (child.focused() && child.keyReleasedCaptured(key)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean charTyped(int codepoint) {
        for (BaseComponent child : children) {
            if (child.focused() && child.charTyped(codepoint)) {
                return true;
            }
        }
        return false;
    }

    // Every child gets the release, so one that is mid-drag can end it.
    @Override
    public boolean mouseReleased(double mx, double my, int button) {
        // Any bar drag ends on release, whatever the button.
        bar.release();
        boolean any = false;
        for (BaseComponent child : children) {
            any |= child.mouseReleased(mx, my, button);
        }
        return any;
    }

    @Override
    public boolean mouseDragged(double mx, double my, int button, double dx, double dy) {
        if (bar.dragging()) {
            int before = bar.offset();
            // The range is refreshed so the drag maps against the current content.
            bar.content(contentHeight(), h);
            bar.drag(my);
            follow(before);
            return true;
        }
        for (BaseComponent child : children) {
            if (child.visible() && child.mouseDragged(mx, my, button, dx, dy)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double amount) {
        // Children get the wheel first, but only over the content, not over the bar gutter.
        if (!isOver(mx, my)) {
            return false;
        }
        if (inside(mx, my)) {
            for (BaseComponent child : children) {
                if (child.visible() && child.mouseScrolled(mx, my, amount)) {
                    return true;
                }
            }
        }
        // The wheel is taken whenever there is something to scroll, even at the ends.
        int before = bar.offset();
        setScroll(before - (int) Math.round(amount * step));
        // Returning true while there is range keeps the wheel from passing to a parent, even at
        // either end.
        return bar.offset() != before || maxScroll() > 0;
    }

    @Override
    public void tick() {
        // A copy is iterated because a tick may change the children.
        for (BaseComponent child : List.copyOf(children)) {
            child.tick();
        }
    }

    @Override
    protected void panelClosed() {
        for (BaseComponent child : List.copyOf(children)) {
            child.panelClosed();
        }
    }
}
