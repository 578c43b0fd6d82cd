package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.Box;
import dev.jalvatia.minuit.Glide;
import dev.jalvatia.minuit.Incubating;
import dev.jalvatia.minuit.Slide;
import dev.jalvatia.minuit.draw.Draw;
import dev.jalvatia.minuit.draw.ItemView;
import dev.jalvatia.minuit.theme.Theme;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

/**
 * A hotbar that unfolds further inventory rows above or below itself.
 *
 * <p>The fixed row is a {@link HotbarComponent}, the unfolding wells a {@link SlotGridComponent}.
 * The rows slide open on a {@link Glide} when the bar is hovered or {@link #hold held}.
 *
 * <p>With {@link #slimWhenHidden} the bar also drops away while the HUD is hidden, leaving a thin
 * strip where it rests.
 */
@Incubating
public class ExpandableHotbarComponent extends BaseComponent implements ItemSource {
    public static final int EDGE_ROOM = 3;
    /** Duration of the unfold and of the hidden-mode drop. */
    public static final int UNFOLD_MS = 150;
    /** How far the bar drops away while slim and the HUD is hidden. */
    public static final int SLIM_DROP = 24;
    /** Height of the strip drawn where the dropped bar rests. */
    public static final int SLIM_STRIP = 3;
    public final HotbarComponent bar;
    public final SlotGridComponent rows;

    /** Direction the rows unfold. */
    public enum Unfold {
        UP, DOWN
    }

    /** Whether hovering the bar or the open rows keeps the rows unfolded. */
    private boolean unfoldsOnHover = true;
    private final Unfold direction;
    // Construction geometry the layout is recomputed from.
    private final int rowCount, firstRow, restBarY, barW, barH;
    /**
     * The distance the folded rows slide is the row height plus the gap, so 58 for three rows with
     * the default gap.
     */
    private int distance;
    private int gap = 4, barShift;
    private boolean wholeRows, slim;
    /** How far the hidden-mode drop currently moves the bar. */
    private int slimShift;

    private final Glide fold, drop;
    private Box menuInventory;
    private boolean held;
    /** Drop targets, read live. */
    private Supplier<List<ItemDropTarget.Drop>> targets = List::of;
    /** The item currently carried by the cursor, or null. */
    private Supplier<ItemView> carried = () -> null;
    /** The pointer position seen in the last render. */
    private int pointerX = Integer.MIN_VALUE, pointerY = Integer.MIN_VALUE;

    /** A bar at (barX, barY) with {@code rows} (1 to 3) inventory rows unfolding in {@code direction}. */
    public ExpandableHotbarComponent(int barX, int barY, Unfold direction, int rows, boolean hud) {
        super(extent(barX, barY, direction, rows, hud));
        // This check runs only after super(extent(...)), which Java requires to come first.
        if (rows < 1 || rows > 3) throw new IllegalArgumentException("rows " + rows + " is not 1 to 3");
        this.direction = direction;
        this.rowCount = rows;
        // When unfolding up, the rows nearest the bar are shown. One row gives firstRow 2, which
        // is items 27 to 35. Unfolding down always starts at row 0, items 9 to 17.
        this.firstRow = direction == Unfold.UP ? 3 - rows : 0;

        // No selection highlight on this bar.
        this.bar = hud ? HotbarComponent.hud("hotbar", barX, barY)
                : new HotbarComponent(new Box("hotbar", barX, barY, 162, 18));
        // -1 selects no slot.
        bar.selected(-1);
        this.barW = hud ? 182 : 162;
        this.barH = hud ? 22 : 18;
        this.restBarY = barY;
        // The rows are centred on the bar.
        int rowsX = barX + (barW - 162) / 2;
        // This 4-px gap matches the default gap field.
        int rowsY = direction == Unfold.UP ? barY - 4 - rows * 18 : barY + barH + 4;
        this.rows = new SlotGridComponent(new Box("rows", rowsX, rowsY, 162, rows * 18), rows, 9);
        this.distance = rows * 18 + 4;

        // The rows start folded, toward the bar.
        this.fold = new Glide(direction == Unfold.UP ? Slide.DOWN : Slide.UP, UNFOLD_MS);
        // The rows start folded, with no opening animation on the first render.
        fold.snap(false);
        this.drop = new Glide(direction == Unfold.UP ? Slide.DOWN : Slide.UP, UNFOLD_MS);
    }

    /**
     * Whether hovering the bar or the open rows holds the rows open. On by default; when off,
     * only {@link #hold} opens them.
     */
    @Incubating
    public ExpandableHotbarComponent unfoldsOnHover(boolean unfoldsOnHover) {
        this.unfoldsOnHover = unfoldsOnHover;
        return this;
    }

    @Incubating
    public boolean unfoldsOnHover() {
        return unfoldsOnHover;
    }

    /** A bar centred at the bottom of the screen, unfolding upward. */
    public static ExpandableHotbarComponent bottom(int screenW, int screenH, int rows, boolean hud) {
        int w = hud ? 182 : 162;
        // A non-HUD bar is 18 high, so taking 21 leaves it 3 px above the bottom edge.
        int h = hud ? 22 : 21;
        return new ExpandableHotbarComponent((screenW - w) / 2, screenH - h, Unfold.UP, rows, hud);
    }

    /** A bar centred at the top of the screen, unfolding downward. */
    public static ExpandableHotbarComponent top(int screenW, int rows, boolean hud) {
        int w = hud ? 182 : 162;
        return new ExpandableHotbarComponent((screenW - w) / 2, hud ? 1 : 3, Unfold.DOWN, rows, hud);
    }

    /** The area of the bar and its fully unfolded rows. */
    private static Box extent(int barX, int barY, Unfold direction, int rows, boolean hud) {
        int barW = hud ? 182 : 162;
        int barH = hud ? 22 : 18;
        int rowsH = rows * 18 + 4;
        // For a HUD bar with three rows, rowsH is 58 and the box is 80 high, starting 58 above the
        // bar.
        return new Box("hotbar", barX, direction == Unfold.UP ? barY - rowsH : barY, barW, barH + rowsH);
    }

    /** The space between the unfolded rows and the bar. */
    public ExpandableHotbarComponent rowsGap(int px) {
        // Negative gaps are clamped to 0.
        gap = Math.max(0, px);
        layout();
        return this;
    }

    /** Moves the bar by {@code dy} from its resting position. */
    public ExpandableHotbarComponent barShift(int dy) {
        barShift = dy;
        layout();
        return this;
    }

    /** Whether unfolding rows map to menu slots even while they still overlap the bar. */
    public ExpandableHotbarComponent wholeRows(boolean whole) {
        wholeRows = whole;
        return this;
    }

    /** Lets the bar drop away while the HUD is hidden, leaving a {@link #SLIM_STRIP} strip.
     * Off by default. */
    public ExpandableHotbarComponent slimWhenHidden(boolean on) {
        slim = on;
        if (!on) {
            // Bring the bar back at once.
            drop.snap(true);
            slimShift = 0;
            layout();
        }
        return this;
    }

    /** Whether the HUD is hidden, which lets a slim bar drop away. */
    protected boolean hudHidden() {
        return HudLayer.mode() == HudMode.HIDDEN;
    }

    /** The bar's resting rectangle, ignoring the drop. */
    private Box restBar() {
        return new Box("hotbar", bar.x, restBarY + barShift, barW, barH);
    }

    /** Drives the hidden-mode drop and moves the bar by it through {@link #layout()}. */
    private void slide() {
        if (!slim) return;
        // This tests the resting rectangle, so pointing where the bar rests brings a dropped bar
        // back.
        boolean onBar = restBar().contains(pointerX, pointerY);
        // Drop away only while hidden, not pointed at, folded and not held.
        if (hudHidden() && !onBar && fold.away() && !held) drop.hide();
        else drop.show();
        // The shift is positive when unfolding up, so the bar moves down away from the rows. When
        // unfolding down it is negative.
        int now = Math.round(drop.offsetY(SLIM_DROP)) * (direction == Unfold.UP ? 1 : -1);
        // Layout runs only when the whole-pixel shift changes.
        if (now == slimShift) return;
        slimShift = now;
        layout();
    }

    /** Recomputes the bar, rows and own bounds from the gap, shift and drop. */
    private void layout() {
        int rowsH = rowCount * 18;
        distance = rowsH + gap;
        bar.y = restBarY + barShift + slimShift;
        if (direction == Unfold.UP) {
            // When unfolding up, the rows stay tied to the resting bar and ignore barShift and the
            // drop. With restBarY 200, a gap of 4 and three HUD rows, top is 142 and h is 80.
            int top = restBarY - gap - rowsH;
            rows.y = top;
            y = top;
            h = bar.y + barH - top;
        } else {
            rows.y = restBarY + barH + gap;
            // When unfolding down, the own box starts at the bar's current y, so it moves with the
            // shift and the drop.
            y = bar.y;
            h = rows.y + rowsH - bar.y;
        }
    }

    /** The menu's player inventory area, whose cells {@link #menuWells} maps onto these wells. */
    public ExpandableHotbarComponent menuSlots(Box inventory) {
        menuInventory = inventory;
        return this;
    }

    /** Drop targets, read every time they are needed. */
    public ExpandableHotbarComponent targets(Supplier<List<ItemDropTarget.Drop>> targets) {
        this.targets = targets;
        return this;
    }

    /** The item carried by the cursor, or null. */
    public ExpandableHotbarComponent carried(Supplier<ItemView> carried) {
        this.carried = carried;
        return this;
    }

    /** The 36 player inventory items, padded with nulls: the first nine go to the bar, the rows
     * shown take theirs from {@code firstRow} on. */
    public ExpandableHotbarComponent items(List<ItemView> all36) {
        // Copying pads a short list without touching the caller's. Items past 36 are never read,
        // since from + 9 * rowCount is at most 36.
        List<ItemView> padded = new ArrayList<>(all36);
        while (padded.size() < 36) padded.add(null);
        bar.items(padded.subList(0, 9));
        int from = 9 + 9 * firstRow;
        rows.items(padded.subList(from, from + 9 * rowCount));
        return this;
    }

    /** Forwards to the inner {@link HotbarComponent}. */
    public ExpandableHotbarComponent selected(int slot) {
        bar.selected(slot);
        return this;
    }

    /** Holds the rows open, or releases them. */
    public void hold(boolean open) {
        held = open;
        follow();
    }

    /** Opens or closes the rows without animation. */
    public void snap(boolean open) {
        fold.snap(open);
    }

    /** Whether the unfold, or the drop when slim, is moving. */
    public boolean animating() {
        // && binds tighter than ||, so the drop counts only while slim.
        return fold.moving() || slim && drop.moving();
    }

    /** Whether the rows are at all unfolded. */
    public boolean unfolded() {
        return !fold.away();
    }

    /** Pixels the rows are currently displaced from their open position. */
    public int offset() {
        return Math.round(fold.offsetY(distance));
    }

    /** The area this component currently covers: everything while unfolded, else the bar. */
    public Box coveredArea() {
        if (unfolded()) return box();
        // While slim and the drop is not complete, the resting rectangle is covered rather than
        // the moved bar.
        return slim && drop.progress() < 1 ? restBar() : bar.box();
    }

    @Override
    public boolean isOver(double mx, double my) {
        // A hidden component covers nothing.
        return visible() && coveredArea().contains(mx, my);
    }

    /** The drop target containing (x, y), or null. */
    public ItemDropTarget.Drop targetAt(int x, int y) {
        for (ItemDropTarget.Drop drop : targets.get()) if (drop.contains(x, y)) return drop;
        return null;
    }

    /** The drop target that would take the carried item at (x, y) outside this component, or null. */
    public ItemDropTarget.Drop cued(int x, int y) {
        ItemView item = carried.get();
        // Nothing is cued while nothing is carried or the pointer is over this component. The
        // first target in list order that accepts the item wins.
        if (item == null || isOver(x, y)) return null;
        for (ItemDropTarget.Drop drop : targets.get()) if (drop.canDrop(x, y, item)) return drop;
        return null;
    }

    /**
     * One well per player inventory cell of the menu that is currently drawn here: the hotbar
     * cells on the bar, the others on the unfolded rows. Rows not shown, and rows still overlapping
     * the bar unless {@link #wholeRows}, have none. Empty unless both parts hold the menu.
     */
    @Override
    protected List<SlotLayout.Well> menuWells() {
        if (menuInventory == null || !rows.holdsMenu() || !bar.holdsMenu()) return List.of();
        List<SlotLayout.Cell> menu = SlotLayout.playerCells(menuInventory);
        List<SlotLayout.Well> out = new ArrayList<>();
        int off = offset();

        for (SlotLayout.Cell cell : menu) {
            int index = cell.index();
            int drawnX, drawnY;
            // Hotbar cells 0 to 8 always map to the bar, folded or not.
            if (index < 9) {
                drawnX = bar.itemX(index);
                drawnY = bar.itemY(index);
            } else {
                // Unfolding up with one row, firstRow is 2: index 27 gives row 0, slot 0, and
                // index 18 gives row -1, which is skipped.
                int row = (index - 9) / 9 - firstRow, slot;
                if (!unfolded() || row < 0 || row >= rowCount) continue;
                slot = row * 9 + (index - 9) % 9;
                // Where the cell is drawn right now, displaced by the unfold.
                Box drawn = rows.cellBox(slot).offset(0, off);
                // Unless wholeRows is set, a cell still overlapping the bar gets no well.
                if (!wholeRows && !clearOfBar(drawn)) continue;
                // The item is drawn 1 px inside the 18-px cell box.
                drawnX = drawn.x() + 1;
                drawnY = drawn.y() + 1;
            }
            Box at = new Box("slot" + index, cell.x() - 1, cell.y() - 1, 18, 18);
            out.add(new SlotLayout.Well(at, drawnX - cell.x(), drawnY - cell.y()));
        }
        return out;
    }

    /** Whether a row cell lies fully clear of the bar. */
    private boolean clearOfBar(Box cell) {
        Box b = bar.box();
        return direction == Unfold.UP ? cell.bottom() <= b.y() : cell.y() >= b.bottom();
    }

    /** Opens the rows while held, or while hovering the bar or the open rows if
     * {@link #unfoldsOnHover}; closes them otherwise. */
    private void follow() {
        boolean onBar = bar.box().contains(pointerX, pointerY);
        // The rows area counts only once the unfold has started. The box spans the rows even when
        // folded, and this keeps that empty area from opening them.
        boolean onRows = fold.progress() > 0 && box().contains(pointerX, pointerY);
        if (held || unfoldsOnHover && (onBar || onRows)) fold.show();
        else fold.hide();
    }

    @Override
    protected void render(Draw d, Theme theme, int mx, int my, boolean hovered) {
        pointerX = mx;
        pointerY = my;
        // Fold and drop state are driven from render with the pointer seen here. hold() reuses the
        // last one.
        follow();
        slide();

        if (unfolded()) {
            int off = offset();
            Box b = bar.box();

            // Clip the rows to their side of the bar so they slide out from under it.
            if (direction == Unfold.UP) d.scissor(x, y, x + w, b.y());
            else d.scissor(x, b.bottom(), x + w, y + h);
            // The rows are drawn shifted by the unfold. The pointer passed below is shifted back
            // by the same amount.
            d.push(0, off, 1);

            // No hover while the rows are still moving.
            boolean still = !fold.moving();
            // MIN_VALUE keeps every cell from reading as hovered.
            rows.draw(d, theme, still ? mx : Integer.MIN_VALUE, still ? my - off : Integer.MIN_VALUE, delta);

            d.pop();
            d.endScissor();
        }

        // The bar is hidden only while slim and fully dropped.
        if (!slim || !drop.away()) bar.draw(d, theme, mx, my, delta);

        if (slim && drop.progress() < 1) drawStrip(d);
        // Mark the cursor when the carried item can be dropped on a target there.
        if (cued(mx, my) != null) d.fill(mx - 8, my - 8, mx + 8, my + 8, 0x20FFFFFF);
    }

    /** The strip left where the dropped bar rests, fading in as the bar drops away. */
    private void drawStrip(Draw d) {
        Box rest = restBar();
        boolean up = direction == Unfold.UP;
        int y0 = up ? rest.bottom() - SLIM_STRIP : rest.y();
        int edge = up ? y0 : y0 + SLIM_STRIP - 1;
        // The strip fades in as the drop progresses.
        d.pushAlpha(1 - drop.progress());
        d.fill(rest.x() + 1, y0, rest.right() - 1, y0 + SLIM_STRIP, 0xA0000000);
        d.fill(rest.x() + 1, edge, rest.right() - 1, edge + 1, 0x50FFFFFF);
        d.popAlpha();
    }

    @Override
    public List<String> tooltipAt(double mx, double my) {
        List<String> tip = bar.tooltipAt(mx, my);
        // The bar is asked first. The rows answer only when settled open.
        if (tip == null && settledOpen()) tip = rows.tooltipAt(mx, my);
        return tip;
    }

    @Override
    public ItemView itemAt(double mx, double my) {
        ItemView item = bar.itemAt(mx, my);
        return item == null && settledOpen() ? rows.itemAt(mx, my) : item;
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // The rows see the click only if the bar did not take it.
        return bar.mouseClicked(mx, my, button) || settledOpen() && rows.mouseClicked(mx, my, button);
    }

    /** Fully open and not moving: only then do the rows take pointer events. */
    private boolean settledOpen() {
        return fold.shown() && !fold.moving();
    }

    @Override
    public void tick() {
        rows.tick();
        bar.tick();
    }
}
