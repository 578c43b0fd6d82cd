package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.Box;
import dev.jalvatia.minuit.Incubating;
import dev.jalvatia.minuit.Words;
import dev.jalvatia.minuit.draw.Draw;
import dev.jalvatia.minuit.draw.Icon;
import dev.jalvatia.minuit.draw.IconArt;
import dev.jalvatia.minuit.theme.Theme;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * A menu button: a trigger button that owns the {@link ContextMenuComponent} it opens.
 * <p>
 * Besides its own items, the menu can list entries collapsed out of a row of tools by
 * {@link #collapse(List, int, int, int)}; those come first, followed by a separator and the
 * button's own items.
 */
public class MenuComponent extends BaseComponent {
    private final ContextMenuComponent menu;
    private final ButtonComponent button;
    private List<ContextMenuComponent.Item> items = List.of();
    private List<ContextMenuComponent.Item> collapsed = List.of();

    /**
     * One row item for {@link MenuComponent#collapse(List, int, int, int)}: the widget placed while
     * there is room, and the menu entry it collapses into.
     */
    public record Tool(BaseComponent widget, ContextMenuComponent.Item item) {
        public Tool {
            Objects.requireNonNull(widget, "widget");
            Objects.requireNonNull(item, "item");
        }
    }

    /**
     * A menu button with the list icon and ghost style; items are assigned later.
     *
     * @param box   the button's area
     * @param host  the host panel the menu opens over
     */
    public MenuComponent(Box box, PanelComponent host) {
        super(box);
        Objects.requireNonNull(host, "host");
        button = new ButtonComponent(box, "", this::toggle)
                .icon(Icon.LIST).style(ButtonComponent.Style.GHOST);
        // The supplier ignores the click position and reads the current lists on every call, so
        // later items() or collapse() calls need no rewiring.
        menu = new ContextMenuComponent(host.bounds(), host)
                .itemsAt((px, py) -> shownItems());
        menu.owned = true;
        menu.opener = this;
    }

    /**
     * Set the menu's items.
     *
     * @param items the root entries
     * @return this widget
     */
    public MenuComponent items(ContextMenuComponent.Item... items) {
        return items(List.of(items));
    }

    /**
     * Set the menu's items from a list.
     *
     * @param items the root entries
     * @return this widget
     */
    public MenuComponent items(List<ContextMenuComponent.Item> items) {
        // The list is copied, so later changes to the caller's list do not reach the menu;
        // List.copyOf throws on null elements.
        this.items = List.copyOf(items);
        return this;
    }

    /**
     * Set the menu's area.
     *
     * @param area the area
     * @return this widget
     */
    public MenuComponent area(Box area) {
        menu.x = area.x();
        menu.y = area.y();
        menu.w = area.w();
        menu.h = area.h();
        return this;
    }

    /**
     * Set the trigger icon.
     *
     * @param icon the icon
     * @return this widget
     */
    public MenuComponent icon(Icon icon) {
        button.icon(icon);
        return this;
    }

    /**
     * Set the mark size on this widget and on the menu.
     *
     * @param size the rule
     * @return this widget
     */
    @Override
    @Incubating
    public MenuComponent markSize(MarkSize size) {
        super.markSize(size);
        menu.markSize(size);
        return this;
    }

    /**
     * Set a vector trigger icon.
     *
     * @param art the icon resource
     * @return this widget
     */
    @Incubating
    public MenuComponent icon(IconArt art) {
        button.icon(art);
        return this;
    }

    /**
     * Set the trigger label.
     *
     * @param label the label
     * @return this widget
     */
    public MenuComponent label(String label) {
        button.label(label);
        return this;
    }

    /**
     * Set the trigger's look.
     *
     * @param style the style
     * @return this widget
     */
    public MenuComponent style(ButtonComponent.Style style) {
        button.style(style);
        return this;
    }

    /**
     * Set the tooltip on this widget and pass it through to the trigger.
     *
     * @param lines the tooltip lines
     * @return this widget
     */
    @Override
    public MenuComponent tooltip(String... lines) {
        super.tooltip(lines);
        button.tooltip(lines);
        return this;
    }

    /**
     * Register the menu's close callback.
     *
     * @param onClose invoked when the menu closes
     * @return this widget
     */
    public MenuComponent onClose(Runnable onClose) {
        menu.onClose(onClose);
        return this;
    }

    /** @return the menu */
    public ContextMenuComponent menu() {
        return menu;
    }

    /** @return whether the menu is open */
    public boolean isOpen() {
        return menu.isOpen();
    }

    /**
     * Open the menu below the button. A no-op while hidden or disabled.
     *
     * @return whether the menu opened
     */
    public boolean open() {
        return visible() && active() && menu.openBelow(box());
    }

    /** Close the menu if it is open. */
    public void close() {
        menu.close();
    }

    private void toggle() {
        if (menu.isOpen()) menu.close();
        else open();
    }

    private List<ContextMenuComponent.Item> shownItems() {
        // With nothing collapsed, the own list is returned unchanged.
        if (collapsed.isEmpty()) return items;
        List<ContextMenuComponent.Item> all = new ArrayList<>(collapsed);
        // The separator goes only between two non-empty groups, so the menu never starts or ends
        // with one.
        if (!items.isEmpty()) {
            all.add(ContextMenuComponent.Item.separator());
            all.addAll(items);
        }
        return all;
    }

    /**
     * Lay out a row of tools from {@code x} towards {@code right} with {@code gap} between them.
     * When the whole row does not fit, room for this button is kept at the right end and the button
     * moves there; the first tool that does not fit and every tool after it are hidden and their
     * entries collapse into this button's menu, in row order. The button is shown only while
     * something collapsed or it has items of its own; a hidden button closes its menu.
     *
     * @param row      the row's tools
     * @param x        the row's left edge
     * @param right    the row's right boundary
     * @param gap      pixels between consecutive tools and the button
     * @return how many leading tools stay visible
     */
    public int collapse(List<Tool> row, int x, int right, int gap) {
        int total = 0;
        // Gaps count only between tools, so three tools 20 wide with gap 4 total 68.
        for (int i = 0; i < row.size(); i++) total += row.get(i).widget().w + (i > 0 ? gap : 0);
        boolean fits = x + total <= right;
        // When the row overflows, room for this button and one gap is kept at the right end: right
        // 200, button w 16 and gap 4 give end 180.
        int end = fits ? right : right - w - gap;
        List<ContextMenuComponent.Item> out = new ArrayList<>();
        int at = x;
        int kept = 0;
        boolean full = false;
        for (Tool tool : row) {
            BaseComponent widget = tool.widget();
            // Once a tool overflows, full stays set, so narrower tools after it are hidden too and
            // the collapsed entries form a tail of the row in order.
            full |= at + widget.w > end;
            widget.shown(!full);
            if (full) {
                out.add(tool.item());
            } else {
                widget.x = at;
                // The gap added after each kept tool is never checked against end, because the
                // test only uses the next tool's left edge plus its width.
                at += widget.w + gap;
                kept++;
            }
        }
        collapsed = List.copyOf(out);
        shown(!fits || !items.isEmpty());
        // The button moves only when something collapsed; otherwise it keeps its position.
        if (!fits) this.x = right - w;
        // A hidden button must not leave its menu open.
        if (!visible()) menu.close();
        return kept;
    }

    /**
     * The entries collapsed by the last {@link #collapse} call.
     *
     * @return the collapsed entries in row order
     */
    public List<ContextMenuComponent.Item> collapsedItems() {
        return collapsed;
    }

    @Override
    protected void render(Draw d, Theme theme, int mx, int my, boolean hovered) {
        // The trigger is a separate component; it copies this widget's bounds before each use
        // because collapse() may have moved x.
        placeButton();
        button.draw(d, theme, mx, my, delta);
        menu.draw(d, theme, mx, my, delta);
    }

    private void placeButton() {
        button.x = x;
        button.y = y;
        button.w = w;
        button.h = h;
        button.active(active());
    }

    @Override
    public void tick() {
        // The menu closes as soon as the button is hidden or disabled, even if it was opened
        // earlier.
        if (!visible() || !active()) menu.close();
        menu.tick();
    }

    @Override
    void words(Words words) {
        button.words(words);
    }

    @Override
    public List<String> tooltipAt(double mx, double my) {
        // The trigger's hit area must match this widget's current bounds before it is asked for a
        // tooltip.
        placeButton();
        return button.tooltipAt(mx, my);
    }

    @Override
    protected boolean navigable() {
        return visible() && active();
    }

    @Override
    protected boolean activate() {
        if (!visible() || !active()) return false;
        BaseComponent.click();
        toggle();
        return true;
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        if (!visible() || !active()) return false;
        placeButton();
        // The int parameter named button shadows the field, so the trigger has to be reached
        // through this.
        return this.button.mouseClicked(mx, my, button);
    }

    @Override
    public boolean mouseReleased(double mx, double my, int button) {
        // always forwarded, also while hidden or disabled, so a press the button started is released
        return this.button.mouseReleased(mx, my, button);
    }
}
