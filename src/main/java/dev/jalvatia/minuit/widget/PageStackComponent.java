package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.Box;
import dev.jalvatia.minuit.Incubating;
import dev.jalvatia.minuit.InputKey;
import dev.jalvatia.minuit.Words;
import dev.jalvatia.minuit.draw.Draw;
import dev.jalvatia.minuit.theme.Theme;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * A component that owns <em>pages of components</em>: each named page is a list of components
 * stacked in the stack's own box, and {@link #show} switches which one is drawn.
 *
 * <p>Widgets are added by <em>page</em> ({@link #add}, or all at once with {@link #page}) and only
 * that page's list draws and takes input; the rest are idle until shown. Navigation keeps a
 * back/forward history ({@link #back}, {@link #forward}, {@link #home}).</p>
 */
public class PageStackComponent extends BaseComponent {

    /** Page name → its components, in insertion order (render and tab order both follow it). */
    private final Map<String, List<BaseComponent>> pages = new LinkedHashMap<>();

    /**
     * Null only while no page is declared; the first page added or declared becomes current and
     * stays so until a show, back or forward.
     */
    private String current;
    /**
     * Popups the current page's widgets queued during the last draw, kept so a page switch can
     * close them.
     */
    private List<OverlayLayer.Entry> popups = List.of();
    private Consumer<String> onChange = name -> { };
    /**
     * Kept so widgets added after words(...) still receive it in add.
     */
    private Words words;

    @Incubating
    public PageStackComponent(Box box) {
        super(box);
    }

    /** Adds {@code widget} to {@code page}, making it the current page when it is the first. Returns
     *  the widget for chaining. */
    @Incubating
    public <W extends BaseComponent> W add(String page, W widget) {
        // An existing page keeps its list, so adding to a declared page appends rather than
        // replacing it.
        List<BaseComponent> on = pages.computeIfAbsent(page, name -> new ArrayList<>());
        on.add(widget);
        if (words != null) widget.words(words);
        // Only the very first page becomes current this way; later adds never switch pages and
        // never fire onChange.
        if (current == null) current = page;
        return widget;
    }

    /** Declares {@code page} with the given components, leaving it current when it is the first. The
     *  builder spelling of repeated {@link #add}. */
    @Incubating
    public PageStackComponent page(String page, BaseComponent... widgets) {
        // Registered before the loop so a call with no widgets still declares the page and can
        // make it current.
        pages.computeIfAbsent(page, name -> new ArrayList<>());
        if (current == null) current = page;
        for (BaseComponent widget : widgets) add(page, widget);
        return this;
    }

    /** Fires with the new page name whenever the current page changes (not on a no-op show). A null
     *  listener is replaced by one that does nothing. */
    @Incubating
    public PageStackComponent onChange(Consumer<String> onChange) {
        this.onChange = onChange == null ? name -> { } : onChange;
        return this;
    }

    /** The declared page names, in insertion order. */
    @Incubating
    public List<String> pages() {
        return List.copyOf(pages.keySet());
    }

    /** A page's component list (unmodifiable; empty for an unknown page). */
    @Incubating
    public List<BaseComponent> widgets(String page) {
        List<BaseComponent> on = pages.get(page);
        // A snapshot: later adds to the page do not show up in the returned list.
        return on == null ? List.of() : List.copyOf(on);
    }

    /** The current page's name (null when no page is declared). */
    @Incubating
    public String current() {
        return current;
    }

    /** Switches the current page and returns {@code true} when it changed.
     *
     *  <p>Every show is recorded on the back history ({@link #back}) and clears the forward trail
     *  ({@link #forward}).</p> */
    @Incubating
    public boolean show(String page) {
        // An unknown page or the current one is a no-op: nothing is recorded and the listener is
        // not called.
        if (!pages.containsKey(page) || page.equals(current)) return false;
        // Example: showing A, then B, then C leaves history [A, B]; back() then goes to B with
        // ahead [C].
        history.add(current);
        ahead.clear();                                          // a fresh show ends the redo trail
        switchTo(page);
        return true;
    }

    /**
     * Both lists are stacks whose last element is the most recent. back() and forward() move the
     * current page between them, so neither clears the other.
     */
    private final java.util.List<String> history = new java.util.ArrayList<>();
    private final java.util.List<String> ahead = new java.util.ArrayList<>();

    /** Whether {@link #back()} has anywhere to go (the show history is non-empty). */
    @Incubating
    public boolean canBack() {
        return !history.isEmpty();
    }

    /** Whether {@link #forward()} has anywhere to go (something {@link #back()} stepped past). */
    @Incubating
    public boolean canForward() {
        return !ahead.isEmpty();
    }

    /** Steps back to the previous page. Returns {@code true} when it moved. */
    @Incubating
    public boolean back() {
        if (history.isEmpty()) return false;
        ahead.add(current);
        // Goes through switchTo, not show, so the forward trail survives the step back.
        switchTo(history.remove(history.size() - 1));
        return true;
    }

    /** Steps forward to the page {@link #back()} stepped past. Returns {@code true} when it
     *  moved. */
    @Incubating
    public boolean forward() {
        if (ahead.isEmpty()) return false;
        history.add(current);
        switchTo(ahead.remove(ahead.size() - 1));
        return true;
    }

    /** The first page declared (null when none) — where {@link #home()} goes. */
    @Incubating
    public String homePage() {
        return pages.isEmpty() ? null : pages.keySet().iterator().next();
    }

    /** Shows the first page, like any other {@link #show}. Returns {@code true} when it moved. */
    @Incubating
    public boolean home() {
        String home = homePage();
        // Goes through show, so going home records history and clears the forward trail; already
        // home returns false.
        return home != null && show(home);
    }

    /** Activates a page and reports the change. Before switching it sheds what the outgoing page left
     *  behind: its queued popups close and every one of its widgets is blurred. */
    private void switchTo(String page) {
        // Must run before current changes, since shown() reads current and would otherwise blur
        // the incoming page.
        for (BaseComponent widget : shown()) widget.focused(false);
        for (OverlayLayer.Entry popup : popups) OverlayLayer.close(popup);
        popups = List.of();
        current = page;
        // Runs after current is updated, so current() inside the listener reports the new page.
        onChange.accept(page);
    }

    private List<BaseComponent> shown() {
        List<BaseComponent> on = current == null ? null : pages.get(current);
        return on == null ? List.of() : on;
    }

    @Override
    void words(Words words) {
        this.words = words;
        // Reaches hidden pages too, so they are ready when shown.
        pages.values().forEach(on -> on.forEach(widget -> widget.words(words)));
    }

    /** Draws only the current page's components, stacked at the same origin. While the stack is
     *  unfocused its shown widgets are blurred. Popups queued during the draw are remembered so a page
     *  switch can close them. */
    @Override
    protected void render(Draw d, Theme theme, int mx, int my, boolean hovered) {
        // Every frame the stack is unfocused, its children are forced unfocused too, so none keeps
        // focus on its own.
        if (!focused()) {
            shown().forEach(widget -> widget.focused(false));
        }
        OverlayLayer layer = d.layer();
        // Counted before the children draw so queuedSince(from) returns only this page's popups;
        // with no layer nothing is tracked.
        int from = layer == null ? 0 : layer.queuedCount();
        for (BaseComponent widget : shown()) widget.draw(d, theme, mx, my, delta);
        popups = layer == null ? List.of() : layer.queuedSince(from);
    }

    /** Delegates the tooltip to the topmost current-page component that has one; otherwise answers
     *  with the stack's own tip lines when the point is over it. */
    @Override
    public List<String> tooltipAt(double mx, double my) {
        BaseComponent widget = tipChild(mx, my);
        if (widget != null) return widget.tooltipAt(mx, my);
        return tooltipLines() != null && isOver(mx, my) ? tooltipLines() : null;
    }

    @Override
    public Box tooltipAvoids(double mx, double my) {
        return tipBox(mx, my, false);
    }

    @Override
    public Box tooltipRoom(double mx, double my) {
        return tipBox(mx, my, true);
    }

    /** The shown child's box when it is the one being hovered — one routing for both accessors, so
     *  "which box" is computed in one place and the pair can never point at different children. */
    private Box tipBox(double mx, double my, boolean room) {
        BaseComponent widget = tipChild(mx, my);
        return widget != null ? widget.tooltipBox(mx, my, room) : null;
    }

    /** Topmost (drawn last) visible shown-page child that would show a tip at the point.
     *  {@link #tooltipAt} and both box accessors must agree, so they all branch on this. */
    private BaseComponent tipChild(double mx, double my) {
        List<BaseComponent> on = shown();
        // Walks backwards because later components draw on top.
        for (int i = on.size() - 1; i >= 0; i--) {
            BaseComponent widget = on.get(i);
            if (widget.visible() && widget.tooltipAt(mx, my) != null) return widget;
        }
        return null;
    }

    /** Scans the current page's components for a matching tip anchor, topmost (drawn last) first. */
    @Override
    public Tip tipAt(double mx, double my) {
        List<BaseComponent> on = shown();
        for (int i = on.size() - 1; i >= 0; i--) {
            BaseComponent widget = on.get(i);
            Tip tip = widget.visible() ? widget.tipAt(mx, my) : null;
            if (tip != null) return tip;
        }
        return super.tipAt(mx, my);
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        if (!visible() || !active() || !isOver(mx, my)) return false;
        // Focus goes to the focusable widget under the point; every other widget is blurred.
        List<BaseComponent> on = shown();
        for (BaseComponent widget : on) {
            // Runs before any handler, so the clicked widget already has focus when it handles the
            // click. Children gain focus only while the stack itself is focused.
            widget.focused(focused() && widget.visible() && widget.active()
                    && widget.takesFocus() && widget.isOver(mx, my));
        }
        // Dispatch is in insertion order and the first visible widget that handles the click wins,
        // unlike the topmost-first order of the tip lookups.
        for (BaseComponent widget : List.copyOf(on)) {                    // a handler may show(...)
            if (widget.visible() && widget.mouseClicked(mx, my, button)) return true;
        }
        return false;
    }

    @Override
    public boolean mouseReleased(double mx, double my, int button) {
        // Broadcast to every page, not just the shown one: a press on a now-hidden component can land
        // before a page switch and must still be released.
        boolean any = false;
        for (List<BaseComponent> on : pages.values()) {
            // A non-short-circuit or, so every widget still gets the release after one reports it
            // handled.
            for (BaseComponent widget : on) any |= widget.mouseReleased(mx, my, button);
        }
        return any;
    }

    /** Hands the drag to the first visible current-page component that accepts it. */
    @Override
    public boolean mouseDragged(double mx, double my, int button, double dx, double dy) {
        // No isOver check here: a drag keeps reaching the page after the pointer leaves the
        // stack's box.
        for (BaseComponent widget : shown()) {
            if (widget.visible() && widget.mouseDragged(mx, my, button, dx, dy)) return true;
        }
        return false;
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double amount) {
        if (!isOver(mx, my)) return false;
        for (BaseComponent widget : shown()) {
            if (widget.visible() && widget.mouseScrolled(mx, my, amount)) return true;
        }
        return false;
    }

    /** The current page's focus stops in tab order. */
    @Override
    public List<BaseComponent> stops() {
        if (!active()) return List.of();
        List<BaseComponent> stops = new ArrayList<>();
        // Stops follow PanelComponent.readingOrder, not insertion order.
        for (BaseComponent widget : PanelComponent.readingOrder(shown())) {
            if (widget.visible() && widget.active()) stops.addAll(widget.stops());
        }
        return stops;
    }

    @Override
    protected boolean takesFocus() {
        // A page with no focusable child, including an empty page, makes the whole stack
        // unfocusable.
        return shown().stream().anyMatch(BaseComponent::takesFocus);
    }

    /** Key events reach the current page's focused widget. */
    @Override
    public boolean keyPressed(InputKey key, boolean shift) {
        for (BaseComponent widget : shown()) {
            if (widget.focused() && widget.keyPressed(key, shift)) return true;
        }
        return false;
    }

    @Override
    public boolean charTyped(int codepoint) {
        for (BaseComponent widget : shown()) {
            if (widget.focused() && widget.charTyped(codepoint)) return true;
        }
        return false;
    }

    /** Ticks every page's components, not just the shown one's. Iterates over copies so a tick may
     *  change the pages safely. */
    @Override
    public void tick() {
        // Hidden pages keep ticking while another page is shown.
        for (List<BaseComponent> on : List.copyOf(pages.values())) {
            for (BaseComponent widget : List.copyOf(on)) widget.tick();
        }
    }

    /** The panel is going away: forward to every page's children. */
    @Override
    protected void panelClosed() {
        for (List<BaseComponent> on : List.copyOf(pages.values())) {
            for (BaseComponent widget : List.copyOf(on)) widget.panelClosed();
        }
    }
}
