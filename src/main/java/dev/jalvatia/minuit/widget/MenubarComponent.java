package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.Box;
import dev.jalvatia.minuit.InputKey;
import dev.jalvatia.minuit.draw.Draw;
import dev.jalvatia.minuit.draw.Shapes;
import dev.jalvatia.minuit.draw.TextMeasure;
import dev.jalvatia.minuit.theme.Palette;
import dev.jalvatia.minuit.theme.Theme;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * A menu bar: a row of titles, each opening its menu in a shared {@link ContextMenuComponent}. A
 * click opens the menu under its title; while one is open, moving the mouse onto another title
 * switches to it. Left and right walk the titles, Home and End jump to the first and last, and
 * Down, Enter or Space open the selected one; while a menu is open, left on its top level and a
 * right arrow that changes nothing step to the neighbouring title.
 * <p>
 * Titles that do not fit the bar's width are dropped from the end and gathered under a trailing
 * overflow title whose menu holds them as submenus.
 */
public class MenubarComponent extends BaseComponent {
    private static final int PAD = 5;
    private static final int MAX_TITLE = 100;
    private static final int RING_ROOM = 2;
    /** The slot-menu value for the trailing overflow title. */
    private static final int OVERFLOW = -1;

    private final PanelComponent host;

    private static final class Menu {
        final String label;
        final List<ContextMenuComponent.Item> items;
        boolean enabled = true;

        Menu(String label, List<ContextMenuComponent.Item> items) {
            // A null label becomes "", so measuring and comparing labels never meets null.
            this.label = label == null ? "" : label;
            this.items = items;
        }
    }

    private final List<Menu> menus = new ArrayList<>();
    private final RowLook.HoverFade hover = new RowLook.HoverFade();
    private final ContextMenuComponent menu;
    // the slot whose title last opened the menu, or -1
    private int titleSlot = -1;
    /** Stands in as the menu's opener: counts as hovered over the title that opened the menu. */
    private final BaseComponent openTitle = new BaseComponent(new Box("title", 0, 0, 0, 0)) {
        @Override
        protected void render(Draw d, Theme t, int mx, int my, boolean hovered) {
        }

        @Override
        public boolean isOver(double mx, double my) {
            // This is true only while a title opened the menu and the pointer is over that same
            // title.
            return MenubarComponent.this.titleSlot >= 0
                    && MenubarComponent.this.slotAt(mx, my) == MenubarComponent.this.titleSlot;
        }
    };
    private int lastMx, lastMy;
    private String overflowLabel = "...";

    // layout: which menus land as titles, where each sits, whose menu each slot opens
    private boolean background = true;
    private boolean stale = true;
    /**
     * The layout is rebuilt after a menu is added or when the bar's width changes.
     */
    private int laidW = -1;
    private int count;
    /**
     * The arrays hold one slot per menu plus one for the overflow title.
     */
    private int[] slotMenu = new int[0];   // menus index, or OVERFLOW
    private int[] slotX = new int[0], slotW = new int[0];
    private String[] slotText = new String[0];
    private int firstHidden = -1;
    private int openSlot = -1;
    private int cursor = -1;

    /**
     * A menu bar opening its menus over the host.
     *
     * @param box  the bar's area
     * @param host the host panel the menus open over and that takes focus while one is open
     */
    public MenubarComponent(Box box, PanelComponent host) {
        super(box);
        this.host = Objects.requireNonNull(host, "host");
        this.menu = new ContextMenuComponent(host.bounds(), host);
        this.menu.owned = true;
        this.menu.ownerKeys = true;
        this.menu.opener = this.openTitle;
        this.menu.onClose(this::closed);
    }

    /**
     * Append a menu.
     *
     * @param label the title's text
     * @param items the menu the title opens
     * @return this bar
     */
    public MenubarComponent menu(String label, ContextMenuComponent.Item... items) {
        return menu(label, Arrays.asList(items));
    }

    /**
     * Append a menu from a list; the list is copied.
     *
     * @param label the title's text
     * @param items the menu the title opens, or {@code null} for none
     * @return this bar
     */
    public MenubarComponent menu(String label, List<ContextMenuComponent.Item> items) {
        menus.add(new Menu(label, items == null ? new ArrayList<>() : new ArrayList<>(items)));
        stale = true;
        return this;
    }

    /**
     * Disable or enable a whole title.
     *
     * @param index    the menu position, in the order menus were added
     * @param disabled whether the title is disabled
     * @param why      ignored
     * @return this bar
     */
    public MenubarComponent disabled(int index, boolean disabled, String... why) {
        menus.get(index).enabled = !disabled;
        return this;
    }

    /**
     * Disable or enable the menu items carrying the id.
     *
     * @param id       the item's id
     * @param disabled whether it is disabled
     * @param why      optional explainer lines
     * @return this bar
     */
    public MenubarComponent disabled(String id, boolean disabled, String... why) {
        menu.disabled(id, disabled, why);
        return this;
    }

    /**
     * Whether the bar paints its frame section behind the titles.
     *
     * @param background whether the bar paints its frame section
     * @return this bar
     */
    public MenubarComponent background(boolean background) {
        this.background = background;
        return this;
    }

    /**
     * Set the menu's area.
     *
     * @param area the area
     * @return this bar
     */
    public MenubarComponent area(Box area) {
        menu.x = area.x();
        menu.y = area.y();
        menu.w = area.w();
        menu.h = area.h();
        return this;
    }

    /**
     * Set the bar's tooltip.
     *
     * @param lines the tooltip lines
     * @return this bar
     */
    @Override
    public MenubarComponent tooltip(String... lines) {
        super.tooltip(lines);
        return this;
    }

    /** @return whether a menu is open */
    public boolean isOpen() {
        return menu.isOpen();
    }

    /** @return the open menu, or {@code null} while none is open */
    public ContextMenuComponent openMenu() {
        return isOpen() ? menu : null;
    }

    /** @return the open title's slot, or -1 while none is open */
    public int openIndex() {
        return isOpen() ? openSlot : -1;
    }

    // --- layout --------------------------------------------------------------

    /**
     * The placed slots.
     *
     * @return the placed title count
     */
    int slotCount() {
        layout();
        return count;
    }

    /** @param i a placed slot @return its area, in absolute coordinates */
    Box slotBox(int i) {
        layout();
        return new Box("title" + i, x + slotX[i], y, slotW[i], h);
    }

    /** @param i a placed slot @return its painted label */
    String slotText(int i) {
        layout();
        return slotText[i];
    }

    /** @return the keyboard-selected slot, or -1 */
    int cursorSlot() {
        return cursor;
    }

    private int titleWidth(String label) {
        return Math.min(MAX_TITLE, TextMeasure.width(label) + PAD * 2);
    }

    /** Decide which titles land and where, reserving room for a trailing overflow title when needed. */
    private void layout() {
        // The cached layout is reused while no menu was added and the width is unchanged.
        if (!stale && laidW == w) return;
        stale = false;
        laidW = w;
        int n = menus.size();
        // The arrays only grow; entries past count are left over and never read.
        if (slotMenu.length < n + 1) {
            slotMenu = new int[n + 1];
            slotX = new int[n + 1];
            slotW = new int[n + 1];
            slotText = new String[n + 1];
        }
        count = 0;
        firstHidden = -1;
        int total = 0;
        for (Menu m : menus) total += titleWidth(m.label);
        Draw measure = TextMeasure.draw();
        int at = 0;
        // Room for the overflow title is reserved only when the full row does not fit the bar's
        // width.
        int reserve = total <= w ? 0 : titleWidth(overflowLabel);
        for (int i = 0; i < n; i++) {
            int width = titleWidth(menus.get(i).label);
            // Placing stops at the first title that does not fit, so the hidden menus run from
            // firstHidden to the end, even if a later title is shorter.
            if (at + width + reserve > w) {
                firstHidden = i;
                break;
            }
            // Titles are capped at 100 px including padding, so a long label is ellipsized to the
            // width left after PAD on both sides.
            pushSlot(i, at, width, measure.ellipsize(menus.get(i).label, width - PAD * 2));
            at += width;
        }
        // If even the overflow title does not fit, the hidden menus get no slot at all.
        if (firstHidden >= 0 && at + reserve <= w) {
            pushSlot(OVERFLOW, at, reserve, overflowLabel);
        }
        // This keeps the cursor valid after the layout shrinks; with no slots it becomes -1.
        if (cursor >= count) cursor = count - 1;
    }

    private void pushSlot(int menuIndex, int at, int width, String text) {
        slotMenu[count] = menuIndex;
        slotX[count] = at;
        slotW[count] = width;
        slotText[count] = text;
        count++;
    }

    private int slotAt(double mx, double my) {
        layout();
        if (my < y || my >= y + h) return -1;
        for (int s = 0; s < count; s++) {
            if (mx >= x + slotX[s] && mx < x + slotX[s] + slotW[s]) return s;
        }
        return -1;
    }

    private boolean slotEnabled(int s) {
        int m = slotMenu[s];
        if (m == OVERFLOW) return true; // the overflow title is always enabled
        Menu menu = menus.get(m);
        // A title whose menu has no items counts as disabled, for clicks and for key walks alike.
        return menu.enabled && !menu.items.isEmpty();
    }

    /** @return the next enabled slot from {@code from} in direction {@code by}, wrapping, or -1 */
    private int walk(int from, int by) {
        for (int i = 1; i <= count; i++) {
            // The search starts one step past from and visits each slot once. From -1 going
            // forward it starts at slot 0; from 0 going backward it starts at the last slot. With
            // count 0 the loop never runs and the result is -1.
            int at = Math.floorMod(from + by * i, count);
            if (slotEnabled(at)) return at;
        }
        return -1;
    }

    /** The menu a slot opens: its menu's items, or for the overflow slot the hidden menus as submenus. */
    private List<ContextMenuComponent.Item> itemsOf(int slot) {
        int m = slotMenu[slot];
        if (m != OVERFLOW) return menus.get(m).items;
        List<ContextMenuComponent.Item> items = new ArrayList<>();
        for (int i = firstHidden; i < menus.size(); i++) {
            Menu menu = menus.get(i);
            ContextMenuComponent.Item sub = ContextMenuComponent.Item.submenu(menu.label, menu.items);
            // Hidden menus that are disabled still appear in the overflow menu, but greyed out.
            items.add(menu.enabled ? sub : sub.enabled(false));
        }
        return items;
    }

    /**
     * Open a slot's menu under its title; does nothing for a disabled slot. With
     * {@code lightFirst} the menu opens through {@code openBelow}, otherwise at the title's
     * bottom-left corner.
     */
    private void openSlot(int slot, boolean lightFirst) {
        if (!slotEnabled(slot)) {
            return;
        }
        // Any other overlay on the host is closed before this menu opens.
        host.closeOverlay();
        BaseComponent.click();
        openSlot = slot;
        titleSlot = slot;
        cursor = slot;
        menu.items(itemsOf(slot));
        Box anchor = new Box("title", x + slotX[slot], y, slotW[slot], h);
        // The bar takes focus only if the menu actually opened; on failure openSlot is cleared,
        // while titleSlot and cursor keep the new slot.
        if (lightFirst ? menu.openBelow(anchor) : menu.open(anchor.x(), anchor.bottom() + 2)) {
            host.focus(this);
            return;
        }
        openSlot = -1;
    }

    /** Open the next enabled title in direction {@code by} while one is open. */
    private void walkOpen(int by) {
        int next = walk(openSlot, by);
        // With a single enabled title the walk wraps back to the open one, which is then left
        // alone and not reopened.
        if (next >= 0 && next != openSlot) openSlot(next, true);
    }

    private void closed() {
        openSlot = -1;
    }

    private boolean sync() {
        // Hiding or disabling the bar closes an open menu. Every entry point calls this first.
        if (menu.isOpen() && (!visible() || !active())) menu.close();
        return menu.isOpen();
    }

    // --- component -----------------------------------------------------------

    @Override
    protected void render(Draw d, Theme t, int mx, int my, boolean hovered) {
        layout();
        Palette p = t.palette();
        if (background) t.frame().section(d, p, x, y, w, h);
        int surface = NavLook.solid(p.surface());
        int section = p.section();
        // The colour the titles sit on is the surface blended toward the section by the section's
        // alpha; an alpha of 0x80 mixes about halfway. Ink is chosen against this colour.
        int under = background ? Shapes.mix(surface, NavLook.solid(section), (section >>> 24) / 255f) : surface;
        // Titles switch only on real pointer movement, so a keyboard walk is not undone by a mouse
        // resting over another title.
        boolean moved = mx != lastMx || my != lastMy;
        lastMx = mx;
        lastMy = my;
        boolean open = sync();
        // while a menu is open, a moving mouse that lands on another title switches to it
        int hot = open && moved ? slotAt(mx, my) : -1;
        if (hot >= 0 && hot != openSlot && slotEnabled(hot)) {
            openSlot(hot, false);
        }
        // The hover highlight shows only while no menu is open; an open title is lit instead.
        int over = active() && hovered && !open ? slotAt(mx, my) : -1;
        if (over >= 0 && !slotEnabled(over)) over = -1;
        hover.step(over);
        d.scissor(x, y, x + w, y + h);
        int textY = RowLook.textY(y, h);
        for (int s = 0; s < count; s++) {
            int sx = x + slotX[s];
            int sw = slotW[s];
            boolean lit = open && s == openSlot;
            int ink;
            if (lit) {
                t.frame().row(d, p, sx, y, sw, h, p.primary());
                ink = p.primaryText();
            } else if (!active() || !slotEnabled(s)) {
                ink = NavLook.disabled(p, under);
            } else {
                ink = Ink.on(p, under);
                // The hover tint rises to alpha 40 as the fade completes.
                if (s == over) t.frame().row(d, p, sx, y, sw, h,
                        Shapes.alpha(ink, Math.round(NavLook.WASH_HOVER * hover.fade())));
            }
            d.text(slotText[s], sx + PAD, textY, ink);
        }
        d.endScissor();
        if (open) {
            // the host keeps focus on the bar while a menu is open
            if (host.focus() != this) host.focus(this);
            menu.draw(d, t, mx, my, delta);
        }
    }

    @Override
    public void tick() {
        if (sync()) menu.tick();
    }

    @Override
    protected Box focusBox() {
        layout();
        if (cursor < 0 || cursor >= count) return super.focusBox();
        // The focus ring sits 2 px inside the cursor's title and never takes a negative size.
        return new Box("title", x + slotX[cursor] + RING_ROOM, y + RING_ROOM, Math.max(0, slotW[cursor] - 2 * RING_ROOM), Math.max(0, h - 2 * RING_ROOM));
    }

    @Override
    protected int focusCorner() {
        return cursor < 0 || cursor >= count ? super.focusCorner() : 0;
    }

    @Override
    protected boolean drawFocus(Draw d, Theme t) {
        return isOpen() || super.drawFocus(d, t);
    }

    @Override
    public List<String> tooltipAt(double mx, double my) {
        layout();
        int s = slotAt(mx, my);
        // an ellipsized title shows its full label as the tooltip
        return s >= 0 && slotMenu[s] != OVERFLOW && !slotText[s].equals(menus.get(slotMenu[s]).label)
                ? List.of(menus.get(slotMenu[s]).label)
                : tooltipLines();
    }

    // --- navigation ----------------------------------------------------------

    @Override
    protected boolean takesFocus() {
        return visible() && active();
    }

    @Override
    protected boolean navigable() {
        layout();
        // Walking from -1 finds the first enabled slot, so the bar is navigable only while at
        // least one title can open.
        return visible() && active() && settled() && walk(-1, 1) >= 0 && count > 0;
    }

    @Override
    protected void enter(boolean forward) {
        layout();
        if (cursor < 0 || cursor >= count || !slotEnabled(cursor)) {
            // Entering forward lands on the first enabled title; entering backward lands on the
            // last one.
            cursor = count == 0 ? -1 : forward ? walk(-1, 1) : walk(0, -1);
        }
    }

    @Override
    protected boolean activate() {
        // While a menu is open, activation is passed on as Enter inside that menu.
        if (sync()) return menu.keyPressed(InputKey.ENTER, false);
        layout();
        if (!active() || !visible() || count == 0) return false;
        if (cursor < 0 || !slotEnabled(cursor)) cursor = walk(-1, 1);
        if (cursor < 0) return false;
        openSlot(cursor, true);
        return true;
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // Only mouse button 0 opens titles.
        if (!active() || !visible() || button != 0) return false;
        int s = slotAt(mx, my);
        if (s < 0) return false;
        if (slotEnabled(s)) openSlot(s, false);
        // A click on a disabled title is still consumed, so it does not fall through to what lies
        // behind the bar.
        return true;
    }

    @Override
    public boolean keyPressed(InputKey key, boolean shift) {
        if (sync()) return menuKey(key, shift);
        layout();
        if (!active() || !visible() || count == 0) return false;
        switch (key) {
            case LEFT, RIGHT -> {
                // With no cursor, LEFT starts from slot 0 and so wraps to the last enabled title;
                // RIGHT starts from -1 and lands on the first.
                int next = walk(cursor < 0 ? (key == InputKey.LEFT ? 0 : -1) : cursor,
                        key == InputKey.LEFT ? -1 : 1);
                if (next >= 0) cursor = next;
                return true;
            }
            case HOME -> {
                cursor = walk(-1, 1);
                return true;
            }
            case END -> {
                cursor = walk(0, -1);
                return true;
            }
            case DOWN, ENTER, SPACE -> {
                return activate();
            }
            default -> {
                return false;
            }
        }
    }

    /** Keys while a menu is open: left on the top level and an ineffective right step between titles. */
    private boolean menuKey(InputKey key, boolean shift) {
        // Left steps to the previous title only at depth 1; in a submenu it goes to the menu.
        if (key == InputKey.LEFT && menu.depth() == 1) {
            walkOpen(-1);
            return true;
        }
        if (key == InputKey.RIGHT) {
            // Depth and highlighted label are captured before forwarding the key, to tell whether
            // it changed anything.
            int depth = menu.depth();
            String lit = menu.currentLabel();
            menu.keyPressed(key, shift);
            // a right arrow that changed nothing in the open menu moves on to the next title
            if (menu.isOpen() && menu.depth() == depth && Objects.equals(menu.currentLabel(), lit)) walkOpen(1);
            return true;
        }
        return menu.keyPressed(key, shift);
    }

    @Override
    public boolean charTyped(int codePoint) {
        return sync() && menu.charTyped(codePoint);
    }
}
