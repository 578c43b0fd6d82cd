package dev.jalvatia.minuit.internal;

import dev.jalvatia.minuit.Feature;
import dev.jalvatia.minuit.Internal;
import dev.jalvatia.minuit.theme.Palette;
import dev.jalvatia.minuit.widget.Span;

import java.util.ArrayList;
import java.util.List;

/**
 * Which lines of a held item's tooltip the held item card draws, when
 * there are more than fit.
 */
@Internal
public final class HeldCardLines {

    /** The picked lines, and whether any were dropped. */
    public record Picked(List<List<Span>> lines, boolean cut) {}

    private HeldCardLines() {
    }

    /** Client setting for the held item card. */
    public static final ClientKey<Boolean> KEY = new ClientKey<>("heldItemCard", null, true,
            v -> v instanceof Boolean b ? b : null, b -> b)
            .askedAs(Feature.HELD_ITEM_CARD, true);

    /**
     * Picks at most {@code budget} lines. Blank lines and the line that is
     * just the item id are skipped. The first line ranks highest, then
     * lines inside a block opened by a line ending in {@code :} (up to the
     * next blank line), then everything else. When the lines do not fit,
     * the best ranked are kept in order and an ellipsis is added.
     */
    public static Picked pick(List<List<Span>> lines, String tech, int budget) {
        List<List<Span>> kept = new ArrayList<>();
        List<Integer> rank = new ArrayList<>();
        boolean lead = false;
        // A null list is treated as empty.
        for (int i = 0; lines != null && i < lines.size(); i++) {
            List<Span> line = lines.get(i);
            String plain = plain(line).trim();
            // A blank line is never kept, and it ends any colon block.
            if (plain.isEmpty()) {
                lead = false;
                continue;
            }
            // The first non-blank line is always kept at rank 0, even when it equals tech.
            if (kept.isEmpty()) {
                kept.add(line);
                rank.add(0);
            } else if (!plain.equals(tech)) {
                // The line ending in a colon is ranked 1 along with the block it opens.
                if (plain.endsWith(":")) {
                    lead = true;
                }
                kept.add(line);
                rank.add(lead ? 1 : 2);
            }
        }
        // When everything fits, no ellipsis is added and cut is false.
        if (kept.size() <= budget) {
            return new Picked(kept, false);
        }
        // The ellipsis takes a slot too, so the survivors are counted
        // against one less than the budget.
        boolean[] keep = new boolean[kept.size()];
        // At least one line always survives, so a budget of 0 still returns the first line. A
        // budget of 4 keeps 3 lines plus the ellipsis.
        int room = Math.max(1, budget - 1);
        // Slots fill rank by rank, earliest lines first within a rank. The output loop below
        // restores the original order.
        for (int r = 0; r <= 2 && room > 0; r++) {
            for (int i = 0; i < kept.size() && room > 0; i++) {
                if (rank.get(i) == r) {
                    keep[i] = true;
                    room--;
                }
            }
        }
        List<List<Span>> out = new ArrayList<>(budget);
        for (int i = 0; i < kept.size(); i++) {
            if (keep[i]) {
                out.add(kept.get(i));
            }
        }
        // A budget of 1 leaves no room for the ellipsis, but cut still reports the loss.
        if (budget > 1) {
            out.add(List.of(Span.of("...", Palette.Role.TEXT_SOFT)));
        }
        return new Picked(out, true);
    }

    static String plain(List<Span> spans) {
        StringBuilder b = new StringBuilder();
        for (Span s : spans) {
            if (s.text() != null) {
                b.append(s.text());
            }
        }
        return b.toString();
    }
}
