package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.Box;
import dev.jalvatia.minuit.InputKey;
import dev.jalvatia.minuit.Words;
import dev.jalvatia.minuit.draw.Draw;
import dev.jalvatia.minuit.draw.Icon;
import dev.jalvatia.minuit.draw.IconArt;
import dev.jalvatia.minuit.draw.Picture;
import dev.jalvatia.minuit.draw.Shapes;
import dev.jalvatia.minuit.internal.Redraw;
import dev.jalvatia.minuit.theme.FrameStyle;
import dev.jalvatia.minuit.theme.Palette;
import dev.jalvatia.minuit.theme.Theme;

import java.util.List;
import java.util.function.Function;
import java.util.function.IntConsumer;

/**
 * Cycles a list of items through one viewport: prev/next arrows, a dot strip (or a
 * numeric {@code N / M} counter when the dots would not fit), one-slide-at-a-time
 * glide animation, drag-to-swipe, and keyboard navigation.
 *
 * <p>Each slide is drawn through a {@link SlideRenderer}; {@link #ofPictures} wires up
 * the common picture case via {@link Picture#draw}. The slide is clipped to the
 * viewport with {@link Draw#scissor}, and during a glide two neighbouring slides are
 * drawn offset by the fractional position.
 *
 * <p>Loop mode wraps around: past either end lands on the corresponding item.
 *
 * <p><b>Keys:</b> {@code ←}/{@code →} step, {@code Home}/{@code End} jump to the ends,
 * {@code Enter}/{@code Space} activate; click/swipe move between slides.
 */
public class CarouselComponent<T> extends BaseComponent {
    private static final int BORDER = 2;

    /** Prev/next arrow cells. */
    private static final int ARROW_W = 12;
    private static final int ARROW_H = 18;

    /** Height of the dots/counter strip below the viewport. */
    private static final int STRIP_H = 10;
    private static final int DOT = 4;
    private static final int DOT_GAP = 3;
    /** Skip optional chrome once the viewport would get unusably narrow or short. */
    private static final int MIN_VIEW = 16;

    /** The single-slide glide duration (ms). */
    private static final int SLIDE_MS = 220;
    /** Pointer travel (px) before a press reads as a drag rather than a click. */
    private static final int DRAG_START = 3;
    /** Drag distance (fraction of the viewport width) that commits a slide change. */
    private static final float DRAG_AT = 0.2F;
    /** Release velocity (px per ms) that counts as a flick. */
    private static final float FLICK = 0.5F;
    /** A flick only counts if the pointer last moved within this many ms. */
    private static final int FLICK_FRESH_MS = 80;
    /** How much a drag past either end of a finite carousel still moves the slide. */
    private static final float RESIST = 0.3F;

    /** Cell hover wash. */
    private static final int HOVER_WASH = 40;
    /** Held (pressed) cell wash. */
    private static final int HELD_WASH = 80;
    /** Non-current dot. */
    private static final int DOT_ALPHA = 80;
    /** Non-current dot under the pointer. */
    private static final int DOT_HOVER_ALPHA = 160;
    /** Disabled viewport veil, overwhelming any slide art. */
    private static final int DISABLED_VEIL = 0x90;

    /**
     * Part codes are negative so they never collide with a dot index, which is 0 or more.
     */
    private static final int NONE = -1;
    private static final int PREV = -2;
    private static final int NEXT = -3;

    /** Draws one slide into its box (use {@code slide.x()}/{@code slide.y()} as origin). */
    @FunctionalInterface
    public interface SlideRenderer<T> {
        /** @param hovered whether the pointer is on the viewport right now. */
        void draw(Draw d, Theme theme, T item, Box slide, boolean hovered);
    }

    private final SlideRenderer<T> renderer;

    private List<T> items;
    private boolean loop;
    private int autoMs;
    private String emptyText;

    private Words words;
    private IntConsumer onChange;
    private IntConsumer onClick;
    private boolean framed;

    /** Committed slide. */
    private int index;

    /** Fractional slide plus the glide animation playing through it. */
    private final SurfaceLook.Tween position = new SurfaceLook.Tween(SLIDE_MS, 0);
    private long lastMove;
    private boolean hoveredNow;

    private int held = NONE;
    /** A press began on the viewport (a potential drag or click). */
    private boolean pressedView;
    /** The press has travelled far enough to count as a drag. */
    private boolean dragging;
    private double pressX;
    private float pressPos;
    private double lastX;
    private long lastTime;
    /** Pointer speed in pixels per clock millisecond. */
    private float speed;

    /** Reused viewport box for the common static case. */
    private Box slideBox;

    /** Picture carousel with an optional caption band. */
    public static CarouselComponent<Picture> ofPictures(Box box, List<Picture> pictures) {
        return new CarouselComponent<>(box, pictures, pictures(p -> p));
    }

    /** A renderer for any item: the image fills the slide, the item's caption lays over
     *  a dim band. Return/assign the result as a drop-in {@link SlideRenderer}. */
    public static <T> SlideRenderer<T> pictures(Function<T, Picture> picture) {
        return (d, theme, item, slide, hovered) -> {
            Picture p = picture.apply(item);
            if (p == null) {
                return;
            }
            p.letterbox(0).draw(d, theme, slide.x(), slide.y(), slide.w(), slide.h());
            String caption = p.caption();
            if (!caption.isEmpty() && slide.h() >= 24 && slide.w() >= 24) {
                d.nextLayer();
                int band = 13;
                d.fill(slide.x(), slide.bottom() - band, slide.right(), slide.bottom(),
                    Shapes.alpha(theme.palette().shadow(), 0xB0));
                String line = d.ellipsize(caption, slide.w() - 6);
                d.text(line, slide.x() + (slide.w() - d.width(line) + 1) / 2,
                    slide.bottom() - band + 3, 0xFFFFFFFF);
            }
        };
    }

    public CarouselComponent(Box box, List<T> items, SlideRenderer<T> renderer) {
        super(box);
        this.renderer = renderer;
        // List.copyOf keeps later changes to the caller's list out of the carousel and rejects
        // null elements.
        this.items = items == null ? List.of() : List.copyOf(items);
    }

    /** Opt-in framed look: draws a sunken well, and the shared focus frame around the
     *  whole carousel is suppressed. Default off. */
    public CarouselComponent<T> framed(boolean framed) {
        this.framed = framed;
        return this;
    }

    /** When framed, the well shows focus itself, so the shared focus frame is redundant. */
    @Override
    protected boolean drawFocus(Draw d, Theme t) {
        return !framed;
    }

    /** Wrap around past either end (needs at least two slides). */
    public CarouselComponent<T> loop(boolean loop) {
        this.loop = loop;
        return this;
    }

    /** Advance by one every {@code everyMs}. The timer pauses while hovered, focused,
     *  dragging, gliding, hidden, disabled or under Reduce motion, and restarts fresh
     *  on resume. {@code 0} disables autoplay (the default). */
    public CarouselComponent<T> autoPlay(int everyMs) {
        // A negative period is treated as 0. Restarting the clock makes the first advance wait a
        // full period.
        this.autoMs = Math.max(0, everyMs);
        this.lastMove = clock().getAsLong();
        return this;
    }

    /** Localized UI text source. */
    @Override
    void words(Words words) {
        this.words = words;
    }

    /** Centered text for the empty state, {@code ""} for blank. */
    public CarouselComponent<T> emptyText(String emptyText) {
        this.emptyText = emptyText == null ? "" : emptyText;
        return this;
    }

    /** Fires after the slide commits (arrow, dot, swipe, scroll, key or autoplay, never
     *  {@link #show}), with the new index. */
    public CarouselComponent<T> onChange(IntConsumer onChange) {
        this.onChange = onChange;
        return this;
    }

    /** Fires when the surface is activated (click, Enter or Space). */
    public CarouselComponent<T> onClick(IntConsumer onClick) {
        this.onClick = onClick;
        return this;
    }

    @Override
    public CarouselComponent<T> active(boolean active) {
        super.active(active);
        return this;
    }

    @Override
    public CarouselComponent<T> tooltip(String... lines) {
        super.tooltip(lines);
        return this;
    }

    /** Slide count. */
    public int count() {
        return items.size();
    }

    /** Committed slide index. */
    public int index() {
        return index;
    }

    /** Replace the slides (drops any in-progress gesture). */
    public void setItems(List<T> items) {
        this.items = items == null ? List.of() : List.copyOf(items);
        // On an empty list this yields 0, because min(index, -1) is raised back to 0.
        this.index = Math.max(0, Math.min(index, this.items.size() - 1));
        // Snapping drops any glide, including a loop overshoot, so the position equals the clamped
        // index.
        this.position.snap(index);
        this.dragging = false;
        this.pressedView = false;
    }

    /** Go to a slide without notifying {@code onChange}. No-op when empty. */
    public void show(int slide) {
        if (items.isEmpty()) {
            return;
        }
        moveTo(slide, false, false);
    }

    /** Whether the slide is gliding; autoplay keeps its timer frozen while so. */
    public boolean moving() {
        return position.moving();
    }

    public boolean isDragging() {
        return dragging;
    }

    /** The live fractional slide position (equals {@link #index} at rest). */
    public float position() {
        return position.value();
    }

    /** Whether autoplay is currently advancing (see {@link #autoPlay}). */
    public boolean autoPlaying() {
        return autoMs > 0 && visible() && !reducedMotion() && active()
            && items.size() > 1 && !hoveredNow && !focused() && !dragging;
    }

    /** Whether the {@code N / M} counter renders instead of dots (too many to fit). */
    public boolean showsCounter() {
        // Keeps 2 px clear on each side. For example, 14 dots need 14*4 + 13*3 = 95 px, so a 98 px
        // wide carousel shows the counter.
        return showsStrip() && dotsWidth() > w - 4;
    }

    /** Current viewport box. */
    Box viewBox() {
        return new Box("view", viewX(), viewY(), viewW(), viewH());
    }

    /** Arrow box; inspectable contract. */
    Box arrowBox(boolean next) {
        return new Box(next ? "next" : "prev", arrowX(next), arrowY(), ARROW_W, arrowH());
    }

    /** Inspectable pip box for dot {@code i}. */
    Box dotBox(int i) {
        return new Box("dot", dotX(i), stripY() + (STRIP_H - DOT) / 2, DOT, DOT);
    }

    // --- geometry ---

    private boolean showsArrows() {
        // Arrows appear only if the viewport keeps MIN_VIEW. w = 44 leaves 44 - 4 - 24 = 16, so
        // arrows show; w = 43 leaves 15, so they don't.
        return items.size() > 1 && w - 2 * BORDER - 2 * ARROW_W >= MIN_VIEW;
    }

    private boolean showsStrip() {
        return items.size() > 1 && h - 2 * BORDER - STRIP_H >= MIN_VIEW;
    }

    private int viewX() {
        return x + BORDER + (showsArrows() ? ARROW_W : 0);
    }

    private int viewY() {
        return y + BORDER;
    }

    private int viewW() {
        return Math.max(0, w - 2 * BORDER - (showsArrows() ? 2 * ARROW_W : 0));
    }

    private int viewH() {
        return Math.max(0, h - 2 * BORDER - (showsStrip() ? STRIP_H : 0));
    }

    private int stripY() {
        // This equals viewY() + viewH() when the strip shows, so the strip sits directly under the
        // viewport.
        return y + h - BORDER - STRIP_H;
    }

    private int arrowX(boolean next) {
        return next ? x + w - BORDER - ARROW_W : x + BORDER;
    }

    private int arrowY() {
        return viewY() + (viewH() - arrowH()) / 2;
    }

    private int arrowH() {
        return Math.min(ARROW_H, viewH());
    }

    private int dotsWidth() {
        return items.size() * DOT + (items.size() - 1) * DOT_GAP;
    }

    private int dotX(int i) {
        // Dots are centred on the whole width, not on the viewport between the arrows.
        return x + (w - dotsWidth()) / 2 + i * (DOT + DOT_GAP);
    }

    private boolean overArrow(boolean next, double mx, double my) {
        int ax = arrowX(next);
        int ay = arrowY();
        return mx >= ax && mx < ax + ARROW_W && my >= ay && my < ay + arrowH();
    }

    /** Part under a point: PREV, NEXT, a dot index, or NONE. */
    private int partAt(double mx, double my) {
        if (showsArrows()) {
            if (overArrow(false, mx, my)) {
                return PREV;
            }
            if (overArrow(true, mx, my)) {
                return NEXT;
            }
        }
        if (showsStrip() && !showsCounter() && my >= stripY() && my < stripY() + STRIP_H) {
            // Each dot owns a band of DOT + DOT_GAP = 7 px that starts 2 px left of the pip. The 3
            // px gap splits 1 to the left dot and 2 to the right.
            int rel = (int) Math.floor(mx) - dotX(0) + DOT_GAP / 2 + 1;
            int per = DOT + DOT_GAP;
            if (rel >= 0 && rel < per * items.size()) {
                return rel / per;
            }
        }
        return NONE;
    }

    private boolean inView(double mx, double my) {
        return mx >= viewX() && mx < viewX() + viewW()
            && my >= viewY() && my < viewY() + viewH();
    }

    // --- movement ---

    private boolean canGo(int by) {
        if (items.size() < 2) {
            return false;
        }
        // Loop mode allows any step once there are two slides.
        return loop || (index + by >= 0 && index + by < items.size());
    }

    /** Step {@code by} slides, animated. In loop mode the glide target keeps counting
     *  past the ends while the index wraps; an impossible step glides back to the
     *  current slide. */
    private void moveBy(int by, boolean tell) {
        if (!canGo(by)) {
            // An impossible step still glides, so a released drag returns to the current slide.
            position.go(index);
            return;
        }
        // floorMod wraps negatives as well: index 0, by -1, 5 slides gives 4.
        int next = Math.floorMod(index + by, items.size());
        if (loop) {
            // The glide target keeps counting while the index wraps. From 4 of 5 it glides to
            // position 5, which shows item 0, and landed() later snaps to 0.
            startTo(next, position.target() + by, tell, false);
        } else {
            startTo(next, next, tell, false);
        }
    }

    /** Jump-to-a-known-slide: a plain glide toward {@code slide}. {@code pick} tones the
     *  click like a selection (dots). */
    private void moveTo(int slide, boolean tell, boolean pick) {
        // max(1, ...) avoids a floorMod by zero when there are no items.
        int next = Math.floorMod(slide, Math.max(1, items.size()));
        startTo(next, next, tell, pick);
    }

    private void startTo(int next, float target, boolean tell, boolean pick) {
        // Compared before index is overwritten, so re-selecting the current slide plays no sound
        // and fires no onChange.
        boolean changed = next != index;
        index = next;
        // Any move restarts the autoplay period.
        lastMove = clock().getAsLong();
        position.go(target);
        if (changed && tell) {
            if (pick) {
                click();
            } else {
                sound().tap();
            }
            if (onChange != null) {
                onChange.accept(index);
            }
        }
    }

    /** Snap a finished glide to the landed slide (index space stays normalized). */
    private void landed() {
        // Snapping only after the glide ends replaces a loop-space value such as 5 with the index
        // it shows (0), so nothing jumps visibly.
        if (!dragging && !position.moving() && position.target() != index) {
            position.snap(index);
        }
    }

    /** Advance the autoplay timer, asking for repaints while it runs; while paused the
     *  timer restarts. */
    private void autoStep(long now) {
        if (autoMs <= 0) {
            return;
        }
        // The timer only counts while nothing is gliding. Redraw.ask keeps frames coming so the
        // period is checked.
        if (autoPlaying() && !position.moving()) {
            Redraw.ask();
            if (now - lastMove >= autoMs) {
                // A finite carousel wraps to the first slide at the end. tell is false, so no
                // sound plays, and onChange is fired just below instead.
                if (canGo(1)) {
                    moveBy(1, false);
                } else {
                    moveTo(0, false, false);
                }
                if (onChange != null) {
                    onChange.accept(index);
                }
            }
        } else {
            // While paused the period keeps restarting, so resuming waits a full everyMs.
            lastMove = now;
        }
    }

    // --- rendering ---

    @Override
    protected void render(Draw d, Theme t, int mx, int my, boolean hovered) {
        // autoPlaying() reads this, so hovering pauses autoplay.
        hoveredNow = hovered;
        autoStep(Redraw.quietClock());
        landed();
        Palette p = t.palette();
        if (framed) {
            t.frame().well(d, p, x, y, w, h, focused() && active());
        } else {
            PictureLook.flat(d, t, x, y, w, h, true);
            if (focused() && active()) {
                t.frame().plate(d, p, x, y, w, h, 0, p.accent());
            }
        }
        if (items.isEmpty()) {
            RowLook.drawEmpty(d, p,
                text(emptyText, words, "minuit.empty", "Nothing here"),
                active(), x, y, w, h);
            return;
        }
        drawSlides(d, t,
            hovered && active() && inView(mx, my));
        int part = active() && hovered && !dragging ? partAt(mx, my) : NONE;
        if (showsArrows()) {
            drawArrow(d, t, p, false, part == PREV);
            drawArrow(d, t, p, true, part == NEXT);
        }
        if (showsStrip()) {
            drawStrip(d, t.frame(), p, part);
        }
    }

    /** The clipped viewport: one settled slide in place, or an animating pair at the
     *  fractional offset. */
    private void drawSlides(Draw d, Theme t, boolean over) {
        int vw = viewW();
        int vh = viewH();
        if (vw <= 0 || vh <= 0) {
            return;
        }
        int vx = viewX();
        int vy = viewY();
        Palette p = t.palette();
        float pos = position.value();
        // Example: pos 2.25 and vw 200 give first 2 and shift 50. Slide 2 is drawn at vx - 50 and
        // slide 3 at vx + 150.
        int first = (int) Math.floor(pos);
        int shift = Math.round((pos - first) * vw);

        d.scissor(vx, vy, vx + vw, vy + vh);
        // Also taken when the fraction rounds to under one pixel.
        if (shift == 0) {
            if (slideBox == null || slideBox.x() != vx || slideBox.y() != vy
                    || slideBox.w() != vw || slideBox.h() != vh) {
                slideBox = new Box("slide", vx, vy, vw, vh);
            }
            drawOne(d, t, first, slideBox, over);
        } else {
            // Neither slide of a moving pair reports hover.
            drawOne(d, t, first, new Box("slide", vx - shift, vy, vw, vh), false);
            drawOne(d, t, first + 1, new Box("slide", vx - shift + vw, vy, vw, vh), false);
        }
        d.endScissor();

        if (!active()) {
            d.fill(x + 1, y + 1, x + w - 1, y + h - 1,
                Shapes.alpha(p.well() | 0xFF000000, DISABLED_VEIL));
        }
    }

    private void drawOne(Draw d, Theme t, int at, Box box, boolean over) {
        int size = items.size();
        // Outside a finite list, such as a resisted drag past an end, the slot stays blank.
        if (!loop && (at < 0 || at >= size)) {
            return;
        }
        if (renderer != null) {
            renderer.draw(d, t, items.get(Math.floorMod(at, size)), box, over);
        }
    }

    private void drawArrow(Draw d, Theme t, Palette p, boolean next, boolean over) {
        int ax = arrowX(next);
        int ay = arrowY();
        int ah = arrowH();
        // Arrows grey out at the ends of a finite carousel.
        boolean can = active() && canGo(next ? 1 : -1);
        int ink = Ink.on(p, p.well());
        if (can && over) {
            d.fill(ax, ay, ax + ARROW_W, ay + ah,
                Shapes.alpha(ink, held == (next ? NEXT : PREV) ? HELD_WASH : HOVER_WASH));
        }
        IconArt art = t.mark(next ? Icon.NEXT : Icon.PREV);
        int color = !can
            ? Shapes.alpha(p.disabledText(), 128)
            : over ? ink : Ink.soft(p, p.well());
        // Clipping to the cell matters because arrowH() can be shorter than the icon when the
        // viewport is short.
        d.scissor(ax, ay, ax + ARROW_W, ay + ah);
        art.draw(d, ax + (ARROW_W - art.width()) / 2,
            ay + (ah - art.height()) / 2, color, 1);
        d.endScissor();
    }

    private void drawStrip(Draw d, FrameStyle frame, Palette p, int part) {
        int top = stripY();
        int ink = Ink.on(p, p.well());
        if (showsCounter()) {
            String counter = (index + 1) + " / " + items.size();
            d.text(counter, x + (w - d.width(counter)) / 2, top + 1 + 1,
                active() ? Ink.soft(p, p.well()) : p.disabledText());
            return;
        }
        int dy = top + (STRIP_H - DOT) / 2;
        int lit = Ink.readable(p, p.markInk(), p.well(), 3.0);
        for (int i = 0; i < items.size(); i++) {
            int dx = dotX(i);
            int color;
            if (!active()) {
                color = i == index ? p.disabledText() : Shapes.alpha(p.disabledText(), DOT_ALPHA);
            } else if (i == index) {
                color = lit;
            } else {
                color = Shapes.alpha(ink, part == i ? DOT_HOVER_ALPHA : DOT_ALPHA);
            }
            frame.dot(d, p, dx, dy, DOT, color, 0);
        }
    }

    // --- timing ---

    @Override
    public void tick() {
        autoStep(Redraw.quietClock());
    }

    // --- input ---

    /** Focusable while there are slides. */
    @Override
    protected boolean takesFocus() {
        return visible() && active() && !items.isEmpty();
    }

    @Override
    protected boolean navigable() {
        return visible() && active() && !items.isEmpty();
    }

    /** Keyboard/programmatic activation (no target point): fires {@code onClick}. */
    @Override
    protected boolean activate() {
        if (!navigable() || onClick == null) {
            return false;
        }
        click();
        onClick.accept(index);
        return true;
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // The outer checks reject the press. Past them, a press anywhere on the box is consumed,
        // even outside the parts and the viewport.
        if (!visible() || !active() || button != 0 || !isOver(mx, my) || items.isEmpty()) {
            return false;
        }
        int part = partAt(mx, my);
        if (part != NONE) {
            // The part acts on release, and only if the pointer is still over the same part.
            held = part;
            return true;
        }
        if (inView(mx, my)) {
            pressedView = true;
            pressX = mx;
            // The drag is measured from where the slide was at the press, even mid-glide.
            pressPos = position.value();
            lastX = mx;
            lastTime = clock().getAsLong();
            speed = 0;
            return true;
        }
        return true;
    }

    @Override
    public boolean mouseDragged(double mx, double my, int button, double dx, double dy) {
        if (!pressedView || items.size() < 2) {
            return false;
        }
        // max(1, ...) avoids dividing by zero when the viewport collapses.
        int vw = Math.max(1, viewW());
        // Travel under DRAG_START keeps the press a click.
        if (!dragging && Math.abs(mx - pressX) >= DRAG_START) {
            dragging = true;
        }
        if (dragging) {
            // Dragging right lowers the position. With vw 200 and pressPos 2, a 50 px drag right
            // gives 1.75.
            float pos = pressPos - (float) ((mx - pressX) / vw);
            if (!loop) {
                float last = items.size() - 1f;
                // Beyond the ends, only RESIST of the overshoot shows. With 5 slides, pos -0.5
                // becomes -0.15 and pos 4.5 becomes 4.15.
                pos = pos < 0 ? pos * RESIST : pos > last ? last + (pos - last) * RESIST : pos;
            }
            position.snap(pos);
            long now = clock().getAsLong();
            // Two events in the same millisecond would divide by zero, so speed keeps its last
            // value.
            if (now > lastTime) {
                speed = (float) ((mx - lastX) / (now - lastTime));
                lastTime = now;
                lastX = mx;
            }
        }
        return true;
    }

    @Override
    public boolean mouseReleased(double mx, double my, int button) {
        if (dragging) {
            dragging = false;
            pressedView = false;
            float moved = position.value() - pressPos;
            // A stale speed from a pause before release is not a flick.
            float flick = clock().getAsLong() - lastTime <= FLICK_FRESH_MS ? speed : 0;
            // A negative flick (pointer moving left) goes forward. With vw 200, a 40 px drag left
            // gives moved 0.2 and commits to the next slide.
            int by = moved >= DRAG_AT || flick <= -FLICK ? 1
                : moved <= -DRAG_AT || flick >= FLICK ? -1 : 0;
            int from = index;
            if (by == 0 || !canGo(by)) {
                // In loop mode it returns to the press position, which may be outside the index
                // range; landed() normalizes it afterwards.
                position.go(loop ? pressPos : index);
                lastMove = clock().getAsLong();
            } else if (loop) {
                // In loop mode the index wraps here and the glide starts from the press position
                // instead of moveBy's running target.
                index = Math.floorMod(Math.round(pressPos) + by, items.size());
                startLoopLanding(from, by);
            } else {
                moveBy(by, true);
            }
            return true;
        }
        if (pressedView) {
            pressedView = false;
            // A release that leaves the viewport cancels the click.
            if (inView(mx, my) && onClick != null && active()) {
                click();
                onClick.accept(index);
            }
            return true;
        }
        int was = held;
        held = NONE;
        if (was == NONE) {
            return false;
        }
        if (active() && partAt(mx, my) == was) {
            if (was == PREV) {
                moveBy(-1, true);
            } else if (was == NEXT) {
                moveBy(1, true);
            } else {
                moveTo(was, true, true);
            }
        }
        return true;
    }

    /** Finish a committed drag in loop mode: glide one slide from the press position in
     *  the drag direction; the canonical index has already wrapped. */
    private void startLoopLanding(int from, int by) {
        lastMove = clock().getAsLong();
        // Example: pressPos 0 and by -1 glide to -1 while index has already wrapped to the last
        // slide.
        position.go(Math.round(pressPos) + by);
        sound().tap();
        if (onChange != null && from != index) {
            onChange.accept(index);
        }
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double amount) {
        if (!visible() || !active() || !isOver(mx, my) || dragging || amount == 0) {
            return false;
        }
        // A positive amount (scrolling up) goes back.
        int by = amount > 0 ? -1 : 1;
        if (!canGo(by)) {
            // At the ends of a finite carousel the scroll is left unconsumed.
            return false;
        }
        moveBy(by, true);
        return true;
    }

    /** {@code ←}/{@code →} step, {@code Home}/{@code End} jump to the ends,
     *  {@code Enter}/{@code Space} activate. */
    @Override
    public boolean keyPressed(InputKey key, boolean shift) {
        if (!visible() || !active() || items.isEmpty()) {
            return false;
        }
        switch (key) {
            case RIGHT, LEFT -> {
                int by = key == InputKey.RIGHT ? 1 : -1;
                // Unconsumed at the ends, so the key can move focus instead.
                if (!canGo(by)) {
                    return false;
                }
                moveBy(by, true);
                return true;
            }
            case HOME -> {
                // Always consumed; already on the first slide, nothing sounds or fires.
                moveTo(0, true, false);
                return true;
            }
            case END -> {
                moveTo(items.size() - 1, true, false);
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
}
