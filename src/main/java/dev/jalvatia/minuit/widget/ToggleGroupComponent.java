package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.Box;
import dev.jalvatia.minuit.Incubating;
import dev.jalvatia.minuit.draw.Draw;
import dev.jalvatia.minuit.draw.Icon;
import dev.jalvatia.minuit.draw.IconArt;
import dev.jalvatia.minuit.draw.Shapes;
import dev.jalvatia.minuit.draw.TextMeasure;
import dev.jalvatia.minuit.internal.Accent;
import dev.jalvatia.minuit.theme.FrameStyle;
import dev.jalvatia.minuit.theme.Palette;
import dev.jalvatia.minuit.theme.PressStyle;
import dev.jalvatia.minuit.theme.Theme;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Consumer;
import java.util.function.IntSupplier;

/**
 * A row of toggle buttons. {@link Mode#SINGLE} is radio behaviour; {@link Mode#MULTIPLE} toggles
 * independently. In single mode at least one option can be required selected.
 */
public class ToggleGroupComponent extends BaseComponent {
    /** How many options can be selected. */
    public enum Mode { SINGLE, MULTIPLE }

    /**
     * How a marked option is made to stand out from the other buttons. Default
     * {@link #UNDERLINE}. Opt in via {@link ToggleGroupComponent#markStyle(MarkStyle)}.
     */
    @Incubating
    public enum MarkStyle {
        /** A short line under the marked label. (Default.) */
        UNDERLINE,
        /** An accent wash over the marked, unselected cell; not used under game chrome. */
        FILL
    }

    /** Accent wash strength over the marked cell under {@link MarkStyle#FILL}. */
    private static final float MARK_FILL = 0.25F;

    private final Mode mode;
    private final List<Item> items = new ArrayList<>();
    private final Consumer<Set<Integer>> onChange;
    private boolean required;
    // Drawn as one joined control by default; SEPARATE draws independent buttons.
    private PressStyle press = PressStyle.OVERLAP;
    // Per-option icon, parallel to items; null means none.
    private final List<IconArt> icons = new ArrayList<>();
    // Per-option themed icon; wins over icons.get(i) when set.
    private final List<Icon> themeIcons = new ArrayList<>();
    // Per-option tint, parallel to items; 0 means none.
    private final List<Integer> tints = new ArrayList<>();
    /**
     * Per-cell label sink returned by PressStyle.row. It stays empty until the first joined
     * render, which is why readers check its length.
     */
    private int[] shift = new int[0];
    // The position and width the cells were last laid out at.
    private int placedX;
    private int placedW;
    private int placedY;

    private IntSupplier marked;
    private MarkStyle markStyle = MarkStyle.UNDERLINE;

    public ToggleGroupComponent(Box box, List<String> options, Mode mode, Set<Integer> selected, Consumer<Set<Integer>> onChange) {
        super(box);
        this.mode = mode;
        this.onChange = onChange;
        int n = options.size();
        Box[] cells = box.columns(n, 0);
        for (int i = 0; i < n; i++) {
            items.add(new Item(cells[i], options.get(i), i));
            icons.add(null);
            themeIcons.add(null);
            tints.add(0);
        }
        // Starting placed at the current rect means the first place() only shifts if the component
        // moved after construction.
        placedX = x;
        placedY = y;
        placedW = w;
        layoutCells();
        set(selected);
    }

    /** Whether at least one option must stay selected (single mode). */
    public boolean required() {
        return required;
    }

    /**
     * Lays the cells out again when the width changed, and shifts them along when the rect moved
     * after construction, so labels and hit boxes follow.
     */
    private void place() {
        if (w != placedW) {
            placedW = w;
            layoutCells();
        }
        // This runs after the relayout on purpose, since layoutCells placed the cells at the old
        // placedX.
        int dx = x - placedX;
        int dy = y - placedY;
        if (dx == 0 && dy == 0) {
            return;
        }
        for (Item item : items) {
            item.x += dx;
            item.y += dy;
        }
        placedX = x;
        placedY = y;
    }

    private void layoutCells() {
        int n = items.size();
        // Lays out at placedX and placedY rather than x and y. place() applies any move afterwards
        // as a delta, so using x here would move the cells twice.
        Box[] cells = new Box("group", placedX, placedY, w, h).columns(n, 0);
        int[] cell = new int[n];
        int[] need = new int[n];
        // Equal columns unless a label would be cut at the shrunk text scale; then cells are
        // widened to their labels' needs, using the full-scale needs when those fit the row.
        boolean squeezed = false;
        for (int i = 0; i < n; i++) {
            cell[i] = cells[i].w();
            need[i] = cellNeed(i, cell[i], 0.75F);
            squeezed |= need[i] > cell[i];
        }
        // The sums are long so that many wide labels cannot overflow int before the comparison
        // with w.
        long honorSum = 0L;
        long fitSum = 0L;
        int[] fit = new int[n];
        for (int i = 0; i < n; i++) {
            honorSum += need[i];
            fit[i] = Math.max(need[i], cellNeed(i, cell[i], 1.0F));
            fitSum += fit[i];
        }
        // The full-scale needs are used only when the whole row of them fits. The max keeps each
        // fit at least as wide as its shrunk need.
        if (squeezed && fitSum <= w) {
            need = fit;
            honorSum = fitSum;
        }
        // Example: w = 100, four cells of 25, shrunk needs 40, 10, 10, 10. Cell 0 is fixed at 40,
        // leaving 60 for three open cells, so each gets 20 and the row is 40, 20, 20, 20. When
        // even the shrunk needs exceed w, the equal columns stay and the cut labels get a hover
        // tooltip instead.
        if (squeezed && honorSum <= w) {
            // Water-fill: cells needing more than their share are fixed at their need, the rest
            // split what remains.
            boolean[] fixed = new boolean[n];
            int remaining = w;
            int open = n;
            for (int i = 0; i < n; i++) {
                if (need[i] > cell[i]) {
                    fixed[i] = true;
                    cell[i] = need[i];
                    remaining -= need[i];
                    open--;
                }
            }
            // Starts false when every cell was fixed, so the division below never runs with open
            // at zero. Each pass can fix more cells, because fixing one lowers the share left for
            // the rest.
            boolean changed = open > 0;
            while (changed) {
                changed = false;
                int share = remaining / open;
                for (int i = 0; i < n; i++) {
                    if (!fixed[i] && need[i] > share) {
                        fixed[i] = true;
                        cell[i] = need[i];
                        remaining -= need[i];
                        // If open reaches zero partway through a pass, the loop stops after that
                        // pass and the remainder goes to the last cell below.
                        changed = --open > 0;
                    }
                }
            }
            if (open > 0) {
                int share = remaining / open;
                // Hands out the leftover pixels one each to the first open cells. For example,
                // remaining 61 over 3 open cells gives 21, 20, 20.
                int spare = remaining - share * open;
                for (int i = 0; i < n; i++) {
                    if (!fixed[i]) {
                        cell[i] = share + (spare-- > 0 ? 1 : 0);
                    }
                }
            } else {
                // Every cell is at its need: the leftover goes to the last one so the row still
                // spans the full width.
                cell[n - 1] += remaining;
            }
        }
        int px = placedX;
        for (int i = 0; i < n; i++) {
            items.get(i).x = px;
            items.get(i).w = cell[i];
            px += cell[i];
        }
    }

    // Width a cell needs: labelled cells without a themed icon need their label at the given
    // scale plus padding and any icon with its 3px gap; everything else keeps the equal share.
    private int cellNeed(int i, int share, float rate) {
        String label = items.get(i).label;
        // Empty labels and themed icons never widen their cell, so they cannot make the row
        // squeezed.
        if (label.isEmpty() || themeIcons.get(i) != null) {
            return share;
        }
        IconArt icon = icons.get(i);
        // The 6px padding and 3px icon gap must match the room computed in face(). Otherwise a
        // label that was given its need would still be cut.
        int chrome = icon == null ? 0 : icon.width() + 3;
        return (int) Math.ceil(TextMeasure.width(label) * rate) + 6 + chrome;
    }

    /** Sets option {@code i}'s icon, drawn beside the label. */
    @Incubating
    public ToggleGroupComponent icon(int i, IconArt iconArt) {
        icons.set(i, iconArt);
        // The icon changes the cell's width need: lay out again on the next place().
        placedW = -1;
        return this;
    }

    /** Sets option {@code i}'s themed icon, winning over any {@link IconArt} icon. */
    @Incubating
    public ToggleGroupComponent icon(int i, Icon icon) {
        themeIcons.set(i, icon);
        return this;
    }

    /** Sets option {@code i}'s tint, used as its face colour while selected; 0 means none. */
    @Incubating
    public ToggleGroupComponent tint(int i, int rgb) {
        tints.set(i, rgb);
        return this;
    }

    /** The first selected option's tint (0 when it has none or nothing is selected). */
    @Incubating
    public int selectedTint() {
        for (Item item : items) {
            if (item.on) {
                return tints.get(item.index);
            }
        }
        return 0;
    }

    /** Reads the option to mark each frame; out-of-range or negative marks nothing. */
    @Incubating
    public ToggleGroupComponent marked(IntSupplier index) {
        marked = index;
        return this;
    }

    /** Index as read, or -1 when nothing is marked or the index is out of range. */
    @Incubating
    public int markedIndex() {
        int index = marked == null ? -1 : marked.getAsInt();
        // A negative or too-large value from the supplier is treated as no mark.
        return index < 0 || index >= items.size() ? -1 : index;
    }

    /** Selects the mark style; null falls back to {@link MarkStyle#UNDERLINE}. Returns {@code this}. */
    @Incubating
    public ToggleGroupComponent markStyle(MarkStyle style) {
        this.markStyle = style == null ? MarkStyle.UNDERLINE : style;
        return this;
    }

    /** The active mark style. */
    @Incubating
    public MarkStyle markStyle() {
        return markStyle;
    }

    // Whether this cell wears the FILL wash: only an unselected, enabled, marked option outside
    // game chrome; the mark never overrides selection or disablement.
    private boolean filled(int index, FrameStyle style) {
        Item item = items.get(index);
        return markStyle == MarkStyle.FILL
            && markedIndex() == index
            && active()
            && item.active()
            && !item.on
            && !style.gameWidgets();
    }

    // Mixes the idle face toward the opaque accent colour.
    private static int markFill(Palette p, int face) {
        // Forcing full alpha keeps a translucent accent from thinning the wash.
        return Shapes.mix(face, p.accent() | 0xFF000000, MARK_FILL);
    }

    // Underlines the marked option unless it wears the FILL wash.
    private void drawMark(Draw d, Theme theme) {
        int index = markedIndex();
        // Under FILL the wash replaces the underline, so only one kind of mark shows.
        if (index < 0 || filled(index, theme.frame())) {
            return;
        }
        Item item = items.get(index);
        Palette p = theme.palette();
        boolean usable = active() && item.active();
        // A disabled option never counts as selected for the mark's colour.
        boolean selected = usable && item.on;
        int tint = tints.get(index);
        int ink = !usable
            ? p.disabledText()
            : selected && tint != 0 ? Shapes.textOn(p, tint)
            : selected ? p.primaryText()
            : p.accent();
        // underY stays -1 until the cell's face has been drawn once, so nothing is underlined
        // before the first render.
        if (item.underY >= 0) {
            d.fill(item.x + 4, item.underY, item.x + item.w - 4, item.underY + 1, ink);
        }
    }

    /** Requires (or not) at least one selected option (single mode). */
    public ToggleGroupComponent required(boolean required) {
        this.required = required;
        return this;
    }

    /** Sets how the options are drawn (default {@link PressStyle#OVERLAP}). */
    public ToggleGroupComponent style(PressStyle press) {
        this.press = press;
        return this;
    }

    /** The active press style. */
    public PressStyle style() {
        return press;
    }

    /** Number of options. */
    public int count() {
        return items.size();
    }

    /** Whether option {@code index} is selected. */
    public boolean isOn(int index) {
        return items.get(index).on;
    }

    /** The selected option indices, sorted. */
    public Set<Integer> on() {
        Set<Integer> on = new TreeSet<>();
        for (Item item : items) {
            if (item.on) {
                on.add(item.index);
            }
        }
        return on;
    }

    /** Replaces the selection from indices, honouring the mode (single takes the first). */
    public void set(Set<Integer> indices) {
        boolean kept = false;
        for (Item item : items) {
            // In single mode the kept option is the lowest selected index, whatever order the set
            // holds. This does not call onChange.
            item.on = indices.contains(item.index) && (mode != Mode.SINGLE || !kept);
            kept |= item.on;
        }
    }

    /** Greys out option {@code index}; its {@code tooltip} explains why. */
    public ToggleGroupComponent disabled(int index, boolean isDisabled, String... tooltip) {
        Item item = items.get(index);
        item.active(!isDisabled);
        item.tooltip(tooltip);
        return this;
    }

    /** Toggles option {@code index} as a click would, without the click sound, and reports the change. */
    public void toggle(int index) {
        Item hit = items.get(index);
        if (!active() || !hit.active()) {
            return;
        }
        if (mode == Mode.MULTIPLE) {
            hit.on = !hit.on;
        } else if (hit.on) {
            if (required) {
                return; // the only selection may not be cleared
            }
            hit.on = false;
        } else {
            // Selecting in single mode clears every other option.
            items.forEach(item -> item.on = item == hit);
        }
        // Reports the sorted selection after every change made here; the required early return
        // reports nothing.
        onChange.accept(on());
    }

    @Override
    public List<String> tooltipAt(double mx, double my) {
        // Catches up with moves and resizes before hit-testing, so hover follows the drawn cells.
        place();
        for (Item item : items) {
            // An explicit tooltip wins over the full-label tooltip of a cut cell.
            if (item.tooltipLines() != null && item.isOver(mx, my)) {
                return item.tooltipLines();
            }
            // A label too wide to show whole is shown in full on hover.
            if (item.cut && item.isOver(mx, my)) {
                return List.of(item.label);
            }
        }
        return super.tooltipAt(mx, my);
    }

    @Override
    protected void render(Draw d, Theme theme, int mx, int my, boolean hovered) {
        place();
        // The row and labels are painted first and the mark last, so the underline lands on top.
        if (press != PressStyle.SEPARATE) {
            joined(d, theme);
            for (Item item : items) {
                item.draw(d, theme, mx, my, delta);
            }
            drawMark(d, theme);
            return;
        }
        for (Item item : items) {
            item.draw(d, theme, mx, my, delta);
        }
        drawMark(d, theme);
        // Separate mode: a one-pixel rule between adjacent options, except under game chrome.
        Palette p = theme.palette();
        // Placed after drawMark, so the mark still shows under game chrome; only the rules are
        // skipped.
        if (theme.frame().gameWidgets()) {
            return;
        }
        for (int i = 1; i < items.size(); i++) {
            int dx = items.get(i).x;
            // Each rule sits on the left edge of every cell after the first, inset 1px at top and
            // bottom.
            d.fill(dx, y + 1, dx + 1, y + h - 1, p.wellEdge());
        }
    }

    // Joined mode: PressStyle.row paints the whole row from each cell's face colour and selected
    // state, and returns each cell's label sink.
    private void joined(Draw d, Theme theme) {
        Palette p = theme.palette();
        int n = items.size();
        // Holds n + 1 boundaries; the last entry is the group's right edge.
        int[] cells = new int[n + 1];
        int[] fill = new int[n];
        boolean[] selected = new boolean[n];
        for (int i = 0; i < n; i++) {
            Item item = items.get(i);
            boolean usable = item.active() && active();
            cells[i] = item.x;
            selected[i] = usable && item.on;
            int tint = tints.get(i);
            fill[i] = !usable
                ? p.disabled()
                : selected[i] && tint != 0 ? Shapes.mix(tint, -1, 0.10F * item.hoverAnim)
                : selected[i] ? Shapes.mix(p.primary(), p.primaryHover(), item.hoverAnim)
                : Shapes.mix(p.raised(), p.raisedHover(), item.hoverAnim);
            if (filled(i, theme.frame())) {
                fill[i] = markFill(p, fill[i]);
            }
        }
        cells[n] = x + w;
        shift = press.row(d, p, theme.frame(), cells, y, h, fill, selected);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Only the primary button toggles. A disabled group consumes no clicks.
        if (!active() || button != 0) {
            return false;
        }
        place();
        for (Item item : items) {
            // Disabled cells are passed over, so a click on one falls through and returns false.
            if (item.active() && item.isOver(mouseX, mouseY)) {
                item.click();
                toggle(item.index);
                return true;
            }
        }
        return false;
    }

    @Override
    public List<BaseComponent> stops() {
        place();
        // A disabled group offers no focus stops; otherwise only its enabled cells are offered.
        return active() ? items.stream().<BaseComponent>map(item -> item).filter(BaseComponent::active).toList() : List.of();
    }

    /** One option cell. */
    private final class Item extends BaseComponent {
        final String label;
        final int index;
        boolean on;
        boolean cut;
        int underY = -1;

        Item(Box box, String label, int index) {
            super(box);
            this.label = label;
            this.index = index;
        }

        boolean first() {
            return index == 0;
        }

        boolean last() {
            return index == items.size() - 1;
        }

        @Override
        protected void render(Draw d, Theme theme, int mx, int my, boolean hovered) {
            Palette p = theme.palette();
            boolean usable = active() && ToggleGroupComponent.this.active();
            FrameStyle style = theme.frame();
            if (press != PressStyle.SEPARATE) {
                // Joined mode: the row is already painted; only the label is drawn here.
                boolean selected = usable && on;
                int tint = tints.get(index);
                int ink = !usable
                    ? p.disabledText()
                    : selected && tint != 0 ? Shapes.textOn(p, tint)
                    : selected ? p.primaryText()
                    : p.raisedText();
                // The guard covers renders before joined() has filled shift.
                int sink = index < shift.length ? shift[index] : 0;
                face(d, theme, ink, sink, PressStyle.faceHeight(style, h), usable);
                return;
            }
            if (style.gameWidgets()) {
                // Game chrome draws each cell as a tab; the label sits between the tab's inset
                // top and its bottom edge.
                boolean selected = usable && on;
                style.tab(d, p, x, y, w, h, selected, usable && (hovered || focused()));
                int space = style.tabInset(h, selected);
                // The selected tab sits one pixel lower and keeps one more pixel at the bottom
                // than an unselected one.
                int top = y + space + (selected ? 2 : 1);
                int bottom = y + h - (selected ? 2 : 3);
                face(d, theme, style.tabText(p, selected, usable), top - y, bottom - top, usable);
                return;
            }
            int face;
            int text;
            if (!usable) {
                // On light palettes, keep the raised face when the disabled one would be darker.
                face = Shapes.luminance(p.disabled()) < Shapes.luminance(p.raised()) && !Accent.dark(p)
                    ? p.raised() : p.disabled();
                text = p.disabledText();
            } else if (on) {
                int tint = tints.get(index);
                face = tint != 0 ? Shapes.mix(tint, -1, 0.10F * hoverAnim) : theme.frame().selectedFace(p, hoverAnim);
                text = Shapes.textOn(p, face);
            } else {
                face = Shapes.mix(p.raised(), p.raisedHover(), hoverAnim);
                if (filled(index, style)) {
                    // The FILL mark: an accent wash on the marked unselected option.
                    face = markFill(p, face);
                }
                text = p.raisedText();
            }
            ToggleGroupComponent.segment(d, theme, x, y, w, h, first(), last(), false, face,
                usable && on ? theme.frame().selectedRelief() : Shapes.Relief.RAISED);
            int sink = usable && on ? style.selectedTravel() : 0;
            face(d, theme, text, sink, h - style.buttonLip(h), usable);
        }

        // Draws the icon and label centred in the cell, shrinking the label to the room left past
        // the icon; cut records a label too wide to show whole.
        private void face(Draw d, Theme theme, int ink, int sink, int height, boolean usable) {
            IconArt icon = themeIcons.get(index) != null ? theme.mark(themeIcons.get(index)) : icons.get(index);
            boolean hasText = !label.isEmpty();
            int iconW = icon == null ? 0 : icon.width();
            int gap = icon != null && hasText ? 3 : 0;
            // Uses the same padding and gap as cellNeed. Math.max(1, room) below keeps the width
            // positive when the icon fills the cell.
            int room = w - 6 - iconW - gap;
            int fit = hasText ? d.shrunkWidth(label, Math.max(1, room), 0.75F) : 0;
            // Measured at the same 0.75 scale as the layout need, so a cell widened to its need is
            // never marked cut.
            cut = hasText && d.width(label) * 0.75F > Math.max(1, room);
            // The underline sits just below an 8px text band centred in the face. For example,
            // height 20 and sink 0 give y + 14.
            underY = y + sink + (height - 8) / 2 + 8;
            int content = fit + iconW + gap;
            int ix = x + (w - content) / 2;
            if (icon != null) {
                icon.draw(d, ix, y + sink + Math.max(0, (height - icon.height()) / 2), ink, usable ? 1.0F : 0.55F);
            }
            if (hasText) {
                d.textShrink(label, ix + iconW + gap, y + sink, Math.max(1, room), height, 0.75F, ink);
            }
        }

        // Cells are keyboard-focusable.
        @Override
        protected boolean navigable() {
            return true;
        }

        @Override
        protected boolean activate() {
            // Only this cell's own state is checked here; toggle() also checks the group's.
            if (!active()) {
                return false;
            }
            click();
            ToggleGroupComponent.this.toggle(index);
            return true;
        }

        // Only the end cells round their focus corners.
        @Override
        protected int focusCorner() {
            return first() || last() ? 3 : 0;
        }
    }

    /** Paints one segment: the frame is extended past inner edges and clipped to the cell, so only the group's ends show the frame's corners. */
    static void segment(Draw d, Theme theme, int x, int y, int w, int h, boolean first, boolean last, boolean vertical, int fill, Shapes.Relief relief) {
        // Inner edges are drawn 8px past the cell and then clipped away, so their rounded corners
        // fall outside the scissor.
        final int reach = 8;
        int left = x;
        int top = y;
        int right = x + w;
        int bottom = y + h;
        if (vertical) {
            top = first ? y : y - reach;
            bottom = last ? y + h : y + h + reach;
        } else {
            left = first ? x : x - reach;
            right = last ? x + w : x + w + reach;
        }
        d.scissor(x, y, x + w, y + h);
        theme.frame().button(d, theme.palette(), left, top, right - left, bottom - top, null, fill, relief);
        d.endScissor();
    }
}
