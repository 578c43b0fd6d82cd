/*
 * Cuts strings to a char limit without leaving half a surrogate pair at the end, and treats null
 * as empty.
 */
package dev.jalvatia.minuit.internal;

/** Small string helpers shared by the text widgets. */
public final class Texts {
    private Texts() {
    }

    /**
     * {@code s} cut to at most {@code max} chars; null reads as {@code ""}. A cut that would split a
     * surrogate pair drops the pair's first half too, so the result never ends mid-character.
     */
    public static String clip(String s, int max) {
        if (s == null) return "";
        if (s.length() <= max) return s;
        int end = max;
        // Steps back only when a high surrogate sits just before the cut and its low partner just
        // after. For "a" plus one emoji (three chars) with max 2, end drops to 1 and the result is
        // "a".
        if (end > 0 && Character.isHighSurrogate(s.charAt(end - 1)) && Character.isLowSurrogate(s.charAt(end))) end--;
        return s.substring(0, end);
    }
}
