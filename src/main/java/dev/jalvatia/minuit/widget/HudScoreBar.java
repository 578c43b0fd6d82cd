package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.Incubating;
import dev.jalvatia.minuit.draw.AsyncImage;
import dev.jalvatia.minuit.draw.Draw;
import dev.jalvatia.minuit.theme.Palette;
import dev.jalvatia.minuit.theme.Theme;

import java.util.List;

/**
 * A score strip for an in-game HUD: the teams' share of the total splits the width of the bar, each team's score
 * sitting in its own colour, with optional heads, labels, member rosters and a timer above.
 * The score texts update immediately; the <em>shares</em> ease toward their targets, so the bar reflows smoothly.
 */
@Incubating
public class HudScoreBar extends HudPart {
    private static final int PAD = 4;
    private static final int SEG_H = 14;
    private static final int HEAD = 10;
    private static final int TIMER_H = 10;
    private static final long EASE_MS = 120;

    // A player on a team: skin for its head, ring colour {@code 0} for none, {@code out} to paint them as eliminated
    @Incubating
    public record Member(AsyncImage skin, int ring, boolean out) {
        public Member(AsyncImage skin, int ring) { this(skin, ring, false); }
        /** An eliminated member, drawn without a ring */
        public static Member out(AsyncImage skin) { return new Member(skin, 0, true); }
    }

    private final int[] colors;
    private final AsyncImage[] heads;
    private final String[] labels;
    private final int[] labelWidth;
    private final List<Member>[] rosters;
    private final int[] scores;
    private final String[] scoreText; // cached Integer.toString of each score
    private final int[] scoreWidth;
    private final float[] share;
    private final float[] shown;
    private String timer;
    private int timerWidth;
    private boolean measure = true;
    private long lastMs = Long.MIN_VALUE;

    public HudScoreBar(String modId, String id, HudAnchor anchor, int teams, int width) {
        super(modId, id, anchor, width, 22);
        // Zero or negative team counts still get one team, so the arrays are never empty and the
        // 1f / n splits below never divide by zero.
        int n = Math.max(1, teams);
        this.colors = new int[n];
        this.heads = new AsyncImage[n];
        this.labels = new String[n];
        this.labelWidth = new int[n];
        // Java cannot create a generic array, so a raw List array is made and assigned unchecked.
        @SuppressWarnings("unchecked")
        List<Member>[] lists = new List[n];
        this.rosters = lists;
        this.scores = new int[n];
        this.scoreText = new String[n];
        this.scoreWidth = new int[n];
        this.share = new float[n];
        this.shown = new float[n];
        for (int i = 0; i < n; i++) {
            // Every team starts grey with score text "0" to match its zero score. Its share starts
            // at the even split, so nothing eases at first. For example, 4 teams get 0.25 each.
            colors[i] = 0xFF808080;
            scoreText[i] = "0";
            share[i] = 1f / n;
            shown[i] = share[i];
        }
    }

    public HudScoreBar team(int index, int argb) { if (index >= 0 && index < colors.length) colors[index] = argb; return this; }
    /** A head on a team's left edge; {@code null} for none */
    public HudScoreBar head(int index, AsyncImage skin) {
        if (index >= 0 && index < heads.length) { heads[index] = skin; measure = true; }
        return this;
    }
    /** Words beside a team's score; {@code null} or empty for none */
    public HudScoreBar label(int index, String words) {
        if (index >= 0 && index < labels.length) {
            labels[index] = words == null || words.isEmpty() ? null : words;
            measure = true;
        }
        return this;
    }
    /**
     * A second row of member heads under a team's segment. As many as fit are drawn, the rest collapsing to a
     * {@code +N}. {@code null} or empty for none; the row goes away once no team has a roster.
     */
    public HudScoreBar roster(int index, List<Member> members) {
        if (index >= 0 && index < rosters.length) {
            // The copy keeps later changes to the caller's list from reaching the drawn roster.
            // List.copyOf throws on null elements.
            rosters[index] = members == null || members.isEmpty() ? null : List.copyOf(members);
            // Adding the first roster or removing the last one changes the bar's height.
            resize();
        }
        return this;
    }

    private boolean hasRoster() {
        for (List<Member> r : rosters) if (r != null) return true;
        return false;
    }

    private void resize() {
        // The height is 4 + 10 + 14 + 12 + 4 = 44 with both a timer and a roster, and 4 + 14 + 4 =
        // 22 with neither, which matches the constructor's 22.
        size(w, PAD + (timer == null ? 0 : TIMER_H) + SEG_H + (hasRoster() ? ROSTER_H : 0) + PAD);
    }

    // Roster row: its height, the head size and the step from one head to the next
    private static final int ROSTER_H = 12;
    private static final int ROSTER_HEAD = 8;
    private static final int ROSTER_STEP = 11;

    /** The new {@code points} for a team; its share target changes and the bar eases to follow */
    public HudScoreBar score(int index, int points) {
        // Posting an unchanged score does nothing, so there is no remeasure and the share targets
        // stay as they are.
        if (index >= 0 && index < scores.length && scores[index] != points) {
            scores[index] = points;
            scoreText[index] = Integer.toString(points);
            measure = true;
            // Shares of the positive total; an even split when nothing is scored
            float total = 0f;
            for (int s : scores) {
                // Negative scores count as zero. For example, scores 3, -2 and 1 give a total of 4
                // and shares of 0.75, 0 and 0.25.
                total += (float) Math.max(0, s);
            }
            for (int i = 0; i < share.length; i++) {
                share[i] = total <= 0f ? 1f / share.length : Math.max(0, scores[i]) / total;
            }
        }
        return this;
    }

    /** The round's clock above the bar, or {@code null} for none */
    public HudScoreBar timer(String words) {
        // This is a null-aware comparison: only a real change remeasures and resizes.
        if (words == null ? timer != null : !words.equals(timer)) {
            timer = words;
            measure = true;
            resize();
        }
        return this;
    }

    // A team's minimum width: room for its head, its score and its label
    private int minWidth(int i) {
        // For example, with a head, a score 12 wide and a label 20 wide: 2 + 12 + 12 + 2 + 3 + 20
        // = 51.
        return 2 + (heads[i] != null ? HEAD + 2 : 0) + scoreWidth[i]
            + 2 + (labels[i] != null ? 3 + labelWidth[i] : 0);
    }

    @Override
    protected void update(Draw d, float partial) {
        if (fontChanged()) measure = true;
        if (measure) {
            measure = false;
            timerWidth = timer == null ? 0 : d.width(timer);
            for (int i = 0; i < scoreText.length; i++) {
                scoreWidth[i] = d.width(scoreText[i]);
                labelWidth[i] = labels[i] == null ? 0 : d.width(labels[i]);
            }
        }
        // Ease the displayed shares towards their targets, frame-rate independent; snap under reduced motion
        long now = BaseComponent.clock().getAsLong();
        // The first frame and reduced motion jump straight to the targets. Otherwise 60 ms covers
        // half the remaining gap, and 120 ms or more closes it.
        float step = lastMs == Long.MIN_VALUE || BaseComponent.reducedMotion() ? 1f : Math.min(1f, (now - lastMs) / (float) EASE_MS);
        for (int i = 0; i < shown.length; i++) shown[i] += (share[i] - shown[i]) * step;
        lastMs = now;
    }

    @Override
    protected void draw(Draw d, Theme theme, int x, int y, float partial) {
        Palette p = theme.palette();
        theme.frame().panel(d, p, x, y, w, h);
        int top = y + PAD;
        if (timer != null) {
            d.text(timer, x + (w - timerWidth) / 2, top + 1, p.text());
            top += TIMER_H;
        }
        int n = colors.length;
        int barW = w - PAD * 2;
        // Each team first gets its minimum width and the leftover width is split by the eased shares;
        // if the minimums do not fit, the bar is split evenly
        int minSum = 0;
        for (int i = 0; i < n; i++) {
            minSum += minWidth(i);
        }
        // This is never negative, so segments never shrink below their minimum while the minimums
        // fit.
        float spare = Math.max(0, barW - minSum);
        float at = x + PAD;
        float total = 0;
        for (float s : shown) {
            total += s;
        }
        for (int i = 0; i < n; i++) {
            // Once the minimums overflow, the split is even and ignores the scores. A zero total
            // of shown shares also falls back to an even split.
            float piece = minSum > barW ? (float) barW / n : minWidth(i) + spare * (total <= 0 ? 1f / n : shown[i] / total);
            int left = Math.round(at);
            // The last segment ends exactly at the bar's right edge, and each edge is rounded from
            // the running float, so float rounding leaves no gap or overlap.
            int right = i == n - 1 ? x + PAD + barW : Math.round(at + piece);
            d.fill(left, top, right, top + SEG_H, colors[i]);
            int ink = Ink.on(p, colors[i]);
            int cx = left + 2;
            if (heads[i] != null) {
                PlayerHeadComponent.draw(d, p, heads[i], cx, top + 2, HEAD);
                cx += HEAD + 2;
            }
            // (14 - 8) / 2 + 1 = 4 places an 8-high text row near the segment's vertical centre.
            d.text(scoreText[i], cx, top + (SEG_H - 8) / 2 + 1, ink);
            if (labels[i] != null) d.text(labels[i], cx + scoreWidth[i] + 3, top + (SEG_H - 8) / 2 + 1, ink);
            // The roster spans the segment inset by 2 on each side and sits 2 below it.
            if (rosters[i] != null) roster(d, p, rosters[i], left + 2, right - 2, top + SEG_H + 2);
            at += piece;
        }
    }

    private void roster(Draw d, Palette p, List<Member> members, int from, int to, int y) {
        int n = members.size();
        int shown = 0;
        String more = null;
        // This tries every head first, then one fewer each time. At k == 0 only the +N count
        // remains.
        for (int k = n; k >= 0; k--) {
            String tail = k < n ? "+" + (n - k) : null;
            // The most heads that fit together with the +N count for the rest
            int need = k == 0 ? 0 : k * ROSTER_STEP - 3;
            if (tail != null) need += (k > 0 ? 3 : 0) + d.width(tail);
            // k == 0 is always taken, even if "+N" overflows, so the loop always picks a count.
            if (need <= to - from || k == 0) {
                shown = k;
                more = tail;
                break;
            }
        }
        int cx = from;
        for (int i = 0; i < shown; i++) {
            Member m = members.get(i);
            // Eliminated members never get a ring, whatever ring they carry.
            int ring = m.out() ? 0 : m.ring();
            if (ring != 0) {
                // Four 1-wide strips frame the 8x8 head from just outside it.
                d.fill(cx - 1, y - 1, cx + ROSTER_HEAD + 1, y, ring);
                d.fill(cx - 1, y + ROSTER_HEAD, cx + ROSTER_HEAD + 1, y + ROSTER_HEAD + 1, ring);
                d.fill(cx - 1, y, cx, y + ROSTER_HEAD, ring);
                d.fill(cx + ROSTER_HEAD, y, cx + ROSTER_HEAD + 1, y + ROSTER_HEAD, ring);
            }
            PlayerHeadComponent.draw(d, p, m.skin(), cx, y, ROSTER_HEAD);
            if (m.out()) {
                // An eliminated member: a wash over the head and an X across it
                d.fill(cx, y, cx + ROSTER_HEAD, y + ROSTER_HEAD, 0xB0000000 | (p.surface() & 0xFFFFFF));
                // Both diagonals of the head, one pixel per row.
                for (int k = 0; k < ROSTER_HEAD; k++) {
                    d.fill(cx + k, y + k, cx + k + 1, y + k + 1, p.bad());
                    d.fill(cx + ROSTER_HEAD - 1 - k, y + k, cx + ROSTER_HEAD - k, y + k + 1, p.bad());
                }
            }
            cx += ROSTER_STEP;
        }
        // cx is one step past the last head drawn, so the count follows it.
        if (more != null) d.text(more, cx, y, p.textSoft());
    }
}
