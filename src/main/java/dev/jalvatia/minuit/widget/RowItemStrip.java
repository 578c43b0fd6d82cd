package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.Box;
import dev.jalvatia.minuit.Incubating;
import dev.jalvatia.minuit.draw.Draw;
import dev.jalvatia.minuit.draw.ItemView;
import dev.jalvatia.minuit.theme.Palette;
import dev.jalvatia.minuit.theme.Theme;

import java.util.List;
import java.util.function.Function;

/**
 * One-call row with a label on the left and a strip of item icons along the right.
 * {@link #items(List)} takes any list and {@link #maxIcons(int)} bounds the strip; the overflow is
 * shown as a trailing {@code +N} (or a fixed {@link #count(String)} text instead). An optional
 * {@link #tag(String) tag} sits between the label and the strip.
 *
 * <pre>{@code
 * list.renderer(RowItemStrip.renderer(ice ->
 *     new RowItemStrip(ice.name()).items(ice.costItems()).maxIcons(5)));
 * }</pre>
 *
 * Use it as a {@link ListComponent} renderer.
 */
@Incubating
public final class RowItemStrip {

    private static final int PAD = 5;
    private static final int GAP = 4;
    /** Pixels between neighbouring icons. */
    private static final int ICON_GAP = 1;
    private static final int DEFAULT_MAX = 4;

    private final String label;
    private String tag = "";
    private String count; // fixed right-side count; null ⇒ a +N tail when the list overflows maxIcons
    private List<ItemView> items = List.of();
    private int maxIcons = DEFAULT_MAX; // icons shown before the strip truncates and reports +N

    public RowItemStrip(String label) { this.label = label == null ? "" : label; }

    /** A small caption between the label and the strip. Optional; empty omits it. */
    public RowItemStrip tag(String tag) { this.tag = tag == null ? "" : tag; return this; }

    /** The strip's icons — one item per icon (empty ⇒ no strip). */
    public RowItemStrip items(List<ItemView> items) { this.items = items == null ? List.of() : items; return this; }

    /** Icons to show before the strip truncates and reports the rest as a trailing +N. The tail counts
     * the items beyond this cap, not the whole list: six items with max=5 paint five icons and a
     * {@code +1}. Non-positive shows no icons, and the whole list rides the {@code +N} tail. */
    public RowItemStrip maxIcons(int max) { this.maxIcons = Math.max(0, max); return this; }

    /** A fixed right-side count in place of the +N tail; null or empty restores the tail. */
    public RowItemStrip count(String count) { this.count = (count == null || count.isEmpty()) ? null : count; return this; }

    /** Adapter for {@link ListComponent} — the {@code row -> strip} lambda, handed through. */
    public static <T> ListComponent.RowRenderer<T> renderer(Function<T, RowItemStrip> row) {
        return (d, theme, item, box, hovered, selected) ->
                row.apply(item).draw(d, theme, box, selected);
    }

    void draw(Draw d, Theme theme, Box row, boolean selected) {
        Palette p = theme.palette();
        // A selected row sits on the primary colour, which the ink below is picked to read
        // against.
        int face = selected ? p.primary() : p.well();
        int ink = RowLook.ink(p, face, selected, true);
        int soft = selected ? ink : RowLook.softInk(p, ink); // the tag + right count read quieter than the label
        int ty = RowLook.textY(row.y(), row.h());
        int right = row.x() + row.w() - PAD; // the strip's right edge; the label fills whatever the strip leaves

        // Right to left: the count, then the icon strip, then the tag; the label fills what's left.
        int shown = Math.min(maxIcons, items.size());
        String tail = count != null ? count
                : (items.size() > shown ? "+" + (items.size() - shown) : ""); // the rest, never the total
        if (!tail.isEmpty()) { // the count hugs the right edge
            right -= d.width(tail);
            d.text(tail, right, ty, soft);
            right -= GAP;
        }
        // One icon width for the whole strip, measured once for the row's band.
        int room = row.h() - 2;
        // One width is taken from a placeholder item, so every icon in the strip uses the same
        // slot however its own art is sized.
        int side = ItemArt.rowWidth(ItemView.of("minecraft:air"), room);
        // A zero icon width or no shown icons leaves the strip out and keeps its room for the tag
        // and label.
        if (shown > 0 && side > 0) {
            // Example: three 16px icons need 3*16 + 2*1 = 50px, ending at right.
            int left = right - shown * side - (shown - 1) * ICON_GAP;
            for (int i = 0; i < shown; i++) {
                ItemArt.inRow(d, p, items.get(i), left + i * (side + ICON_GAP),
                        row.y(), row.h(), room, ink, true);
            }
            right = left - GAP;
        }
        if (!tag.isEmpty()) { // the tag between label and strip
            right -= d.width(tag);
            d.text(tag, right, ty, soft);
            right -= GAP;
        }
        int left = row.x() + PAD;
        // The label is skipped entirely when the count, strip and tag have used up the row.
        if (right - left > 0) d.textFit(label, left, ty, right - left, ink);
    }

}
