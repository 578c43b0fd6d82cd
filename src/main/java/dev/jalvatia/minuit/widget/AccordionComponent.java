package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.Box;
import dev.jalvatia.minuit.InputKey;
import dev.jalvatia.minuit.Words;
import dev.jalvatia.minuit.draw.Draw;
import dev.jalvatia.minuit.draw.Shapes;
import dev.jalvatia.minuit.draw.TextMeasure;
import dev.jalvatia.minuit.theme.FrameStyle;
import dev.jalvatia.minuit.theme.FrameStyles;
import dev.jalvatia.minuit.theme.Palette;
import dev.jalvatia.minuit.theme.Theme;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

/** The accordion — titled panels you expand and collapse, each with optional wrapped body text and controls placed
 *  inside it. In {@link Mode#SINGLE} at most one panel is open (opening one closes the rest); {@link Mode#MULTIPLE}
 *  lets any number sit open at once.
 *
 *  <p>Add panels with {@link #item(String, String) item(title, text)}, which returns the {@link Item} — the handle
 *  for that panel's text, its tooltip, and the controls placed inside it
 *  ({@link Item#add(BaseComponent, int, int) add}, relative to the panel's writing area).</p>
 *
 *  <p>Each panel eases its openness 0&rarr;1 over {@link #OPEN_MS}, and the panels below follow it. When the panels
 *  outgrow the accordion's height, a scroll bar appears and the text is re-wrapped beside it.</p>
 *
 *  <p>Keyboard: ↑↓ move through the enabled headers, Home/End jump, → opens, ← closes, Enter/Space toggle.</p> */
public class AccordionComponent extends BaseComponent {

    /** Open/close flavors — radio panels or independent ones. */
    public enum Mode { SINGLE, MULTIPLE }

    /** The panel header height. */
    public static final int HEADER = 14;
    /** Panel open/close animation length in milliseconds. */
    private static final int OPEN_MS = 150;
    /** Vertical room per text line; {@link #FONT_H} = the text height inside it. */
    private static final int LINE = 10, FONT_H = 8;
    /** The header label's left inset past the arrow; the wrap gutter's right reserve; the body's top and bottom pad;
     *  the scroll bar's width. */
    private static final int TEXT_LEFT = 14, RIGHT = 4, CONTENT_PAD = 3, BAR = 6;
    /** The narrowest accordion that gets a scroll bar when its panels overflow. */
    private static final int MIN_BAR_W = 40;
    /** Alpha of the wash drawn over a header while it is pressed. */
    private static final int HELD_ALPHA = 80;

    /** One foldable panel: header text, optional body text, placed controls, and its eased openness. */
    public final class Item {
        private String title;                      // never null
        private String text;                       // never null (defaults ""); blank = title-only panel
        private boolean enabled = true;
        /** This panel's tooltip, shown while its header is hovered. {@code null} = none. */
        private List<String> tooltip;
        private final List<Child> children = new ArrayList<>();
        private final SurfaceLook.Tween openness = new SurfaceLook.Tween(OPEN_MS, 0f);
        private boolean open;
        // --- layout-state cache, written by the accordion's layout ---
        private List<String> lines = List.of();    // text wrapped to the width room
        private int contentH;                      // wrapped text + controls = the open body's natural height

        private Item(String title, String text) {
            this.title = title == null ? "" : title;
            this.text = text == null ? "" : text;
        }

        /** Place a control inside this panel's open body, at an origin relative to its writing area (area x +
         *  {@code _rx}, text top + {@code _ry}). Controls show only while their panel is fully open and on screen.
         *  Returns {@code widget}. */
        public <W extends BaseComponent> W add(W widget, int _rx, int _ry) {
            children.add(new Child(widget, _rx, _ry));
            // A new control can change the body height, so the next layout re-measures.
            dirty = true;
            return widget;
        }

        /** Attach (or clear, with no lines) the plain-text tooltip shown while this panel's header is hovered.
         *  Returns {@code this} to chain. */
        public Item tooltip(String... lines) {
            // An empty or missing list clears the tooltip. List.of stores an immutable list and
            // throws NullPointerException on a null element.
            tooltip = (lines == null || lines.length == 0) ? null : List.of(lines);
            return this;
        }

        /** Replace this panel's text (null → ""); it is re-wrapped at the next layout. Returns this. */
        public Item text(String text) { this.text = text == null ? "" : text; dirty = true; return this; }

        /** Replace this panel's title (null → ""). Returns this. */
        public Item title(String title) { this.title = title == null ? "" : title; return this; }

        public boolean isOpen()  { return open; }
        public boolean isEnabled() { return enabled; }
        public String title() { return title; }
    }

    /** A nestled control: the widget plus its origin inside the open body. */
    private static final class Child {
        final BaseComponent widget;
        final int rx, ry;
        Child(BaseComponent w, int _rx, int _ry) { widget = w; rx = _rx; ry = _ry; }
    }

    private final Mode mode;
    private final List<Item> items = new ArrayList<>();
    /** The animated hover fade of the header rows. */
    private final RowLook.HoverFade rowHover = new RowLook.HoverFade();
    private boolean collapsible = true;
    /** The line an accordion without panels shows, "Nothing here" by default. Set with {@link #emptyText(String)}. */
    private String emptyText;
    private Words words;
    @Override void words(Words _w) { words = _w; }
    /** Called with (itemIndex, open) when a player opens or closes a panel. Null = silent. */
    private BiConsumer<Integer, Boolean> onChange;

    // --- layout cache: (re)built lazily whenever the size changes or dirty flips ---
    private boolean dirty = true;
    /**
     * -1 matches no real size, so the first layout always runs.
     */
    private int laidW = -1, laidH = -1;   // WIDTH and HEIGHT the cached wrap was laid at
    private boolean overflows;

    /** The scroll bar shown when the panels overflow. */
    private final ScrollBar bar = new ScrollBar();
    private int barX() { return ScrollBar.x(frame, x + w); }
    /**
     * The bar's room is subtracted only while the panels overflow. For example, with w 120 and no
     * overflow, textRoom() is 120 - 14 - 4 = 102.
     */
    private int viewW() { return Math.max(0, w - (overflows ? ScrollBar.room(frame) : 0)); }
    private int textRoom() { return Math.max(0, viewW() - TEXT_LEFT - RIGHT); }

    /** The frame this accordion was last drawn against (theme-driven), so the bar geometry follows the theme. */
    private FrameStyle frame = FrameStyles.VANILLA;

    /** Keyboard cursor: which header is armed (focus ring, arrow keys). */
    private int cursor;
    /** Mouse press arms a row here; release on the same header toggles it. */
    private int heldRow = -1;

    public AccordionComponent(Box _room, Mode _mode) {
        super(_room);
        // A null mode falls back to SINGLE.
        mode = _mode == null ? Mode.SINGLE : _mode;
    }

    // --- contract ---

    /** Append a panel — {@code text} may be null (a header with no text). Returns the {@link Item} handle. */
    public Item item(String title, String text) {
        Item it = new Item(title, text);
        items.add(it);
        dirty = true;
        return it;
    }

    /** Whether a player can collapse an open panel by its header (default {@code true}). */
    public AccordionComponent collapsible(boolean _collapsible) { collapsible = _collapsible; return this; }

    /** Set the line shown while the accordion has no panels (null → ""). Returns {@code this} for chaining. */
    public AccordionComponent emptyText(String _emptyText) {
        emptyText = _emptyText == null ? "" : _emptyText;
        return this;
    }

    /** Change fires with (itemIndex, nowOpen) — in either mode, after the state's updated, by player action only. */
    public AccordionComponent onChange(BiConsumer<Integer, Boolean> _onChange) {
        onChange = _onChange;
        return this;
    }

    /** Returns {@code this} for chaining. */
    @Override public AccordionComponent active(boolean _active) { super.active(_active); return this; }

    /** Attach (or clear — with no lines) the plain-text tooltip shown over the accordion.
     *  Returns {@code this} for chaining. */
    @Override public AccordionComponent tooltip(String... lines) { super.tooltip(lines); return this; }

    // --- sizing ---

    /** Set the accordion's height to {@code Σ (HEADER + open_height)}, where a closed panel's open height is 0, with
     *  the text wrapped at the full width. Returns {@code this} for chaining. */
    public AccordionComponent fit() {
        // Overflow is cleared so the text is measured at the full width, without the bar's band.
        overflows = false;         // measure without the bar's band
        measure(textRoom());
        int want = 0;
        // Closed panels count only their header. For example, three panels with one open at
        // contentH 30 give 3 × 14 + 30 = 72.
        for (int i = 0; i < items.size(); i++) { Item it = items.get(i); want += HEADER + (it.open ? it.contentH : 0); }
        this.h = want;
        // Marking dirty makes the next layout re-check overflow against the new height.
        dirty = true;
        return this;
    }

    // --- model ---

    public int count() { return items.size(); }

    /** The {@link Item} at {@code _i} — the model handle for one panel. */
    public Item itemAt(int _i) { return items.get(_i); }

    /** Enable or disable the panel at {@code _i} (disabled ones can't be toggled by a player or focused). The
     *  {@code _tooltip} lines replace the panel's tooltip; none clears it. Returns {@code this}. */
    public AccordionComponent disabled(int _i, boolean _disabled, String... _tooltip) {
        Item it = items.get(_i);
        it.enabled = !_disabled;
        it.tooltip(_tooltip);
        return this;
    }

    /** Whether panel {@code _i} is open. */
    public boolean isOpen(int _i) { return items.get(_i).open; }

    /** Open or close panel {@code _i} at once, without animation. In {@link Mode#SINGLE} opening one closes the rest;
     *  silent (fires no {@link #onChange}). */
    public void setOpen(int _i, boolean _open) {
        change(_i, _open, false);
        // Every panel is snapped, including those SINGLE mode just closed, so nothing keeps easing
        // after an instant change.
        for (int i = 0; i < items.size(); i++) { Item it = items.get(i); it.openness.snap(it.open ? 1f : 0f); }
        // Heights changed at once, so the scroll range is re-clamped now rather than at the next
        // draw.
        clampScroll();
    }

    /** Slide panel {@code _i} open or closed with the animation; silent (fires no {@link #onChange}). */
    public void slideOpen(int _i, boolean _open) { change(_i, _open, false); }

    int cursor() { return cursor; }

    int scroll() { return bar.offset(); }

    void setScroll(int pixels) {
        // The range is refreshed before the offset is set, so the bar limits it against the
        // current content height.
        clampScroll();
        bar.offset(pixels);
    }

    boolean overflows() {
        layout();
        return overflows;
    }

    /** Whether any panel is still easing open or closed. */
    boolean animating() {
        for (int i = 0; i < items.size(); i++) if (items.get(i).openness.moving()) return true;
        return false;
    }

    /** The total height once every animation has settled. */
    int targetHeight() {
        layout();
        int total = 0;
        for (int i = 0; i < items.size(); i++) { Item it = items.get(i); total += HEADER + (it.open ? it.contentH : 0); }
        return total;
    }

    /** The total height this frame, with the eased bodies. */
    int heightNow() {
        layout();
        int total = 0;
        for (int i = 0; i < items.size(); i++) total += HEADER + shownH(items.get(i));
        return total;
    }

    Box headerBox(int index) {
        layout();
        // The box spans viewW(), so it never covers the scroll bar.
        return new Box("header" + index, x, rowTop(index), viewW(), HEADER);
    }

    int contentHeight(int index) {
        layout();
        return items.get(index).contentH;
    }

    // --- internals: state change ---

    private void change(int _i, boolean _open, boolean _notify) {
        Item it = items.get(_i);
        // Asking for the current state is a no-op: no animation restarts and no onChange fires.
        if (it.open == _open) return;
        // In SINGLE mode, every other open panel closes first. Each one fires onChange(i, false)
        // before the opened panel reports its own change.
        if (_open && mode == Mode.SINGLE) {
            for (int i = 0; i < items.size(); i++) {
                Item o = items.get(i);
                if (i != _i && o.open) { o.open = false; o.openness.go(0f); if (_notify && onChange != null) onChange.accept(i, false); }
            }
        }  // drawers don't stack: the previous one curls shut as this one unfolds
        it.open = _open;
        it.openness.go(_open ? 1f : 0f);
        dirty = true;
        // onChange runs only after open, the animation target and dirty are all updated, so the
        // listener reads the new state.
        if (_notify && onChange != null) onChange.accept(_i, _open);
    }

    /** A player activating panel {@code i}: toggle it (a non-collapsible accordion refuses to close an open panel; a
     *  disabled panel never responds). */
    private void playerToggle(int i) {
        Item it = items.get(i);
        if (!it.enabled) return;
        // A non-collapsible accordion refuses to close an open panel. It plays no click and fires
        // no change.
        if (it.open && !collapsible) return;
        // The click sound plays only when the toggle will actually happen.
        click();
        change(i, !it.open, true);
    }

    // --- internals: layout ---

    /** Rewrap + measure if the size moved or something changed: wrap each panel's text for the interior, cache the
     *  open body's height, then check whether the settled panels fit the height and, if not (and there's room for a
     *  bar), wrap again beside the scroll bar. */
    private void layout() {
        // The cached wrap is reused only while nothing marked the layout dirty and the size still
        // equals the size it was laid at.
        if (!dirty && laidW == w && laidH == h) return;
        dirty = false;
        laidW = w;
        laidH = h;
        overflows = false;
        measure(textRoom());
        int want = 0;
        for (int i = 0; i < items.size(); i++) { Item it = items.get(i); want += HEADER + (it.open ? it.contentH : 0); }
        // The bar appears only when the settled panels overflow and the accordion is at least
        // MIN_BAR_W wide and one header tall. Overflow is decided from the full-width wrap, and
        // the narrower re-wrap below never clears it, so the bar stays even if the re-wrap changes
        // the heights.
        if (want > h && w >= MIN_BAR_W && h >= HEADER) {
            overflows = true;
            // With overflows now true, viewW() and textRoom() shrink by ScrollBar.room(frame), so
            // the text is wrapped again to the narrower band and contentH is recomputed from it.
            measure(textRoom());   // re-wrap beside the bar's band
        }
    }

    /** Wrap every panel's text to {@code room} and record the open body's natural height: the taller of the text and
     *  the controls, plus {@link #CONTENT_PAD} above and below (0 for an empty body). A zero {@code room} empties the
     *  panels' text. */
    private void measure(int room) {
        for (int i = 0; i < items.size(); i++) {
            Item it = items.get(i);
            it.lines = (it.text.isEmpty() || room <= 0) ? List.of() : TextMeasure.wrapAll(it.text, room);
            int bottom = it.lines.size() * LINE;
            for (int k = 0; k < it.children.size(); k++) {
                Child c = it.children.get(k);
                // A control reserves one pixel past its own bottom. For example, ry 12 and height
                // 20 give a bottom of 33, which beats three text lines (30).
                bottom = Math.max(bottom, c.ry + c.widget.h + 1);
            }
            // An empty body has height 0, so the panel is a bare header. Otherwise the body gets
            // the pad on both sides. For example, 2 lines and no controls give 3 + 20 + 3 = 26.
            it.contentH = bottom == 0 ? 0 : CONTENT_PAD + bottom + CONTENT_PAD;
        }
    }

    /** A panel's shown body height this frame: its eased openness × content. */
    private int shownH(Item it) { return Math.round(it.contentH * it.openness.value()); }

    /** The top y of panel {@code i}'s header this frame: each panel's header, then its shown body, against the
     *  scrolled origin. */
    private int rowTop(int i) {
        int top = y - bar.offset();
        for (int k = 0; k < i; k++) top += HEADER + shownH(items.get(k));
        return top;
    }

    private int maxScroll() { return Math.max(0, heightNow() - h); }

    /**
     * The range uses the eased height, so it follows panels that are still animating.
     */
    private void clampScroll() { bar.content(heightNow(), h); }

    /** The panel whose header strip {@code (mx, my)} sits on, or -1 (outside the view or over a body). */
    private int rowAt(double mx, double my) {
        // The bar's band is excluded, because viewW() already leaves it out.
        if (mx < x || mx >= x + viewW() || my < y || my >= y + h) return -1;
        int top = y - bar.offset();
        for (int i = 0; i < items.size(); i++) {
            if (my >= top && my < top + HEADER) return i;
            top += HEADER + shownH(items.get(i));
        }
        return -1;   // between/below the last header: plain body, not a row
    }

    /** Write this frame's screen origins into the children — area + body top, shifted by the scroll — and show a
     *  child only while its panel is fully open and not animating, and its geometry overlaps the viewport. Called
     *  from draw and hit-testing alike, so press, hover, and tooltips agree with the pixels. */
    private void placeChildren() {
        int top = y - bar.offset();
        for (int i = 0; i < items.size(); i++) {
            Item it = items.get(i);
            int bodyY = top + HEADER + CONTENT_PAD;
            // Controls are shown only on a settled open panel, so they never appear inside a body
            // that is still sliding or is clipped by it.
            boolean alive = it.open && !it.openness.moving();
            for (int k = 0; k < it.children.size(); k++) {
                Child c = it.children.get(k);
                c.widget.x = x + c.rx;
                c.widget.y = bodyY + c.ry;
                // A control counts as shown when any part of it overlaps the viewport vertically.
                // Off-screen controls are hidden, so they neither draw nor take input.
                c.widget.shown(alive && c.widget.y + c.widget.h > y && c.widget.y < y + h);
            }
            top += HEADER + shownH(it);
        }
    }

    /** Scroll to bring the keyboard cursor's header (and as much of its open body as fits) into the viewport. Called
     *  at move time. */
    private void revealCursor() {
        clampScroll();
        // rowTop is in screen space (y minus the scroll offset). Adding the offset back and
        // subtracting y gives the header's position in content space, which the offset is compared
        // against.
        int top = rowTop(cursor) + bar.offset() - y;           // the header's y in content space
        Item it = items.get(cursor);
        if (top < bar.offset()) bar.offset(top);                     // above the view → bring its top in
        else {
            // The body counted here is capped at h - HEADER. So bottom - h never exceeds top, and
            // scrolling to the bottom never pushes the header above the view. For example, with h
            // 60 and contentH 100, only 46 px of the body are brought in.
            int bottom = top + HEADER + (it.open ? Math.min(it.contentH, Math.max(0, h - HEADER)) : 0);
            if (bottom > bar.offset() + h) bar.offset(bottom - h);         // open panel overhangs the bottom → show it all (if it can)
        }
    }

    /** The draw: lay out, place children, step the hover fade, then walk the panels — header, eased body clipped to
     *  the viewport — and the bar over its band. */
    @Override protected void render(Draw d, Theme t, int mx, int my, boolean hovered) {
        // The frame is stored before layout because viewW() and textRoom() read the bar's room
        // from it; a theme change can alter the wrap width.
        frame = t.frame();
        layout();
        if (!animating()) clampScroll();   // don't clamp mid-animation, while the total height is still moving
        placeChildren();
        Palette p = t.palette();
        // Children are placed before this early return, so a zero-size accordion still updates
        // their visibility.
        if (w <= 0 || h <= 0) return;
        if (items.isEmpty()) {
            // The empty state — a dim centered line, greyed with the accordion when inactive.
            RowLook.drawEmpty(d, p, text(emptyText, words, "minuit.empty", "Nothing here"), active(), x, y, w, h);
            return;
        }
        // Ink is picked against the opaque surface color.
        int onFill = p.surface() | 0xff000000;
        int on = active() ? Ink.on(p, onFill) : p.disabledText();
        int soft = active() ? Ink.soft(p, onFill) : p.disabledText();
        // Hover is suppressed while the bar is dragged, so no header lights up under the pointer.
        int hoverRow = active() && !bar.dragging() && hovered ? rowAt(mx, my) : -1;
        rowHover.step(hoverRow);                                           // fades eased every frame, armed or not
        int vw = viewW();
        d.scissor(x, y, x + vw, y + h);
        int top = y - bar.offset();
        for (int i = 0; i < items.size(); i++) {                           // headers + bodies, clipped to the viewport
            Item it = items.get(i);
            int shown = shownH(it);
            // Panels wholly above or below the viewport are skipped.
            if (top < y + h && top + HEADER + shown > y) {
                drawHeader(d, t, p, it, i, top, vw, hoverRow, on, soft);
                if (shown > 0) drawContent(d, t, it, top + HEADER, shown, vw, soft, mx, my);
            }
            top += HEADER + shown;
        }
        d.endScissor();
        if (overflows) {
            int barX = barX();
            bar.draw(d, t, barX, y, h, active() && hovered && mx >= barX);
            if (!active()) RowLook.dimBar(d, p, barX, y, BAR, h);
        }
    }

    /** A panel's header strip: the hover wash (only while hovered and the accordion and panel are enabled; a pressed
     *  header gets the held wash), the open/closed {@link #arrow}, the title clipped to its room, and the bottom rim. */
    private void drawHeader(Draw d, Theme t, Palette p, Item it, int i, int top, int vw, int hoverRow, int on, int soft) {
        boolean lit = active() && it.enabled;
        if (lit && hoverRow == i) {
            int wash = i == heldRow ? Shapes.alpha(p.text(), HELD_ALPHA) : RowLook.tint(p, rowHover.fade());
            t.frame().row(d, p, x, top, vw, HEADER - 1, wash);
        }
        int tone = lit ? soft : p.disabledText();
        arrow(d, x + 4, top + HEADER / 2 - 1, it.open, tone);
        int room = vw - TEXT_LEFT - RIGHT;  // the title is drawn only with room for it and fully inside the viewport
        // The title is drawn only when its baseline box lies fully inside the viewport and there
        // is at least one text height of room.
        if (room >= FONT_H
            && h >= FONT_H && RowLook.textY(top, HEADER - 1) >= y && RowLook.textY(top, HEADER - 1) + FONT_H <= y + h) {
            d.textFit(it.title, x + TEXT_LEFT, RowLook.textY(top, HEADER - 1), room, lit ? on : p.disabledText());
        }
        d.fill(x, top + HEADER - 1, x + vw, top + HEADER, p.surfaceEdge());   // the header's bottom rim
    }

    /** The open/closed affordance: a down arrow while open, a right arrow while shut, drawn by {@link Shapes}. */
    private static void arrow(Draw d, int cx, int cy, boolean open, int tone) {
        if (open) Shapes.arrow(d, cx + 2, cy + 1, 4, Shapes.Point.DOWN, tone);
        else Shapes.arrow(d, cx + 4, cy, 4, Shapes.Point.RIGHT, tone);
    }

    /** An open (or animating) panel's body: the wrapped text lines from the content top, then each shown child, all
     *  inside a child clip bounded to the body and the viewport; {@code soft} is the ink the text wears. Children get
     *  the live pointer only while it is inside the view, otherwise an off-screen x. */
    private void drawContent(Draw d, Theme t, Item it, int top, int shown, int vw, int soft, int mx, int my) {
        // The clip is the intersection of the body and the viewport. It is empty when the body is
        // scrolled fully out of view.
        int clipTop = Math.max(y, top), clipBot = Math.min(y + h, top + shown);
        if (clipBot <= clipTop) return;
        boolean moving = it.openness.moving();
        d.clipChildren(x, clipTop, x + vw, clipBot);
        int line = top + CONTENT_PAD;
        for (int i = 0; i < it.lines.size(); i++) {
            // While the body eases, partly clipped lines are drawn and the clip trims them. Once
            // it settles, only lines wholly inside the viewport are drawn.
            if ((moving || (line >= y && line + FONT_H <= y + h)) && line < clipBot && line + FONT_H > clipTop)
                d.text(it.lines.get(i), x + TEXT_LEFT, line, soft);
            line += LINE;
        }
        for (int k = 0; k < it.children.size(); k++) {
            BaseComponent c = it.children.get(k).widget;
            // Outside the view the children get a far off-screen x, so none of them sees the
            // pointer as hovering.
            if (c.visible()) c.draw(d, t, inViewPointer(mx, my) ? mx : -100000, my, delta);
        }
        // The rim is drawn only when the body's bottom edge lies inside the viewport.
        if (top + shown <= y + h)
            d.fill(x, top + shown - 1, x + vw, top + shown, t.palette().surfaceEdge());  // the open body's rim under it
        d.endClipChildren();
    }

    private boolean inViewPointer(double mx, double my) { return mx >= x && mx < x + viewW() && my >= y && my < y + h; }

    /** The tooltip under the pointer: a shown child's own, else the hovered header's, else the accordion's, else a
     *  header title that doesn't fit its room. */
    @Override public List<String> tooltipAt(double mx, double my) {
        if (!visible() || !isOver(mx, my)) return null;
        // Children are placed first, so the hit test matches this frame's pixels.
        placeChildren();
        BaseComponent c = childUnder(mx, my);
        if (c != null) return c.tooltipAt(mx, my);
        int row = rowAt(mx, my);
        if (row >= 0 && items.get(row).tooltip != null) return items.get(row).tooltip;
        if (tooltipLines() != null) return tooltipLines();
        // An overflowing title becomes the tooltip only when neither the panel nor the accordion
        // has one of its own.
        if (row >= 0 && TextMeasure.width(items.get(row).title) > viewW() - TEXT_LEFT - RIGHT) return List.of(items.get(row).title);
        return null;
    }

    @Override public Box tooltipAvoids(double mx, double my) { return tipBox(mx, my, false); }

    @Override public Box tooltipRoom(double mx, double my) { return tipBox(mx, my, true); }

    /** The tooltip box of the shown child under the pointer, or null. */
    private Box tipBox(double mx, double my, boolean room) {
        if (!visible() || !isOver(mx, my)) return null;
        placeChildren();
        BaseComponent c = childUnder(mx, my);
        return c != null ? c.tooltipBox(mx, my, room) : null;
    }

    private BaseComponent childUnder(double mx, double my) {
        for (int i = 0; i < items.size(); i++) {
            Item it = items.get(i);
            for (int k = 0; k < it.children.size(); k++) {
                BaseComponent c = it.children.get(k).widget;
                if (c.visible() && inViewPointer(mx, my) && c.isOver(mx, my)) return c;
            }
        }
        return null;
    }

    private boolean accepts() { return visible() && active() && !items.isEmpty(); }

    private boolean anyEnabled() {
        for (int i = 0; i < items.size(); i++) if (items.get(i).enabled) return true;
        return false;
    }

    // --- focus + keyboard ---

    /** Takes focus only when it can usefully be operated — has an enabled panel to point at. */
    @Override protected boolean takesFocus() { return accepts() && anyEnabled(); }

    @Override protected boolean navigable() { return accepts() && anyEnabled(); }

    /** The accordion itself is a stop; when some panel has controls, the shown controls' stops follow it. */
    @Override public List<BaseComponent> stops() {
        if (!navigable()) return List.of();
        boolean any = false;
        // The scan stops at the first panel that has controls.
        for (int i = 0; i < items.size() && !any; i++) any = !items.get(i).children.isEmpty();
        if (!any) return List.of(this);
        placeChildren();
        List<BaseComponent> out = new ArrayList<>();
        out.add(this);
        for (int i = 0; i < items.size(); i++) {
            Item it = items.get(i);
            for (int k = 0; k < it.children.size(); k++) {
                BaseComponent c = it.children.get(k).widget;
                // Only shown controls add stops, so the controls of closed or scrolled-off panels
                // are skipped.
                if (c.visible()) out.addAll(c.stops());
            }
        }
        return out;
    }

    /** Tick every child, shown or not. */
    @Override public void tick() {
        for (int i = 0; i < items.size(); i++) {
            Item it = items.get(i);
            for (int k = 0; k < it.children.size(); k++) it.children.get(k).widget.tick();
        }
    }

    /** The focus ring: the cursor panel's header strip, inset by two, while that header is fully on screen. */
    @Override protected Box focusBox() {
        // The ring is drawn on the header only while that header is fully visible. Otherwise the
        // default focus box is used.
        if (!items.isEmpty() && cursorShown())
            return new Box("row", x + 2, rowTop(cursor) + 2, Math.max(0, viewW() - 4), HEADER - 4);
        return super.focusBox();
    }

    @Override protected int focusCorner() { return 0; }

    /** Whether the cursor's header lies fully inside the viewport. */
    private boolean cursorShown() {
        int top = rowTop(cursor);
        return top >= y && top + HEADER <= y + h && h >= HEADER && !items.isEmpty();
    }

    /** Move the cursor to the next enabled panel in direction {@code step}; stays put if there is none. */
    private void moveCursor(int step) {
        // The scan moves from the cursor in direction step. If no enabled panel lies that way, the
        // cursor and scroll stay unchanged.
        for (int at = cursor + step; at >= 0 && at < items.size(); at += step) {
            if (items.get(at).enabled) { cursor = at; revealCursor(); return; }
        }
    }

    private void cursorTo(int end, int fallbackStep) {
        // First enabled going in `fallbackStep` from the end (e.g. Home at 0 walks +1 to the first enabled).
        for (int at = end; at >= 0 && at < items.size(); at += fallbackStep) {
            if (items.get(at).enabled) { cursor = at; revealCursor(); return; }
        }
    }

    /** Entering the accordion moves the cursor off a disabled header to the first enabled one. */
    @Override protected void enter(boolean _shift) {
        // The index is clamped to the last panel before its enabled flag is checked.
        if (!items.isEmpty() && !items.get(Math.min(cursor, items.size() - 1)).enabled) cursorTo(0, 1);
    }

    /** Toggle the cursor panel open/closed (reports whether it did). */
    @Override protected boolean activate() { if (!navigable()) return false; playerToggle(cursor); return true; }

    /** Keyboard: ↑↓ move the cursor through the enabled headers, Home/End jump, → open and ← close the cursor panel
     *  (no-ops that still report handled), Enter/Space toggle. Returns true when consumed. */
    @Override public boolean keyPressed(InputKey k, boolean shift) {
        if (!navigable()) return false;
        layout();
        switch (k) {
            case UP -> moveCursor(-1);
            case DOWN -> moveCursor(1);
            case HOME -> cursorTo(0, 1);
            case END -> cursorTo(items.size() - 1, -1);
            // Right acts only on a closed, enabled panel, and the key is reported as handled
            // either way.
            case RIGHT -> { if (!items.get(cursor).open && items.get(cursor).enabled) playerToggle(cursor); }
            // Left acts only on an open, enabled panel. A non-collapsible accordion still swallows
            // the key.
            case LEFT -> { if (items.get(cursor).open && items.get(cursor).enabled) playerToggle(cursor); }
            // Enter and Space report whether activate ran.
            case ENTER, SPACE -> { return activate(); }
            default -> { return false; }
        }
        return true;
    }

    // --- mouse ---

    private boolean overBar(double mx, double my) {
        return overflows && mx >= barX() && mx < x + w && my >= y && my < y + h;
    }

    @Override public boolean mouseClicked(double mx, double my, int button) {
        if (!accepts() || !isOver(mx, my)) return false;

        layout();
        placeChildren();                      // clicks hit-test where things are this frame
        if (button == 0 && overBar(mx, my)) {
            clampScroll();
            bar.press(mx, my, barX(), y, h);
            return true;                      // the drag continues through mouseDragged/Released below
        }
        int row = rowAt(mx, my);
        if (row >= 0) {
            // A press only arms the header. The toggle happens on release over the same header,
            // and only the left button on an enabled panel arms it.
            if (button == 0 && items.get(row).enabled) { cursor = row; heldRow = row; }
        } else if (inViewPointer(mx, my)) {   // only a control inside the view takes the click
            for (int i = 0; i < items.size(); i++) {
                Item it = items.get(i);
                for (int k = 0; k < it.children.size(); k++) {
                    BaseComponent c = it.children.get(k).widget;
                    if (c.visible() && c.active() && c.isOver(mx, my) && c.mouseClicked(mx, my, button)) return true;
                }
            }
        }

        // A click anywhere over the accordion is consumed, even one on a body, a disabled header
        // or empty space.
        return true;   // any click over the accordion is consumed
    }

    /** Drag the scroll bar, or forward the drag to shown children. Returns whether any took it. */
    @Override public boolean mouseDragged(double mx, double my, int button, double dx, double dy) {
        // An active bar drag takes every drag before any child.
        if (bar.drag( my)) return true;

        for (int i = 0; i < items.size(); i++) {
            Item it = items.get(i);
            for (int k = 0; k < it.children.size(); k++) {
                BaseComponent c = it.children.get(k).widget;
                if (c.visible() && c.mouseDragged(mx, my, button, dx, dy)) return true;
            }
        }

        return false;
    }

    /** Forward mouse release to all children. Returns whether any handled. */
    @Override public boolean mouseReleased(double mx, double my, int button) {
        // Ending a bar drag consumes the release; children and the armed header do not see it.
        if (bar.dragging()) { bar.release(); return true; }
        int was = heldRow;
        heldRow = -1;
        boolean used = false;
        for (int i = 0; i < items.size(); i++) {
            Item it = items.get(i);
            // Every child, shown or not, receives the release.
            for (int k = 0; k < it.children.size(); k++) used |= it.children.get(k).widget.mouseReleased(mx, my, button);
        }
        // The toggle needs the release to land on the very header that was pressed, and the
        // accordion to still accept input.
        if (was >= 0 && accepts() && rowAt(mx, my) == was) {   // released on the header you pressed: toggle it
            playerToggle(was);
            return true;
        }

        // A release after a header press is claimed even when it lands elsewhere.
        return used || was >= 0;
    }

    /** The wheel over the accordion goes first to a shown control under the pointer, then scrolls the panels; with
     *  nothing to scroll it is left unclaimed. */
    @Override public boolean mouseScrolled(double mx, double my, double amount) {
        if (!visible() || !isOver(mx, my)) return false;
        layout();
        placeChildren();                          // wheel targeting reads screen truth too
        if (active() && inViewPointer(mx, my)) {
            for (int i = 0; i < items.size(); i++) {
                Item it = items.get(i);
                for (int k = 0; k < it.children.size(); k++) {
                    BaseComponent c = it.children.get(k).widget;
                    if (c.visible() && c.isOver(mx, my) && c.mouseScrolled(mx, my, amount)) return true;
                }
            }
        }
        // With nothing to scroll, the wheel stays unclaimed so an enclosing container can use it.
        if (maxScroll() <= 0) return false;       // nothing to scroll: the wheel claims nothing
        clampScroll();
        // One wheel notch scrolls in steps of one text line (LINE px).
        bar.wheel( amount, LINE);
        return true;
    }
}
