package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.Incubating;
import dev.jalvatia.minuit.draw.Draw;
import dev.jalvatia.minuit.draw.ItemView;
import dev.jalvatia.minuit.theme.Palette;
import dev.jalvatia.minuit.theme.Theme;

import java.util.ArrayList;
import java.util.List;

/**
 * The recent-events stack: one fading line per thing that happened, newest at the bottom, merged, capped, held on screen just long enough to read.
 *
 * <p>It merges what arrives together: posting the same key inside the merge window folds into the line you already have ({@code +21 Points}) and freshens its life, so a burst reads as one line with a counter instead of a scroll you cannot follow.
 *
 * <p>Each line animates: the newest one slides in, a changed number pulses, a finished line fades out.
 *
 * @modreason Merged, capped, self-fading feed of recent game events.
 */
@Incubating
public class HudEventLog extends HudPart
{
    public enum Tone
    {
        GOOD,
        BAD,
        ACCENT
    }

    /** Window for merging repeats into one line. */
    static final long MERGE_MS = 1500;
    /** How long a quiet line stays before it fades. */
    static final long HOLD_MS = 4000;
    /**
     * Default line cap, also used for the starting height in the constructor.
     */
    static final int CAP = 5;
    private static final long FADE_MS = 500;
    private static final long SLIDE_MS = 160;
    private static final long BUMP_MS = 140;
    /** Height of one line's panel. */
    private static final int ROW = 20;
    private static final int GAP = 1;
    private static final int PAD = 3;
    private static final int MIN_W = 70;

    /**
     * One entry in the feed. born fixes when the slide-in ran; updated moves on every merge and
     * drives the merge window, the hold and the fade.
     */
    private static final class Line
    {
        final String key;
        final Tone tone;
        final ItemView icon;
        final String text;
        long amount;
        long born;
        long updated;
        String shown;
        /** The merged number (empty when 0), computed once so the hot draw path allocates nothing. */
        String amountText;
        /** {@code amountText} plus the gap before the label, cached for the same reason. */
        String amountGap;

        Line(String key, Tone tone, ItemView icon, String text, long amount, long now)
        {
            this.key = key;
            this.tone = tone;
            this.icon = icon;
            this.text = text;
            this.amount = amount;
            this.born = now;
            this.updated = now;
            this.shown = format();
            cacheAmount();
        }

        /** Recompute the cached number strings after {@code amount} changes. */
        void cacheAmount()
        {
            // For example 21 gives "+21", -3 gives "-3" (the sign comes from the number itself),
            // and 0 gives "" so only the label draws.
            this.amountText = this.amount == 0 ? "" : (this.amount > 0 ? "+" : "") + this.amount;
            this.amountGap = this.amountText + " ";
        }

        String format()
        {
            return this.amount == 0 ? this.text : (this.amount > 0 ? "+" : "") + this.amount + " " + this.text;
        }
    }

    private final List<Line> lines = new ArrayList<>();
    private int cap = CAP;
    private long mergeMs = MERGE_MS;
    private long holdMs = HOLD_MS;
    private boolean newestOnTop;
    /** Recompute the width the widest current line needs. */
    private boolean measure = true;

    public HudEventLog(String modId, String id, HudAnchor anchor)
    {
        // Starts at the minimum width and CAP rows tall; the real width is measured from the content.
        super(modId, id, anchor, MIN_W, CAP * (ROW + GAP) - GAP);
        // The part shows only while at least one line survives pruning, so an emptied log hides
        // itself.
        this.visible = this::active;
    }

    /** Most lines ever shown; the oldest is dropped past this. */
    public HudEventLog cap(int lines)
    {
        // Clamped to at least 1. Surplus lines are dropped oldest-first right away, not on the
        // next post.
        this.cap = Math.max(1, lines);
        while (this.lines.size() > this.cap) this.lines.remove(0);
        this.measure = true;
        return this;
    }

    /** How close in time repeats of the same key must land to fold into one line, in ms. */
    public HudEventLog mergeWindow(long ms)
    {
        // 0 still merges posts that land on the same clock millisecond, because the check is now -
        // updated <= window.
        this.mergeMs = Math.max(0, ms);
        return this;
    }

    /** How long a quiet line stays on screen before it starts to fade. */
    public HudEventLog hold(long ms)
    {
        // Floored at 200 ms.
        this.holdMs = Math.max(200, ms);
        return this;
    }

    /** Newest line at the top instead of the bottom. */
    public HudEventLog newestOnTop(boolean on)
    {
        this.newestOnTop = on;
        return this;
    }

    /**
     * Post something that happened. With a {@code key}, an event repeating inside the merge window folds into the line already shown: {@code amount} adds onto it (shown signed, so a -3 merges as "-3") and {@code text} stands.
     *
     * @param key    identifier to merge on; null means every post is its own line
     * @param tone   how a numeric amount colors
     * @param icon   the event's icon; null draws text
     * @param amount the numeric part, merged across repeats and signed for the tone; 0 draws text only
     * @param text   the rest of the line (" Diamond" for loot, "Leveled up" for a state event)
     */
    public HudEventLog post(String key, Tone tone, ItemView icon, long amount, String text)
    {
        long now = BaseComponent.clock().getAsLong();
        // Pruning first means a line that has already faded out can never absorb a new post and
        // come back, even when the merge window is longer than the hold.
        prune(now);
        if (key != null)
        {
            for (Line l : lines)
                if (key.equals(l.key) && now - l.updated <= this.mergeMs)
                {
                    // Only the amount accumulates. Tone, icon and text keep the first post's
                    // values, and born is untouched, so a merge pulses the number instead of
                    // replaying the slide.
                    l.amount += amount;
                    l.updated = now;
                    l.shown = l.format();
                    l.cacheAmount();
                    this.measure = true;
                    wake();
                    return this;
                }
        }
        // A null tone falls back to ACCENT and null text to "", so draw and format never see null.
        lines.add(new Line(key, tone == null ? Tone.ACCENT : tone, icon, text == null ? "" : text, amount, now));
        while (lines.size() > this.cap) lines.remove(0);
        this.measure = true;
        wake();
        return this;
    }

    /** Empty the log, so the widget hides on its own. */
    public HudEventLog clear()
    {
        // active() then reports false, which hides the widget on the next frame.
        lines.clear();
        return this;
    }

    /** The merged text of each current line, oldest first. Mostly for tests and debugging. */
    public List<String> lines()
    {
        prune(BaseComponent.clock().getAsLong());
        List<String> out = new ArrayList<>(lines.size());
        for (Line l : lines) out.add(l.shown);
        return out;
    }

    /** Whether anything is still on screen, so the immersive modes show the log long enough to read. */
    public boolean active()
    {
        prune(BaseComponent.clock().getAsLong());
        return !lines.isEmpty();
    }

    /** A line leaves once it has been idle past the hold plus the fade. */
    private void prune(long now)
    {
        // Under reduced motion there is no fade, so a line leaves exactly at the hold. Otherwise,
        // with defaults, it leaves 4000 + 500 = 4500 ms after its last update.
        long life = this.holdMs + (BaseComponent.reducedMotion() ? 0 : FADE_MS);
        // Walks backwards so removing index i does not shift a line that has not been checked yet.
        for (int i = lines.size() - 1; i >= 0; i--)
            if (now - lines.get(i).updated >= life) lines.remove(i);
    }

    @Override
    protected void update(Draw d, float partial)
    {
        if (fontChanged()) this.measure = true;
        if (!this.measure) return;
        this.measure = false;
        // The floor is MIN_W. For example, an icon line with 40 px of text needs 3 + 18 + 40 + 3 =
        // 64, so the width stays 70.
        int natural = MIN_W;
        for (Line l : this.lines) natural = Math.max(natural, lineWidth(d, l));
        // One row per line the cap allows.
        int needed = this.cap * (ROW + GAP) - GAP;
        // Only ever grow the width, to the widest line.
        size(Math.max(this.w == MIN_W ? 0 : this.w, natural), needed);
    }

    private static int lineWidth(Draw d, Line l)
    {
        // 18 px reserved for the item icon, matching the advance in draw.
        return PAD + (l.icon != null ? 18 : 0) + d.width(l.shown) + PAD;
    }

    @Override
    protected void draw(Draw d, Theme theme, int x, int y, float partial)
    {
        long now = BaseComponent.clock().getAsLong();
        prune(now);
        int n = lines.size();
        if (n == 0) return;

        boolean still = BaseComponent.reducedMotion();
        Palette p = theme.palette();
        // Fixed row pitch (line plus gap), so a line's rect is constant.
        final int step = ROW + GAP;
        // Slide offset decaying to 0: the newest line enters one row away from where it will rest and settles.
        float slide = 0f;
        // Keyed off born, so a merge into the newest line does not restart its slide.
        long newestAge = now - lines.get(n - 1).born;
        if (!still && newestAge < SLIDE_MS)
        {
            float t = newestAge / (float) SLIDE_MS;
            // Quadratic ease-out. At half of SLIDE_MS (80 ms) t = 0.5, giving 0.25 × 21 = 5.25 px
            // still to travel.
            slide = (1f - t) * (1f - t) * step;
        }

        // A right-anchored log aligns each line to its right edge.
        boolean right = this.anchor.name().endsWith("RIGHT");

        for (int i = 0; i < n; i++)
        {
            Line l = lines.get(i);
            // 0 = newest; older lines stack above it (bottom-up) or below it (newestOnTop).
            int fromNewest = (n - 1) - i;
            // Every line subtracts the same slide, so the whole stack moves together while the
            // newest row settles.
            float off = fromNewest * (float) step - slide;
            int ry = this.newestOnTop ? Math.round(y + off) : Math.round(y + this.h - ROW - off);
            // A line fades over FADE_MS once idle past the hold; the arriving newest line fades in with its slide.
            long since = now - l.updated;
            // For example, hold 4000 and 4250 ms idle gives 1 - 250/500 = 0.5. Under reduced
            // motion alpha stays 1 until prune removes the line.
            float a = still || since < this.holdMs ? 1f : 1f - (since - this.holdMs) / (float) FADE_MS;
            // At age 0 the slide is a full step (21), so the newest line starts fully transparent.
            if (i == n - 1 && slide > 0f) a *= 1f - slide / step;
            // Nearly invisible lines are skipped rather than drawn at a trace alpha.
            if (a <= 0.03f) continue;

            // Capped at the panel width, so a line measured wider than the current width is
            // clipped to it.
            int lw = Math.min(this.w, lineWidth(d, l));
            int lx = right ? x + this.w - lw : x;

            // Paired with popAlpha in finally, so an exception while drawing cannot leave the
            // alpha stack unbalanced.
            d.pushAlpha(a);
            try
            {
                theme.frame().panel(d, p, lx, ry, lw, ROW);

                int tone = color(p, l.tone);
                int cx = lx + PAD;
                if (l.icon != null)
                {
                    // Item icon 2px below the row top.
                    d.push(cx, ry + 2f, 1f);
                    d.item(l.icon, 0, 0);
                    d.pop();
                    cx += 18;
                }
                int ty = ry + 6;
                // The number pulses on update; the label holds still under it.
                float bump = still || since >= BUMP_MS || l.updated == l.born ? 0f : 1f - since / (float) BUMP_MS;
                String amount = l.amountText;
                if (!amount.isEmpty())
                {
                    if (bump > 0f)
                    {
                        float s = 1f + 0.3f * bump;
                        // Raises the scaled number by 4 px per unit of growth: 1.2 px at the peak
                        // scale of 1.3.
                        d.push(cx, ty - 4f * (s - 1f), s);
                        d.text(amount, 0, 0, tone);
                        d.pop();
                    }
                    else d.text(amount, cx, ty, tone);
                    // Advances by the width of the number plus its trailing space, so the label
                    // starts in the same place whether or not the number is pulsing.
                    cx += d.width(l.amountGap);
                }
                d.text(l.text, cx, ty, p.text());
            }
            finally
            {
                d.popAlpha();
            }
        }
    }

    private static int color(Palette p, Tone tone)
    {
        return switch (tone)
        {
            case GOOD -> p.good();
            case BAD -> p.bad();
            // ACCENT takes this branch, as would any tone added later.
            default -> p.accent();
        };
    }
}
