package dev.jalvatia.minuit.widget;

/**
 * Case- and diacritic-insensitive matching of a query against a label, with
 * ranked output and match positions for highlighting. Every query character
 * must appear, in order; gaps are allowed but rank lower.
 *
 * <p>A rank is a tier plus a positional looseness; lower ranks are better
 * matches. The tiers are:
 *
 * <ol>
 *   <li>{@code PREFIX} — the query opens the label.</li>
 *   <li>{@code WORD} — a contiguous run opening a word.</li>
 *   <li>{@code INSIDE} — a contiguous run anywhere.</li>
 *   <li>{@code SCATTERED} — an ordered but gapped subsequence; tighter wins.</li>
 * </ol>
 *
 * <p>The label folds once ({@link #fold} keeps a fold-index → label-index
 * map for highlights, so lengths that change under folding stay honest), the
 * query once per call.
 */
final class TextMatch {

    /** {@link #rank} result when the label does not contain the query in order. */
    static final long NONE = -1L;

    private static final int PREFIX = 0;
    private static final int WORD = 1;
    private static final int INSIDE = 2;
    private static final int SCATTERED = 3;

    static final int KEYWORD = 4;

    /**
     * Rank layout: tier in bits 51 and up, looseness in bits 31–50, and bits 0–30 always zero from
     * rankOf. For example, rankOf(INSIDE, 5) is (2L << 51) | (5L << 31).
     */
    private static final int INDEX_BITS = 31;
    private static final int GAP_BITS = 20;
    static final long INDEX_MASK = (1L << INDEX_BITS) - 1;

    // Combining marks left behind by NFD decomposition.
    private static final java.util.regex.Pattern MARKS = java.util.regex.Pattern.compile("\\p{M}+");

    private TextMatch() {}

    /**
     * A label folded once for repeated matching: {@link #text} is the
     * lowercased match string, {@link #map} carries each folded index's
     * original label index for highlight output (null when the two are the
     * same characters).
     */
    static final class Folded {
        final String text;
        final int[] map;

        Folded(String text, int[] map) {
            this.text = text;
            this.map = map;
        }
    }

    /** Lowercases and strips diacritics, keeping a fold-index → label-index map for highlights. */
    static Folded fold(String label) {
        int n = label.length();
        // ASCII-only labels stay positionally 1:1, so no map is needed.
        boolean ascii = true;
        for (int i = 0; i < n && ascii; i++) ascii = label.charAt(i) < 0x80;
        // ASCII lowercasing under ROOT is one char to one char, so folded and label indices match.
        if (ascii) return new Folded(label.toLowerCase(java.util.Locale.ROOT), null);

        StringBuilder out = new StringBuilder(n);
        int[] map = new int[n * 2 + 1]; // initial guess, grown below when needed
        for (int i = 0; i < n; i++) {
            char c = label.charAt(i);
            // Non-ASCII chars are decomposed, stripped of marks, then lowercased. One char may
            // fold to several chars or to none, and a char that folds to none gets no map entry.
            String d = c < 0x80 ? String.valueOf(c)
                    : java.text.Normalizer.normalize(String.valueOf(c), java.text.Normalizer.Form.NFD);
            d = MARKS.matcher(d).replaceAll("");
            d = d.toLowerCase(java.util.Locale.ROOT);
            for (int k = 0; k < d.length(); k++) {
                // The buffer doubles when folding expands past the first guess.
                if (out.length() >= map.length) map = java.util.Arrays.copyOf(map, map.length * 2);
                map[out.length()] = i;
                out.append(d.charAt(k));
            }
        }
        return new Folded(out.toString(), java.util.Arrays.copyOf(map, out.length()));
    }

    /** Prepares a raw query for matching against an already-{@linkplain #fold folded} text: stripped and folded once. */
    static String foldQuery(String query) {
        // The query folds exactly like labels so the two compare char for char; its map is not
        // kept.
        return fold(query.strip()).text;
    }

    // A position opens a word at the start of the text or right after a
    // character that is neither a letter nor a digit.
    private static boolean wordStart(String text, int at) {
        return at == 0 || !Character.isLetterOrDigit(text.charAt(at - 1));
    }

    /** Tier base plus positional looseness — the comparable output of {@link #rank}. */
    static long rankOf(int tier, int looseness) {
        // Looseness is capped at 2^20 - 1 so it can never spill into the tier bits. Any tier
        // therefore outranks every looseness of a worse tier.
        long gap = Math.min(looseness, (1 << GAP_BITS) - 1);
        return ((long) tier << (INDEX_BITS + GAP_BITS)) | (gap << INDEX_BITS);
    }

    /**
     * Scores a folded {@code query} (see {@link #foldQuery}) against a folded
     * {@code label} (see {@link #fold}). Lower ranks are better matches;
     * {@link #NONE} means no ordered match at all.
     */
    static long rank(String label, String query) {
        // The label must already be folded text. NONE is -1, below every real rank, so check for
        // it before comparing ranks.
        return rank(label, query, null);
    }

    static long rank(Folded label, String query) {
        return rank(label.text, query, null);
    }

    /** {@link #rank}, optionally recording the matched label indices into {@code out[0]}. */
    private static long rank(String text, String query, int[][] out) {
        int q = query.length();
        // An empty query matches everything at the best possible rank.
        if (q == 0) return rankOf(PREFIX, 0);

        if (text.startsWith(query)) return run(out, 0, q, PREFIX, 0);

        int at = text.indexOf(query);
        if (at >= 0) {
            // The earliest occurrence at a word start wins, and its index is the looseness, so
            // earlier word starts rank better.
            for (; at >= 0; at = text.indexOf(query, at + 1)) {
                if (wordStart(text, at)) return run(out, at, q, WORD, at);
            }
            // The looseness is the index of the first occurrence.
            return run(out, at = text.indexOf(query), q, INSIDE, at);
        }

        return scattered(text, query, out);
    }

    private static long run(int[][] out, int from, int q, int tier, int looseness) {
        if (out != null) {
            int[] marks = new int[q];
            for (int i = 0; i < q; i++) marks[i] = from + i;
            out[0] = marks;
        }
        return rankOf(tier, looseness);
    }

    // Spaces in the query are ignored here: the remaining letters must
    // appear in order anywhere in the text.
    private static long scattered(String text, String query, int[][] out) {
        // A query of only spaces, once spaces are removed, has nothing to match and gives NONE.
        String needle = query.indexOf(' ') < 0 ? query : query.replace(" ", "");
        int q = needle.length();
        if (q == 0) return NONE;
        int at = 0;
        // A greedy forward scan finds the earliest index at which every needle char has appeared
        // in order.
        for (int i = 0; i < q; i++) {
            at = text.indexOf(needle.charAt(i), at);
            if (at < 0) return NONE;
            at++;
        }
        int end = at - 1;
        // Tighten: walking back from the earliest possible end finds the
        // latest start, the tightest window ending there.
        at = end;
        int[] marks = out == null ? null : new int[q];
        for (int i = q - 1; i >= 0; i--) {
            at = text.lastIndexOf(needle.charAt(i), at);
            if (marks != null) marks[i] = at;
            at--;
        }
        int start = at + 1;
        if (out != null) out[0] = marks;
        // Two points per extra window character, one more when the window
        // does not open a word.
        int span = end - start + 1;
        // For example, "a-xb" against "ab" spans 4 chars from a word start: (4 - 2) * 2 + 0 = 4.
        int looseness = (span - q) * 2 + (wordStart(text, start) ? 0 : 1);
        return rankOf(SCATTERED, looseness);
    }

    /**
     * Where {@code query} lands in the folded {@code label}, as label indices
     * for highlight output: the contiguous run for {@code PREFIX} /
     * {@code WORD} / {@code INSIDE} matches, the scattered chain for a
     * {@code SCATTERED} one. Empty when the query is empty or does not match.
     */
    static int[] marks(Folded label, String query) {
        if (query.isEmpty()) return new int[0];
        int[][] out = new int[1][];
        if (rank(label.text, query, out) == NONE || out[0] == null) return new int[0];
        int[] raw = out[0];
        int[] marks = new int[raw.length];
        int n = 0;
        for (int m : raw) {
            int l = label.map == null ? m : label.map[m];
            // Scanned indices rise, so a label char that folded to several chars shows up as
            // adjacent equal entries and is kept once.
            if (n == 0 || marks[n - 1] != l) marks[n++] = l;
        }
        return java.util.Arrays.copyOf(marks, n);
    }
}
