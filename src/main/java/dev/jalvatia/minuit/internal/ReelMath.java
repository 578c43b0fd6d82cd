package dev.jalvatia.minuit.internal;

import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * The pure motion of a slot reel: how far it has turned, where the strip stops, and which cards roll past on
 * the way.
 */
public final class ReelMath {
    private ReelMath() {
    }

    /**
     * How long a spin runs, in milliseconds.
     */

    public static final long SPIN_MS = 3200L;

    /**
     * Cards before the landing card (at least LEAD_MIN, plus up to LEAD_SPREAD - 1 more) and after it.
     */

    public static final int LEAD_MIN = 30, LEAD_SPREAD = 8, TRAIL = 10;

    /**
     * Default length of the window within which no card repeats.
     */
    public static final int NO_REPEAT = 3;

    /**
     * Cubic ease-out.
     */
    public static double ease(double t) {
        double u = 1 - t;
        // ease(0) is 0, ease(1) is 1, and ease(0.5) is 0.875.
        return 1 - u * u * u;
    }

    /**
     * Spin progress from zero to one; immediately one when motion is reduced.
     */
    public static double progress(long elapsed, boolean reduced) {
        // Negative elapsed times clamp to zero and long ones to one.
        return reduced ? 1 : Maths.clamp(elapsed / (double) SPIN_MS, 0, 1);
    }

    /**
     * Eased distance travelled towards the card at index target, with cards step apart.
     */
    public static double offset(double t, int target, int step) {
        // At t = 1 the distance is exactly target * step, so the reel stops on the target card.
        return ease(t) * target * step;
    }

    /**
     * Index of the card nearest to the given offset.
     */
    public static int under(double offset, int step) {
        return (int) Math.round(offset / step);
    }

    /**
     * The cards of a strip and the index of the card it lands on.
     */
    public record Strip(List<Integer> cards, int landing) {
    }

    /**
     * A strip landing on target, with no card repeated within {@link #NO_REPEAT} neighbours.
     */
    public static Strip strip(int size, int target, Random rng) {
        return strip(size, target, rng, NO_REPEAT);
    }

    /**
     * A strip of cards from 0 to size - 1 landing on target, in which every run of window consecutive cards
     * holds no card twice.
     */
    public static Strip strip(int size, int target, Random rng, int window) {
        // The window is clamped to 1..size; a window of one puts no limit on repeats.
        int w = Maths.clamp(window, 1, size);
        // Between 30 and 37 cards lead up to the landing card.
        int lead = LEAD_MIN + rng.nextInt(LEAD_SPREAD);

        // With a lead of 30 the strip holds 41 cards and lands on index 30.
        int[] cards = new int[lead + 1 + TRAIL];
        cards[lead] = target;
        // Leading cards are filled backwards, each avoiding up to w - 1 cards right after it.
        // Trailing cards then avoid those just before, which covers windows spanning the landing
        // card.
        for (int i = lead - 1; i >= 0; i--) {
            cards[i] = pick(size, rng, cards, i + 1, Math.min(cards.length, i + w));
        }
        for (int i = lead + 1; i < cards.length; i++) {
            cards[i] = pick(size, rng, cards, Math.max(0, i - w + 1), i);
        }
        return new Strip(Arrays.stream(cards).boxed().toList(), lead);
    }

    /** A random card that does not occur in cards[from, to). */
    private static int pick(int size, Random rng, int[] cards, int from, int to) {
        // n is the rank of the chosen card among the cards absent from the range, counted in
        // ascending order.
        int n = rng.nextInt(size - (to - from));
        for (int c = 0; c < size; c++) {
            boolean taken = false;
            for (int j = from; j < to; j++) taken |= cards[j] == c;
            if (!taken && n-- == 0) return c;
        }
        throw new IllegalStateException();
    }
}
