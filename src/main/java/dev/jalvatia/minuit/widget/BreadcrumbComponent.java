package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.Box;
import dev.jalvatia.minuit.Incubating;
import dev.jalvatia.minuit.InputKey;
import dev.jalvatia.minuit.draw.Draw;
import dev.jalvatia.minuit.draw.Icon;
import dev.jalvatia.minuit.draw.IconArt;
import dev.jalvatia.minuit.draw.Shapes;
import dev.jalvatia.minuit.draw.TextMeasure;
import dev.jalvatia.minuit.theme.Palette;
import dev.jalvatia.minuit.theme.Theme;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.IntConsumer;

public class BreadcrumbComponent extends BaseComponent {

    /**
     * ELLIPSIS_SLOT marks the "..." slot in slotCrumb. Real crumb indexes are never negative, so
     * they cannot clash with it.
     */
    private static final int PAD = 3, ICON_GAP = 3, SEP_GAP = 3, MIN_CUT = 48, ELLIPSIS_SLOT = -1;

    /** One segment's data: label, optional icon (art or Theme icon), enabled, tooltip. */
    public static final class Crumb {
        private final String label;
        private Icon icon;
        private IconArt iconArt;
        private boolean enabled = true;
        private List<String> tooltip;

        private Crumb(String label) { this.label = label == null ? "" : label; }

        /** A new crumb segment labelled {@code label}. */
        public static Crumb of(String label) { return new Crumb(label); }

        /** The segment's Theme-mapped icon. Chainable. */
        public Crumb icon(Icon icon) { this.icon = icon; return this; }

        /** The segment's raw icon art. Incubating. Chainable. */
        @Incubating
        public Crumb icon(IconArt art) { this.iconArt = art; return this; }

        /** The segment's tooltip lines; null or none clears it. Chainable. */
        public Crumb tooltip(String... lines) {
            this.tooltip = lines == null || lines.length == 0 ? null : List.of(lines);
            return this;
        }

        /** @return the segment's label. */
        public String label() { return label; }

        /** Art for the segment — raw first, else the Theme-mapped icon. */
        private IconArt art(Theme t) {
            return iconArt != null ? iconArt : (icon != null ? t.icon(icon) : null);
        }
    }

    private final RowLook.HoverFade hover = new RowLook.HoverFade();
    private final PanelComponent host;
    private final IntConsumer onPick;
    private final List<Crumb> crumbs = new ArrayList<>();
    private ContextMenuComponent menu;
    private int maxCrumb = 110;

    private int iconSize;

    // Layout — derived view state, valid while !stale. Slot arrays are reused (grown, never shrunk).
    private boolean stale = true;
    private Theme laidTheme;
    private int laidW = -1;
    private int count;
    private int[] slotCrumb = new int[0], slotX = new int[0], slotW = new int[0];
    private String[] slotText = new String[0];
    private int hiddenFrom = -1, hiddenTo = -1, sepW;

    private int cursor = -1, held = -1;

    public BreadcrumbComponent(Box box, PanelComponent host, IntConsumer onPick) {
        super(box);
        this.host = Objects.requireNonNull(host, "host");
        this.onPick = onPick;
    }

    /** Convenience: crumbs from plain labels, no icons, all enabled. Chainable. */
    public BreadcrumbComponent crumbs(String... labels) {
        List<Crumb> list = new ArrayList<>();
        for (String s : labels) list.add(Crumb.of(s));
        return crumbs(list);
    }

    /** Mark crumb {@code index} (an ORIGINAL index) disabled or enabled; {@code disabledTooltip} sets its hover lines (none clears them). Chainable. */
    public BreadcrumbComponent disabled(int index, boolean disabled, String... disabledTooltip) {
        Crumb c = crumbs.get(index);
        c.enabled = !disabled;
        c.tooltip(disabledTooltip);
        return this;
    }

    /** Replace the crumb list (root-first); defensively copies, skipping nulls. Chainable. */
    public final BreadcrumbComponent crumbs(List<Crumb> crumbs) {
        this.crumbs.clear();
        if (crumbs != null) for (Crumb c : crumbs) if (c != null) this.crumbs.add(c);
        // Slot indexes from the old list mean nothing for the new one, so the cursor and any
        // pending press are dropped.
        cursor = -1; held = -1;
        stale = true;
        return this;
    }

    /** Set the maximum rendered width, in GUI pixels, of any single crumb before it ellipsizes; clamped to {@value #MIN_CUT}+. Chainable. */
    public BreadcrumbComponent maxCrumbWidth(int pixels) {
        // A crumb is never allowed to shrink below MIN_CUT, so a small argument is raised to 48.
        this.maxCrumb = Math.max(MIN_CUT, pixels);
        stale = true;
        return this;
    }

    /** This component's context menu, created on first use and anchored to the host's box. */
    public ContextMenuComponent menu() { return menu(host.bounds()); }

    /** This component's context menu, created on first use and anchored into {@code area}. */
    public ContextMenuComponent menu(Box area) {
        if (menu == null) menu = new ContextMenuComponent(area, host);
        return menu;
    }

    /** Set this component's baseline tooltip lines. Chainable. */
    @Override
    public BreadcrumbComponent tooltip(String... lines) {
        super.tooltip(lines);
        return this;
    }

    /** @return the number of crumbs (segments), including a folded-away middle run. */
    int crumbCount() { return crumbs.size(); }

    /** @return the number of laid-out slots (one per visible crumb, plus the ellipsis if folded). */
    public int slotCount() { layout(); return count; }

    /** @return the crumb index a slot displays, or -1 for the ellipsis. */
    int slotCrumb(int slot) { layout(); return slotCrumb[slot]; }

    /** @return a slot's full (unclipped) box. */
    Box slotBox(int slot) { layout(); return new Box("slot" + slot, x + slotX[slot], y, slotW[slot], h); }

    /** @return a slot's rendered (ellipsized) label. */
    public String slotText(int slot) { layout(); return slotText[slot]; }

    /** @return the folded middle run as {from, to} crumb-index bounds, or {-1, -1} when nothing folded. */
    public int[] hiddenRange() { layout(); return new int[] { hiddenFrom, hiddenTo }; }

    /** @return the keyboard cursor's slot index, or -1 when there is none. */
    public int cursorSlot() { return cursor; }

    private void ensureSlots(int needed) {
        if (slotCrumb.length < needed) {
            slotCrumb = new int[needed];
            slotX = new int[needed];
            slotW = new int[needed];
            slotText = new String[needed];
        }
    }

    // Crumb width: padding + its icon's on-GUI width + gap + label, capped at maxCrumb.
    private int fullWidth(Crumb c, Theme t) {
        IconArt art = c.art(t);
        int inner = TextMeasure.width(c.label)
                + (art == null ? 0 : artSide(art) + (c.label.isEmpty() ? 0 : ICON_GAP));
        return Math.min(maxCrumb, inner + 2 * PAD);
    }

    // Row height the per-item icon sizes to.
    private int artRoom() {
        int room = Math.max(1, h - 2);
        // The icon is kept at least 1 pixel and at most the row height minus 2.
        return Math.min(iconSize > 0 ? iconSize : 9, room);
    }

    /** Set an explicit per-crumb icon on-GUI size; 0 (the default) means 9 pixels. Chainable. */
    @Incubating
    public BreadcrumbComponent iconSize(int px) {
        this.iconSize = Math.max(0, px);
        this.stale = true;
        return this;
    }

    // On-GUI side of a crumb's icon within the row.
    private int artSide(IconArt art) {
        return ItemArt.rowWidth(art, artRoom());
    }

    private void layout() {
        Theme t = host.theme();
        // Layout is redone when it is marked stale, when the host's theme is a different object,
        // or when the width has changed.
        if (!stale && t == laidTheme && w == laidW) return;
        stale = false; laidTheme = t; laidW = w;
        int n = crumbs.size();
        ensureSlots(Math.max(n + 1, 3)); // room for every crumb, or the first + ellipsis + last
        count = 0;
        hiddenFrom = -1; hiddenTo = -1;
        // Each separator takes the NEXT mark's width plus SEP_GAP on either side.
        sepW = t.mark(Icon.NEXT).width() + 2 * SEP_GAP;
        if (n > 0 && w > 0) {
            int[] full = new int[n];
            // The total starts at minus one separator because n crumbs have only n - 1 separators
            // between them. With widths 40 and 50 and sepW 11, the total is 101.
            int total = -sepW;
            for (int i = 0; i < n; i++) { full[i] = fullWidth(crumbs.get(i), t); total += full[i] + sepW; }
            if (total <= w) {
                for (int i = 0; i < n; i++) push(i, full[i]);
            } else {
                fold(full, n);
            }
            place(t);
        }
        // After the layout shrinks, a cursor past the end moves to the last pressable slot. It
        // becomes -1 if there is none.
        if (cursor >= count) cursor = lastStop();
    }

    // Doesn't fit: first crumb, "...", then the longest trailing run that fits — else the last, truncated.
    private void fold(int[] full, int n) {
        final int last = n - 1;
        final int ellipsisW = TextMeasure.width("...") + 2 * PAD;
        // A single crumb has nothing to fold, so it is cut to the bar width.
        if (n == 1) { push(0, Math.min(full[0], w)); return; }
        int minLast = Math.min(full[last], MIN_CUT);     // the narrowest the last crumb may be cut to
        if (n == 2) {                                    // no middle run to fold: shrink the first,
            // The first crumb gets at most a third of the bar, but never less than MIN_CUT. At w =
            // 150 it is capped at 50.
            int first = Math.min(full[0], Math.max(MIN_CUT, w / 3)); // else show only the last
            if (first + sepW + minLast <= w) { push(0, first); push(1, Math.min(full[1], w - first - sepW)); }
            else push(1, Math.min(full[1], w));
            return;
        }
        int base = full[0] + 2 * sepW + ellipsisW;       // crumb 0 + gap + "..." + gap
        if (base + full[last] <= w) {                    // maximize the kept tail [from..last]
            int from = last;
            int used = base + full[last];
            // The loop stops before crumb 1, so the ellipsis always hides at least crumb 1. With 5
            // crumbs, the kept tail can start no earlier than crumb 2.
            while (from - 1 > 1 && used + sepW + full[from - 1] <= w) { from--; used += sepW + full[from]; }
            push(0, full[0]);
            pushEllipsis(ellipsisW, 1, from - 1);
            for (int i = from; i < n; i++) push(i, full[i]);
        } else if (base + minLast <= w) {                // keep the first crumb, truncate the last
            push(0, full[0]);
            pushEllipsis(ellipsisW, 1, last - 1);
            // In this branch w - base is below full[last] and at least minLast, so the last crumb
            // is truncated but never below minLast.
            push(last, w - base);
        } else if (ellipsisW + sepW + minLast <= w) {    // fold the first crumb into the ellipsis too
            pushEllipsis(ellipsisW, 0, last - 1);
            push(last, Math.min(full[last], w - ellipsisW - sepW));
        } else {                                         // the last crumb alone can't fit: just truncate it
            push(last, Math.min(full[last], w));
        }
    }

    private void push(int crumb, int width) {
        slotCrumb[count] = crumb; slotW[count] = width; count++;
    }

    private void pushEllipsis(int width, int from, int to) {
        hiddenFrom = from; hiddenTo = to;
        push(ELLIPSIS_SLOT, width);
    }

    // Assign slot positions left to right and ellipsize each label to its slot's room.
    private void place(Theme t) {
        Draw measure = TextMeasure.draw();
        int at = 0;
        for (int s = 0; s < count; s++) {
            slotX[s] = at;
            at += slotW[s] + sepW;
            if (slotCrumb[s] == ELLIPSIS_SLOT) {
                slotText[s] = "...";
            } else {
                Crumb c = crumbs.get(slotCrumb[s]);
                IconArt art = c.art(t);
                // The text room is the slot minus padding and any icon. If nothing is left, the
                // label is dropped and only the icon shows.
                int room = slotW[s] - 2 * PAD - (art == null ? 0 : artSide(art) + (c.label.isEmpty() ? 0 : ICON_GAP));
                slotText[s] = room <= 0 ? "" : measure.ellipsize(c.label, room);
            }
        }
    }

    /**
     * The last crumb is the current location. pressable() never lets it be picked.
     */
    private boolean isCurrent(int slot) { return slotCrumb[slot] == crumbs.size() - 1; }

    private boolean pressable(int slot) {
        int ci = slotCrumb[slot];
        // The ellipsis can only be pressed once menu() has created the context menu, because
        // openMenu() uses it.
        if (ci == ELLIPSIS_SLOT) return menu != null;
        return !isCurrent(slot) && crumbs.get(ci).enabled;
    }

    private int firstStop() { return stepFrom(-1, 1); }

    private int lastStop() { return stepFrom(count, -1); }

    private int stepFrom(int from, int dir) {
        // The search starts one step past from. That way -1 begins at slot 0 and count begins at
        // the last slot.
        for (int s = from + dir; s >= 0 && s < count; s += dir) if (pressable(s)) return s;
        return -1;
    }

    private int slotAt(double mx, double my) {
        if (my < y || my >= y + h) return -1;
        for (int s = 0; s < count; s++)
            if (mx >= x + slotX[s] && mx < x + slotX[s] + slotW[s]) return s;
        return -1;
    }

    @Override
    public void render(Draw d, Theme t, int mx, int my, boolean hovered) {
        layout();
        Palette p = t.palette();
        int under = NavLook.solid(p.surface());
        int over = active() && hovered ? slotAt(mx, my) : -1;
        // Only pressable slots get a hover highlight.
        if (over >= 0 && !pressable(over)) over = -1;
        hover.step(over);
        // Clip every slot and separator to the bar's own bounds; popped once at the bottom.
        d.scissor(x, y, x + w, y + h);

        IconArt sepIcon = t.mark(Icon.NEXT);
        int sepInk = active() ? Ink.soft(p, under) : NavLook.disabled(p, under);
        for (int s = 0; s < count; s++) {
            drawSlot(d, t, p, s, under, s == over);
            if (s + 1 < count) {
                int sx = x + slotX[s] + slotW[s] + SEP_GAP;
                sepIcon.draw(d, sx, y + (h - sepIcon.height()) / 2, sepInk, 1f);
            }
        }

        d.endScissor();
    }

    private void drawSlot(Draw d, Theme t, Palette p, int s, int under, boolean over) {
        int sx = x + slotX[s], sw = slotW[s];
        int ci = slotCrumb[s];
        boolean inert = !active() || (ci != ELLIPSIS_SLOT && !crumbs.get(ci).enabled);
        int ink = inert ? NavLook.disabled(p, under)
                : (over || (ci != ELLIPSIS_SLOT && isCurrent(s))) ? Ink.on(p, under) : Ink.soft(p, under);
        if (over) {
            // A held slot shows a fixed alpha of 80. Otherwise the hover fades in up to 40.
            int alpha = held == s ? NavLook.WASH_HELD : Math.round(NavLook.WASH_HOVER * hover.fade());
            t.frame().row(d, p, sx, y, sw, h, alpha > 0 ? Shapes.alpha(Ink.on(p, under), alpha) : 0);
        }
        int ty = RowLook.textY(y, h);
        int cx = sx + PAD;
        if (ci == ELLIPSIS_SLOT) {
            d.text(slotText[s], cx, ty, ink);
            return;
        }
        Crumb c = crumbs.get(ci);
        IconArt art = c.art(t);
        if (art != null) {
            int side = artSide(art);
            ItemArt.inRow(d, p, art, cx, y, h, artRoom(), ink, !inert);
            cx += side + ICON_GAP;
        }
        if (!slotText[s].isEmpty()) d.text(slotText[s], cx, ty, ink);
    }

    @Override
    protected Box focusBox() {
        layout();
        int chosen = cursor >= 0 && cursor < count ? cursor : -1;
        if (chosen < 0) return super.focusBox();
        // Inset a hair so the ring hugs the slot.
        return new Box("crumb", x + slotX[chosen] + 2, y + 2, Math.max(0, slotW[chosen] - 4), Math.max(0, h - 4));
    }

    @Override
    protected int focusCorner() {
        return cursor >= 0 && cursor < count ? 0 : super.focusCorner();
    }

    @Override
    public List<String> tooltipAt(double mx, double my) {
        layout();
        int s = slotAt(mx, my);
        if (s < 0) return tooltipLines();
        int ci = slotCrumb[s];
        if (ci == ELLIPSIS_SLOT) return tooltipLines();
        Crumb c = crumbs.get(ci);
        if (c.tooltip != null) return c.tooltip;
        // An explicit crumb tooltip wins. Otherwise the full label is shown only when the slot
        // text was ellipsized.
        return slotText[s].equals(c.label) ? tooltipLines() : List.of(c.label);
    }

    private void press(int slot) {
        BaseComponent.click();
        int ci = slotCrumb[slot];
        if (ci == ELLIPSIS_SLOT) openMenu(slot);
        else if (onPick != null) onPick.accept(ci);
    }

    // The hidden run becomes a context menu anchored to the ellipsis slot; each item picks its crumb index.
    private void openMenu(int slot) {
        List<ContextMenuComponent.Item> items = new ArrayList<>();
        // Menu items pass the crumb's original index, so onPick sees the same index as a direct
        // click on that crumb.
        for (int i = hiddenFrom; i <= hiddenTo; i++) {
            final Crumb c = crumbs.get(i);
            final int fi = i;
            items.add(ContextMenuComponent.Item.action(c.label, () -> {
                if (onPick != null) onPick.accept(fi);
            }).icon(c.icon).icon(c.iconArt).enabled(c.enabled));
        }
        menu.items(items);
        menu.openBelow(new Box("ellipsis", x + slotX[slot], y, slotW[slot], h));
    }

    @Override protected boolean takesFocus() { return visible() && active(); }

    @Override
    protected boolean navigable() { layout(); return visible() && active() && settled() && firstStop() >= 0; }

    @Override
    protected void enter(boolean forward) { layout(); cursor = forward ? firstStop() : lastStop(); }

    @Override
    protected boolean activate() {
        layout();
        if (!active() || !visible() || count == 0) return false;
        // If the cursor is missing or no longer pressable, it falls back to the first pressable
        // slot.
        if (cursor < 0 || cursor >= count || !pressable(cursor)) cursor = firstStop();
        if (cursor < 0) return false;
        press(cursor);
        return true;
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        layout();
        if (!active() || !visible() || button != 0) return false;
        int s = slotAt(mouseX, mouseY);
        if (s < 0 || !pressable(s)) return false;
        // Clicking only arms the slot. The pick fires on release over the same slot.
        held = s;
        return true;
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // The held slot is cleared before any check, so every release ends the press, including a
        // rejected one.
        int was = held; held = -1;
        if (was < 0 || was >= count || button != 0) return false;
        // Releasing off the armed slot cancels the pick but still consumes the event.
        if (slotAt(mouseX, mouseY) == was && pressable(was)) { cursor = was; press(was); }
        return true;
    }

    @Override
    public boolean keyPressed(InputKey key, boolean shift) {
        layout();
        if (!active() || !visible() || count == 0) return false;
        switch (key) {
            case LEFT, RIGHT -> {
                int dir = key == InputKey.LEFT ? -1 : 1;
                // With no cursor yet, RIGHT jumps to the first stop and LEFT to the last. Stepping
                // past either end returns false and leaves the cursor where it is.
                int next = cursor < 0 ? (dir > 0 ? firstStop() : lastStop()) : stepFrom(cursor, dir);
                if (next < 0) return false;
                cursor = next; return true;
            }
            case HOME  -> { cursor = firstStop(); return cursor >= 0; }
            case END   -> { cursor = lastStop(); return cursor >= 0; }
            case ENTER, SPACE -> { return activate(); }
            default -> { return false; }
        }
    }
}
