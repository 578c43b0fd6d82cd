package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.Box;
import dev.jalvatia.minuit.Incubating;
import dev.jalvatia.minuit.InputKey;
import dev.jalvatia.minuit.Internal;
import dev.jalvatia.minuit.KeyPress;
import dev.jalvatia.minuit.Words;
import dev.jalvatia.minuit.draw.Draw;
import dev.jalvatia.minuit.draw.Icon;
import dev.jalvatia.minuit.draw.Shapes;
import dev.jalvatia.minuit.internal.Inspector;
import dev.jalvatia.minuit.internal.TipDelay;
import dev.jalvatia.minuit.theme.Theme;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * A piece of UI that draws its own background and the components added to it
 * with {@link #add(BaseComponent)}, in absolute screen coordinates.
 *
 * <p>A panel has one overlay slot (a popup drawn above everything that takes
 * clicks and keys) plus a layer of nested popups. It also runs the keyboard
 * focus ring: {@code TAB}, {@code shift+TAB} and the arrows walk the stops of
 * the visible, active widgets in reading order and wrap around;
 * {@code ENTER} and {@code SPACE} activate the stop under the ring;
 * {@code ESCAPE} closes popups, optionally clears selections
 * ({@link #deselectOnEmpty(boolean)}) and finally runs the back action.
 */
public abstract class PanelComponent {

    protected Theme theme;
    /** Translation context handed to every added widget. */
    protected final Words words;
    protected int left;
    protected int top;

    /** Components added, in draw order. Newest draws on top. */
    protected final List<BaseComponent> widgets = new ArrayList<>();

    /** Removed widgets still playing their exit. They stay in {@link #widgets}
     *  until {@link BaseComponent#effectLeaving()} reports them done. Only
     *  widgets whose {@link BaseComponent#leavesSlowly()} is true wait here. */
    private List<BaseComponent> leaving;

    /** The open popup, drawn above everything; lives until something closes it. */
    protected BaseComponent overlay;

    /** Layer of nested popups drawn above the panel. */
    private final OverlayLayer layer = new OverlayLayer();

    /** Widget holding the keyboard. */
    private BaseComponent focus;
    /** The stop the focus ring is on. */
    private BaseComponent cursor;
    /**
     * Index of the cursor among {@link #stops()} when the ring last moved
     * there; stepping resumes from it once the cursor is no longer a stop.
     */
    private int cursorAt = -1;
    /** Whether the focus ring is shown. */
    private boolean ring;
    /** Runs on an {@code ESCAPE} nothing else took. */
    private Runnable back;

    private final TipDelay tip = new TipDelay();
    /** Whether the current tooltip came from the popup layer. */
    private boolean tipFromLayer;
    /** Widget behind the current tooltip, for its {@code tooltipY} and fit box. */
    private BaseComponent tipOwner;
    /** Set while {@link #walkTip} asks {@link #tooltipAt} for the panel's own
     *  lines; the base {@code tooltipAt} then answers null, as the widgets
     *  were already asked. */
    private boolean widgetsAsked;
    /** Last lines from {@link #tooltipAt} and their tip, reused while the
     *  lines stay equal. */
    private List<String> ownLines;
    private Tip ownTip;

    /** Whether keys drive the ring. */
    private boolean keyboardNav = true;

    /**
     * Whether an {@code ESCAPE} without a focused field, or a left click
     * nothing took, clears selections. See {@link #deselectOnEmpty(boolean)}.
     */
    private boolean deselectOnEmpty;

    /** Open dialog at the top of the draw order: {@link #drawBase} skips it
     *  and {@link #drawOverlay} draws it above the popups. */
    private DialogComponent topmost;

    /** Border cut collection for this panel. */
    private final CutTips cuts = new CutTips();

    /** Cached merge of a border cut's full text with the tooltip it joins. */
    private String cutFull;
    private Tip cutTip;
    private Tip cutOwn;
    private Tip cutMerged;

    protected PanelComponent(Theme theme, Words words, int left, int top) {
        this.theme = theme;
        this.words = words;
        this.left = left;
        this.top = top;
    }

    /**
     * Makes an {@code ESCAPE} without a focused field, or a left click that
     * no widget took, call {@link #deselectAll()}.
     */
    @Incubating
    public PanelComponent deselectOnEmpty(boolean on) {
        this.deselectOnEmpty = on;
        return this;
    }

    /**
     * Asks every visible widget and stop that is {@link Deselectable} to drop
     * its selection; true if any of them did.
     */
    @Incubating
    public boolean deselectAll() {
        // The linked set removes duplicates where a widget is also its own stop, so deselect()
        // runs at most once per component, in draw order first and then in reading order.
        Set<BaseComponent> seen = new LinkedHashSet<>(widgets);
        seen.addAll(stops());
        boolean any = false;
        for (BaseComponent w : seen) {
            if (!w.visible()) continue;
            if (w instanceof Deselectable deselectable) {
                any |= deselectable.deselect();
            }
        }
        return any;
    }

    /** Turns keyboard navigation on or off; off also hides the ring. */
    @Incubating
    public PanelComponent keyboardNav(boolean on) {
        this.keyboardNav = on;
        if (!on) ring = false;
        // The stop under the ring shows its cursor state only while keys drive the ring.
        if (cursor != null) cursor.cursorOn = on;
        return this;
    }

    /** Moves the cursor, clearing {@code cursorOn} on the stop it leaves. */
    private void setCursor(BaseComponent stop) {
        // Re-setting the same stop keeps its cursorOn flag, which is then set from keyboardNav.
        if (cursor != null && cursor != stop) cursor.cursorOn = false;
        cursor = stop;
        if (stop != null) stop.cursorOn = keyboardNav;
    }

    public abstract int width();
    public abstract int height();

    /** Box of the back arrow, relative to the panel's top-left corner. */
    public static final Box BACK_ARROW = new Box("back", 8, 8, 15, 15);

    /** Whether the back arrow is in, so the title can start past it. */
    private boolean hasBack;

    /** Area popups are placed in; null means {@link #bounds()}. */
    private Box overlayArea;

    /** See {@link #peekOnDrag(boolean)}. */
    private boolean peekOnDrag;

    /** The bottom notice line, and whether this panel created it. */
    private NoticeComponent notice;

    private boolean noticeMade;

    int lastMouseX;
    int lastMouseY;

    /**
     * Panel screen rect: origin from {@link #left}/{@link #top}, size from
     * {@link #width()}/{@link #height()}.
     */
    public Box bounds() {
        return new Box("panel", left, top, width(), height());
    }

    /** The area popups are placed in, or {@link #bounds()} when none was set. */
    public Box overlayArea() {
        return overlayArea != null ? overlayArea : bounds();
    }

    /** Sets the {@link #overlayArea()}; {@code null} drops back to {@link #bounds()}. */
    public void overlayArea(Box area) {
        overlayArea = area;
    }

    /** This container's theme. */
    public Theme theme() {
        return theme;
    }

    /** Replaces this container's theme. */
    public void retheme(Theme theme) {
        this.theme = theme;
    }

    /** Where the title's text starts: past the back arrow, when there is one. */
    protected final int titleX() {
        // For example, with a back arrow and no header offset the title starts 28 px in; without
        // one it starts 14 px in.
        return (hasBack ? 28 : 14) + headerOffset();
    }

    /** Right shift for the title and back arrow; zero by default. */
    protected int headerOffset() {
        return 0;
    }

    /** Whether this container fills the whole screen; false by default. */
    @Incubating
    public boolean fullScreen() {
        return false;
    }

    // -- Popup-time peek ----------------------------------------------------

    /** Lets this container fade back while a drag peeks through it. Off by default. */
    @Incubating
    public PanelComponent peekOnDrag(boolean on) {
        this.peekOnDrag = on;
        return this;
    }

    /** Whether {@link #peekOnDrag(boolean)} was turned on. */
    @Incubating
    public boolean peekOnDrag() {
        return peekOnDrag;
    }

    /** How far this container is faded for peeking; 0 when opaque. */
    @Internal
    public final float peekShown() {
        return Peek.shown(this);
    }

    /**
     * Puts a back arrow at the top-left corner.
     *
     * @param onBack runs on click and on an unhandled {@code ESCAPE};
     *               {@code null} adds nothing
     */
    protected final void addBack(Runnable onBack) {
        if (onBack == null) return;
        hasBack = true;
        back = onBack;
        // The arrow box is shifted by headerOffset, then by the panel origin. With left 100, top
        // 50 and offset 0 it lands at 108,58.
        add(new ButtonComponent(at(BACK_ARROW.offset(headerOffset(), 0)), "", onBack).icon(Icon.BACK)
                .style(ButtonComponent.Style.GHOST).tooltip(words.get("minuit.back")));
    }

    /** Position relative to the panel's origin -> absolute screen position. */
    protected final Box at(Box relative) {
        return relative.offset(left, top);
    }

    /**
     * Adds a component to be drawn inside this panel, and returns it so you
     * can configure it.
     */
    protected final <W extends BaseComponent> W add(W widget) {
        // Added widgets inherit the panel's translation context.
        if (words != null) widget.words(words);
        if (widget instanceof DialogComponent dialog) dialog.home = this;
        if (leaving != null && leaving.remove(widget)) {
            // Re-added while its exit was still playing: bring it back to
            // the top of the draw order.
            widgets.remove(widget);
            widget.visible(true);
        }
        widgets.add(widget);
        widget.added();
        return widget;
    }

    /**
     * Removes a widget from the panel, dropping cursor, focus, overlay and
     * tooltip references to it. A widget whose
     * {@link BaseComponent#leavesSlowly()} is true stays drawn until its exit
     * ends. Returns false when the widget is not in the panel.
     */
    @Incubating
    public boolean remove(BaseComponent widget) {
        if (widget == null || !widgets.contains(widget)) return false;
        // A widget that is already leaving was already stripped of its references, so removing it
        // again does nothing but still reports true.
        if (leaving != null && leaving.contains(widget)) return true;
        if (cursor != null && ownerOf(cursor) == widget) {
            // When the cursor is a stop inside the widget rather than the widget itself, that stop
            // was marked focused by moveTo. It is unmarked here because focus(null) below only
            // reaches the owner.
            if (cursor != widget) cursor.focused(false);
            setCursor(null);
            cursorAt = -1;
        }
        if (focus == widget) focus(null);
        if (overlay == widget) overlay = null;
        if (topmost == widget) topmost = null;
        if (tipOwner == widget) tipOwner = null;
        // A slow leaver stays in widgets, so it is still drawn and still gets events. It is also
        // still counted by stops(). Its panelClosed() runs only when dropLeft sees its exit end.
        if (widget.leavesSlowly()) {
            if (leaving == null) leaving = new ArrayList<>();
            leaving.add(widget);
            return true;
        }
        widgets.remove(widget);
        widget.panelClosed();
        return true;
    }

    /** Drops every leaving widget whose exit has ended. */
    private void dropLeft() {
        if (leaving == null) return;
        Iterator<BaseComponent> it = leaving.iterator();
        while (it.hasNext()) {
            BaseComponent w = it.next();
            // The exit has ended. Visibility is restored before panelClosed, as add() does on
            // re-adding, so a later add shows the widget again.
            if (!w.effectLeaving()) {
                it.remove();
                widgets.remove(w);
                w.visible(true);
                w.panelClosed();
            }
        }
        if (leaving.isEmpty()) leaving = null;
    }

    /**
     * Shows a message on the bottom notice line.
     *
     * @param variant semantic treatment of the message
     * @param text pre-translated message text
     * @return the notice line showing the message
     */
    @Incubating
    public NoticeComponent notice(AlertComponent.Variant variant, String text) {
        NoticeComponent line = noticeLine();
        line.show(variant, text);
        return line;
    }

    /**
     * Shows a message on the bottom notice line once per key.
     *
     * @param variant semantic treatment of the message
     * @param text pre-translated message text
     * @return {@code true} when it showed, {@code false} when that key was already seen
     */
    @Incubating
    public boolean noticeOnce(String key, AlertComponent.Variant variant, String text) {
        if (!OnceHints.showOnce(key)) return false;
        notice(variant, text);
        return true;
    }

    /**
     * Returns this panel's notice line: a {@link NoticeComponent} already in
     * the panel, or else a new one added at the bottom.
     */
    @Incubating
    public NoticeComponent noticeLine() {
        // An existing NoticeComponent in the panel is adopted as it is, and noticeMade is cleared,
        // so drawBase leaves its position alone.
        if (notice == null || !widgets.contains(notice)) {
            for (BaseComponent w : widgets) if (w instanceof NoticeComponent own) {
                notice = own; noticeMade = false; return own;
            }
            notice = add(new NoticeComponent(noticeBox()));
            noticeMade = true;
        }
        return notice;
    }

    /** Box of a notice line this panel creates: a 10 px band near the bottom. */
    private Box noticeBox() {
        // For example, with height 100 and width 200 the band sits 84 px below the top, 8 px in,
        // and is 184 px wide. The width never drops below 1.
        return at(new Box("notice", 8, height() - 6 - 10, Math.max(1, width() - 16), 10));
    }

    /**
     * Whether {@code widget} gives up the pointer at {@code (mx, my)}: only a
     * notice line this panel created does, and only over another visible
     * widget.
     */
    private boolean yieldsAt(BaseComponent widget, double mx, double my) {
        // A notice line adopted from the widgets never yields; only the one this panel made steps
        // aside for widgets it overlaps.
        if (notice != null) if (widget == notice) if (noticeMade) {
            for (BaseComponent top : widgets) if (top != widget) if (top.visible()) {
                if (top.isOver(mx, my)) return true;
            }
        }
        return false;
    }

    /** A copy of the widgets, after dropping those whose exit has ended. */
    public List<BaseComponent> widgets() {
        dropLeft();
        return List.copyOf(widgets);
    }

    /** The boxes of every visible widget, then the overlay's. */
    public List<Box> textBoxes() {
        List<Box> boxes = new ArrayList<>();
        for (BaseComponent w : widgets) if (w.visible())
            boxes.add(w.box());
        if (overlay != null) boxes.add(overlay.box());
        return boxes;
    }

    // -- Drawing & behaviour -------------------------------------------------

    /** Draws the panel and its overlays: {@link #drawBase} then {@link #drawOverlay}. */
    public final void draw(Draw d, int mx, int my, float delta) {
        drawBase(d, mx, my, delta);
        drawOverlay(d, mx, my, delta);
    }

    /**
     * Background, components, foreground and focus ring — everything below
     * the overlays.
     */
    public final void drawBase(Draw d, int mx, int my, float delta) {
        // The face state is saved here and restored at the end, so a nested panel does not change
        // its caller's setting.
        boolean onFace = d.onFace(hasFace());
        // begin reports whether this panel is the root of the popup layer. Only the root collects
        // border cuts, records for the inspector and runs the peek fade.
        boolean root = layer.begin(d, true);
        if (root && Inspector.recording()) Inspector.beginFrame(d);
        // Only the root panel collects border cuts.
        if (root) {
            cuts.begin(d);
            cuts.pointer(mx, my);
            d.cuts = cuts;
        }
        dropLeft();
        boolean peek = root && beginPeek(d);
        Peek.seen = false;
        drawBackground(d, mx, my);
        // Keep a notice line this panel created on the current bottom band.
        if (noticeMade) if (notice != null) {
            Box line = noticeBox();
            notice.x = line.x();
            notice.y = line.y();
            notice.w = line.w();
        }
        // An open dialog on top is left for drawOverlay, above the popups.
        topmost = null;
        // Only the last widget, and only while it is an open dialog, is held back for drawOverlay.
        // topmost is reset every frame, so a dialog that closes or stops being last is drawn
        // normally again.
        BaseComponent last = widgets.isEmpty() ? null
                : widgets.get(widgets.size() - 1);
        for (BaseComponent w : widgets) {
            if (w == last && w instanceof DialogComponent dialog && dialog.isOpen()) {
                topmost = dialog;
            } else {
                if (root) cuts.widget = w;
                w.draw(d, theme, mx, my, delta);
            }
        }
        if (root) cuts.widget = null;
        drawForeground(d, mx, my);

        // The ring is hidden while any popup is open, even though the cursor is kept.
        if (ring && !popupOpen() && cursor != null) {
            if (cursor.visible()) {
                // A ring on the peeked row draws at the unfaded alpha.
                boolean whole = peek && Peek.source() != null
                        && cursor.peekRow(Peek.source());
                if (whole) d.pushAlphaAt(Peek.base);
                drawRing(d);
                if (whole) d.popAlpha();
            }
        }
        if (peek) endPeek(d, false);
        if (root) layer.end(d);
        d.onFace(onFace);
    }

    /** Starts the peek fade for this panel; always returns true. */
    private boolean beginPeek(Draw d) {
        float level = Peek.shown(this);
        Peek.drawing = this;
        Peek.base = d.alpha();
        Peek.fading = level > 0f;
        if (Peek.fading) d.pushAlpha(Peek.rest(level));
        return true;
    }

    private void endPeek(Draw d, boolean frameEnd) {
        if (Peek.fading) d.popAlpha();
        Peek.end(this, frameEnd);
    }

    /** The overlay, the popup layer and an open topmost dialog. */
    public final void drawOverlay(Draw d, int mx, int my, float delta) {
        boolean onFace = d.onFace(hasFace());
        boolean root = layer.begin(d, false);
        boolean peek = root && beginPeek(d);
        // The overlay is captured once. The callbacks compare against it, so a popup that has
        // since been replaced is neither kept open nor cleared by its old overlay callbacks.
        BaseComponent open = overlay;
        if (open != null) {
            Theme t = theme;
            open.placeOverlay(t, overlayArea());
            d.overlay(open, mx, my, (on, x, y) -> open.draw(on, t, x, y, delta))
                    .keys().anchor(open.overlayOpener())
                    .openWhile(() -> overlay == open)
                    .onClose(() -> { if (overlay == open) overlay = null; });
        }
        // Collect cuts only where this panel is the collector.
        boolean collecting = root && d.cuts == cuts;
        if (root) {
            if (Inspector.ENABLED)
                Inspector.queue(d, this, theme, mx, my);
            ColorInspect.queue(d, this, mx, my);
            cuts.overlay = collecting;
            layer.flush(d, mx, my);
            cuts.overlay = false;
        }
        DialogComponent dialog = topmost;
        if (dialog != null) {
            // This is cleared before drawing, so the dialog draws once per frame. drawBase sets
            // topmost again on the next frame.
            topmost = null;
            cuts.widget = collecting ? dialog : null;
            // Its own z slot above everything drawn so far.
            d.push(0f, 0f, 1f);
            d.nextLayer();
            dialog.draw(d, theme, mx, my, delta);
            d.pop();
            cuts.widget = null;
        }
        if (root && CaptureSpots.ENABLED) {
            BaseComponent on = dialog != null ? dialog : overlay;
            CaptureSpots.publish(d, on != null ? on.spotStops() : stops());
        }
        if (collecting) d.cuts = null;
        // Only drawOverlay passes frameEnd as true, because it is the last peek of the frame.
        if (peek) endPeek(d, true);
        d.onFace(onFace);
    }

    /** Whether a popup from this panel is open above it. */
    public boolean popupOpen() {
        return overlay != null || layer.isOpen();
    }

    /** The popup layer. */
    OverlayLayer layer() {
        return layer;
    }

    /** The focus ring around {@link #cursor}. A component painting its own
     *  ring ({@link BaseComponent#drawFocus}) takes precedence; everyone else
     *  gets a frame around its padded focus box. */
    private void drawRing(Draw d) {
        BaseComponent owner = ownerOf(cursor);
        if (owner == null) return;
        // A stop inside a compound widget is clipped to its owner.
        boolean clip = owner != cursor;
        // The scissor uses corner coordinates (x1, y1, x2, y2), not a width and height. Every
        // return after it ends the scissor.
        if (clip) d.scissor(owner.x, owner.y,
                owner.x + owner.w, owner.y + owner.h);
        if (cursor.drawFocus(d, theme)) {
            if (clip) d.endScissor();
            return;
        }
        Box b = cursor.focusBox(theme.frame());
        // The ring sits 2 px outside the focus box, with its corner radius grown by the same
        // amount. For example, a box at 10,10 sized 40x20 gets a ring at 8,8 sized 44x24.
        Shapes.ring(d, b.x() - 2, b.y() - 2, b.w() + 4, b.h() + 4,
                cursor.focusCorner(theme.frame()) + 2, theme.palette().text());
        if (clip) d.endScissor();
    }

    /**
     * Everything that takes the focus ring, in reading order: the visible,
     * active, settled {@link BaseComponent#stops() stops} of the visible,
     * active, settled widgets.
     */
    public List<BaseComponent> stops() {
        List<BaseComponent> stops = new ArrayList<>();
        for (BaseComponent w : readingOrder(widgets)) {
            if (!w.visible()) continue;
            if (!w.active()) continue;
            if (!w.settled()) continue;
            for (BaseComponent s : w.stops()) {
                if (!s.visible()) continue;
                if (!s.active()) continue;
                if (!s.settled()) continue;
                stops.add(s);
            }
        }
        return stops;
    }

    /** The widgets sorted top to bottom, then left to right. */
    static List<BaseComponent> readingOrder(List<BaseComponent> widgets) {
        List<BaseComponent> sorted = new ArrayList<>(widgets);
        // List.sort is stable, so widgets on the same row and column keep their draw order.
        sorted.sort(Comparator.comparingInt((BaseComponent w) -> w.y).thenComparingInt(w -> w.x));
        return sorted;
    }

    /** The stop the focus ring is on, or {@code null}. */
    public BaseComponent cursor() {
        return cursor;
    }

    /** The top-level widget that is the stop or reports it among its stops. */
    private BaseComponent ownerOf(BaseComponent stop) {
        // The first widget in draw order that claims the stop wins.
        for (BaseComponent w : widgets)
            if (w == stop || w.stops().contains(stop)) return w;
        return null;
    }

    /** Puts the ring on a stop. */
    private void moveTo(BaseComponent stop, boolean forward) {
        moveTo(stop, forward, null, null);
    }

    private void moveTo(BaseComponent stop, boolean forward, InputKey key, Box from) {
        setCursor(stop);
        // This records the index that step() resumes from once this stop drops off the rail. It is
        // -1 when the stop is not among the current stops.
        cursorAt = stops().indexOf(stop);
        ring = true;
        // An arrow step tells the stop where it came from.
        if (key != null && from != null) stop.enterFrom(key, from);
        else stop.enter(forward);
        BaseComponent owner = ownerOf(stop);
        if (stop.takesFocus()) {
            // Focus goes to the owning widget; the stop is marked focused too.
            focus(owner);
            stop.focused(true);
        } else focus(null);
        reveal(owner);
    }

    /** Scrolls the cursor into view inside the scroll, list or table that owns it. */
    private void reveal(BaseComponent owner) {
        if (owner instanceof ScrollComponent s && owner != cursor) {
            Box b = cursor.focusBox();
            // The focus box is shifted by the scroll offset into content coordinates and padded by
            // 2 px above and below, so the revealed area includes the ring.
            s.reveal(new Box("stop", b.x(), b.y() + s.scroll() - 2, b.w(), b.h() + 4));
        } else if (owner instanceof ListComponent<?> list && owner != cursor) {
            list.revealStop(cursor);
        } else if (owner instanceof TableComponent<?> table && owner != cursor) {
            table.revealStop(cursor);
        }
    }

    /** Whether a stop is scrolled out of its owning scroll or table view. */
    private static boolean hiddenIn(BaseComponent stop, BaseComponent owner) {
        if (owner == null || owner == stop) return false;
        if (owner instanceof ScrollComponent s) return !s.shows(stop.focusBox());
        if (owner instanceof TableComponent<?> table) return !table.showsStop(stop);
        return false;
    }

    /** Whether the point lies in the visible part of the stop's owning scroll
     *  or table view; true for any other owner. */
    private static boolean reachableAt(BaseComponent stop, BaseComponent owner,
                                       double mx, double my) {
        if (owner == null || owner == stop) return true;
        if (owner instanceof ScrollComponent s) return s.inView(mx, my);
        if (owner instanceof TableComponent<?> table) return table.inRows(mx, my);
        return true;
    }

    private boolean step(int dir) {
        return step(dir, null);
    }

    private boolean step(int dir, InputKey arrow) {
        List<BaseComponent> rail = stops();
        if (rail.isEmpty()) return false;
        int at = rail.indexOf(cursor);
        int next;
        // The cursor is no longer a stop, so stepping resumes from the index it last held. Forward
        // takes that index, which is now the stop that slid into its slot; backward takes the one
        // before it. Both are clamped to the shorter rail. For example, with cursorAt 3 and three
        // stops left, either direction lands on index 2.
        if (at >= 0) {
            // floorMod keeps the index in range when stepping back from the first stop. With five
            // stops, at 0 and dir -1 this gives 4, not -1.
            next = Math.floorMod(at + dir, rail.size()); // wraps around
        } else if (cursorAt >= 0) {
            // continue from the remembered index, clamped to what is left
            next = Math.max(0, Math.min(rail.size() - 1,
                    dir > 0 ? cursorAt : cursorAt - 1));
        } else {
            next = dir > 0 ? 0 : rail.size() - 1;
        }
        // An arrow step passes the old cursor's focus box only when the cursor was still on the
        // rail. Otherwise there is no origin box, and the stop gets enter(forward) instead of
        // enterFrom.
        moveTo(rail.get(next), dir > 0, arrow, at < 0 ? null : cursor.focusBox());
        return true;
    }

    // -- Popups ---------------------------------------------------------------

    /** The popup, or {@code null} when none is open. */
    public BaseComponent overlay() {
        return overlay;
    }

    /** Closes the top nested popup, or else the overlay; true if anything was open. */
    public boolean closeOverlay() {
        if (layer.closeTop()) return true;
        boolean open = overlay != null;
        overlay = null;
        return open;
    }

    // -- Lifecycle -----------------------------------------------------------

    /** Draw the panel's own background (frame, etc.), under every component. */
    protected abstract void drawBackground(Draw d, int mx, int my);

    /** Whether the panel draws a face. */
    protected boolean hasFace() { return true; }

    /** Draw anything on top of the components. */
    protected void drawForeground(Draw d, int mx, int my) {}

    /** Steps this container's own model. */
    public void tick() {}

    /** Ticks this container and every widget. */
    public final void tickAll() {
        tick();
        // This is a copy because a tick may add or remove widgets.
        for (BaseComponent w : List.copyOf(widgets)) w.tick();
    }

    /**
     * Tooltip lines at a point: the popup layer or overlay first, then the
     * widgets, top-most first ({@code null} for no tooltip).
     */
    public List<String> tooltipAt(double mx, double my) {
        if (widgetsAsked) return null;
        // An open layer without lines here lets the widgets answer; an open
        // overlay answers alone.
        if (layer.isOpen()) {
            List<String> lines = layer.tooltipAt(mx, my);
            if (lines != null) return lines;
        } else if (overlay != null) {
            return overlay.tooltipAt(mx, my);
        }
        for (int i = widgets.size() - 1; i >= 0; i--) {
            BaseComponent w = widgets.get(i);
            if (w.visible() && !yieldsAt(w, mx, my)) {
                List<String> lines = w.tooltipAt(mx, my);
                if (lines != null) return lines;
            }
        }
        return null;
    }

    /**
     * The typed tooltip at a point, with lines already shown by scrolled rows
     * dropped and the full text of a border cut under the pointer merged in.
     */
    @Incubating
    public Tip tipAt(double mx, double my) {
        Tip tip = withoutScrolled(walkTip(mx, my));
        // The last argument tells the cut lookup whether a popup is involved: either the tip came
        // from the layer or some popup is open.
        int cut = cuts.at(mx, my, tipFromLayer || layer.isOpen() || overlay != null);
        return cut < 0 ? tip : withCut(cuts.full(cut), tip);
    }

    /** Drops the lines a scrolled row already shows. A tip that is not
     *  plain text passes whole. */
    private Tip withoutScrolled(Tip tip) {
        if (tip == null || !cuts.anyScrolled() || tip.isEmpty() || !plain(tip))
            return tip;
        List<String> kept = new ArrayList<>(tip.parts().size());
        for (Tip.Part part : tip.parts()) {
            String line = ((Tip.Text) part).text();
            if (!cuts.repeatsScrolled(line)) kept.add(line);
        }
        // This returns the same instance when nothing was dropped. withCut caches by the identity
        // of the tip (cutOwn), so building a fresh equal tip here would defeat that cache on every
        // frame.
        if (kept.size() == tip.parts().size()) return tip;
        return kept.isEmpty() ? null : Tip.lines(kept);
    }

    /** Adds the full text a border cut hides to a plain tip. Non-plain
     *  content passes whole. */
    private Tip withCut(String full, Tip own) {
        // A tip with other content is returned untouched; a cut is merged only into plain text or
        // into no tip at all.
        if (own != null && (own.isEmpty() || !plain(own))) return own;
        if (!full.equals(cutFull)) {
            cutFull = full;
            cutTip = Tip.of(full);
            cutOwn = null;
        }
        if (own == null) return cutTip;
        // The merged tip is rebuilt only when the owner's tip instance changes. cutFull is checked
        // first and resets cutOwn, so a new cut text also forces a rebuild.
        if (own != cutOwn) {
            List<String> lines = new ArrayList<>(own.parts().size() + 1);
            for (Tip.Part part : own.parts()) lines.add(((Tip.Text) part).text());
            if (!lines.contains(full)) {
                // After the lines of the owner's reason tip, before any other.
                boolean reason = tipOwner != null && own == tipOwner.reasonTip();
                // The cut's full text goes after the lines of the owner's reason tip and before
                // the lines of any other tip. For example, own lines [a, b] with a reason tip
                // become [a, b, full]; otherwise they become [full, a, b].
                lines.add(reason ? lines.size() : 0, full);
            }
            cutOwn = own;
            cutMerged = Tip.lines(lines);
        }
        return cutMerged;
    }

    /** Whether a tip is only uncentred text, without icon, title, badge or decor. */
    private static boolean plain(Tip tip) {
        if (tip.icon() != null || tip.title() != null
                || tip.badge() != null || !tip.decor().isEmpty()) return false;
        for (Tip.Part part : tip.parts()) {
            if (!(part instanceof Tip.Text text) || text.centred()) return false;
        }
        return true;
    }

    /** Finds the tip at a point and records in {@link #tipFromLayer} and
     *  {@link #tipOwner} where it came from. */
    private Tip walkTip(double mx, double my) {
        tipFromLayer = false;
        tipOwner = null;
        if (layer.isOpen()) {
            Tip tip = layer.tipAt(mx, my);
            if (tip != null) { tipFromLayer = true; return tip; }
        } else if (overlay != null) {
            tipOwner = overlay;
            return overlay.tipAt(mx, my);
        }
        for (int i = widgets.size() - 1; i >= 0; i--) {
            BaseComponent w = widgets.get(i);
            Tip tip = w.visible() && !yieldsAt(w, mx, my) ? w.tipAt(mx, my) : null;
            if (tip != null) {
                tipOwner = w;
                return tip;
            }
        }
        // No widget has a tip here: fall back to the panel's own tooltipAt
        // lines, with the widgets not asked again.
        widgetsAsked = true;
        List<String> own;
        try {
            own = tooltipAt(mx, my);
        } finally {
            widgetsAsked = false;
        }
        if (own == null) return null;
        if (own instanceof TipLines carried) return carried.tip();
        // The lines are copied so the cached list cannot change under the equality check. A new
        // Tip is built only when the lines differ from last time, which keeps the tip instance
        // stable for withCut's identity cache.
        if (!own.equals(ownLines)) { ownLines = new ArrayList<>(own); ownTip = Tip.lines(ownLines); }
        return ownTip;
    }

    /** The box a tooltip at this point should avoid. */
    @Incubating
    public Box tooltipAvoids(double mx, double my) {
        return tooltipBox(mx, my, false);
    }

    /** The room a tooltip at this point may use. */
    @Incubating
    public Box tooltipRoom(double mx, double my) {
        return tooltipBox(mx, my, true);
    }

    /** The tooltip box from the popup layer, the overlay or the top-most
     *  widget with a tip at the point, or null if nothing has one there. */
    @Incubating
    public Box tooltipBox(double mx, double my, boolean room) {
        if (layer.isOpen()) {
            if (layer.tipAt(mx, my) != null) return layer.tooltipBox(mx, my, room);
        } else if (overlay != null) {
            return overlay.tooltipBox(mx, my, room);
        }
        for (int i = widgets.size() - 1; i >= 0; i--) {
            BaseComponent w = widgets.get(i);
            if (w.visible() && !yieldsAt(w, mx, my)) if (w.tipAt(mx, my) != null)
                return w.tooltipBox(mx, my, room);
        }
        return null;
    }

    /** Draws the tooltip at the pointer. */
    public final void drawTooltip(Draw d, int mx, int my) {
        tipFromLayer = false;
        tipOwner = null;
        Tip tip = tipAt(mx, my);
        // The source of the tip may pick its height.
        int y = my;
        if (tip != null && tipFromLayer) y = layer.tooltipY(mx, my);
        else if (tip != null && tipOwner != null) y = tipOwner.tooltipY(mx, my);
        // Cuts are not collected while the tooltip draws.
        d.cutsMuted++;
        try {
            Box avoid = tipBox(tip, mx, my, false);
            // The room is only looked up when there is a box to avoid.
            Box room = avoid == null ? null : tipBox(tip, mx, my, true);
            this.tip.draw(d, theme, tip, mx, y, overlayArea, avoid, room);
        } finally {
            d.cutsMuted--;
        }
    }

    /** The tooltip box from the source {@link #walkTip} recorded. */
    private Box tipBox(Tip tip, int mx, int my, boolean room) {
        return tip == null ? null
                : tipFromLayer ? layer.tooltipBox(mx, my, room)
                : tipOwner != null ? tipOwner.tooltipBox(mx, my, room) : null;
    }
    // -- Keys ---------------------------------------------------------------

    /** The widget currently holding the keyboard, or {@code null}. */
    public BaseComponent focus() {
        return focus;
    }

    /**
     * Puts the focus ring on the first stop that is {@code widget} or one of
     * its stops; focuses the widget when it has none.
     */
    public void cursorTo(BaseComponent widget) {
        Objects.requireNonNull(widget, "widget");
        for (BaseComponent stop : stops()) {
            if (stop == widget || widget.stops().contains(stop)) {
                moveTo(stop, true);
                return;
            }
        }
        focus(widget);
    }

    /** Moves the keyboard focus; {@code null} drops it. */
    public void focus(BaseComponent widget) {
        if (focus != null) focus.focused(false);
        focus = widget;
        if (widget != null) widget.focused(true);
    }

    public boolean keyPressed(InputKey key, boolean shift) {
        // The popup layer, when it takes keys, gets every key before the overlay, the focus or the
        // ring.
        if (layer.takesKeys()) return layer.keyPressed(key, shift);
        // With an overlay open and no layer, every key stops here. ESCAPE closes the overlay, and
        // an unhandled ENTER or SPACE activates it.
        if (overlay != null && !layer.isOpen()) {
            if (key == InputKey.ESCAPE) closeOverlay();
            // ENTER or SPACE the overlay did not take activates it.
            else if (!overlay.keyPressed(key, shift)
                    && (key == InputKey.ENTER || key == InputKey.SPACE))
                overlay.activate();
            return true; // the overlay swallows everything
        }
        // These are snapshots: the handlers below may move the focus or the cursor, while the
        // switch acts on the state at the time of the press.
        BaseComponent held = focus;
        BaseComponent on = cursor;
        // Only a visible focused widget takes keys.
        boolean fromField = held != null && held.visible();
        if (fromField) {
            if (held.keyPressed(key, shift)) return true;
            if (key == InputKey.ESCAPE) {
                // An ESCAPE from a field closes a nested popup first and keeps the field focused.
                if (layer.closeTop()) return true;
                focus(null);
                // A field that does not pass keys on ends the ESCAPE here.
                if (!held.passesKeys()) return true;
            }
        } else if (keyboardNav && on != null && !on.takesFocus() && on.visible()
                && on.active() && stops().contains(on)
                && on.keyPressed(key, shift)) {
            // A stop that takes no focus still answers keys under the ring.
            ring = true;
            reveal(ownerOf(on));
            return true;
        }
        // Without keyboard navigation, only ESCAPE goes on to the switch below, so popups,
        // selections and back still respond.
        if (!keyboardNav && key != InputKey.ESCAPE) return false;

        return switch (key) {
            case TAB -> step(shift ? -1 : 1);
            case UP, LEFT -> step(-1, key);
            case DOWN, RIGHT -> step(1, key);
            case ENTER, SPACE -> {
                if (on == null || !on.visible() || !on.active() || !stops().contains(on))
                    yield false;
                // A field under the ring is entered first.
                if (on.takesFocus() && held == null) {
                    moveTo(on, true);
                    yield true;
                }
                // A stop scrolled out of view is revealed before it acts.
                BaseComponent owner = ownerOf(on);
                if (hiddenIn(on, owner)) {
                    ring = true;
                    reveal(owner);
                    yield true;
                }
                yield on.activate();
            }
            case ESCAPE -> {
                // Popups close first, then selections clear, then back runs.
                if (layer.closeTop()) yield true;
                // An ESCAPE that came from a field never clears selections; it only goes on to
                // back.
                if (!fromField && deselectOnEmpty && deselectAll()) yield true;
                if (back == null) yield false;
                back.run();
                yield true;
            }
            default -> false;
        };
    }

    /** Whether the focused, visible widget captures raw keys. */
    public boolean capturing() {
        BaseComponent held = focus;
        return held != null && held.visible() && held.capturesKeys();
    }

    /** Raw key press for a capturing widget; returns whether it consumed it. */
    public boolean rawKey(KeyPress key) {
        return capturing() && focus.keyCaptured(key);
    }

    /** Raw key release for a capturing widget; returns whether it consumed it. */
    public boolean rawKeyReleased(KeyPress key) {
        return capturing() && focus.keyReleasedCaptured(key);
    }

    /** A typed character, for the popup layer, the focused widget or the
     *  stop under the ring. Returns whether it was consumed. */
    public boolean charTyped(int codepoint) {
        if (layer.takesKeys()) return layer.charTyped(codepoint);
        BaseComponent held = focus;
        // Without a visible focus, a typed character goes to the stop under the ring only if
        // navigation is on and that stop is a live stop that takes no focus.
        return held != null && held.visible() ? held.charTyped(codepoint)
                : keyboardNav && cursor != null && !cursor.takesFocus()
                        && cursor.visible() && cursor.active() && stops().contains(cursor)
                        && cursor.charTyped(codepoint);
    }

    public boolean mouseClicked(double mx, double my, int button) {
        if (ColorInspect.click(this, mx, my, button)) return true;
        BaseComponent open = overlay;
        if (layer.isOpen()) {
            if (layer.mouseClicked(mx, my, button)) return true;
        } else if (open != null) {
            if (open.isOver(mx, my)) {
                open.mouseClicked(mx, my, button);
                return true;
            }
            // A click outside the overlay dismisses it even when it lands on a widget, and the
            // click then carries on to the widgets.
            overlay = null; // a click outside dismisses it...
            // ...and a click on its opener ends there, so it does not reopen.
            BaseComponent opener = open.overlayOpener();
            if (opener != null && opener.isOver(mx, my)) return true;
        }
        // A click hides the ring and moves the cursor to the last reachable
        // stop under the pointer.
        ring = false;
        BaseComponent held = null;
        // The last match wins, so among overlapping stops the one latest in reading order takes
        // the cursor. A stop scrolled out of its view is skipped.
        for (BaseComponent stop : stops())
            if (stop.isOver(mx, my) && reachableAt(stop, ownerOf(stop), mx, my)) held = stop;
        setCursor(held);
        BaseComponent clicked = null;
        // Only the top-most visible widget under the pointer decides focus. If it cannot take
        // focus, focus is dropped, rather than passing to a widget beneath.
        for (int i = widgets.size() - 1; i >= 0; i--) {
            BaseComponent w = widgets.get(i);
            if (w.visible() && w.isOver(mx, my) && !yieldsAt(w, mx, my)) {
                // Only an active widget that takes focus gets it.
                clicked = w.active() && w.takesFocus() ? w : null;
                break;
            }
        }
        // focus() is skipped when nothing changed, so a focused widget is not sent focused(false)
        // and then focused(true).
        if (clicked != focus) focus(clicked);

        // A capturing widget may take the mouse button as a key.
        if (capturing() && rawKey(KeyPress.mouse(button))) return true;

        // A copy: a handler may change the widget list.
        List<BaseComponent> order = List.copyOf(widgets);
        for (int i = order.size() - 1; i >= 0; i--) {
            BaseComponent w = order.get(i);
            if (w.visible() && !yieldsAt(w, mx, my) && w.mouseClicked(mx, my, button)) {
                // A clicked window moves to the top of the draw order.
                if (w instanceof WindowComponent) {
                    widgets.remove(w);
                    widgets.add(w);
                }
                return true;
            }
        }
        // A left click nothing took may clear selections.
        return button == 0 && deselectOnEmpty && deselectAll();
    }

    public boolean mouseReleased(double mx, double my, int button) {
        // The layer's answer is ignored, and every widget gets the release whatever its visibility
        // or position. This lets a press that began anywhere end.
        layer.mouseReleased(mx, my, button);
        boolean any = false;
        for (BaseComponent w : widgets) any |= w.mouseReleased(mx, my, button);
        return any;
    }

    public boolean mouseDragged(double mx, double my, int button, double dx, double dy) {
        if (layer.mouseDragged(mx, my, button, dx, dy)) return true;
        // Unlike clicks and scrolls, drags go oldest first and ignore visibility; the first widget
        // that takes the drag ends it.
        for (BaseComponent w : widgets) {
            if (w.mouseDragged(mx, my, button, dx, dy)) return true;
        }
        return false;
    }

    public boolean mouseScrolled(double mx, double my, double amount) {
        if (layer.isOpen()) {
            if (layer.mouseScrolled(mx, my, amount)) return true;
        } else if (overlay != null) {
            // An open overlay takes the wheel.
            return true;
        }
        for (int i = widgets.size() - 1; i >= 0; i--) {
            BaseComponent w = widgets.get(i);
            if (w.visible() && w.mouseScrolled(mx, my, amount)) return true;
        }
        return false;
    }

    /** Closing hook: flush pending data here. */
    public void closing() {}

    /** Runs {@link #closing()}, then each widget's {@link BaseComponent#panelClosed()}. */
    @Incubating
    public final void closingAll() {
        closing();
        // This is a copy because panelClosed may change the widget list.
        for (BaseComponent w : List.copyOf(widgets)) w.panelClosed();
    }

    // -- Region keyfield -----------------------------------------------------

    /**
     * Whether the cursor sits on the last stop ({@code forward}) or the first
     * one; true when there are no stops, false without keyboard navigation.
     */
    boolean cursorAtEnd(boolean forward) {
        if (!keyboardNav) return false;
        List<BaseComponent> rail = stops();
        // With no stops the ring has nothing to hold, so the cursor counts as being at either end.
        if (rail.isEmpty()) return true;
        int at = rail.indexOf(cursor);
        // A cursor that is not on the rail is at neither end.
        return at >= 0 && at == (forward ? rail.size() - 1 : 0);
    }

    /** Hides the ring and drops cursor and focus. */
    void releaseKeys() {
        ring = false;
        setCursor(null);
        focus(null);
    }

    /** Puts the ring on the first ({@code forward}) or last stop. Returns
     *  whether there was any stop. */
    boolean enterKeys(boolean forward) {
        List<BaseComponent> rail = stops();
        if (rail.isEmpty()) return false;
        // Forward entry starts at the first stop and backward entry at the last.
        moveTo(rail.get(forward ? 0 : rail.size() - 1), forward);
        return true;
    }
}
