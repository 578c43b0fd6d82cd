package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.AmountFormat;
import dev.jalvatia.minuit.Incubating;
import dev.jalvatia.minuit.draw.IconArt;
import dev.jalvatia.minuit.draw.ItemView;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * A bundle of rewards to reveal: a title, an optional container icon, and lines, each an icon and
 * a caption with an optional count that rolls up.
 * <pre>{@code
 * RewardReveal.of("CHEST OPENED")
 *     .container(chest)
 *     .amount(coin, "Coins", 150, "")
 *     .line(sword, "Iron Sword")
 *     .merge(questReward);
 * }</pre>
 */
@Incubating
public record RewardReveal(String title, IconArt container, List<Line> lines) {

    /** One reward line: an icon, a caption, and optionally a count queued to roll up when it settles. */
    @Incubating
    public record Line(IconArt icon, String label, ToastSpec.Count count) {
        /** A null label reads as no caption, not the literal word "null". */
        public Line {
            label = label == null ? "" : label;
        }

        /** Two lines sum when they are the same thing from two grants. */
        boolean sumsWith(Line other) {
            // Plain lines (no count) never sum. Label, unit and icon must all match.
            return count != null && other.count != null
                    && label.equals(other.label)
                    && count.unit().equals(other.count.unit())
                    && sameArt(icon, other.icon);
        }

        static boolean sameArt(IconArt a, IconArt b) {
            if (a instanceof ItemView x && b instanceof ItemView y) {
                // Items are matched by id alone, so the same item from two grants sums.
                return Objects.equals(x.id(), y.id());
            }
            return Objects.equals(a, b);
        }
    }

    public RewardReveal {
        title = title == null ? "" : title;
        // List.copyOf rejects null elements, so a null line throws here.
        lines = lines == null ? List.of() : List.copyOf(lines);
    }

    /** Starts a reveal with only a title. */
    @Incubating
    public static RewardReveal of(String title) {
        return new RewardReveal(title, null, List.of());
    }

    /** Sets the container icon the rewards come out of. */
    @Incubating
    public RewardReveal container(IconArt icon) {
        return new RewardReveal(title, icon, lines);
    }

    /** A plain line: icon and caption. */
    @Incubating
    public RewardReveal line(IconArt icon, String label) {
        return with(new Line(icon, label, null));
    }

    /** A line whose number rolls up when it settles. */
    @Incubating
    public RewardReveal amount(IconArt icon, String label, long amount, String unit) {
        // 1200 is the roll-up time in ms, the value merge reads back through ms().
        return with(new Line(icon, label, new ToastSpec.Count(amount, unit, 1200)));
    }

    /** A fractional line whose number rolls up when it settles. */
    @Incubating
    public RewardReveal amount(IconArt icon, String label, double amount, int decimals, String unit) {
        return with(new Line(icon, label,
                new ToastSpec.Count(amount, unit, 1200, v -> AmountFormat.compact(v, decimals))));
    }

    /** Appends any ready-built line. */
    @Incubating
    public RewardReveal with(Line line) {
        // Returns a new bundle; this one and its list are left unchanged.
        List<Line> next = new ArrayList<>(lines);
        next.add(line);
        return new RewardReveal(title, container, next);
    }

    /**
     * Another bundle folded into this one, summing countable lines. An empty title or missing
     * container is taken from the other bundle.
     */
    @Incubating
    public RewardReveal merge(RewardReveal other) {
        if (other == null) return this;
        List<Line> next = new ArrayList<>(lines);
        for (Line line : other.lines) {
            // next already holds lines added from other, so duplicates within other also sum.
            int at = indexSumming(next, line);
            if (at < 0) {
                next.add(line);
            } else {
                Line old = next.get(at);
                // The summed line keeps the older line's icon, label, unit, duration and format.
                // Example: 150 coins plus 50 gives 200.
                next.set(at, new Line(old.icon, old.label, new ToastSpec.Count(
                        old.count.amount() + line.count.amount(), old.count.unit(),
                        old.count.ms(), old.count.format())));
            }
        }
        return new RewardReveal(title.isEmpty() ? other.title : title,
                container != null ? container : other.container, next);
    }

    /** Index of a line the incoming one would sum into, or -1. */
    static int indexSumming(List<Line> lines, Line line) {
        for (int i = 0; i < lines.size(); i++) {
            // Only the first matching line takes the sum.
            if (lines.get(i).sumsWith(line)) return i;
        }
        return -1;
    }
}
