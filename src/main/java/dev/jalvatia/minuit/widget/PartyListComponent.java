package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.Box;
import dev.jalvatia.minuit.Incubating;
import dev.jalvatia.minuit.InputKey;
import dev.jalvatia.minuit.draw.Draw;
import dev.jalvatia.minuit.draw.Shapes;
import dev.jalvatia.minuit.theme.Palette;
import dev.jalvatia.minuit.theme.Theme;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntConsumer;

@Incubating
public class PartyListComponent extends BaseComponent {

    public static final int HEADER_H = 11;
    public static final int FRAME_H = 22;
    private static final int VEIL = 0xA0;

    private final List<UnitFrameComponent> frames = new ArrayList<>();
    private String header = "";
    private String tag = "";
    private int frameH = FRAME_H;
    private int gap = 2;
    private int columns = 1;
    private int selected = -1;
    private IntConsumer onSelect;

    @Incubating
    public PartyListComponent(final Box box) {
        super(box);
        relayout();
    }

    @Incubating
    public UnitFrameComponent add(final UnitFrameComponent frame) {
        frames.add(frame);
        relayout();
        return frame;
    }

    @Incubating
    public PartyListComponent clear() {
        frames.clear();
        selected = -1;
        relayout();
        return this;
    }

    @Incubating
    public int size() {
        return frames.size();
    }

    @Incubating
    public UnitFrameComponent frame(final int index) {
        return frames.get(index);
    }

    @Incubating
    public PartyListComponent header(final String text) {
        header = text == null ? "" : text;
        relayout();
        return this;
    }

    @Incubating
    public PartyListComponent tag(final String text) {
        // The tag is drawn only on the header line and changes no cell, so no relayout is needed.
        tag = text == null ? "" : text;
        return this;
    }

    @Incubating
    public PartyListComponent frameHeight(final int px) {
        // Frames are never shorter than 12 px.
        frameH = Math.max(12, px);
        relayout();
        return this;
    }

    @Incubating
    public PartyListComponent gap(final int px) {
        gap = Math.max(0, px);
        relayout();
        return this;
    }

    @Incubating
    public PartyListComponent columns(final int columns) {
        this.columns = Math.max(1, columns);
        relayout();
        return this;
    }

    @Incubating
    public PartyListComponent onSelect(final IntConsumer onSelect) {
        this.onSelect = onSelect;
        return this;
    }

    @Incubating
    public PartyListComponent select(final int index) {
        // An index outside the list clears the selection instead of clamping. Unlike a click or a
        // key press, this never calls onSelect.
        selected = index >= 0 && index < frames.size() ? index : -1;
        return this;
    }

    @Incubating
    public int selected() {
        return selected;
    }

    @Override
    public PartyListComponent active(final boolean active) {
        super.active(active);
        return this;
    }

    @Override
    public PartyListComponent tooltip(final String... lines) {
        super.tooltip(lines);
        return this;
    }

    // The header occupies the band between the panel's top and the first row.
    private int top() {
        return y + (header.isEmpty() ? 0 : HEADER_H + gap);
    }

    // Frames stretch to the list's width so columns tile the panel exactly.
    private int frameW() {
        // Integer division leaves any remainder unused at the right edge: w=100, columns=3 and
        // gap=2 give (100-4)/3 = 32 px each. A frame stays at least 1 px wide even when the gaps
        // exceed the width.
        return Math.max(1, (w - (columns - 1) * gap) / columns);
    }

    private int rows() {
        // This is ceiling division: 5 frames in 2 columns need 3 rows, and an empty list has 0.
        return (frames.size() + columns - 1) / columns;
    }

    // Cell origin for the frame at an index, computed straight from the grid
    // rather than read back off the widget, so it is always current.
    int[] cell(final int index) {
        // Order is row-major: with 3 columns, index 4 sits in column 1 of row 1.
        return new int[]{
                x + index % columns * (frameW() + gap),
                top() + index / columns * (frameH + gap)};
    }

    // Sync the list's height and every frame's bounds from the cell grid.
    private void relayout() {
        final int rows = rows();
        // Height is the header band plus the rows and the gaps between them. With a header, 3 rows
        // of 22 px and gap 2, h = 13 + 66 + 4 = 83. An empty list keeps only the header band, or 0
        // without one.
        h = top() - y + rows * frameH + Math.max(0, rows - 1) * gap;
        for (int i = 0; i < frames.size(); i++) {
            final UnitFrameComponent f = frames.get(i);
            final int[] at = cell(i);
            f.x = at[0];
            f.y = at[1];
            f.w = frameW();
            f.h = frameH;
        }
    }

    // Can the pointer act on this member? A hidden frame is a vacant slot, and
    // a frame the caller inhibited cannot be picked at all.
    private boolean pickable(final int i) {
        final UnitFrameComponent f = frames.get(i);
        return f.visible() && f.active();
    }

    // Topmost member under the pointer. Cells are disjoint, so the first hit
    // is the only one; a hidden member reserves its grid cell but not the click.
    private int frameAt(final double mx, final double my) {
        // Bounds are refreshed first so hit tests use the grid for the list's current position and
        // size.
        relayout();
        for (int i = 0; i < frames.size(); i++)
            if (pickable(i) && frames.get(i).isOver(mx, my)) return i;
        return -1;
    }

    // One step along the grid. Horizontal steps stay inside a row; a step that
    // would leave the list keeps the current index. An out-of-range start lands
    // on the first member, and an empty list gives -1.
    static int move(final int from, final int count, final int columns,
                    final int dx, final int dy) {
        if (count <= 0) return -1;
        if (from < 0 || from >= count) return 0;
        final int col = from % columns;
        // A vertical step moves a whole row and a horizontal step moves one cell. The callers set
        // only one of dx and dy.
        final int next = from + dy * columns + dx;
        // With 3 columns, RIGHT from index 2 would wrap to the next row, so the index stays at 2.
        if (dx != 0 && (col + dx < 0 || col + dx >= columns)) return from;
        // DOWN from index 4 of 5 frames in 3 columns would reach 7, so the index stays at 4.
        return next < 0 || next >= count ? from : next;
    }

    // The member a direction from `from` leads to. Off the edge the selection
    // stays put; onto a hidden cell it skips to the next real member. Without a
    // valid start it falls back to the first real member.
    private int land(final int from, final int dx, final int dy) {
        int at = from;
        // If no member is pickable this yields -1, which keyPressed treats as no move.
        if (at < 0 || at >= frames.size()) return first(0, 1);
        for (;;) {
            final int next = move(at, frames.size(), columns, dx, dy);
            // Returning `from` rather than `at` means hidden cells that run into an edge leave the
            // selection where it started. Each step moves the index one way only, so the loop
            // ends.
            if (next == at) return from;
            if (pickable(next)) return next;
            at = next;
        }
    }

    // First real member scanning from `start` in `dir`, or -1 if there is none.
    private int first(final int start, final int dir) {
        for (int i = start; i >= 0 && i < frames.size(); i += dir)
            if (pickable(i)) return i;
        return -1;
    }

    @Override
    protected void render(final Draw d, final Theme theme, final int mx, final int my,
                          final boolean hovered) {
        relayout();
        final Palette p = theme.palette();

        if (!header.isEmpty()) {
            final int textY = y + 1 + 1;
            int room = w;
            if (!tag.isEmpty()) {
                // The tag gets at most half the width. The header takes what remains, less a 4 px
                // space.
                final String shownTag = d.ellipsize(tag, Math.max(0, w / 2));
                final int tw = d.width(shownTag);
                d.text(shownTag, x + w - tw + 1, textY, p.textFaint());
                room -= tw + 4;
            }
            d.text(d.ellipsize(header, Math.max(0, room)), x, textY,
                    active() ? p.textSoft() : p.textFaint());
        }

        final boolean pointing = active() && hovered;
        // The list marks the selected member and paints the hover wash for
        // pickable frames that are not clickable themselves.
        for (int i = 0; i < frames.size(); i++) {
            final UnitFrameComponent f = frames.get(i);
            // Every member is told its state on each draw, so select() and clear() need not touch
            // the frames.
            f.selected(i == selected);
            if (pointing && !f.clickable() && pickable(i) && f.isOver(mx, my))
                theme.frame().row(d, p, f.x, f.y, f.w, f.h, RowLook.tint(p, 1F));
            f.draw(d, theme, mx, my, delta);
        }

        // An inactive list is veiled over its whole band.
        if (!active())
            d.fill(x, y, x + w, y + h, Shapes.alpha(FormLook.surface(p), VEIL));
    }

    @Override
    public List<String> tooltipAt(final double mx, final double my) {
        relayout();
        for (final UnitFrameComponent f : frames) {
            // This checks visible() rather than pickable(), so an inhibited frame still shows its
            // tooltip. Where no frame gives one, the list's own tooltip applies.
            final List<String> own = f.visible() && f.isOver(mx, my) ? f.tooltipAt(mx, my) : null;
            if (own != null) return own;
        }
        return super.tooltipAt(mx, my);
    }

    @Override
    public boolean mouseClicked(final double mx, final double my, final int button) {
        // Only the primary button selects.
        if (!visible() || !active() || button != 0) return false;
        final int i = frameAt(mx, my);
        if (i < 0) return false;
        final UnitFrameComponent f = frames.get(i);
        // Only a passive frame gets the list's click sound.
        if (!f.clickable()) click();
        // Selection and onSelect run before the frame's own handler, whose result is ignored. The
        // list always consumes a hit.
        pick(i);
        f.mouseClicked(mx, my, button);
        return true;
    }

    private void pick(final int i) {
        selected = i;
        if (onSelect != null) onSelect.accept(i);
    }

    @Override
    protected boolean navigable() {
        return active() && !frames.isEmpty();
    }

    @Override
    protected boolean activate() {
        // This needs a current, pickable selection. A member hidden or inhibited since it was
        // selected does nothing.
        if (!active() || selected < 0 || selected >= frames.size() || !pickable(selected)) return false;
        click();
        pick(selected);
        return true;
    }

    @Override
    public boolean keyPressed(final InputKey key, final boolean shift) {
        if (!active() || frames.isEmpty()) return false;
        final int next;
        switch (key) {
            case UP -> next = land(selected, 0, -1);
            case DOWN -> next = land(selected, 0, 1);
            case LEFT -> next = land(selected, -1, 0);
            case RIGHT -> next = land(selected, 1, 0);
            case HOME -> next = first(0, 1);
            // END scans backward from the last member for the last pickable one.
            case END -> next = first(frames.size() - 1, -1);
            case ENTER, SPACE -> { return activate(); }
            default -> { return false; }
        }
        // When there is no move, at an edge or with nothing pickable, the key is left unconsumed.
        if (next == selected || next < 0) return false;
        pick(next);
        return true;
    }

    // The focus ring follows the selected member.
    @Override
    protected Box focusBox() {
        // Layout is refreshed first so the ring matches the frame's current cell.
        relayout();
        if (selected < 0 || selected >= frames.size()) return super.focusBox();
        final UnitFrameComponent f = frames.get(selected);
        return new Box("member", f.x, f.y, f.w, f.h);
    }
}
