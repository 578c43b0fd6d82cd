package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.Incubating;
import dev.jalvatia.minuit.MotionStyle;
import dev.jalvatia.minuit.draw.Draw;
import dev.jalvatia.minuit.draw.IconArt;
import dev.jalvatia.minuit.draw.Shapes;
import dev.jalvatia.minuit.internal.Maths;
import dev.jalvatia.minuit.theme.Palette;
import dev.jalvatia.minuit.theme.Theme;

/**
 * A HUD panel that reveals a {@link RewardReveal}: an optional container opening, then the
 * lines one by one, top to bottom, with their counts counting up (cubic ease out).
 *
 * <p>Showing more rewards while the panel is up folds them in live: matching lines
 * <b>sum</b> and their counts tick up from the displayed value to the new total; new lines
 * reveal under the existing ones. {@link #skip} snaps everything to the final state.
 *
 * <p>At most {@link #maxLines} rows are drawn (default 6); overflow folds into one
 * "+N more" line. With {@link MotionStyle#NONE} the open, the count-up and the fade are
 * dropped. The panel measures the full ticket, so its size stays stable as counts grow.
 */
@Incubating
public class HudRewardReveal extends HudPart {
    public static final int OPEN_MS = 700;
    public static final int LINE_MS = 180;
    /** Settled hold time before the fade. */
    public static final int STAY_MS = 3500;
    /** Fade duration. */
    public static final int FADE_MS = 300;
    private static final long NEVER = Long.MIN_VALUE;
    private static final int FLASH_MS = 160;
    private static final int PAD = 6, HEAD = 20, ROW = 18, MIN_W = 120, MAX_W = 220;

    private RewardReveal reveal = RewardReveal.of("");
    /**
     * These three lists run parallel to reveal.lines(), one entry per line at the same index.
     */
    private final java.util.List<Long> lineAt = new java.util.ArrayList<>(); // reveal time
    private final java.util.List<Long> countAt = new java.util.ArrayList<>(); // last add / show time
    private final java.util.List<Double> countFrom = new java.util.ArrayList<>();
    private long startMs = NEVER, skippedAt = NEVER;
    private long stayMs = STAY_MS;
    private int maxLines = 6;
    private String more = "+%d more";
    private MotionStyle style;
    private boolean measure;
    private int moreFor = -1; // the overflow count the cached line was formatted for
    private String moreShown;

    @Incubating
    public HudRewardReveal(String modId, String id, HudAnchor anchor) {
        super(modId, id, anchor, 1, 1);
        // The lifetime gate is set directly here; the visibleWhen override below keeps ANDing it
        // in.
        visible = this::showing; // visible only while the reveal runs
        showIn(HudMode.FULL, HudMode.MINIMAL, HudMode.IMMERSIVE);
    }

    /** The caller's own gate, ANDed with the reveal&rsquo;s lifetime. */
    @Override
    public HudRewardReveal visibleWhen(java.util.function.BooleanSupplier predicate) {
        // null restores the lifetime-only gate instead of always-visible.
        if (predicate == null) super.visibleWhen(this::showing);
        else super.visibleWhen(() -> showing() && predicate.getAsBoolean());
        return this;
    }

    /** The settled hold before the fade. */
    @Incubating
    public HudRewardReveal stay(long settleMs) {
        stayMs = Math.max(0L, settleMs);
        return this;
    }

    /** The most lines drawn at once; overflow folds into one "+N more" line. */
    @Incubating
    public HudRewardReveal maxLines(int cap) {
        maxLines = Math.max(1, cap);
        measure = true;
        return this;
    }

    /** The overflow line&rsquo;s text (caller-supplied {@code String.format} pattern, default "+%d more"). */
    @Incubating
    public HudRewardReveal moreText(String format) {
        String pattern = "+%d more";
        if (format != null) try {
            // The pattern is tried once with a sample count so a bad pattern fails here.
            String.format(format, 2); // a bad caller pattern degrades to the default, not a throw in draw()
            pattern = format;
        } catch (RuntimeException ignored) { // IllegalFormatException
        }
        more = pattern;
        moreFor = -1; // invalidate the cache: a new pattern can format the same overflow count differently
        measure = true;
        return this;
    }

    /** The overflow line's text, cached so each frame doesn't re-run formatting. */
    private String moreLine(int overflow) {
        // Folded overflow is always at least 2, so the initial -1 never matches.
        if (overflow == moreFor) return moreShown;
        moreFor = overflow;
        return moreShown = String.format(more, overflow);
    }

    /** The panel&rsquo;s motion behaviour. */
    @Incubating
    public HudRewardReveal motionStyle(MotionStyle motion) {
        style = motion;
        return this;
    }

    /**
     * Shows (or folds into the running show) the ticket&rsquo;s contents. A fresh panel
     * reveals from the top; folding into a showing panel sums matching lines live and
     * reveals the new ones under the old.
     */
    @Incubating
    public HudRewardReveal show(RewardReveal update) {
        if (update == null) return this;
        long now = BaseComponent.clock().getAsLong();
        if (!showing()) {
            // A fresh show keeps the title and container but starts with no lines; fold() adds
            // them at t = 0.
            reveal = RewardReveal.of(update.title()).container(update.container());
            lineAt.clear();
            countAt.clear();
            countFrom.clear();
            startMs = now;
            // no motion: start already skipped, so counts show their final values at once
            skippedAt = motion() == MotionStyle.NONE ? now : NEVER;
            fold(update.lines(), 0L);
        } else {
            // t is measured from the first show, so new lines are scheduled after the running
            // timeline.
            long t = now - startMs;
            // If already settled, the hold restarts so the new content gets the full stay time.
            if (skippedAt != NEVER) skippedAt = now; // fresh settled moment for the new content
            fold(update.lines(), t);
        }
        measure = true;
        wake();
        return this;
    }

    /** Snaps to the final state and starts the settled hold. No-op when idle. */
    @Incubating
    public HudRewardReveal skip() {
        if (showing() && skippedAt == NEVER) skippedAt = BaseComponent.clock().getAsLong();
        return this;
    }

    /** Ends the reveal instantly. */
    @Incubating
    public HudRewardReveal clear() {
        startMs = NEVER;
        return this;
    }

    /** Whether the reveal is currently showing. */
    @Incubating
    public boolean showing() {
        if (startMs == NEVER) return false;
        long now = BaseComponent.clock().getAsLong();
        long fade = motion() == MotionStyle.NONE ? 0L : FADE_MS; // instant: no fade leg at all
        if (skippedAt != NEVER) return now - skippedAt < stayMs + fade;
        return now - startMs < fillEnd() + stayMs + fade;
    }

    /** The accumulated ticket &mdash; additive rewards have folded in. */
    @Incubating
    public RewardReveal reveal() {
        return reveal;
    }

    // ---- the fold ----

    private void fold(java.util.List<RewardReveal.Line> lines, long t) {
        long open = reveal.container() == null ? 0L : OPEN_MS;
        java.util.List<RewardReveal.Line> next = new java.util.ArrayList<>(reveal.lines());
        // The start is set so the first new line lands exactly when the open ends. With a
        // container that is 700 ms, and the next line at 880.
        long last = lineAt.isEmpty() ? open - LINE_MS : lineAt.get(lineAt.size() - 1);
        for (RewardReveal.Line add : lines) {
            int hit = RewardReveal.indexSumming(next, add);
            if (hit >= 0) { // sum live: the count ticks from its current display to the new total
                RewardReveal.Line old = next.get(hit);
                // The count starts from the value now on screen, so a second sum never jumps back.
                countFrom.set(hit, value(hit, old, t)); // start from the as-drawn value so a re-sum never snaps back
                // A line that has not revealed yet starts counting at its reveal time, not now.
                countAt.set(hit, Math.max(t, lineAt.get(hit)));
                // The totals add up; the unit, duration and format of the first line are kept.
                next.set(hit, new RewardReveal.Line(old.icon(), old.label(), new ToastSpec.Count(
                        old.count().amount() + add.count().amount(), old.count().unit(),
                        old.count().ms(), old.count().format())));
            } else { // reveal: under the most recently revealed line, staggered
                // Each new line comes 180 ms after the previous one, and never before now. At t =
                // 2000 with last = 880 it lands at 2000, and the next at 2180.
                last = Math.max(t, last + LINE_MS);
                next.add(add);
                lineAt.add(last);
                countAt.add(last);
                countFrom.add(0d);
            }
        }
        reveal = new RewardReveal(reveal.title(), reveal.container(), next);
    }

    /** When the last visible line finishes counting &mdash; the settle moment. */
    private long fillEnd() {
        long end = reveal.container() == null ? 0L : OPEN_MS;
        java.util.List<RewardReveal.Line> lines = reveal.lines();
        int rows = shownRows();
        boolean folded = lines.size() > rows;
        for (int i = 0; i < rows; i++) {
            // The tail row stands for several lines, so only its reveal time counts toward the
            // settle.
            if (folded && i == rows - 1) { // the "+N more" line only reveals, it has no count
                end = Math.max(end, lineAt.get(i));
                break;
            }
            ToastSpec.Count c = lines.get(i).count();
            // A line settles when its count ends. Revealed at 880 with a 600 ms count, it settles
            // at 1480.
            end = Math.max(end, Math.max(lineAt.get(i), countAt.get(i)) + (c == null ? 0 : c.ms()));
        }
        return end;
    }

    /** The count-up&rsquo;s displayed value now (cubic ease out); skipped or instant counts show the total. */
    private double value(int line, RewardReveal.Line entry, long t) {
        ToastSpec.Count c = entry.count();
        double from = countFrom.get(line);
        // Callers only pass lines with a count. Once skipped, or with a zero duration, the total
        // shows at once.
        if (skippedAt != NEVER || c.ms() == 0) return c.amount();
        float phase = Maths.clamp((t - countAt.get(line)) / (float) c.ms(), 0f, 1f);
        // Cubic ease out: halfway through, phase 0.5 gives 1 - 0.125 = 0.875 of the rise.
        double eased = 1d - Math.pow(1d - phase, 3);
        return phase >= 1f ? c.amount() : from + (c.amount() - from) * eased;
    }

    /** The count&rsquo;s text at {@code value}: the caller&rsquo;s format plus the unit. */
    private static String text(ToastSpec.Count c, double value) {
        String s = c.format().apply(value);
        return c.unit().isEmpty() ? s : s + " " + c.unit();
    }

    /** The panel&rsquo;s motion, the caller&rsquo;s style resolved against the player&rsquo;s settings. */
    private MotionStyle motion() {
        return MotionStyle.resolve(BaseComponent.reducedMotion(), BaseComponent.playerMotion(),
                style, null);
    }

    private int shownRows() {
        int n = reveal.lines().size();
        return n <= maxLines ? n : maxLines;
    }

    @Override
    protected void update(Draw d, float partialTicks) {
        if (!showing()) return;
        if (fontChanged()) measure = true;
        if (!measure) return;
        measure = false;
        int width = d.width(reveal.title()) + (reveal.container() != null ? HEAD : 0);
        java.util.List<RewardReveal.Line> lines = reveal.lines();
        for (int i = 0; i < lines.size(); i++) { // measure the full ticket: the box doesn't
            RewardReveal.Line line = lines.get(i); // jitter as counts grow mid-show (form-stable)
            int lw = d.width(line.label()) + (line.icon() != null ? ROW : 0);
            // Measured at the final amount with an 8 px gap, so the width fits the largest count.
            if (line.count() != null) lw += 8 + d.width(text(line.count(), line.count().amount()));
            width = Math.max(width, lw);
        }
        int rows = shownRows();
        // A container needs at least 34 px of body for the opening art.
        int body = Math.max(rows * ROW, reveal.container() != null ? 34 : 0);
        // Height is 6 + 20 + body + 6 - 2; with three rows that is 84.
        size(Maths.clamp(width + 2 * PAD, MIN_W, MAX_W), PAD + HEAD + body + PAD - 2);
    }

    @Override
    protected void draw(Draw d, Theme theme, int x, int y, float partialTicks) {
        if (!showing()) return;
        // Re-waking every frame keeps the HUD hold window alive for the whole reveal.
        wake(); // keep the part awake while the reveal runs
        long now = BaseComponent.clock().getAsLong();
        long t = now - startMs;
        boolean still = motion() == MotionStyle.NONE;
        boolean skipped = skippedAt != NEVER;
        long open = reveal.container() == null ? 0L : OPEN_MS;
        float alpha = 1f;
        if (!still) {
            // The fade starts after the hold. 150 ms into the fade gives alpha 0.5.
            long out = skipped ? now - skippedAt - stayMs : t - fillEnd() - stayMs;
            alpha = out <= 0 ? 1f : Maths.clamp(1f - out / (float) FADE_MS, 0f, 1f);
        }
        if (alpha <= 0f) return;
        Palette palette = theme.palette();
        d.pushAlpha(alpha);
        theme.frame().toast(d, palette, x, y, w, h);
        int titleInk = Ink.readable(palette, palette.accent(),
                Ink.seen(palette, palette.surface()), 4.5);
        boolean opening = !skipped && !still && t < open;
        if (opening) {
            drawOpening(d, palette, x, y, t, titleInk);
            d.popAlpha();
            return;
        }
        int tx = x + PAD;
        if (reveal.container() != null) {
            reveal.container().draw(d, x + PAD, y + PAD, palette.text(), 1f);
            tx += HEAD;
        }
        d.textFit(reveal.title(), tx, y + PAD + 4, x + w - PAD - tx, titleInk);
        // A far-future t makes every line count as revealed.
        drawLines(d, palette, x, y + PAD + HEAD, skipped ? Long.MAX_VALUE / 4 : t);
        // the one flash: a white bloom right after the open, fading fast
        long flash = t - open;
        if (open > 0 && !skipped && !still && flash < FLASH_MS) {
            // The bloom alpha falls from 160 to 0 over 160 ms; at 80 ms it is 80.
            int a = Math.round(160 * (1f - flash / (float) FLASH_MS));
            d.fill(x + 2, y + 2, x + w - 2, y + h - 2, Shapes.alpha(0xFFFFFFFF, a));
        }
        d.popAlpha();
    }

    /** The open: the title holds, the container draws at double size and wobbles. */
    private void drawOpening(Draw d, Palette p, int x, int y, long t, int titleInk) {
        d.textFit(reveal.title(), x + PAD, y + PAD + 4, w - 2 * PAD, titleInk);
        IconArt art = reveal.container();
        int size = 2 * art.height();
        // The art is drawn at 2x scale, so it is centred by its doubled width.
        int cx = x + (w - 2 * art.width()) / 2;
        int cy = y + PAD + HEAD
                + (h - PAD - HEAD - PAD - size) / 2;
        float f = t / (float) OPEN_MS;
        int dx = 0, dy = 0;
        if (f > 0.25f) { // the wobble: left-right, quickening as the open goes on
            // The wobble period shrinks as the open goes on: 65 ms at f = 0.5, 40 ms at f = 1.
            long period = Math.max(1, Math.round(90 - 50f * f));
            dx = (t / period) % 2 == 0 ? -1 : 1;
        }
        if (motion() == MotionStyle.BOUNCY && f > 0.85f) dy = -2; // the final pop
        d.push(cx + dx, cy + dy, 2f);
        art.draw(d, 0, 0, p.text(), 1f);
        d.pop();
    }

    /** Line rows in, count-ups ticking ({@code t} far ahead = the settled content). */
    private void drawLines(Draw d, Palette p, int x, int top, long t) {
        java.util.List<RewardReveal.Line> lines = reveal.lines();
        int rows = shownRows();
        // The tail row replaces one shown line. With 10 lines and 6 rows, rows 0 to 4 show 5 lines
        // and the tail reads "+5 more".
        int overflow = lines.size() > rows ? lines.size() - rows + 1 : 0; // folded into the tail
        int right = x + w - PAD;
        int numberInk = Ink.readable(p, p.accent(),
                Ink.seen(p, p.surface()), 4.5);
        for (int i = 0; i < rows; i++) {
            int ry = top + i * ROW;
            if (overflow > 0 && i == rows - 1) { // the tail: one quiet "+N more" line
                if (t >= lineAt.get(i)) d.textFit(moreLine(overflow), x + PAD, ry + 4,
                        right - x - PAD, p.textSoft());
                break;
            }
            // Rows appear in order, so nothing is drawn past the first row not yet revealed.
            if (t < lineAt.get(i)) break; // reveal order: nothing past the pending line
            RewardReveal.Line line = lines.get(i);
            int lx = x + PAD;
            if (line.icon() != null) {
                IconArt icon = line.icon();
                // Icons up to 16x16 draw as they are; larger ones are fitted into a 16 px box.
                if (icon.width() <= 16 && icon.height() <= 16) icon.draw(d, lx, ry, p.text(), 1f);
                else ItemArt.fit(d, p, icon, lx, ry, 16, p.text(), true);
                lx += ROW;
            }
            int room = right - lx;
            if (line.count() != null) {
                String n = text(line.count(), value(i, line, t));
                int nw = d.width(n);
                d.text(n, right - nw, ry + 4, numberInk);
                room -= nw + 8;
            }
            // The label gets the room left after the count and its 8 px gap, never below zero.
            d.textFit(line.label(), lx, ry + 4, Math.max(0, room), p.text());
        }
    }
}
