package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.Incubating;
import dev.jalvatia.minuit.draw.Draw;
import dev.jalvatia.minuit.draw.RichText;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * The text math behind every wrapping widget: it measures words, fits them
 * into lines, and decides where each line sits. It does no drawing itself.
 *
 * <p><b>Concepts used below:</b> a <i>word token</i> is a run of characters
 * with no spaces; a <i>space token</i> is a run of spaces (kept separate so
 * slack can be distributed between words); a <i>fragment</i> is a piece of a
 * word that was cut because it did not fit a line; <i>slack</i> is the room
 * left on a line after its words; <i>justification</i> stretches a line to
 * the right margin by widening its spaces and is deliberately conservative.
 */
@Incubating
public final class TextLayout {

    /** One run placed on a line: what to draw, and the x of its left edge. */
    @Incubating
    public record Placed(RichText.Run run, int x) {
    }

    /** One laid-out line: its runs, its top y, its measured width, and whether it closes a paragraph. */
    @Incubating
    public record Line(List<Placed> runs, int y, int width, boolean paragraphEnd) {

        /** The left edge of this line's content (the first run's x). */
        @Incubating
        public int left() {
            // An empty line reports a left edge of 0, not the indent it would have had.
            return runs.isEmpty() ? 0 : runs.get(0).x();
        }

        /** How far this line's content reaches. */
        @Incubating
        public int right() {
            // The width includes any justification stretch, so this is where the last run ends,
            // not the natural text width plus the left edge.
            return left() + width;
        }

        /** The plain text of the line, in order. */
        @Incubating
        public String plain() {
            StringBuilder out = new StringBuilder();
            for (Placed p : runs) {
                out.append(p.run().text());
            }
            return out.toString();
        }
    }

    private final List<Line> lines;
    private final int height;
    private final int widest;
    private final boolean cut;

    private TextLayout(List<Line> lines, int height, int widest, boolean cut) {
        // An immutable copy, so later changes to the builder's list cannot reach callers.
        this.lines = List.copyOf(lines);
        this.height = height;
        this.widest = widest;
        this.cut = cut;
    }

    /** Lays styled text out word-by-word. */
    @Incubating
    public static TextLayout lay(Draw measure, RichText text, int width, int pitch, TextStyle style) {
        // A null style falls back to TextStyle.DEFAULT; the same holds for the plain-text
        // overload.
        return layRuns(measure, text.runs(), width, pitch, style == null ? TextStyle.DEFAULT : style);
    }

    /** Lays plain text out in one style. */
    @Incubating
    public static TextLayout lay(Draw measure, String plain, int runStyle, int width, int pitch, TextStyle style) {
        // Null text lays out as one empty run with color 0 and no link.
        List<RichText.Run> runs = List.of(new RichText.Run(plain == null ? "" : plain, 0, runStyle, null));
        return layRuns(measure, runs, width, pitch, style == null ? TextStyle.DEFAULT : style);
    }

    /** The laid-out lines, top to bottom. */
    @Incubating
    public List<Line> lines() {
        return lines;
    }

    /** Total height including the block's bottom padding. */
    @Incubating
    public int height() {
        return height;
    }

    /** The widest line — what a width-hugging container should size itself to. */
    @Incubating
    public int widest() {
        return widest;
    }

    /** Whether the text overflowed {@code maxLines} and the last line now ends in a cut. */
    @Incubating
    public boolean cut() {
        return cut;
    }

    // --- breaking ----------------------------------------------------------

    /** Item kinds for {@link #breakItems}: a word, a space, or a fragment of a cut word. */
    public static final int ITEM_WORD = 0;
    public static final int ITEM_SPACE = 1;
    public static final int ITEM_FRAGMENT = 2;

    /**
     * Breaks pre-measured items into lines: given per-item widths and kinds
     * (one of {@link #ITEM_WORD} / {@link #ITEM_SPACE} / {@link #ITEM_FRAGMENT}),
     * returns each line as {@code {fromItem, toItem}} half-open. The same
     * token rules as {@link #lay} apply — spaces start no line, the
     * minLastWords rebalance runs.
     */
    public static List<int[]> breakItems(int[] widths, int[] kinds, int width, TextStyle style) {
        List<Tok> toks = new ArrayList<>();
        Tok tok = null;
        // Neighbouring items of the same space-ness merge into one token. A word item and a
        // fragment item next to each other become one unbreakable token, and the whole token is
        // marked as a fragment.
        for (int i = 0; i < widths.length; i++) {
            boolean sp = kinds[i] == ITEM_SPACE;
            if (tok == null || tok.space != sp) {
                tok = new Tok(sp);
                tok.from = i;
                toks.add(tok);
            }
            tok.w += widths[i];
            tok.fragment |= kinds[i] == ITEM_FRAGMENT;
            tok.to = i + 1;
        }
        List<int[]> rows = new ArrayList<>();
        // No items still gives one row, the empty range {0, 0}.
        if (toks.isEmpty()) {
            rows.add(new int[]{0, 0});
            return rows;
        }
        // No Draw is passed. These tokens have no pieces, so an over-wide one takes the branch
        // that places it whole. split and cutWithDots, which measure, are never reached.
        List<Brk> lines = breakLines(null, toks, width, style);
        lastLineRule(toks, lines, width, style);
        for (Brk b : lines) {
            int from = b.s < toks.size() ? toks.get(b.s).from : widths.length;
            // Rows are half-open item ranges, and a line with no tokens gets the empty range at
            // its start.
            rows.add(new int[]{from, b.e > b.s ? toks.get(b.e - 1).to : from});
        }
        return rows;
    }

    /** A measured token: a run of text, a run of spaces, or a cut {@code fragment}. */
    private static final class Tok {
        final boolean space;
        final List<RichText.Run> pieces = new ArrayList<>(2);
        int w;
        boolean fragment;
        /**
         * Set only by breakItems; tokens from paragraphs leave these at 0.
         */
        int from, to; // item-index span (breakItems only)

        Tok(boolean space) {
            this.space = space;
        }

        void add(RichText.Run piece, int pw) {
            pieces.add(piece);
            w += pw;
        }
    }

    /** A line's token span plus its measured width. */
    private static final class Brk {
        int s, e, w;

        Brk(int s, int e, int w) {
            this.s = s;
            this.e = e;
            this.w = w;
        }
    }

    private static List<List<Tok>> paragraphs(Draw m, List<RichText.Run> runs) {
        List<List<Tok>> paras = new ArrayList<>();
        List<Tok> cur = new ArrayList<>();
        Tok tok = null;
        for (RichText.Run run : runs) {
            String s = run.text();
            int i = 0;
            while (i < s.length()) {
                char c = s.charAt(i);
                // Each '\n' closes the current paragraph, so "a\n\nb" gives three paragraphs with
                // an empty one in the middle. A trailing '\n' gives a final empty paragraph, and
                // the result is never empty.
                if (c == '\n') {
                    if (tok != null) {
                        cur.add(tok);
                        tok = null;
                    }
                    paras.add(cur);
                    cur = new ArrayList<>();
                    i++;
                    continue;
                }
                boolean sp = c == ' ';
                // A segment stops at a newline or where space-ness changes. Only ' ' counts as a
                // space; tabs and other whitespace belong to words.
                int j = i;
                while (j < s.length() && s.charAt(j) != '\n' && (s.charAt(j) == ' ') == sp) j++;
                String seg = s.substring(i, j);
                // A token carries across run boundaries, so a word whose style changes mid-word
                // stays one token with several pieces and never breaks at the style change.
                if (tok == null || tok.space != sp) {
                    if (tok != null) {
                        cur.add(tok);
                    }
                    tok = new Tok(sp);
                }
                tok.add(new RichText.Run(seg, run.color(), run.style(), run.link()), m.styledWidth(seg, run.style()));
                i = j;
            }
        }
        if (tok != null) {
            cur.add(tok);
        }
        paras.add(cur);
        return paras;
    }

    /**
     * Cuts a word that is too wide into a head that fills {@code room} and
     * the remainder as a new token, both marked as fragments. The head always
     * takes at least one character; the remainder is null when nothing is left.
     */
    private static Tok[] split(Draw m, Tok t, int room) {
        Tok head = new Tok(false);
        Tok rest = new Tok(false);
        head.fragment = true;
        rest.fragment = true;
        int used = 0;
        boolean full = false;
        for (RichText.Run piece : t.pieces) {
            String s = piece.text();
            int i = 0;
            if (!full) {
                while (i < s.length()) {
                    // The walk steps by code points so a surrogate pair is never split between
                    // head and rest.
                    int n = Character.charCount(s.codePointAt(i));
                    int cw = m.styledWidth(s.substring(i, i + n), piece.style());
                    // The first code point always goes into the head even if it alone exceeds
                    // room, which may be 0. Without this, the line loop could place an empty head
                    // forever.
                    if (used + cw > room && (used > 0 || i > 0 || !head.pieces.isEmpty())) {
                        full = true;
                        break;
                    }
                    used += cw;
                    i += n;
                }
                // The head is re-measured as a joined string, so head.w can differ from the
                // per-character sum in used.
                if (i > 0) {
                    String part = s.substring(0, i);
                    head.add(new RichText.Run(part, piece.color(), piece.style(), piece.link()), m.styledWidth(part, piece.style()));
                }
            }
            // After the cut, the rest of the current piece and every later piece go whole into the
            // remainder, each keeping its own style.
            if (i < s.length()) {
                String part = s.substring(i);
                rest.add(new RichText.Run(part, piece.color(), piece.style(), piece.link()), m.styledWidth(part, piece.style()));
            }
        }
        return new Tok[]{head, rest.pieces.isEmpty() ? null : rest};
    }

    /**
     * A single word too wide for any line, with {@code breakLongWords} off:
     * the word is shortened to {@code room} with {@link Draw#ellipsize} and
     * drawn in the style of its first piece. The result is marked as a
     * fragment.
     */
    private static Tok cutWithDots(Draw m, Tok t, int room) {
        StringBuilder text = new StringBuilder();
        for (RichText.Run piece : t.pieces) {
            text.append(piece.text());
        }
        // Only the first piece's color, style and link survive; the style changes of later pieces
        // are lost.
        RichText.Run first = t.pieces.get(0);
        String shown = m.ellipsize(text.toString(), room);
        Tok out = new Tok(false);
        out.fragment = true;
        out.add(new RichText.Run(shown, first.color(), first.style(), first.link()), m.styledWidth(shown, first.style()));
        return out;
    }

    private static List<Brk> breakLines(Draw m, List<Tok> toks, int width, TextStyle style) {
        List<Brk> out = new ArrayList<>();
        int i = 0;
        boolean first = true;
        do {
            // Room is at least 1 even when the indent meets or exceeds the width. The first line
            // uses firstIndent, and continuation lines use hangingIndent.
            int room = Math.max(1, width - (first ? style.firstIndent() : style.hangingIndent()));
            // Continuation lines drop their leading spaces; the first line keeps them.
            if (!first) {
                while (i < toks.size() && toks.get(i).space) i++;
            }
            int s = i;
            int e = i;
            int w = 0;
            int run = 0;
            boolean word = false;
            while (i < toks.size()) {
                Tok t = toks.get(i);
                if (t.space) {
                    // Spaces add to run but reach w only when a word follows, so trailing spaces
                    // neither count in the width nor sit inside [s, e).
                    run += t.w;
                    i++;
                    continue;
                }
                if (run + t.w <= room) {
                    run += t.w;
                    w = run;
                    i++;
                    e = i;
                    word = true;
                    continue;
                }
                // An overflowing word is forced onto this line only if the line has no word yet
                // and either nothing precedes it or it would not fit any line. Otherwise it wraps
                // to the next line.
                if (!word && (run <= 0 || t.w > room)) {
                    if (t.pieces.isEmpty()) {
                        run += t.w;
                        w = run;
                        i++;
                        e = i;
                        word = true;
                    } else if (!style.breakLongWords()) {
                        // Room left here is at least 1, even when the leading spaces used it all
                        // up.
                        toks.set(i, cutWithDots(m, t, Math.max(1, room - run)));
                        run += toks.get(i).w;
                        w = run;
                        i++;
                        e = i;
                        word = true;
                    } else {
                        // The token list is changed in place; the remainder is inserted after the
                        // head, so later lines and callers see the grown list.
                        Tok[] parts = split(m, t, Math.max(0, room - run));
                        toks.set(i, parts[0]);
                        if (parts[1] != null) {
                            toks.add(i + 1, parts[1]);
                        }
                        run += parts[0].w;
                        w = run;
                        i++;
                        e = i;
                        word = true;
                    }
                }
                break;
            }
            // A first line that got no word covers the spaces before i. This is how a paragraph of
            // only spaces, or an empty one, still yields a line.
            if (!word && first) {
                e = i;
                w = run;
            }
            out.add(new Brk(s, e, w));
            first = false;
            // Only spaces left means no further line. The do-while always returns at least one
            // line, even Brk(0, 0, 0) for an empty paragraph.
            int next = i;
            while (next < toks.size() && toks.get(next).space) next++;
            if (next >= toks.size()) break;
        } while (true);
        return out;
    }

    private static int words(List<Tok> toks, Brk line) {
        int n = 0;
        for (int i = line.s; i < line.e; i++) {
            n += toks.get(i).space ? 0 : 1;
        }
        return n;
    }

    // --- orphan control: a paragraph's last line shows minLastWords ---------

    private static int widthOf(List<Tok> toks, int s, int e) {
        int w = 0;
        for (int i = s; i < e; i++) {
            w += toks.get(i).w;
        }
        return w;
    }

    /**
     * Last-line rule: the final line of each paragraph keeps at least
     * {@code minLastWords} words by pulling words down from the line above,
     * as long as the last line still fits. Never trades a fit for the rule,
     * never moves a fragment, and leaves the line above at least
     * {@code minLastWords} words; if the rule cannot be met, both lines stay
     * as they were.
     */
    private static void lastLineRule(List<Tok> toks, List<Brk> lines, int width, TextStyle style) {
        int min = style.minLastWords();
        // Below 2 the rule can never apply, and a single line has nothing to pull from.
        if (min < 2 || lines.size() < 2) {
            return;
        }
        Brk last = lines.get(lines.size() - 1);
        Brk above = lines.get(lines.size() - 2);
        for (int i = last.s; i < last.e; i++) {
            if (toks.get(i).fragment) {
                // a last line holding a cut word is left alone
                return;
            }
        }
        // Hanging indent applies because the last line is never the first when there are at least
        // two lines.
        int room = Math.max(1, width - style.hangingIndent());
        // Originals are saved so the rule is all-or-nothing: any failed step restores both lines.
        int s0 = last.s, lw0 = last.w, e0 = above.e, aw0 = above.w;
        while (words(toks, last) < min) {
            int k = above.e - 1; // the word that moves down
            // Only a whole word moves, and the line above must keep at least min words after
            // giving it up. For example, with min 2, "the quick brown / fox" becomes "the quick /
            // brown fox" if that fits.
            boolean ok = k >= above.s && !toks.get(k).space && !toks.get(k).fragment && words(toks, above) - 1 >= min;
            // The width from k to the end of the last line includes the spaces between the moved
            // word and the old first word.
            int newW = ok ? widthOf(toks, k, last.e) : 0;
            if (!ok || newW > room) {
                last.s = s0;
                last.w = lw0;
                above.e = e0;
                above.w = aw0;
                break;
            }
            last.s = k;
            last.w = newW;
            // The new end of the line above excludes the spaces before the moved word, so its
            // width has no trailing gap.
            int e = k;
            while (e > above.s && toks.get(e - 1).space) e--; // drop the now-trailing spaces
            above.e = e;
            above.w = widthOf(toks, above.s, e);
        }
    }

    // --- measure the whole block -------------------------------------------

    private static TextLayout layRuns(Draw m, List<RichText.Run> runs, int width, int pitch, TextStyle style) {
        List<List<Tok>> paras = paragraphs(m, runs);
        List<List<Brk>> broken = new ArrayList<>(paras.size());
        int total = 0;
        for (List<Tok> toks : paras) {
            List<Brk> lines = breakLines(m, toks, width, style);
            broken.add(lines);
            total += lines.size();
        }
        // A maxLines of 0 or less means no limit.
        int max = style.maxLines() > 0 ? style.maxLines() : Integer.MAX_VALUE;
        boolean cut = total > max;
        // The orphan rule runs only on paragraphs that show whole: pulling a
        // word down from a paragraph that ends in an ellipsis would throw the
        // word away on screen.
        int seen = 0;
        for (int p = 0; p < paras.size(); p++) {
            // lastLineRule only moves tokens between two lines and never changes the line count,
            // so total and cut computed above stay valid.
            seen += broken.get(p).size();
            if (seen <= max) lastLineRule(paras.get(p), broken.get(p), width, style);
        }
        String full = cut ? plainOf(runs) : null;
        // The width of one space caps how far any single justified gap may grow.
        int space = m.width(" ");
        List<Line> out = new ArrayList<>();
        int widest = 0;
        int y = 0;
        int index = 0;
        for (int p = 0; p < paras.size() && index < max; p++) {
            List<Tok> toks = paras.get(p);
            List<Brk> lines = broken.get(p);
            for (int l = 0; l < lines.size() && index < max; l++, index++) {
                Brk span = lines.get(l);
                int indent = l == 0 ? style.firstIndent() : style.hangingIndent();
                boolean end = l == lines.size() - 1;
                List<RichText.Run> pieces = new ArrayList<>();
                List<Boolean> gapAfter = new ArrayList<>();
                boolean seenWord = false;
                for (int i = span.s; i < span.e; i++) {
                    Tok t = toks.get(i);
                    for (int k = 0; k < t.pieces.size(); k++) {
                        pieces.add(t.pieces.get(k));
                        // Only the last piece of a space token that follows a word marks a gap, so
                        // leading spaces on a line never stretch.
                        gapAfter.add(t.space && seenWord && k == t.pieces.size() - 1);
                    }
                    seenWord |= !t.space;
                }
                int natural = span.w;
                // Only the final shown line of a cut block gets the ellipsis.
                boolean ellipsis = cut && index == max - 1;
                if (ellipsis) {
                    natural = ellipsize(m, pieces, gapAfter, Math.max(1, width - indent), full);
                }
                // Paragraph-ending and ellipsis lines are never justified.
                out.add(place(m, pieces, gapAfter, natural, indent, width, y, style.align(), end || ellipsis, end, space));
                // widest uses the natural width plus indent, not the justified width.
                widest = Math.max(widest, indent + natural);
                y += pitch + style.lineSpacing();
            }
            // Added after every paragraph, including the last, but the height below uses only the
            // last line's top.
            y += style.paragraphSpacing();
        }
        Line lastLine = out.get(out.size() - 1);
        // out is never empty: there is always one paragraph, each yields one line, and max is at
        // least 1. The height is that last line's top plus a fixed 8.
        return new TextLayout(out, lastLine.y() + 8, widest, cut);
    }

    private static String plainOf(List<RichText.Run> runs) {
        StringBuilder out = new StringBuilder();
        for (RichText.Run run : runs) {
            out.append(run.text());
        }
        return out.toString();
    }

    /**
     * Shortens the line so it fits {@code room} with a trailing {@code "..."},
     * dropping characters from the end and giving the dots the style of the
     * last kept run. Returns the new natural width.
     */
    private static int ellipsize(Draw m, List<RichText.Run> pieces, List<Boolean> gapAfter, int room, String full) {
        StringBuilder plain = new StringBuilder();
        for (RichText.Run r : pieces) {
            plain.append(r.text());
        }
        // Draw.ellipsize gives the first guess of how many characters to keep. For example, a
        // shown "Hello wo..." keeps 8.
        String shown = m.ellipsize(plain + "...", room, full);
        int keep = Math.min(plain.length(), shown.endsWith("...") ? shown.length() - "...".length() : shown.length());
        if (shown.isEmpty()) {
            pieces.clear();
            gapAfter.clear();
            return 0;
        }
        RichText.Run tail = pieces.isEmpty() ? new RichText.Run("", 0, 0, null) : pieces.get(0);
        // The guess is re-checked with styled widths and shrunk one character at a time. When keep
        // is 0 the loop still ends, with the dots alone.
        while (true) {
            List<RichText.Run> kept = new ArrayList<>();
            int left = keep;
            for (RichText.Run r : pieces) {
                if (left <= 0) {
                    break;
                }
                String t = r.text().substring(0, Math.min(left, r.text().length()));
                left -= t.length();
                kept.add(new RichText.Run(t, r.color(), r.style(), r.link()));
                tail = r;
            }
            stripTrailingSpaces(kept);
            // The dots take the color and style of the last kept run but never its link.
            kept.add(new RichText.Run("...", tail.color(), tail.style(), null));
            int w = 0;
            for (RichText.Run r : kept) {
                w += m.styledWidth(r.text(), r.style());
            }
            if (w <= room || keep == 0) {
                StringBuilder drawn = new StringBuilder();
                for (RichText.Run r : kept) {
                    drawn.append(r.text());
                }
                Draw.cutOf(drawn.toString(), full);
                pieces.clear();
                pieces.addAll(kept);
                gapAfter.clear();
                // Every gap is cleared, so the ellipsis line has nothing left to stretch.
                for (int i = 0; i < kept.size(); i++) {
                    gapAfter.add(false);
                }
                return w;
            }
            keep--;
        }
    }

    private static void stripTrailingSpaces(List<RichText.Run> runs) {
        while (!runs.isEmpty()) {
            RichText.Run r = runs.get(runs.size() - 1);
            // Runs that are all spaces are removed entirely, and the loop moves on to the run
            // before.
            String t = r.text().stripTrailing();
            if (!t.isEmpty()) {
                runs.set(runs.size() - 1, new RichText.Run(t, r.color(), r.style(), r.link()));
                return;
            }
            runs.remove(runs.size() - 1);
        }
    }

    // --- place one line -----------------------------------------------------

    /**
     * Places one line: the chosen alignment decides the starting pen, and
     * justification stretches the line to the right margin by widening its
     * gaps (each gets an equal share, the first ones one pixel more for the
     * remainder), rejecting any width where a gap would need to grow more
     * than the space's own advance — lines that would stretch visibly are
     * left ragged. Adjacent runs of the same look are merged.
     */
    private static Line place(Draw m, List<RichText.Run> pieces, List<Boolean> gapAfter, int natural, int indent, int width, int y, TextStyle.Align align, boolean keepLeft, boolean paragraphEnd, int space) {
        int room = width - indent;
        int gaps = 0;
        for (boolean g : gapAfter) {
            gaps += g ? 1 : 0;
        }
        int extra = room - natural;
        // (extra + gaps - 1) / gaps is extra/gaps rounded up. For example, 7 spare pixels over 3
        // gaps need up to 3 per gap, which must not exceed the space advance.
        boolean justify = align == TextStyle.Align.JUSTIFY && !keepLeft && gaps > 0 && extra > 0 && (extra + gaps - 1) / gaps <= space;
        int x0 = switch (align) {
            // Centering rounds down. Negative slack from an over-wide line clamps to the indent
            // instead of pushing left.
            case CENTER -> indent + Math.max(0, room - natural) / 2;
            case RIGHT -> indent + Math.max(0, room - natural);
            default -> indent;
        };
        List<Placed> placed = new ArrayList<>(pieces.size());
        int pen = x0;
        int gap = 0;
        int lastEnd = Integer.MIN_VALUE;
        for (int idx = 0; idx < pieces.size(); idx++) {
            RichText.Run r = pieces.get(idx);
            // Each piece is re-measured on its own, so the sum may differ from the token width
            // used for breaking.
            int rw = m.styledWidth(r.text(), r.style());
            Placed prev = placed.isEmpty() ? null : placed.get(placed.size() - 1);
            boolean stretched = justify && gapAfter.get(idx);
            // Runs merge only when they touch, look the same, and have the same link. A stretched
            // gap always starts a new run so its own x carries the extra space.
            if (prev == null || stretched || lastEnd != pen || prev.run().color() != r.color() || prev.run().style() != r.style() || !Objects.equals(prev.run().link(), r.link())) {
                placed.add(new Placed(r, pen));
            } else {
                RichText.Run merged = new RichText.Run(prev.run().text() + r.text(), r.color(), r.style(), r.link());
                placed.set(placed.size() - 1, new Placed(merged, prev.x()));
            }
            pen += rw;
            if (stretched) {
                // The first extra % gaps gaps get one extra pixel. For example, 7 spare over 3
                // gaps gives 3, 2, 2.
                pen += extra / gaps + (gap < extra % gaps ? 1 : 0);
                gap++;
            }
            lastEnd = pen;
            if (stretched) {
                // After a stretched gap, the next piece cannot merge across the widened space.
                lastEnd = Integer.MIN_VALUE;
            }
        }
        return new Line(placed, y, pen - x0, paragraphEnd);
    }
}
