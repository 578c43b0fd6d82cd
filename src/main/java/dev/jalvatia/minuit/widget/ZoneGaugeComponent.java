package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.Box;
import dev.jalvatia.minuit.Incubating;
import dev.jalvatia.minuit.draw.Draw;
import dev.jalvatia.minuit.draw.Shapes;
import dev.jalvatia.minuit.theme.FrameStyle;
import dev.jalvatia.minuit.theme.Palette;
import dev.jalvatia.minuit.theme.Theme;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * An interaction band for a timing or precision task, such as the cast bar of a fishing game.
 *
 * <p>It draws a strip of zones on a well track with a marker sweeping it, and reports {@link #zoneAt} the zone
 * under the marker. The zones, their size, the sweep and what a hit does all belong to the game. The marker moves
 * with the widget's clock, so the motion is testable.
 *
 * <p>The zones are drawn in their assigned colour or the palette colour for their role; the marker is drawn in the
 * palette text. An optional meter ({@link #fill}) is drawn above the strip.
 */
@Incubating
public class ZoneGaugeComponent extends BaseComponent {

    /** The lowest height the strip and its optional meter fit in. */
    public static final int MIN_HEIGHT = 24;
    private static final int PAD = 4;

    /**
     * What a {@link Zone} does. {@link #MISS} is the miss area; {@link #GOOD} the near band; {@link #PERFECT} the
     * bullseye. A {@link Zone#color()} set on the zone wins over the role's colour.
     */
    public enum Role {
        /** The miss area. */
        MISS,
        /** The near band. */
        GOOD,
        /** The bullseye. */
        PERFECT
    }

    /**
     * How the marker returns. {@link #PING_PONG} bounces start → end → start; period {@code 2 * passMs}. {@link #ONE_WAY}
     * loops start → end; period {@code passMs}.
     */
    public enum Sweep {
        /** Bounces end to end. */
        PING_PONG,
        /** Loops, the marker jumping back to the start. */
        ONE_WAY
    }

    /**
     * One target zone: the {@code [start, end)} span it covers on the track (a fraction, {@code 0..1}, left to right), its
     * {@link Role} and the colour it paints.
     *
     * @param start a fraction {@code 0..1}, where the zone begins
     * @param end a fraction {@code 0..1}, where the zone ends
     * @param role what the zone does
     * @param color an ARGB the zone is painted in, or {@code 0} to take the palette colour for its {@link #role()}
     **/
    public record Zone(float start, float end, Role role, int color) {

        /** A zone painted in the palette colour for {@code role}. */
        public Zone(float start, float end, Role role) {
            this(start, end, role, 0);
        }

        /** Whether {@code position} ({@code 0..1}) lies in this zone. A later zone wins an overlap, see {@link #zoneAt}. */
        public boolean contains(float position) {
            // The span is half-open, so two zones that share a boundary never both claim it.
            return position >= start && position < end;
        }
    }

    private final BarLook look = new BarLook();
    private final List<Zone> zones = new ArrayList<>();

    private long passMs = 1500L;
    private Sweep sweep = Sweep.PING_PONG;
    private long startedAt;
    private boolean running;
    private float heldAt;
    private Consumer<Zone> onHit;
    private float fill;
    private int fillColor;

    /**
     * @param bounds the band and its reserved space; height {@code >= MIN_HEIGHT}
     * @throws IllegalArgumentException if {@code bounds.h() < }{@link #MIN_HEIGHT}
     */
    public ZoneGaugeComponent(Box bounds) {
        super(bounds);
        if (bounds.h() < MIN_HEIGHT) {
            throw new IllegalArgumentException(bounds + " is lower than " + MIN_HEIGHT);
        }
    }

    /**
     * The meter above the strip, some {@code 0..1} progress; a negative value leaves it out.
     */
    @Incubating
    public ZoneGaugeComponent fill(float fill) {
        this.fill = fill;
        return this;
    }

    /**
     * The meter's progress, see {@link #fill}.
     */
    @Incubating
    public float fill() {
        return fill;
    }

    /**
     * The fill's colour, or {@code 0} to take the palette warn.
     */
    @Incubating
    public ZoneGaugeComponent fillColor(int fillColor) {
        this.fillColor = fillColor;
        return this;
    }

    /** The fill's colour, or {@code 0} for the palette warn, see {@link #fillColor(int)}. */
    @Incubating
    public int fillColor() {
        return fillColor;
    }

    /** Sets the target zones, replacing any set before. */
    public ZoneGaugeComponent zones(List<Zone> spans) {
        zones.clear();
        zones.addAll(spans);
        return this;
    }

    /**
     * A target band of width {@code good} in the middle, its inner {@code perfect} the bullseye, with miss zones on both
     * sides. The good band is split in two spans, one each side of the bullseye.
     */
    public static List<Zone> centred(float good, float perfect) {
        // Worked example: good 0.4 and perfect 0.1 give g 0.3 and p 0.45. The spans are then [0,
        // 0.3) miss, [0.3, 0.45) good, [0.45, 0.55) perfect, [0.55, 0.7) good and [0.7, 1) miss.
        // If perfect exceeds good, both good spans have their start past their end and contain
        // nothing.
        float g = 0.5f - good / 2f;
        float p = 0.5f - perfect / 2f;
        return List.of(
                new Zone(0f, g, Role.MISS),
                new Zone(g, p, Role.GOOD),
                new Zone(p, 1f - p, Role.PERFECT),
                new Zone(1f - p, 1f - g, Role.GOOD),
                new Zone(1f - g, 1f, Role.MISS));
    }

    /** The target zones, in the order given, what {@link #zones(List)} set. */
    public List<Zone> zones() {
        // A copy, so callers cannot change the zones in place.
        return List.copyOf(zones);
    }

    /**
     * How fast the marker sweeps and how it returns; {@code passMs} is one edge to the other, at least {@code 1}.
     */
    public ZoneGaugeComponent speed(long passMs, Sweep sweep) {
        // Held at 1 or more, so position() never divides by zero.
        this.passMs = Math.max(1L, passMs);
        // A null sweep is treated as PING_PONG by position(), which only tests for ONE_WAY.
        this.sweep = sweep;
        return this;
    }

    /**
     * A callback run with the zone under the marker when a click or keyboard activation lands a hit.
     */
    public ZoneGaugeComponent onHit(Consumer<Zone> zoneHit) {
        this.onHit = zoneHit;
        return this;
    }

    /** Starts the marker sweeping from the beginning of its cycle. */
    public ZoneGaugeComponent start() {
        this.startedAt = clock().getAsLong();
        this.running = true;
        return this;
    }

    /** Stops the sweep, the marker holding where it stands. */
    public void stop() {
        // The position is read while running is still true. Clearing running first would return
        // the old heldAt.
        this.heldAt = position();
        this.running = false;
    }

    /** Whether the marker is sweeping. */
    public boolean running() {
        return running;
    }

    /** The marker's position on the track, {@code 0..1}, left to right — where it stands if stopped. */
    public float position() {
        // Before the first start() this is 0, the left end.
        return running ? position(clock().getAsLong() - startedAt, passMs, sweep) : heldAt;
    }

    /**
     * The marker position {@code 0..1} at {@code elapsedMs} into the sweep — pure, so the motion is testable without a widget.
     * A {@link Sweep#PING_PONG} rises to {@code 1} and falls back to {@code 0} per {@code 2 * passMs}; a {@link Sweep#ONE_WAY}
     * climbs to {@code 1} and jumps to {@code 0} each {@code passMs}.
     **/
    public static float position(long elapsedMs, long passMs, Sweep sweep) {
        if (sweep == Sweep.ONE_WAY) {
            // floorMod stays non-negative even if the clock reads earlier than startedAt. For
            // example, passMs 1500 at 2250 gives 750 / 1500 = 0.5. This mode never reaches 1.
            return (float) Math.floorMod(elapsedMs, passMs) / passMs;
        }
        long t = Math.floorMod(elapsedMs, 2L * passMs);
        // For example, passMs 1000 at 1250 gives 2 - 1.25 = 0.75. At exactly passMs this gives 1,
        // which the half-open contains() would miss.
        return t < passMs ? (float) t / passMs : 2f - (float) t / passMs;
    }

    /**
     * The zone whose span holds {@code position}, or {@code null} if none does. When two zones overlap, the later one wins.
     * A position at or past {@code 1} counts for a zone that reaches the end of the track.
     */
    public Zone zoneAt(float position) {
        Zone found = null;
        for (Zone zone : zones) {
            // This extra clause catches a position of 1 or more for a zone reaching the end. Every
            // match overwrites found, so the last matching zone wins.
            if (zone.contains(position) || (position >= 1f && zone.end() >= 1f && zone.start() < 1f)) {
                found = zone;
            }
        }
        return found;
    }

    /** The zone under the marker now, see {@link #zoneAt}. */
    public Zone hit() {
        return zoneAt(position());
    }

    /**
     * The ARGB a zone is painted in: its own {@link Zone#color()} if it set one, else the palette colour for its role — {@link
     * Role#MISS} the well, {@link Role#GOOD} a half mix of the well and good, {@link Role#PERFECT} good.
     */
    public int colorOf(Zone zone, Palette p) {
        return switch (zone.role()) {
            case MISS -> zone.color() != 0 ? zone.color() : p.well();
            case GOOD -> zone.color() != 0 ? zone.color() : Shapes.mix(p.well(), p.good(), 0.5f);
            case PERFECT -> zone.color() != 0 ? zone.color() : p.good();
        };
    }

    @Override
    protected void render(Draw d, Theme theme, int mx, int my, boolean hovered) {
        Palette p = theme.palette();
        FrameStyle frame = theme.frame();
        frame.panel(d, p, x, y, w, h);
        int left = x + PAD;
        int inner = w - PAD * 2;
        int top = y + PAD;

        // The meter, unless the fill is negative, in the fill colour or the palette warn.
        if (fill >= 0) {
            Palette bp = look.palette(p);
            // The meter is 5 high, and top moves by 6 to leave a 1 gap above the strip.
            frame.bar(d, bp, left, top, inner, 5, look.reach(fill), fillColor != 0 ? fillColor : p.warn());
            look.paint(d, bp, left, top, inner, 5, 0, 1, left, top);
            top += 6;
        }

        // The strip: a well with an edge, every zone painted inside it.
        int stripTop = top + 3;
        // At MIN_HEIGHT with a meter, the strip runs from y + 13 to y + 17. The bottom triangle
        // ends 4 above the band's bottom.
        int stripBottom = y + h - PAD - 3;
        d.fill(left, stripTop, left + inner, stripBottom, p.wellEdge());
        int zx = left + 1;
        int zw = inner - 2;
        d.fill(zx, stripTop + 1, zx + zw, stripBottom - 1, p.well());
        for (Zone zone : zones) {
            // Spans are clipped to the track. For example, zw 100 and a zone 0.3..0.45 give
            // columns zx + 30 to zx + 45. Empty or inverted spans are skipped.
            int a = zx + Math.round(Math.max(0f, zone.start()) * zw);
            int b = zx + Math.round(Math.min(1f, zone.end()) * zw);
            if (b > a) {
                d.fill(a, stripTop + 1, b, stripBottom - 1, colorOf(zone, p));
            }
        }

        // The marker, a 1px column with a triangle at each end, in the palette text.
        int cx = zx + Math.min(zw - 1, Math.round(position() * (zw - 1)));
        int mark = p.text();
        d.fill(cx, stripTop, cx + 1, stripBottom, mark);
        // The rows are 5, 3 and 1 wide. The top triangle points down, its tip just above the
        // column. The bottom one points up, its tip just below the column.
        for (int row = 0; row < 3; row++) {
            int half = 2 - row;
            d.fill(cx - half, stripTop - 3 + row, cx + half + 1, stripTop - 2 + row, mark);
            d.fill(cx - half, stripBottom + 2 - row, cx + half + 1, stripBottom + 3 - row, mark);
        }
    }

    /**
     * Runs {@link #onHit} with the zone under the marker when a left click lands on the band; other clicks pass through.
     * With no {@link #onHit} or an inactive band the click is not consumed.
     */
    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // Only button 0, the left button, triggers a hit.
        if (active() && button == 0 && isOver(mx, my)) {
            return activate();
        }
        return false;
    }

    /** The band takes keyboard focus only when it has an {@link #onHit} callback. */
    @Override
    protected boolean navigable() {
        // Without a callback the band is skipped by focus navigation.
        return onHit != null;
    }

    /** The hit, the zone under the marker at the moment it lands. */
    @Override
    protected boolean activate() {
        // Checked again here because keyboard activation does not pass through mouseClicked.
        if (onHit == null || !active()) {
            return false;
        }
        click();
        // The zone is read at this instant. It is null where no zone covers the marker, so the
        // callback must accept null.
        onHit.accept(hit());
        return true;
    }

    // ---------------------------------------------------------------- the meter's look

    /**
     * Marks {@code from}..{@code to} of the meter as locked.
     *
     * @param from the locked span's start
     * @param to the locked span's end
     * @return this band, for chaining
     **/
    @Incubating
    public ZoneGaugeComponent locked(float from, float to) {
        look.locked(from, to);
        return this;
    }

    /** The locked span's pattern. */
    @Incubating
    public ZoneGaugeComponent lockedPattern(FillPattern pattern) {
        look.pattern(pattern);
        return this;
    }

    /** The locked span's ARGB ink. */
    @Incubating
    public ZoneGaugeComponent lockedInk(int ink) {
        look.lockInk = ink;
        return this;
    }

    /** The meter's empty track as an explicit ARGB. */
    @Incubating
    public ZoneGaugeComponent trackColor(int argb) {
        look.trackColor = argb;
        return this;
    }

    /**
     * Shades the meter's track by {@code amount}.
     *
     * @see #trackColor(int)
     */
    @Incubating
    public ZoneGaugeComponent trackShade(float amount) {
        look.shade(amount);
        return this;
    }
}
