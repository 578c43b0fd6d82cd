package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.Box;
import dev.jalvatia.minuit.InputKey;
import dev.jalvatia.minuit.draw.Draw;
import dev.jalvatia.minuit.draw.ItemView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Paints queued popups on top of the scene in queue order and routes the topmost open layer's clicks,
 * keys, wheel, and tooltips.
 *
 * <pre>{@code
 * OverlayLayer overlays = new OverlayLayer();
 * if (overlays.begin(d, !overlays.isOpen())) {
 *     main.render(d, mx, my);
 *     overlays.flush(d, mx, my);
 * }
 * }</pre>
 */
public final class OverlayLayer {
    /** Draws one layer in its own mapped coordinate space; mx/my is inside the supplied scale. */
    @FunctionalInterface
    public interface Painter {
        void paint(Draw d, int mx, int my);
    }

    /** Visual mapping + routing flags. Painter and target coordinates must share this scale. */
    public static final class Entry {
        final BaseComponent target;
        final Painter painter;
        final float x;
        final float y;
        final float scale;
        boolean keys;
        boolean pass;
        BaseComponent anchor;
        BooleanSupplier open;
        Runnable close;
        /**
         * Once set, live() is false for good, so the close action runs at most once per entry.
         */
        boolean closed;

        /** Creates a layer painted at {@code x,y} in the current scene scaled by {@code scale}. */
        public Entry(BaseComponent target, Painter painter, float x, float y, float scale) {
            this.target = target;
            this.painter = painter;
            this.x = x;
            this.y = y;
            this.scale = scale;
            // By default the layer stays open as long as its target is visible.
            this.open = () -> target.visible();
        }

        /** Routes keys to the target and lets the layer consume keys, wheel and typed text. */
        public Entry keys() {
            keys = true;
            return this;
        }

        /** Sends clicks outside the target to the target instead of closing the layer. */
        public Entry passClicks() {
            pass = true;
            return this;
        }

        /** A click on {@code opener} that closes this layer is consumed rather than passed on. */
        public Entry anchor(BaseComponent opener) {
            anchor = opener;
            return this;
        }

        /** Replaces visibility as the layer lifecycle source. */
        public Entry openWhile(BooleanSupplier open) {
            this.open = open;
            return this;
        }

        /** Sets the action run when the layer closes; a closed layer stays inert. */
        public Entry onClose(Runnable close) {
            this.close = close;
            return this;
        }

        boolean live() {
            return !closed && open.getAsBoolean();
        }

        double inX(double mx) {
            return (mx - x) / scale;
        }

        double inY(double my) {
            return (my - y) / scale;
        }
    }

    private final List<Entry> queued = new ArrayList<>();
    private List<Entry> shown = List.of();
    private float baseX, baseY, baseScale = 1f;

    /**
     * Makes this layer the owner of the draw and returns whether it should paint the main tree.
     *
     * <pre>{@code
     * if (overlays.begin(d, !overlays.isOpen())) {
     *     main.render(d, mx, my);
     *     overlays.flush(d, mx, my);
     * }
     * }</pre>
     *
     * @return {@code true} when the caller must paint the scene; when a layer already owns the draw,
     *         whether that layer is this one.
     */
    public boolean begin(Draw d, boolean fresh) {
        // While another layer owns the draw, this returns false, so the caller skips painting the
        // scene a second time.
        if (d.layer() != null) {
            return d.layer() == this;
        }
        if (fresh) {
            queued.clear();
        }
        // The base transform lets add() store each entry relative to where this layer began.
        baseX = d.atX();
        baseY = d.atY();
        baseScale = d.atScale();
        d.layer(this);
        return true;
    }

    /** Releases the draw if this layer owns it. */
    public void end(Draw d) {
        if (d.layer() == this) {
            d.layer(null);
        }
    }

    /** Queues the current frame's content after translating its current canvas offset out. */
    public Entry add(Draw d, BaseComponent target, Painter painter) {
        // Example: base scale 2 at (0,0), current offset (40,20) at scale 3 gives x 20, y 10 and
        // scale 1.5.
        Entry e = new Entry(target, painter, (d.atX() - baseX) / baseScale,
                (d.atY() - baseY) / baseScale, d.atScale() / baseScale);
        queued.add(e);
        return e;
    }

    /** Returns the number of queued entries. */
    int queuedCount() {
        return queued.size();
    }

    /** Returns the entries queued from index {@code from} on. */
    List<Entry> queuedSince(int from) {
        return from >= queued.size() ? List.of() : List.copyOf(queued.subList(from, queued.size()));
    }

    /**
     * closed is set before the action runs, so a re-entrant close cannot run it again.
     */
    static void close(Entry e) {
        if (e.live() && e.close != null) {
            e.closed = true;
            e.close.run();
        }
    }

    /** Translates each layer's mouse by scale and paints in queue order, making later layers topmost. */
    public void flush(Draw d, int mx, int my) {
        // queued.size() is re-read on every pass, so entries a painter adds during flush are
        // painted in this pass and end up topmost.
        for (int i = 0; i < queued.size(); i++) {
            paint(d, queued.get(i), mx, my);
        }
        // This snapshot is what input routing uses until the next flush.
        shown = List.copyOf(queued);
        queued.clear();
        end(d);
    }

    /**
     * Pushes one entry's mapping on a fresh draw layer, paints it, then pops it.
     *
     * @param d the draw helper.
     * @param e the layer entry whose stored translation and scale should be active while painting.
     * @param mx scene mouse x coordinate to convert with {@link Entry#inX(double)}.
     * @param my scene mouse y coordinate to convert with {@link Entry#inY(double)}.
     */
    public static void paint(Draw d, Entry e, int mx, int my) {
        d.push(e.x, e.y, e.scale);
        d.nextLayer();
        // floor rounds negative positions down, so -0.5 maps to -1 rather than 0.
        e.painter.paint(d, (int) Math.floor(e.inX(mx)), (int) Math.floor(e.inY(my)));
        d.pop();
    }

    /** Returns the topmost live layer from the most recently flushed queue. */
    Entry top() {
        // Searches from the end because later entries are drawn on top. A dead layer is skipped so
        // the one beneath it takes over.
        for (int i = shown.size() - 1; i >= 0; i--) {
            Entry e = shown.get(i);
            if (e.live()) {
                return e;
            }
        }
        return null;
    }

    /** Reports whether any flushed layer is still live. */
    public boolean isOpen() {
        return top() != null;
    }

    /** Closes the topmost layer if it is closable and reports whether it did. */
    public boolean closeTop() {
        Entry top = top();
        // A layer without a close action cannot be closed here and stays open.
        if (top != null && top.close != null) {
            top.closed = true;
            top.close.run();
            return true;
        }
        return false;
    }

    /**
     * Sends one translated click to the topmost layer. A click on the target goes to it and is consumed
     * when the target takes it or the layer is keyed. Outside the target, pass-through layers hand the
     * click to the target, layers without a close action consume it, and others close; the click is then
     * consumed only when it lands on the anchor.
     */
    public boolean mouseClicked(double mx, double my, int button) {
        return clicked(top(), mx, my, button);
    }

    static boolean clicked(Entry e, double mx, double my, int button) {
        if (e == null) {
            return false;
        }
        double x = e.inX(mx);
        double y = e.inY(my);
        if (e.target.isOver(x, y)) {
            // A keyed layer consumes clicks on its target even when the target ignores them.
            return e.target.mouseClicked(x, y, button) || e.keys;
        }
        if (e.pass) {
            // A pass-through layer never closes on an outside click; the target's answer decides
            // whether the click is consumed.
            return e.target.mouseClicked(x, y, button);
        }
        if (e.close == null) {
            // With no way to close, the layer swallows every outside click.
            return true;
        }
        e.closed = true;
        e.close.run();
        // The anchor is tested in the layer's coordinates. Consuming a click on the opener keeps
        // that same click from reopening the layer.
        return e.anchor != null && e.anchor.isOver(x, y);
    }

    /** Forwards a translated release to the topmost layer so sliders can drop their drag capture. */
    public void mouseReleased(double mx, double my, int button) {
        Entry e = top();
        if (e != null)
            e.target.mouseReleased(e.inX(mx), e.inY(my), button);
    }

    /** Forwards a translated drag to the topmost layer; the delta is scaled with the mouse axes. */
    public boolean mouseDragged(double mx, double my, int button, double dx, double dy) {
        Entry e = top();
        // The drag delta is scaled like the position: with scale 2, dx 4 becomes 2.
        return e != null && e.target.mouseDragged(e.inX(mx), e.inY(my), button, dx / e.scale, dy / e.scale);
    }

    /** Scrolls the topmost target at the translated position; keyed layers consume unhandled wheel. */
    public boolean mouseScrolled(double mx, double my, double amount) {
        return scrolled(top(), mx, my, amount);
    }

    static boolean scrolled(Entry e, double mx, double my, double amount) {
        return e != null && (e.target.mouseScrolled(e.inX(mx), e.inY(my), amount) || e.keys);
    }

    /** Keyed layers receive navigation first. Unhandled Escape closes top; Enter/Space activates. */
    public boolean keyPressed(InputKey key, boolean shift) {
        return keyed(top(), key, shift);
    }

    static boolean keyed(Entry e, InputKey key, boolean shift) {
        if (e == null || !e.keys) {
            return false;
        }
        // The target sees the key first. Only keys it leaves unhandled trigger close or
        // activation.
        if (!e.target.keyPressed(key, shift)) {
            if (key == InputKey.ESCAPE) {
                if (e.close != null) {
                    e.closed = true;
                    e.close.run();
                }
            } else if (key == InputKey.ENTER || key == InputKey.SPACE) {
                e.target.activate();
            }
        }
        // A keyed top layer consumes every key, handled or not, so nothing reaches the scene
        // below.
        return true;
    }

    /** Reports whether the topmost layer is keyed. */
    public boolean takesKeys() {
        Entry e = top();
        return e != null && e.keys;
    }

    /** Routes printable keys to a keyed layer and reports whether such a layer took them. */
    public boolean charTyped(int codepoint) {
        Entry e = top();
        if (e == null || !e.keys) {
            return false;
        }
        // The target's result is ignored; a keyed layer always consumes typed text.
        e.target.charTyped(codepoint);
        return true;
    }

    /** Returns only the topmost layer's tooltip; keyed layers suppress tooltips underneath. */
    public List<String> tooltipAt(double mx, double my) {
        Entry e = top();
        if (e == null) {
            return null;
        }
        double x = e.inX(mx);
        double y = e.inY(my);
        List<String> lines = e.target.isOver(x, y) || e.keys ? e.target.tooltipAt(x, y) : null;
        // An empty list rather than null lets a keyed layer hide tooltips underneath. A non-keyed
        // layer returns null off its target so the scene's tooltip can show.
        return lines == null && e.keys ? List.of() : lines;
    }

    /** Returns only the topmost layer's rich tooltip; keyed layers suppress tooltips underneath. */
    Tip tipAt(double mx, double my) {
        Entry e = top();
        if (e == null) {
            return null;
        }
        double x = e.inX(mx);
        double y = e.inY(my);
        Tip tip = e.target.isOver(x, y) || e.keys ? e.target.tipAt(x, y) : null;
        return tip == null && e.keys ? Tip.lines(List.of()) : tip;
    }

    /** Projects the topmost target's tooltip box back to screen space for placement. */
    Box tooltipBox(double mx, double my, boolean room) {
        Entry e = top();
        if (e == null) {
            return null;
        }
        double x = e.inX(mx);
        double y = e.inY(my);
        Box inner = e.target.isOver(x, y) && e.target.tipAt(x, y) != null
                ? e.target.tooltipBox(x, y, room) : null;
        return inner == null ? null : inner.drawnAt(e.x, e.y, e.scale);
    }

    /** Projects the active layer's hover anchor back to the outer scene's tooltip-stacking space. */
    public int tooltipY(double mx, double my) {
        Entry e = top();
        if (e == null) {
            return (int) Math.floor(my);
        }
        // Example: a layer at y 50 with scale 2 and an inner anchor at 10 gives 70.
        return (int) Math.floor(e.y + e.target.tooltipY(e.inX(mx), e.inY(my)) * e.scale);
    }

    /** Returns the item under the mouse on the topmost layer and marks the point as covered by it. */
    ItemView itemAt(double mx, double my, boolean[] covered) {
        Entry e = top();
        if (e == null) {
            return null;
        }
        double x = e.inX(mx);
        double y = e.inY(my);
        if (!e.target.isOver(x, y)) {
            return null;
        }
        // Set only when the point is over the target, so the caller knows the scene below is
        // hidden there even when no item is returned.
        covered[0] = true;
        return e.target instanceof ItemSource source ? source.itemAt(x, y) : null;
    }
}
