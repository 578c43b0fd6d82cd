package dev.jalvatia.minuit.internal;

import dev.jalvatia.minuit.Internal;
import dev.jalvatia.minuit.draw.ItemView;
import dev.jalvatia.minuit.widget.Span;
import dev.jalvatia.minuit.widget.Tip;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits one {@link Tip} into the runs a caller places one by one — cards holding the parts
 * between {@link Tip.Item} parts, each item a run of its own.
 */
@Internal
public final class TipRuns {

    /** One placeable run: exactly one of {@code own} (a card) or {@code item}. */
    public record Run(Tip own, ItemView item) {}

    private TipRuns() {
    }

    /**
     * The tip's runs, in order — the first card carries the tip's header and the parts before
     * the first item, each item stands alone, and later cards keep only the tip's width. The
     * corner mark is dropped.
     */
    public static List<Run> split(Tip tip) {
        List<Run> runs = new ArrayList<>();
        Tip.Builder open = header(tip);
        // A header alone makes the first card worth emitting, even with no parts or an item
        // straight after.
        boolean pending = tip.icon() != null || tip.title() != null
                || tip.badge() != null || tip.subtitle() != null;
        for (Tip.Part part : tip.parts()) {
            if (part instanceof Tip.Item item) {
                // Close the open card if it holds anything, then the item stands alone.
                if (pending) runs.add(new Run(open.build(), null));
                runs.add(new Run(null, item.item()));
                // Cards after an item take only the width, with no header and no corner mark.
                open = Tip.card().width(tip.width());
                pending = false;
            } else {
                add(open, part);
                pending = true;
            }
        }
        // This emits the trailing card after the last item, if it holds anything.
        if (pending) runs.add(new Run(open.build(), null));
        // The returned list is unmodifiable.
        return List.copyOf(runs);
    }

    /** The tip with its items stripped, the rest of the card intact. A tip without game content
     *  is returned as is. */
    public static Tip withoutItems(Tip tip) {
        if (!tip.hasGameContent()) return tip;
        Tip.Builder b = header(tip);
        for (Tip.Part part : tip.parts()) {
            if (!(part instanceof Tip.Item)) add(b, part);
        }
        return b.build();
    }

    /** A card taking {@code tip}'s header but none of its parts, without a corner mark. */
    private static Tip.Builder header(Tip tip) {
        // The cast selects the String overload for the null argument.
        return Tip.card().header(tip).cornerMark((String) null);
    }

    /**
     * Parts of any other type, Tip.Item included, add nothing here.
     */
    private static void add(Tip.Builder b, Tip.Part part) {
        if (part instanceof Tip.Text text) {
            // Each aligned part sets left or centre explicitly rather than relying on what the
            // previous part set.
            align(b, text.centred()).textStyle(text.style()).line(text.text());
        } else if (part instanceof Tip.Line line) {
            align(b, line.centred()).line(line.spans().toArray(new Span[0]));
        } else if (part instanceof Tip.Row row) {
            b.row(row.left(), row.right().toArray(new Span[0]));
        } else if (part instanceof Tip.Hint hint) {
            align(b, hint.centred()).hint(hint.template(), hint.ink());
        } else if (part instanceof Tip.Rule rule) {
            b.rule(rule.style(), rule.label());
        } else if (part instanceof Tip.Gap gap) {
            b.gap(gap.px());
        } else if (part instanceof Tip.Custom custom) {
            b.part(custom.part());
        }
    }

    private static Tip.Builder align(Tip.Builder b, boolean centred) {
        return centred ? b.center() : b.left();
    }
}
