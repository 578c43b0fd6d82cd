package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.Box;
import dev.jalvatia.minuit.Incubating;
import dev.jalvatia.minuit.InputKey;
import dev.jalvatia.minuit.Words;
import dev.jalvatia.minuit.draw.AsyncImage;
import dev.jalvatia.minuit.draw.Draw;
import dev.jalvatia.minuit.draw.IconArt;
import dev.jalvatia.minuit.draw.ItemView;
import dev.jalvatia.minuit.draw.Shapes;
import dev.jalvatia.minuit.draw.TextMeasure;
import dev.jalvatia.minuit.internal.Redraw;
import dev.jalvatia.minuit.theme.Palette;
import dev.jalvatia.minuit.theme.SeriesPalette;
import dev.jalvatia.minuit.theme.Theme;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * A spinning prize wheel of weighted segments. The hub is the spin button.
 *
 * <p>The disc is drawn as a list of solid colour runs, rebuilt only when the
 * layout or the drawn turn changes, at the smallest odd cell size that keeps
 * the run count within budget.
 *
 * <p>{@link #spin(int, long)} is deterministic: the same landing and seed
 * always stop at the same position, and an in-flight spin can be saved with
 * {@link #state()} and resumed with {@link #restore(Spin)}.
 *
 * <p>In fullscreen mode the wheel is a modal that dims its panel and is only
 * visible while open.
 */
public class WheelComponent extends BaseComponent {

    /** Run budget for one disc build. */
    private static final int MAX_RECTS = 700;
    /** Default spin length. */
    public static final long DEFAULT_DURATION = 4_200L;
    private static final int MAX_CELL = 8;
    private static final int MIN_TURNS = 4;
    private static final int EXTRA_TURNS = 3;
    private static final float MAX_ICON_SCALE = 4f;
    private static final int TEXT_H = 8;
    private static final int DIM_ALPHA = 0xB0;
    private static final float LIT_MIX = 0.25f;
    private static final long WON_BLINK = 150L;
    private static final int WON_BLINKS = 6;
    private static final long TICK_GAP_MS = 35L;

    /** A content renderer: the bounding box and whether it should paint active. */
    @FunctionalInterface
    public interface Content {
        void draw(Draw d, Theme theme, Segment seg, int x, int y, int side, boolean active);
    }

    /**
     * A spin: the index it lands on, the seed that fixed the exact stopping
     * point, when and from where it started, and the duration in effect.
     * Fully determines the motion via {@link WheelComponent#endFor}.
     */
    public record Spin(int landing, long seed, long start, double from, long duration, boolean landed) {}

    /** One wedge. */
    public static final class Segment {
        private final String label;
        private double weight = 1;
        private int color;
        private boolean custom;
        private IconArt icon;
        private AsyncImage image;
        private Content content;
        private Object data;

        int index;
        /**
         * Bounds in turns, from 0 to 1, set by refresh.
         */
        double from;
        double to;
        /** Distance from the centre the content is placed at. */
        double contentR;
        String shown = "";
        int shownW;
        /** Resting-label cache for the current rotation. */
        String restShown = "";
        int restW;
        int restX;
        int restY;
        /** Icon scale the content is laid out for, and its square side. */
        float iconScale;
        int iconSide;
        /** Glyph colour over this wedge's fill. */
        int ink;
        /** Image width the layout was made for; {@code -1} without an image. */
        int laidImageW = -1;

        public Segment(String label) {
            this.label = label == null ? "" : label;
        }

        public Segment weight(double w) {
            // NaN, infinite, zero or negative weights become 0. Such a wedge stays listed but
            // takes no turn and can never be picked or landed on.
            this.weight = Double.isFinite(w) && w > 0 ? w : 0;
            return this;
        }

        public Segment color(int argb) {
            // Alpha is forced opaque.
            this.color = argb | 0xFF000000;
            this.custom = true;
            return this;
        }

        public Segment item(ItemView view) {
            this.icon = view;
            return this;
        }

        public Segment item(String registryId) {
            return item(ItemView.of(registryId));
        }

        public Segment icon(IconArt art) {
            this.icon = art;
            return this;
        }

        public Segment image(AsyncImage image) {
            this.image = image;
            return this;
        }

        /** Custom content, independent of any icon. */
        public Segment content(Content content) {
            this.content = content;
            return this;
        }

        public Segment data(Object data) {
            this.data = data;
            return this;
        }

        public String label() { return label; }
        public double weight() { return weight; }
        public IconArt icon() { return icon; }
        public AsyncImage image() { return image; }
        public Object data() { return data; }
        public int index() { return index; }

        boolean hasIcon() {
            return icon != null || image != null || content != null;
        }
    }

    private final List<Segment> segments = new ArrayList<>();
    private final List<Segment> view = Collections.unmodifiableList(this.segments);

    private String hubText;
    private boolean hubButton = true;
    private String emptyText;
    private Words words;
    private String title = "";
    private long duration = DEFAULT_DURATION;
    private long delay;
    private boolean muted;
    private Consumer<Segment> onLand;
    private Runnable onSpinRequest;
    private Supplier<Random> randomSource = Random::new;
    private Runnable onClose;
    private boolean fullscreen;
    private boolean open;
    private long closeOnLand = -1;
    private PanelComponent host;
    private BaseComponent focusBefore;
    private SeriesPalette seriesPalette = SeriesPalette.THEME;

    private Spin spin;
    private double end;
    private double rotation;
    private double drawn;
    private boolean landed;
    private boolean fired = true;
    private long landedAt;
    private int result = -1;
    private boolean quietLand;
    private boolean[] wonMask;
    private int tickAt = -1;
    private long tickTime;

    private boolean dirty = true;
    private int laidX = Integer.MIN_VALUE;
    private int laidY;
    private int laidW;
    private int laidH;
    private int laidGs;
    private double total;
    private int live;
    private int cx;
    private int cy;
    private int radius;
    private int hubR;
    private int pointerH;
    private int fullCount;
    private String hubShown = "";
    private String fitEmpty = "";
    private String titleShown = "";
    private int[] rx0 = new int[256];
    private int[] ry0 = new int[256];
    private int[] rx1 = new int[256];
    private int[] ry1 = new int[256];
    private int[] rc = new int[256];
    private int runs;
    /** Last build key: a turn plus the geometry cell it was built on. */
    private double builtRot = Double.NaN;
    private int builtCell;
    private boolean builtSeps;
    private int builtVersion = -1;
    private int version;
    private int cell = 1;
    private int cellKnown;
    /** {@link #version} the cell size was measured for. */
    private int cellsFor = -1;
    private int lastRects;
    private double[] gl = new double[64];
    private double[] gr = new double[64];
    private int[] colours = new int[2];
    private int lit = -1;
    public WheelComponent(Box box) {
        super(box);
    }

    @Incubating
    public WheelComponent seriesPalette(SeriesPalette palette) {
        this.seriesPalette = Objects.requireNonNull(palette, "seriesPalette");
        this.dirty = true;
        return this;
    }

    public WheelComponent add(Segment segment) {
        this.segments.add(Objects.requireNonNull(segment, "segment"));
        return changed();
    }

    public WheelComponent add(String label) {
        return add(new Segment(label));
    }

    public WheelComponent segments(List<Segment> all) {
        all.forEach(s -> Objects.requireNonNull(s, "segment"));
        this.segments.clear();
        this.segments.addAll(all);
        return changed();
    }

    public WheelComponent clear() {
        this.segments.clear();
        return changed();
    }

    public List<Segment> segments() {
        return this.view;
    }

    /**
     * Declare that a segment changed (its weight most importantly). A spin
     * still in flight is cancelled, and a result that no longer exists is
     * cleared.
     */
    public WheelComponent changed() {
        this.dirty = true;
        this.version++;
        // An in-flight spin is dropped because its end was computed from the old wedge bounds. A
        // landed spin is kept.
        if (this.spin != null && !this.landed) {
            this.spin = null;
            this.landed = false;
        }
        // Clears a result whose segment was removed.
        if (this.result >= this.segments.size()) {
            this.result = -1;
        }
        return this;
    }

    public WheelComponent hubText(String text) {
        this.hubText = text == null ? "" : text;
        this.dirty = true;
        return this;
    }

    public WheelComponent hubButton(boolean enabled) {
        this.hubButton = enabled;
        return this;
    }

    @Override
    void words(Words words) {
        this.words = words;
        this.dirty = true;
    }

    public WheelComponent emptyText(String text) {
        this.emptyText = text == null ? "" : text;
        this.dirty = true;
        return this;
    }

    public WheelComponent title(String text) {
        this.title = text == null ? "" : text;
        this.dirty = true;
        return this;
    }

    public WheelComponent duration(long ms) {
        // At least 1 ms, so update never divides by a zero duration.
        this.duration = Math.max(1, ms);
        return this;
    }

    /** Delay before a requested spin's motion starts. */
    public WheelComponent delay(long ms) {
        this.delay = Math.max(0, ms);
        return this;
    }

    public WheelComponent randomSource(Supplier<Random> source) {
        this.randomSource = Objects.requireNonNull(source);
        return this;
    }

    public WheelComponent muted(boolean muted) {
        this.muted = muted;
        return this;
    }

    public WheelComponent onLand(Consumer<Segment> listener) {
        this.onLand = listener;
        return this;
    }

    /**
     * Override the request-to-spin policy: when set, {@link #requestSpin()}
     * runs this instead of spinning locally, for a host that spins
     * authoritatively. A local spin is the default.
     */
    public WheelComponent onSpinRequest(Runnable request) {
        this.onSpinRequest = request;
        return this;
    }

    @Override
    public WheelComponent active(boolean enabled) {
        super.active(enabled);
        return this;
    }

    @Override
    public WheelComponent tooltip(String... lines) {
        super.tooltip(lines);
        return this;
    }

    // -- modal fullscreen ---------------------------------------------------

    /**
     * Fill the host panel with a dimmed backdrop and centred disc. Fullscreen
     * while closed is hidden.
     */
    public WheelComponent fullscreen(boolean on) {
        this.fullscreen = on;
        visible(!on || this.open);
        this.dirty = true;
        return this;
    }

    /** After landing, close the modal automatically after this many ms; negative disables. */
    public WheelComponent closeOnLand(long ms) {
        this.closeOnLand = ms;
        return this;
    }

    public WheelComponent onClose(Runnable listener) {
        this.onClose = listener;
        return this;
    }

    /** Open in overlay mode; claims keyboard focus from the host until closed. */
    public void open(PanelComponent host) {
        // Focus is recorded only on the first open, so reopening cannot overwrite it with the
        // wheel itself.
        if (!this.open) {
            BaseComponent current = host.focus();
            this.focusBefore = current == this ? null : current;
        }
        host.closeOverlay();
        this.host = host;
        this.open = true;
        visible(true);
        host.focus(this);
    }

    public void close() {
        if (!this.open) {
            return;
        }
        this.open = false;
        visible(!this.fullscreen);
        if (this.host != null) {
            // Focus goes back to what it was before, even when that was null.
            this.host.focus(this.focusBefore);
        }
        this.focusBefore = null;
        if (this.onClose != null) {
            this.onClose.run();
        }
    }

    public boolean isOpen() {
        return this.open;
    }

    // -- spinning -----------------------------------------------------------

    /**
     * Spin so the given segment stops under the pointer. The seed only
     * decides how many whole turns and where within the segment it stops.
     * Ignored while spinning or for a segment without weight.
     */
    public WheelComponent spin(int segment, long seed) {
        refresh();
        // refresh comes first so the index and weight checks see the current layout.
        if (spinning() || segment < 0 || segment >= this.segments.size() || this.segments.get(segment).weight <= 0) {
            return this;
        }
        start(new Spin(segment, seed, clock().getAsLong() + this.delay, this.rotation, this.duration, false));
        return this;
    }

    /** Spin to the given segment with a seed from the configured {@link #randomSource}. */
    public WheelComponent spin(int segment) {
        return spin(segment, this.randomSource.get().nextLong());
    }

    /**
     * pick uses one nextDouble and the seed the next nextLong, so one Random stream fixes both.
     */
    public WheelComponent spin(Random random) {
        int landing = pick(random);
        return landing < 0 ? this : spin(landing, random.nextLong());
    }

    /**
     * Pick a segment by weight — the default random policy, pure and
     * deterministic for a given random stream. {@code -1} when nothing can
     * win.
     */
    public int pick(Random random) {
        refresh();
        if (this.total <= 0) {
            return -1;
        }
        // Example: weights 1 and 3 with a draw of 0.5 give at = 2. After 1 it is 1, after 3 it is
        // -2, so index 1.
        double at = random.nextDouble() * this.total;
        for (int i = 0; i < this.segments.size(); i++) {
            at -= this.segments.get(i).weight;
            // The weight test keeps a zero-weight wedge from winning.
            if (at < 0 && this.segments.get(i).weight > 0) {
                return i;
            }
        }
        // Rounding can leave at just above zero after all weights; the last live wedge then wins.
        for (int i = this.segments.size() - 1; i >= 0; i--) {
            if (this.segments.get(i).weight > 0) {
                return i;
            }
        }
        return -1;
    }

    /** The current spin, or {@code null}; persist it to resume a spin exactly. */
    public Spin state() {
        // landed is read from the live field; a Spin is recorded at start with landed false.
        return this.spin == null ? null
                : new Spin(this.spin.landing(), this.spin.seed(), this.spin.start(), this.spin.from(), this.spin.duration(), this.landed);
    }

    /**
     * Resume a previously saved spin. The rotation is a pure function of
     * time, so resuming mid-flight reproduces the same position the motion
     * would have had. A landed state is restored at rest, without the
     * landing effects.
     */
    public WheelComponent restore(Spin state) {
        refresh();
        if (state == null || state.landing() < 0 || state.landing() >= this.segments.size()) {
            return this;
        }
        start(state);
        // start resets everything first, then the landed state is laid over it. quietLand stops
        // the blink and fired suppresses sound and onLand.
        if (state.landed()) {
            this.rotation = this.end;
            this.landed = true;
            this.fired = true;
            this.result = state.landing();
            this.landedAt = clock().getAsLong();
            this.quietLand = true;
        }
        return this;
    }

    private void start(Spin s) {
        this.spin = s;
        this.end = endFor(s.landing(), s.seed(), s.from());
        this.rotation = s.from();
        this.landed = false;
        this.fired = false;
        this.quietLand = false;
        this.result = -1;
        this.tickAt = pointed();
    }

    /**
     * The absolute turn the spin comes to rest at: the seed picks the extra
     * turns and the position inside the wedge from a private generator.
     */
    private double endFor(int landing, long seed, double from) {
        // The generator is seeded only by the spin's seed, and its draws must stay in this order
        // (nextInt, then nextDouble). A saved Spin recomputes the same end only because
        // java.util.Random's sequence is fixed for a seed; reordering the draws moves every saved
        // spin.
        Random r = new Random(seed);
        // nextInt(3) gives 0 to 2, so a spin travels 4 to 6 whole turns plus the remainder.
        int turns = MIN_TURNS + r.nextInt(EXTRA_TURNS);
        // The stop falls between 18% and 82% of the wedge, so never on a seam.
        double f = 0.18 + 0.64 * r.nextDouble();
        Segment s = this.segments.get(landing);
        double at = s.from + f * (s.to - s.from);
        // The pointer sits at turn 0, so the wheel must stop at a turn
        // congruent to -at; take the forward distance to it from `from`.
        double base = -at - from;
        // Example: a wedge 0.25..0.5 with f = 0.5 gives at = 0.375. With from = 0.1, base = -0.475
        // wraps to 0.525, and with 4 turns the end is 4.625. Then -4.625 wraps to 0.375, the
        // chosen point, under the pointer.
        base -= Math.floor(base);
        return from + turns + base;
    }

    /** Quartic ease-out: fast release, long settle. */
    private static double ease(double u) {
        // Example: halfway through the time (u = 0.5) the wheel has covered 1 - 0.5^4 = 93.75% of
        // its distance.
        double v = 1 - u;
        return 1 - v * v * v * v;
    }

    /** Advances the spin from the clock, fires the landing once, and auto-closes the modal. */
    private void update() {
        long now = Redraw.quietClock();
        if (this.spin != null && !this.landed) {
            // Reduced motion lands at once, still through the landing branch below, so sound and
            // onLand still fire.
            if (reducedMotion() || now >= this.spin.start() + this.spin.duration()) {
                this.rotation = this.end;
                this.landed = true;
                this.landedAt = now;
                this.result = this.spin.landing();
            } else if (now > this.spin.start()) {
                double u = (double) (now - this.spin.start()) / this.spin.duration();
                double distance = this.end - this.spin.from();
                this.rotation = this.spin.from() + distance * ease(u);
                double v = 1 - u;
                int at = pointed();
                // tickAt advances even when the sound is muted or rate-limited, so a skipped tick
                // is never replayed.
                if (at != this.tickAt) {
                    this.tickAt = at;
                    if (!this.muted && sound() != null && now - this.tickTime >= TICK_GAP_MS) {
                        this.tickTime = now;
                        // Full volume while v >= 2/3, that is the first third of the time, then
                        // fading to 0.
                        sound().tick((float) Math.min(1, v * 1.5));
                    }
                }
            }
        }
        // fired makes the landing effects happen once per spin. restore sets it, so a restored
        // landed spin stays silent.
        if (this.landed && !this.fired) {
            this.fired = true;
            if (!this.muted && sound() != null) {
                sound().land();
            }
            if (this.onLand != null && this.result >= 0 && this.result < this.segments.size()) {
                this.onLand.accept(this.segments.get(this.result));
            }
        }
        // The modal closes closeOnLand ms after landing, and only when the landing is not before
        // the spin's start.
        if (this.fullscreen && this.open && this.landed && this.closeOnLand >= 0
                && this.spin != null && now >= this.landedAt + this.closeOnLand && this.landedAt >= this.spin.start()) {
            close();
        }
        // Frames are requested while the wheel moves or an auto-close is pending, since update
        // runs only from render and tick.
        if ((this.spin != null && !this.landed) || (this.fullscreen && this.open && this.landed && this.closeOnLand >= 0)) {
            Redraw.ask();
        }
    }

    public boolean spinning() {
        return this.spin != null && !this.landed;
    }

    public boolean landed() {
        return this.landed;
    }

    /** The landed segment, or {@code -1} before a landing. */
    public int result() {
        return this.result;
    }

    /** The current absolute turn angle. */
    double rotation() {
        return this.rotation;
    }

    /** The segment currently under the pointer, or {@code -1}. */
    int pointed() {
        refresh();
        // The wheel is turned by rotation and the pointer sits at turn 0, so the wheel-frame turn
        // under it is -rotation wrapped into [0, 1).
        double w = -this.rotation;
        return segmentAtTurn(w - Math.floor(w));
    }

    int rectCount() {
        return this.lastRects;
    }

    /** Screen pixels per geometry cell of the last build. */
    int cellSize() {
        return this.cell;
    }

    /** The disc's box. */
    Box wheelBox() {
        refresh();
        // An odd side: the centre pixel plus radius each way.
        return new Box("wheel", this.cx - this.radius, this.cy - this.radius, 2 * this.radius + 1, 2 * this.radius + 1);
    }

    Box hubBox() {
        refresh();
        return new Box("hub", this.cx - this.hubR, this.cy - this.hubR, 2 * this.hubR + 1, 2 * this.hubR + 1);
    }

    /** The label a segment currently shows; icon segments show none while spinning. */
    String labelShown(int index) {
        refresh();
        Segment s = this.segments.get(index);
        if (spinning()) {
            return s.iconSide > 0 ? "" : s.shown;
        }
        restLabels();
        return s.restShown.isEmpty() && s.iconSide <= 0 ? s.shown : s.restShown;
    }

    float iconScale(int index) {
        return this.segments.get(index).iconScale;
    }

    int iconSide(int index) {
        return this.segments.get(index).iconSide;
    }

    /** A segment's content centre in screen pixels. */
    int[] contentAt(int index) {
        refresh();
        Segment s = this.segments.get(index);
        double a = Math.TAU * ((s.from + s.to) / 2 + this.rotation);
        // floor(x + 0.5) rounds half up. This follows rotation, while drawContent follows the
        // snapped drawn turn.
        return new int[] {
                (int) Math.floor(this.cx + 0.5 + Math.sin(a) * s.contentR),
                (int) Math.floor(this.cy + 0.5 - Math.cos(a) * s.contentR)};
    }

    // -- geometry -----------------------------------------------------------

    private int rim() {
        // Example: r = 56 gives a rim of 2 px.
        return Math.max(1, Math.round(this.radius / 28f));
    }

    private int innerR() {
        return this.radius - Math.max(this.cell, rim());
    }

    private int hubOut() {
        // The ring between hub and wedges is at least 1 px, about radius / 40.
        return this.hubR + Math.max(1, Math.round(this.radius / 40f));
    }

    private void refresh() {
        int gs = Math.max(1, this.laidGs);
        // Layout is redone only when marked dirty or when the box moved or resized. render marks
        // it dirty when the pixel scale changes.
        if (!this.dirty && this.laidX == this.x && this.laidY == this.y && this.laidW == this.w && this.laidH == this.h) {
            return;
        }
        this.dirty = false;
        this.laidX = this.x;
        this.laidY = this.y;
        this.laidW = this.w;
        this.laidH = this.h;

        this.total = 0;
        this.live = 0;
        for (int i = 0; i < this.segments.size(); i++) {
            Segment s = this.segments.get(i);
            // index is reassigned on every layout because the list can be replaced or cleared.
            s.index = i;
            this.total += s.weight;
            if (s.weight > 0) {
                this.live++;
            }
        }
        double at = 0;
        for (Segment s : this.segments) {
            s.from = at;
            // Bounds are fractions of a turn in [0, 1]. A zero-weight wedge gets from == to and no
            // area; with total 0 every bound is 0.
            at += this.total <= 0 ? 0 : s.weight / this.total;
            s.to = at;
        }
        // Float error must not leave a gap at the end: the last segment with
        // weight owns turn 1 exactly.
        for (int i = this.segments.size() - 1; i >= 0; i--) {
            if (this.segments.get(i).weight > 0) {
                this.segments.get(i).to = 1;
                break;
            }
        }

        Draw measure = TextMeasure.draw();
        int top = this.y;
        int room = this.h;
        this.titleShown = "";
        if (this.fullscreen) {
            if (!this.title.isEmpty()) {
                this.titleShown = measure.ellipsize(this.title, Math.max(0, this.w / 2 - 8));
                top += 26;
                room -= 26;
            }
            room -= 20; // headroom for the landed label under the disc
            this.radius = Math.max(0, Math.min(this.w - 16, room - 8) / 2);
            this.pointerH = pointer(this.radius);
            // The pointer overhangs the disc, so the box must hold it too.
            int above = this.pointerH * 2 / 5;
            // The radius is recomputed with the pointer overhang taken off, then the pointer is
            // resized for the smaller disc.
            this.radius = Math.max(0, Math.min(this.w - 16, room - 8 - above) / 2);
            this.pointerH = pointer(this.radius);
            above = this.pointerH * 2 / 5;
            this.cx = this.x + this.w / 2;
            // Centres the disc plus its overhang vertically in the room left.
            this.cy = top + (room - (2 * this.radius + above)) / 2 + above + this.radius;
        } else {
            int side = Math.min(this.w, this.h);
            this.radius = Math.max(0, side / 2 - 1);
            this.pointerH = pointer(this.radius);
            int above = this.pointerH * 2 / 5;
            this.radius = Math.max(0, Math.min((this.w - 2) / 2, (this.h - above - 1) / 2));
            this.pointerH = pointer(this.radius);
            above = this.pointerH * 2 / 5;
            this.cx = this.x + this.w / 2;
            this.cy = this.y + (this.h - (2 * this.radius + above)) / 2 + above + this.radius;
        }

        // A hub-size hint from the wedge count: 20 live wedges give 7 px.
        int many = (int) Math.round(this.live * 2.2 / Math.TAU);
        // No hub below radius 10. Otherwise it is at least 5 px and 22% of the radius, and up to
        // 40% when many wedges ask for it.
        this.hubR = this.radius < 10 ? 0
                : Math.max(5, Math.max(Math.round(this.radius * 0.22f), Math.min(Math.round(this.radius * 0.40f), many)));
        String wanted = text(this.hubText, this.words, "minuit.wheel.spin", "Spin");
        if (this.hubR > 0 && !wanted.isEmpty()) {
            // The hub grows to hold its label, up to 40% of the radius.
            double half = (measure.width(wanted) + 3) / 2.0;
            // The hub radius whose chord 5 px from the centre holds the label plus 3 px. Width 21
            // gives half 12 and sqrt(144 + 25) = 13.
            int holds = (int) Math.ceil(Math.sqrt(half * half + 25));
            this.hubR = Math.max(this.hubR, Math.min(Math.round(this.radius * 0.40f), holds));
        }
        this.hubShown = "";
        if (this.hubR > 0 && !wanted.isEmpty()) {
            // Inverse of the above: the chord width 5 px off centre, less 2. hubR 13 gives 2 *
            // sqrt(144) - 2 = 22.
            int fit = (int) Math.floor(2 * Math.sqrt(Math.max(0, this.hubR * this.hubR - 25))) - 2;
            String cut = measure.ellipsize(wanted, fit);
            this.hubShown = cut.equals(wanted) || cut.length() >= 4 ? cut : ""; // elide rather than print a bare ellipsis
        }
        this.fitEmpty = measure.ellipsize(
                text(this.emptyText, this.words, "minuit.wheel.empty", "No segments"),
                Math.max(0, 2 * this.radius - 6));

        // Bumping version invalidates the cached cell size, the last disc build and the resting
        // labels.
        this.version++;
        this.cell = 1;
        this.fullCount = estimate();
        contentLayout(gs);
    }

    /** Pointer height for a disc radius; none on very small discs. */
    private static int pointer(int r) {
        // Example: r = 40 gives round(5) + 1 = 6, inside the 3..11 clamp.
        return r < 6 ? 0 : Math.max(3, Math.min(11, Math.round(r / 8f) + 1));
    }

    /** Rough run count of a build at cell size 1: rows, seam crossings, pointer and frame. */
    private int estimate() {
        int ri = this.radius - rim();
        int crossings = this.live > 1 ? this.live * Math.max(0, ri - hubOut()) : 0;
        return 2 * (2 * this.radius) + crossings + 2 * this.pointerH + 4;
    }

    /** Places every segment's icon and label for the current geometry. */
    private void contentLayout(int gs) {
        Draw measure = TextMeasure.draw();
        // Memo keys hold only the arc and block size, so entries are valid only while fitRi, fitHo
        // and fitMargin keep the values set here.
        this.fitMemo.clear();
        // Half a pixel inside the rim and outside the hub ring.
        this.fitRi = this.radius - rim() - 0.5;
        this.fitHo = this.hubR > 0 ? hubOut() + 0.5 : 0;
        // The seam margin grows with the disc and is at least 1.5 px. A lone wedge has no seams.
        this.fitMargin = this.live > 1 ? Math.max(1, this.radius / 100.0) + 0.5 : 0;
        for (Segment s : this.segments) {
            // Recorded so render can spot a later change in image width and relayout.
            s.laidImageW = s.image == null ? -1 : s.image.width();
            s.contentR = 0;
            set(s, 0, 0, "");
            if (s.weight > 0 && this.fitRi > this.fitHo) {
                // Half the wedge's angle, in radians.
                this.fitArc = Math.PI * (s.to - s.from);
                fitContent(s, measure, gs);
            }
        }
    }

    // Fitting state shared by the placement helpers: the usable ring, the
    // seam margin and the half-arc of the wedge being fitted.
    private final Map<String, Double> fitMemo = new HashMap<>();
    private double fitRi;
    private double fitHo;
    private double fitMargin;
    private double fitArc;

    private int nativeSide(Segment s) {
        if (s.image != null) {
            // Unknown until the image is ready: assume 16 and refit once its
            // size changes (see laidImageW).
            return s.image.state() == AsyncImage.State.READY
                    ? Math.max(1, Math.max(s.image.width(), s.image.height())) : 16;
        }
        if (s.icon != null) {
            return Math.max(1, Math.max(s.icon.width(), s.icon.height()));
        }
        return 16;
    }

    /**
     * The radius at which a bw x bh block fits inside the wedge: the middle of
     * the first run of fitting radii among 25 samples, or {@code -1}. Memoised
     * per wedge arc and block size.
     */
    private double place(int bw, int bh) {
        String key = fitArc + "|" + bw + "|" + bh;
        Double memo = this.fitMemo.get(key);
        if (memo != null) {
            return memo;
        }
        double found = -1;
        // A single wedge with no hub may centre its content on the disc centre.
        if (this.live == 1 && this.fitHo <= 0) {
            found = blockFits(bw, bh, 0) ? 0 : -1;
        } else {
            int first = -1;
            int last = -1;
            // Samples 25 radii from the hub ring to the rim and keeps the first contiguous run
            // that fits.
            for (int k = 0; k <= 24; k++) {
                double r = this.fitHo + (this.fitRi - this.fitHo) * k / 24.0;
                if (blockFits(bw, bh, r)) {
                    if (first < 0) {
                        first = k;
                    }
                    last = k;
                } else if (first >= 0) {
                    break;
                }
            }
            if (first >= 0) {
                // The middle of that run. Fits at samples 10 to 14 give (10 + 14) / 48 = 0.5, the
                // ring midpoint.
                found = this.fitHo + (this.fitRi - this.fitHo) * (first + last) / 48.0;
            }
        }
        this.fitMemo.put(key, found);
        return found;
    }

    /**
     * Whether a block centred at radius {@code r} fits a wedge of the current
     * arc at every one of 16 orientations: its corner and edge points must lie
     * within the ring and keep the seam margin from the wedge's sides.
     */
    private boolean blockFits(double bw, double bh, double r) {
        double hw = bw / 2;
        double hh = bh / 2;
        for (int k = 0; k < 16; k++) {
            // Orientations are sampled at half steps because the wedge can stop anywhere. The
            // wedge's centre line lies at phi.
            double phi = Math.TAU * (k + 0.5) / 16.0;
            double px = Math.sin(phi) * r;
            double py = -Math.cos(phi) * r;
            // Tests the four corners and four edge midpoints; the block's centre is skipped.
            for (int i = -1; i <= 1; i++) {
                for (int j = -1; j <= 1; j++) {
                    if (i == 0 && j == 0) {
                        continue;
                    }
                    double qx = px + i * hw;
                    double qy = py + j * hh;
                    double d2 = qx * qx + qy * qy;
                    if (d2 > this.fitRi * this.fitRi || d2 < this.fitHo * this.fitHo) {
                        return false;
                    }
                    // A wedge that fills the whole disc has no sides to test.
                    if (this.live > 1 && this.fitArc < Math.PI) {
                        double delta = gap(Math.atan2(qx, -qy) - phi);
                        double left = this.fitArc - delta;
                        // The point must lie within the half-arc. When it is less than a quarter
                        // turn from the seam, it must also keep fitMargin from it, measured
                        // perpendicular as distance * sin(left).
                        if (left < 0 || (left < Math.PI / 2 && Math.sqrt(d2) * Math.sin(left) < this.fitMargin)) {
                            return false;
                        }
                    }
                }
            }
        }
        return true;
    }

    private static double gap(double a) {
        double full = Math.TAU;
        // Folds the angle into [0, π]. Example: a = 5.5 gives 5.5 - 2π ≈ -0.78, so 0.78.
        return Math.abs(a - full * Math.floor(a / full + 0.5));
    }

    /** The widest label that still fits with a side x side icon above it; {@code -1} if none. */
    private int widestLabel(int full, int side) {
        int lo = 0;
        int hi = full;
        int best = -1;
        // The binary search assumes that a wider block never fits where a narrower one failed.
        while (lo <= hi) {
            int mid = (lo + hi) >>> 1;
            // The block is as wide as the wider of icon and label, with the label stacked under a
            // 1 px gap. Without an icon it is just the label height.
            if (place(Math.max(side, mid), side + (side > 0 ? 1 : 0) + TEXT_H) >= 0) {
                best = mid;
                lo = mid + 1;
            } else {
                hi = mid - 1;
            }
        }
        return best;
    }

    private void fitContent(Segment s, Draw measure, int gs) {
        int full = TextMeasure.width(s.label);
        if (!s.hasIcon()) {
            fitLabelOnly(s, measure, full);
            return;
        }
        int nat = nativeSide(s);
        // Built-in icons and images step the scale by 1 / gs so they land on whole device pixels.
        // Custom content steps by 1 / nat so its side shrinks one pixel at a time.
        boolean crisp = s.content == null;
        float step = crisp ? 1f / gs : 1f / nat;
        float alone = 0;
        double aloneR = -1;
        // The search starts at 4x and stops below an 8 px side. Example: nat 16 and gs 2 try 4,
        // 3.5, and so on down to 0.5 (side 8).
        for (float sc = top(nat, gs, crisp); sc * nat >= 8f - 1e-4f; sc -= step) {
            int side = Math.round(nat * sc);
            double r = place(side, side);
            if (r >= 0) {
                alone = sc;
                aloneR = r;
                break;
            }
        }
        if (alone <= 0) {
            // No icon size fits: fall back to the label alone.
            fitLabelOnly(s, measure, full);
            return;
        }
        if (full > 0) {
            // Shrink the icon while that lets a readable label fit beside it.
            // If none does, keep the largest icon.
            for (float sc = alone; sc >= 1f - 1e-4f; sc -= step) {
                int side = Math.round(nat * sc);
                int room = widestLabel(full, side);
                if (room > 0 && !shorten(measure, s.label, room).isEmpty()) {
                    alone = sc;
                    aloneR = place(side, side);
                    break;
                }
            }
        }
        s.contentR = aloneR;
        set(s, alone, Math.round(nat * alone), "");
    }

    /** A label with no icon: the full name, else the widest shortening that places, else nothing. */
    private void fitLabelOnly(Segment s, Draw measure, int full) {
        if (s.label.isEmpty()) {
            return;
        }
        double r = place(full, TEXT_H);
        if (r >= 0) {
            s.contentR = r;
            set(s, 0, 0, s.label);
            return;
        }
        int room = widestLabel(full, 0);
        String cut = room < 0 ? "" : shorten(measure, s.label, room);
        if (!cut.isEmpty()) {
            s.contentR = place(TextMeasure.width(cut), TEXT_H);
            set(s, 0, 0, cut);
        }
    }

    /** The icon scale the size search starts from. */
    private static float top(int nat, int gs, boolean crisp) {
        if (crisp) {
            return (float) Math.floor(MAX_ICON_SCALE * gs) / gs;
        }
        return Math.max(1f, (float) Math.floor(MAX_ICON_SCALE * nat) / nat);
    }

    private static void set(Segment s, float scale, int side, String label) {
        s.iconScale = scale;
        s.iconSide = side;
        s.shown = label;
        s.shownW = TextMeasure.width(label);
    }

    private static String shorten(Draw measure, String label, int width) {
        if (label.isEmpty() || width <= 0) {
            return "";
        }
        if (TextMeasure.width(label) <= width) {
            return label;
        }
        String cut = measure.ellipsize(label, width);
        int letters = cut.endsWith("...") ? cut.length() - "...".length() : cut.length();
        // An ellipsis is accepted only after at least three kept letters (fewer for shorter
        // labels) and only when its measured width fits.
        return letters >= Math.min(3, label.length()) && TextMeasure.width(cut) <= width ? cut : "";
    }

    // -- geometry queries ---------------------------------------------------

    /** The cumulative-boundary search: segment index for a wheel-frame turn. */
    private int segmentAtTurn(double turn) {
        int n = this.segments.size();
        if (this.total <= 0 || n == 0) {
            return -1;
        }
        int lo = 0;
        int hi = n - 1;
        // Finds the first wedge whose to exceeds turn, which relies on to never decreasing.
        // Zero-weight wedges share their to with the wedge before and are passed over.
        while (lo < hi) {
            int mid = (lo + hi) >>> 1;
            if (this.segments.get(mid).to > turn) {
                hi = mid;
            } else {
                lo = mid + 1;
            }
        }
        return this.segments.get(lo).weight > 0 ? lo : -1;
    }

    private void addRect(int x0, int y0, int x1, int y1, int colour) {
        if (x1 <= x0 || y1 <= y0) {
            return;
        }
        // Extends the previous run when it has the same colour and rows and ends where this one
        // starts. This is how cells of one wedge merge along a row.
        if (this.runs > 0 && this.rc[this.runs - 1] == colour
                && this.ry0[this.runs - 1] == y0 && this.ry1[this.runs - 1] == y1
                && this.rx1[this.runs - 1] == x0) {
            this.rx1[this.runs - 1] = x1;
            return;
        }
        if (this.runs == this.rx0.length) {
            int more = this.runs * 2;
            this.rx0 = Arrays.copyOf(this.rx0, more);
            this.ry0 = Arrays.copyOf(this.ry0, more);
            this.rx1 = Arrays.copyOf(this.rx1, more);
            this.ry1 = Arrays.copyOf(this.ry1, more);
            this.rc = Arrays.copyOf(this.rc, more);
        }
        this.rx0[this.runs] = x0;
        this.ry0[this.runs] = y0;
        this.rx1[this.runs] = x1;
        this.ry1[this.runs] = y1;
        // rc holds a colour index, not ARGB: 0..n-1 are wedges, n is the rim and n + 1 the hub.
        // Colours are looked up at paint time, so hover, disabled or theme changes need no
        // rebuild.
        this.rc[this.runs] = colour;
        this.runs++;
    }

    /**
     * Rasterise the disc as colour runs at cell size {@code c}, row by row:
     * the whole row in the rim colour, then the wedge bands split at the
     * seams and the hub over it. Colour index {@code n} is the rim,
     * {@code n + 1} the hub.
     */
    private void build(int c, boolean seps) {
        this.runs = 0;
        int r = this.radius;
        double rc = (r + 0.5) / c;
        int rimCells = Math.max(1, (int) Math.round((double) Math.max(c, rim()) / c));
        int ho = this.hubR > 0 ? hubOut() : 0;
        double hoc = (ho + 0.5) / c;
        int hubRing = Math.max(1, (int) Math.round((double) (ho - this.hubR) / c));
        double sepW = seps ? Math.max(1, r / 50.0) : 0;
        // Rows are offset by half a cell so that cell row 0 is centred on cy, which needs an odd
        // c.
        int half = (c - 1) / 2;
        int jMax = (int) Math.ceil(rc);
        int n = this.segments.size();
        for (int j = -jMax; j <= jMax; j++) {
            int y0 = Math.max(this.cy - half + j * c, this.cy - r);
            int y1 = Math.min(this.cy - half + (j + 1) * c, this.cy + r + 1);
            if (y1 <= y0) {
                continue;
            }
            int k = Math.abs(j);
            int cols = PixelArt.span(rc, k, true);
            if (cols > 0) {
                double dyc = (y0 + y1) / 2.0 - this.cy - 0.5;
                // The rim colour spans the whole row first. Wedge and hub runs come after it and
                // paint over it, so the rim shows wherever they leave a gap, including separator
                // gaps and the ring around the hub.
                addRect(colAt(-reach(cols, c)), y0, colAt(reach(cols, c)), y1, n);
                int iCols = PixelArt.span(rc, k, rimCells, true);
                if (iCols > 0) {
                    double hi = reach(iCols, c);
                    double oc = ho > 0 ? reach(PixelArt.span(hoc, k, true), c) : 0;
                    if (oc > 0) {
                        // Hub on this row: left arc [-hi,-oc], hub, right arc [oc,hi].
                        if (oc < hi) {
                            band(-hi, -oc, y0, y1, dyc, c, sepW);
                        }
                        double hc = reach(PixelArt.span(hoc, k, hubRing, true), c);
                        if (hc > 0) {
                            addRect(colAt(-hc), y0, colAt(hc), y1, n + 1);
                        }
                        if (oc < hi) {
                            band(oc, hi, y0, y1, dyc, c, sepW);
                        }
                    } else {
                        // No hub: seam-split the whole ring band.
                        band(-hi, hi, y0, y1, dyc, c, sepW);
                    }
                }
            }
        }
    }

    private static double reach(int cols, int c) {
        // Example: 3 cells of size 3 reach 7.5 px from the centre.
        return cols <= 0 ? 0 : (cols - 0.5) * c;
    }

    private int colAt(double fromCentre) {
        return (int) Math.round(this.cx + 0.5 + fromCentre);
    }

    private static double edgeNear(double v, int c) {
        // Example: v = 4, c = 3 gives round(0.83) = 1, so the edge is 1.5 cells = 4.5 px.
        return (Math.round(v / c - 0.5) + 0.5) * c;
    }

    /**
     * Split the columns [left,right] of one row at the segment seams. With
     * {@code sepW > 0} each seam becomes a separator gap left in the rim
     * colour; the pieces between are emitted as wedge runs.
     */
    private void band(double left, double right, int y0, int y1, double dyc, int c, double sepW) {
        int count = 0;
        int n = this.segments.size();
        if (this.live > 1) {
            if (this.gl.length < n) {
                this.gl = new double[n * 2];
                this.gr = new double[n * 2];
            }
            // Row top and bottom relative to the centre, in the same half-pixel frame as dyc.
            double a0 = y0 - this.cy - 0.5;
            double b0 = y1 - this.cy - 0.5;
            for (int k = 0; k < n; k++) {
                Segment s = this.segments.get(k);
                if (s.weight <= 0) {
                    continue;
                }
                // The seam at the start of this segment, as a ray from the centre.
                double ang = Math.TAU * (s.from + this.drawn);
                // Screen y grows downward, so turn 0 points straight up.
                double sx = Math.sin(ang);
                double sy = -Math.cos(ang);
                if (Math.abs(sy) < 1e-7) {
                    continue; // horizontal seam: no crossing over these rows
                }
                double lo;
                double hi;
                if (sepW > 0) {
                    double a = a0;
                    double b = b0;
                    // A seam ray covers only the half-plane it points into. For a downward ray the
                    // row is clipped to y >= 0, for an upward ray to y <= 0.
                    if (sy > 0) {
                        if (a < 0) {
                            a = 0;
                        }
                    } else if (b > 0) {
                        b = 0;
                    }
                    if (a >= b) {
                        continue;
                    }
                    // The x where the ray crosses the row's top and bottom.
                    double xa = a * sx / sy;
                    double xb = b * sx / sy;
                    // A band of perpendicular width sepW across the seam is sepW / |sy| wide along
                    // the row; half goes on each side.
                    double pad = sepW / (2 * Math.abs(sy));
                    lo = Math.min(xa, xb) - pad;
                    hi = Math.max(xa, xb) + pad;
                } else if (dyc * sy <= 0) {
                    continue; // the ray does not reach this row
                } else {
                    // Without separators the seam is a zero-width cut at the row's middle, used
                    // only to split runs.
                    lo = dyc * sx / sy;
                    hi = lo;
                }
                if (hi < left || lo > right) {
                    continue;
                }
                double l = edgeNear(lo, c);
                double h2 = edgeNear(hi, c);
                if (sepW > 0 && h2 - l < c) {
                    // Narrower than a cell: widen to the one cell nearest the seam.
                    l = edgeNear((lo + hi) / 2 - c / 2.0, c);
                    h2 = l + c;
                }
                // Insert sorted by left edge.
                int at = count++;
                while (at > 0 && this.gl[at - 1] > l) {
                    this.gl[at] = this.gl[at - 1];
                    this.gr[at] = this.gr[at - 1];
                    at--;
                }
                this.gl[at] = l;
                this.gr[at] = h2;
            }
        }
        // Walks left to right, emitting runs between gaps. Taking the max for pos merges
        // overlapping gaps.
        double pos = left;
        for (int i = 0; i < count; i++) {
            double l = Math.max(left, this.gl[i]);
            if (l > pos) {
                run(pos, Math.min(l, right), y0, y1, dyc);
            }
            pos = Math.max(pos, this.gr[i]);
            if (pos >= right) {
                return;
            }
        }
        if (pos < right) {
            run(pos, right, y0, y1, dyc);
        }
    }

    /**
     * Emit the segment occupying a column range, classified once at its
     * midpoint; where no segment has weight, the rim colour.
     */
    private void run(double from, double to, int y0, int y1, double dyc) {
        if (to <= from) {
            return;
        }
        // A run is classified in the wheel frame by subtracting the drawn turn. It takes one
        // colour even if a seam passes inside its cell.
        double turn = DataLook.turnOf((from + to) / 2, dyc) - this.drawn;
        int at = segmentAtTurn(turn - Math.floor(turn));
        if (at < 0) {
            // Where no live wedge owns the turn, the run takes the rim index.
            at = this.segments.size();
        }
        addRect(colAt(from), y0, colAt(to), y1, at);
    }

    /** Build for the drawn turn at the smallest cell whose run count stays in budget. */
    private void picture() {
        // The cell size is measured once per layout version. Within a version it never shrinks
        // back, even when a later turn would need fewer runs.
        if (this.cellsFor != this.version) {
            this.cellsFor = this.version;
            this.cellKnown = 0;
        }
        int known = this.cellKnown;
        // Cells are odd so a grid column sits on the centre.
        int c = (known > 0 ? known : Math.max(1, Math.min(MAX_CELL, this.fullCount / MAX_RECTS / 2))) | 1;
        boolean seps = this.live > 1 && minArc() >= 4.0 * c;
        this.drawn = drawnAngle();
        // The last build is reused when version, drawn turn (compared exactly), cell and
        // separators all match.
        if (this.builtVersion == this.version && this.builtRot == this.drawn
                && this.builtCell == c && this.builtSeps == seps) {
            return;
        }
        for (;;) {
            this.cell = c;
            // Separators only where the narrowest wedge has room for them at this cell.
            seps = this.live > 1 && minArc() >= 4.0 * c;
            build(c, seps);
            // The budget also counts the pointer's fills.
            if (this.runs + 2 * this.pointerH <= MAX_RECTS || c >= MAX_CELL) {
                break;
            }
            // Steps of 2 keep the cell odd.
            c += 2;
        }
        this.cellKnown = c;
        this.builtVersion = this.version;
        this.builtRot = this.drawn;
        this.builtCell = c;
        this.builtSeps = seps;
    }

    /**
     * The turn the disc is built for: the true turn at rest; while spinning,
     * snapped to steps of about one rim pixel so builds can be reused.
     */
    private double drawnAngle() {
        if (!spinning()) {
            return this.rotation;
        }
        // Example: r = 50 gives round(78.5) = 79, so 316 steps per turn, about one per rim pixel.
        // A multiple of 4 keeps quarter turns exact.
        int steps = Math.max(4, 4 * (int) Math.round(Math.TAU * this.radius / 4.0));
        return (double) Math.round(this.rotation * steps) / steps;
    }

    /** The arc length at the rim of the narrowest live wedge, in pixels. */
    private double minArc() {
        // Double.MAX_VALUE with no live wedge; both callers also require more than one.
        double least = Double.MAX_VALUE;
        for (Segment s : this.segments) {
            if (s.weight > 0) {
                least = Math.min(least, (s.to - s.from) * 2 * Math.PI * this.radius);
            }
        }
        return least;
    }

    // -- painting -----------------------------------------------------------

    private int rimColour(Palette p) {
        int text = DataLook.opaque(p.text());
        int back = DataLook.back(p);
        return Shapes.luminance(text) < Shapes.luminance(back)
                ? Shapes.mix(text, back, 0.15f) : Shapes.mix(back, 0xFF000000, 0.55f);
    }

    /**
     * One wedge's bare colour: its custom colour, else the series colour by
     * index. A last wedge that would repeat the first wedge's series colour
     * next to it takes another one.
     */
    private int baseColour(Theme t, int i) {
        Segment s = this.segments.get(i);
        if (s.custom) {
            return s.color;
        }
        int order = i;
        // Example: with 17 live wedges the last is index 16, a multiple of 8, and takes series
        // colour 4 instead.
        if (this.live > 8 && i == this.segments.size() - 1 && i % 8 == 0) {
            order = 4;
        }
        return DataLook.opaque(SeriesColors.fill(t.palette(), this.seriesPalette, order));
    }

    /** The wedge that reads as the result: landed and settled. */
    private boolean won(int i) {
        return i == this.result && this.landed && !spinning();
    }

    /** Blinks six steps of 150 ms after landing, then stays on. */
    private boolean wonRimShown() {
        if (this.quietLand || reducedMotion()) {
            return true;
        }
        long step = (clock().getAsLong() - this.landedAt) / WON_BLINK;
        // Steps 0, 2 and 4 show and 1, 3 and 5 hide, so it blinks over 900 ms and then stays on. A
        // negative step shows.
        return step < 0 || step >= WON_BLINKS || step % 2 == 0;
    }

    /**
     * The result ring: an outline drawn along the inside edge of the winning
     * wedge, traced from the painted runs.
     */
    private int drawWonRim(Draw d, int ink) {
        int seg = this.result;
        int left = this.cx - this.radius - 1;
        int top = this.cy - this.radius - 1;
        int side = 2 * this.radius + 3;
        // The mask spans the disc plus one pixel on each side. A reused buffer is cleared only
        // over the part in use.
        if (this.wonMask == null || this.wonMask.length < side * side) {
            this.wonMask = new boolean[side * side];
        } else {
            Arrays.fill(this.wonMask, 0, side * side, false);
        }
        // Traced from the runs of the last build, so it must follow picture in the same frame.
        for (int i = 0; i < this.runs; i++) {
            if (this.rc[i] != seg) {
                continue;
            }
            for (int y = Math.max(this.ry0[i], top); y < Math.min(this.ry1[i], top + side); y++) {
                for (int x = Math.max(this.rx0[i], left); x < Math.min(this.rx1[i], left + side); x++) {
                    this.wonMask[(y - top) * side + x - left] = true;
                }
            }
        }
        int c = Math.max(1, this.cell);
        int count = 0;
        for (int y = 0; y < side; y++) {
            int start = -1;
            // x runs to side inclusive so an edge ending at the row's end is still flushed.
            for (int x = 0; x <= side; x++) {
                boolean edge = x < side && this.wonMask[y * side + x] && !inside(this.wonMask, side, x, y, c);
                if (edge && start < 0) {
                    start = x;
                } else if (!edge && start >= 0) {
                    d.fill(left + start, top + y, left + x, top + y + 1, ink);
                    count++;
                    start = -1;
                }
            }
        }
        return count;
    }

    private static boolean inside(boolean[] mask, int side, int x, int y, int c) {
        // A pixel is interior when the mask holds c pixels away in all four directions (1 and 2 at
        // c = 1). The outline is therefore about one cell thick, and two pixels at cell size 1.
        int depth = c == 1 ? 2 : c;
        for (int k = c == 1 ? 1 : c; k <= depth; k++) {
            if (!in(mask, side, x - k, y) || !in(mask, side, x + k, y)
                    || !in(mask, side, x, y - k) || !in(mask, side, x, y + k)) {
                return false;
            }
        }
        return true;
    }

    private static boolean in(boolean[] mask, int side, int x, int y) {
        return x >= 0 && y >= 0 && x < side && y < side && mask[y * side + x];
    }

    private void paintColours(Theme t, boolean hubLit) {
        Palette p = t.palette();
        int n = this.segments.size();
        // Two extra slots: the rim at n and the hub at n + 1.
        if (this.colours.length < n + 2) {
            this.colours = new int[n + 2];
        }
        for (int i = 0; i < n; i++) {
            int c = baseColour(t, i);
            if (!active()) {
                c = DataLook.faded(p, c);
            } else if (i == this.lit || won(i)) {
                c = Shapes.mix(c, 0xFFFFFFFF, LIT_MIX);
            }
            this.colours[i] = c;
            // Per-wedge ink is set here and read by drawContent, so this must run earlier in each
            // frame.
            this.segments.get(i).ink = Ink.on(p, c);
        }
        this.colours[n] = rimColour(p);
        int hub = !active() ? p.disabled() : hubLit ? p.raisedHover() : p.raised();
        this.colours[n + 1] = DataLook.opaque(hub);
    }

    @Override
    protected void render(Draw d, Theme t, int mx, int my, boolean hovered) {
        // Relayout when the screen's pixel scale changes.
        int gs = Math.max(1, d.pixelScale());
        if (gs != this.laidGs) {
            this.laidGs = gs;
            this.dirty = true;
        }
        // update needs geometry: pointed reads the wedge bounds.
        refresh();
        // update runs before the closed-fullscreen return, so a hidden spin keeps its timing and
        // still lands.
        update();
        if (this.fullscreen && !this.open) {
            this.lastRects = 0;
            return;
        }
        Palette p = t.palette();
        int sent = 0;

        if (this.fullscreen) {
            // Dim the whole panel, then draw the disc on top.
            d.nextLayer();
            d.fill(this.x, this.y, this.x + this.w, this.y + this.h,
                    (DIM_ALPHA << 24) | (p.shadow() & 0x00FFFFFF));
            // A second layer so the disc draws over the dim.
            d.nextLayer();
            sent++;
        }
        // An image's size can change once it has loaded; relayout then.
        for (Segment s : this.segments) {
            // Checked before the second refresh, so a newly loaded image relayouts in this frame.
            if (s.image != null && s.image.width() != s.laidImageW) {
                this.dirty = true;
            }
        }
        refresh();
        if (this.radius <= 0) {
            this.lastRects = sent;
            return;
        }

        // Hover highlights only at rest.
        boolean idle = !spinning();
        boolean pointer = active() && hovered && idle && settled();
        boolean overHub = pointer && this.hubButton && overHub(mx, my);
        this.lit = pointer && !overHub ? segmentAt(mx, my) : -1;

        if (this.live == 0) {
            sent += drawEmpty(d, p);
            this.lastRects = sent;
            return;
        }
        paintColours(t, overHub);
        picture();
        // Runs paint in build order; the per-row rim run underneath depends on it.
        for (int i = 0; i < this.runs; i++) {
            d.fill(this.rx0[i], this.ry0[i], this.rx1[i], this.ry1[i], this.colours[this.rc[i]]);
        }
        sent += this.runs;
        if (active() && this.result >= 0 && won(this.result) && wonRimShown()) {
            sent += drawWonRim(d, DataLook.opaque(Ink.on(p, this.colours[this.result])));
        }
        sent += drawPointer(d, p);
        drawContent(d, t);
        if (!this.hubShown.isEmpty()) {
            int ink = !active() ? p.disabledText() : DataLook.opaque(p.raisedText());
            d.text(this.hubShown, this.cx + 1 - d.width(this.hubShown) / 2, this.cy - TEXT_H / 2, ink);
        }
        if (this.fullscreen) {
            drawScreenText(d, p);
        }
        this.lastRects = sent;
    }

    private int drawEmpty(Draw d, Palette p) {
        int count = 0;
        int r = this.radius;
        int ri = r - rim();
        int face = DataLook.wash(p);
        int rimC = Shapes.alpha(rimColour(p), 0x80);
        for (int row = -r; row <= r; row++) {
            int k = Math.abs(row);
            int half = PixelArt.span(r + 0.5, k, true);
            if (half <= 0) {
                continue;
            }
            int halfIn = PixelArt.span(r + 0.5, k, r - ri, true);
            int y0 = this.cy + row;
            if (halfIn <= 0) {
                d.fill(this.cx + 1 - half, y0, this.cx + half, y0 + 1, rimC);
                count++;
            } else {
                d.fill(this.cx + 1 - half, y0, this.cx + 1 - halfIn, y0 + 1, rimC);
                d.fill(this.cx + 1 - halfIn, y0, this.cx + halfIn, y0 + 1, face);
                d.fill(this.cx + halfIn, y0, this.cx + half, y0 + 1, rimC);
                count += 3;
            }
        }
        if (!this.fitEmpty.isEmpty()) {
            d.text(this.fitEmpty, this.cx + 1 - d.width(this.fitEmpty) / 2, this.cy - TEXT_H / 2,
                    active() ? Ink.soft(p, DataLook.back(p)) : p.disabledText());
        }
        return count;
    }

    /** The pointer: a downward arrow over the top of the rim. */
    private int drawPointer(Draw d, Palette p) {
        int ph = this.pointerH;
        if (ph <= 0) {
            return 0;
        }
        // Falls back to the accent colour when the face does not stand out from the rim.
        int edge = this.colours[this.segments.size()];
        int face = active() ? DataLook.opaque(p.primary()) : DataLook.opaque(p.disabled());
        if (Shapes.contrast(face, edge) < 1.6) {
            face = DataLook.opaque(p.accent());
        }
        // Example: ph = 6 gives an overhang of 2 and a tip at cy - r + 3, three pixels into the
        // rim.
        int tip = this.cy - this.radius - ph * 2 / 5 + ph - 1;
        Shapes.arrow(d, this.cx, tip, ph, Shapes.Point.DOWN, edge);
        // The face is one pixel higher and two smaller, leaving the edge colour as an outline.
        Shapes.arrow(d, this.cx, tip - 1, ph - 2, Shapes.Point.DOWN, face);
        // Counted as 2 * ph - 2 fills; the build budget reserves 2 * pointerH for it.
        return 2 * ph - 2;
    }

    /**
     * Fit the resting labels for the current rotation. An icon wedge places
     * its label just above or below the icon, whichever holds more; a
     * label-only wedge takes the widest room along its centre line. Cached
     * per layout version and rotation.
     */
    private void restLabels() {
        // Keyed on the exact rotation, which stays fixed at rest.
        if (this.restVersion == this.version && this.restRot == this.rotation) {
            return;
        }
        this.restVersion = this.version;
        this.restRot = this.rotation;
        Draw measure = TextMeasure.draw();
        int tried = 0;
        int failed = 0;
        double least = Double.MAX_VALUE;
        double most = 0;
        for (Segment s : this.segments) {
            s.restShown = "";
            s.restW = 0;
            if (s.weight <= 0 || s.label.isEmpty()) {
                continue;
            }
            this.fitArc = Math.PI * (s.to - s.from);
            double phi = Math.TAU * ((s.from + s.to) / 2 + this.rotation);
            int full = TextMeasure.width(s.label);
            int room;
            if (s.iconSide > 0) {
                // Offsets are relative to the centre; drawContent adds cx and cy.
                double px = Math.round(Math.sin(phi) * s.contentR);
                double py = Math.round(-Math.cos(phi) * s.contentR);
                // Below sits one pixel under the icon; above sits one pixel over it plus the text
                // height.
                double belowTop = py - s.iconSide / 2 + s.iconSide + 1;
                double aboveTop = py - s.iconSide / 2 - 1 - TEXT_H;
                int below = widestAt(phi, px, belowTop, full);
                int above = widestAt(phi, px, aboveTop, full);
                room = Math.max(above, below);
                s.restX = (int) px;
                s.restY = (int) (above > below ? aboveTop : belowTop);
                least = Math.min(least, s.to - s.from);
                most = Math.max(most, s.to - s.from);
            } else {
                room = 0;
                // 17 points along the wedge's centre line, keeping the widest room.
                for (int k = 0; k <= 16; k++) {
                    double r = this.fitHo + (this.fitRi - this.fitHo) * k / 16.0;
                    double px = Math.round(Math.sin(phi) * r);
                    double py = Math.round(-Math.cos(phi) * r);
                    int got = widestAt(phi, px, py - TEXT_H / 2, full);
                    if (got > room) {
                        room = got;
                        s.restX = (int) px;
                        s.restY = (int) py - TEXT_H / 2;
                    }
                }
            }
            String cut = room <= 0 ? "" : shorten(measure, s.label, room);
            if (s.iconSide <= 0 && TextMeasure.width(cut) < s.shownW) {
                cut = ""; // never show less than the spinning label
            }
            s.restShown = cut;
            s.restW = TextMeasure.width(cut);
            if (s.iconSide > 0) {
                tried++;
                if (cut.isEmpty()) {
                    failed++;
                }
            }
        }
        // When icon wedges are of similar size and any of them could not
        // hold its label, show none of their labels rather than a random
        // subset.
        if (tried > 1 && failed > 0 && most <= least * 1.5) {
            for (Segment s : this.segments) {
                if (s.iconSide > 0) {
                    s.restShown = "";
                    s.restW = 0;
                }
            }
        }
    }

    private int restVersion = -1;
    private double restRot = Double.NaN;

    /** The widest label-height rect, up to {@code full} pixels, whose sample points lie inside the wedge. */
    private int widestAt(double phi, double mid, double top, int full) {
        // Searches 1 to full; 0 when not even one pixel fits.
        int lo = 1;
        int hi = full;
        int best = 0;
        while (lo <= hi) {
            int m = (lo + hi) >>> 1;
            if (rectIn(phi, mid - m / 2.0, top, m, TEXT_H)) {
                best = m;
                lo = m + 1;
            } else {
                hi = m - 1;
            }
        }
        return best;
    }

    private boolean rectIn(double phi, double left, double top, double rw, double rh) {
        // Nine points (corners, edge midpoints and centre), checked with the same ring and seam
        // rules as blockFits.
        for (int i = 0; i <= 2; i++) {
            for (int j = 0; j <= 2; j++) {
                double qx = left + rw * i / 2.0;
                double qy = top + rh * j / 2.0;
                double d2 = qx * qx + qy * qy;
                if (d2 > this.fitRi * this.fitRi || d2 < this.fitHo * this.fitHo) {
                    return false;
                }
                if (this.live > 1 && this.fitArc < Math.PI) {
                    double delta = gap(Math.atan2(qx, -qy) - phi);
                    double left2 = this.fitArc - delta;
                    if (left2 < 0 || (left2 < Math.PI / 2 && Math.sqrt(d2) * Math.sin(left2) < this.fitMargin)) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    private void drawContent(Draw d, Theme t) {
        Palette p = t.palette();
        boolean still = !spinning();
        // Resting labels only at rest, where drawn equals rotation, so they line up with the disc.
        if (still) {
            restLabels();
        }
        for (Segment s : this.segments) {
            if (s.weight <= 0) {
                continue;
            }
            int ink = active() ? s.ink : p.disabledText();
            // Content follows the snapped drawn turn to stay aligned with the wedges of the same
            // build.
            double a = Math.TAU * ((s.from + s.to) / 2 + this.drawn);
            int px = (int) Math.floor(this.cx + 0.5 + Math.sin(a) * s.contentR);
            int py = (int) Math.floor(this.cy + 0.5 - Math.cos(a) * s.contentR);
            if (s.iconSide > 0) {
                drawIcon(d, t, s, px - s.iconSide / 2, py - s.iconSide / 2);
            }
            if (still && !s.restShown.isEmpty()) {
                d.text(s.restShown, this.cx + s.restX - s.restW / 2, this.cy + s.restY, ink);
                continue;
            }
            // While spinning, icon wedges show no label.
            if (s.iconSide <= 0 && !s.shown.isEmpty()) {
                d.text(s.shown, px - s.shownW / 2, py - TEXT_H / 2, ink);
            }
        }
    }

    private void drawIcon(Draw d, Theme t, Segment s, int left, int top) {
        if (s.content != null) {
            s.content.draw(d, t, s, left, top, s.iconSide, active());
            return;
        }
        float sc = s.iconScale;
        if (s.image != null) {
            AsyncImage img = s.image;
            if (img.state() == AsyncImage.State.READY) {
                int iw = img.width();
                int ih = img.height();
                // Centre a non-square image in its square.
                int nat = Math.max(iw, ih);
                // Example: a 12x16 image at scale 2 has nat 16 and is shifted 4 px right.
                int ox = left + Math.round((nat - iw) * sc / 2f);
                int oy = top + Math.round((nat - ih) * sc / 2f);
                d.push(ox, oy, sc);
                AsyncImage.draw(d, t.palette(), img, 0, 0, iw, ih);
                d.pop();
            } else {
                AsyncImage.draw(d, t.palette(), img, left, top, s.iconSide, s.iconSide);
            }
            return;
        }
        IconArt icon = s.icon;
        // Scale 1 draws without pushing a transform.
        if (sc == 1f) {
            icon.draw(d, left, top, icon.width(), active() ? 1f : 0.5f);
            return;
        }
        d.push(left, top, sc);
        icon.draw(d, 0, 0, icon.width(), active() ? 1f : 0.5f);
        d.pop();
    }

    private void drawScreenText(Draw d, Palette p) {
        int ink = DataLook.opaque(Ink.on(p, 0xFF000000 | (p.shadow() & 0x00FFFFFF)));
        // White replaces the palette ink when it contrasts more with the opaque shadow colour the
        // backdrop is dimmed with.
        ink = Shapes.contrast(0xFFFFFFFF, 0xFF000000 | (p.shadow() & 0x00FFFFFF))
                > Shapes.contrast(ink, 0xFF000000 | (p.shadow() & 0x00FFFFFF))
                ? 0xFFFFFFFF : ink;
        if (!this.titleShown.isEmpty()) {
            int tw = d.width(this.titleShown);
            // Drawn at scale 2, so starting tw left of cx centres a title 2 * tw wide. titleShown
            // was cut to w / 2 - 8 for this.
            d.push(this.cx - tw, this.y + 6, 2f);
            d.text(this.titleShown, 0, 0, ink);
            d.pop();
        }
        if (this.landed && this.result >= 0 && !spinning()) {
            String line = d.ellipsize(this.segments.get(this.result).label, Math.max(0, this.w - 16));
            d.text(line, this.cx - d.width(line) / 2, this.cy + this.radius + 8, ink);
        }
    }

    private boolean overHub(double mx, double my) {
        if (this.hubR <= 0) {
            return false;
        }
        // The +0.5 measures from the centre of pixel (cx, cy); the radius counts half a pixel
        // over.
        double dx = mx - this.cx - 0.5;
        double dy = my - this.cy - 0.5;
        return dx * dx + dy * dy <= (this.hubR + 0.5) * (this.hubR + 0.5);
    }

    /** The segment under a screen point; {@code -1} for the frame, the rim band, or the hub. */
    int segmentAt(double mx, double my) {
        refresh();
        double dx = mx - this.cx - 0.5;
        double dy = my - this.cy - 0.5;
        double r2 = dx * dx + dy * dy;
        double ri = this.radius - rim() + 0.5;
        double ho = this.hubR > 0 ? hubOut() + 0.5 : 0;
        // Excludes the rim band, the hub ring and the hub.
        if (r2 > ri * ri || r2 < ho * ho) {
            return -1;
        }
        double turn = DataLook.turnOf(dx, dy) - this.rotation;
        return segmentAtTurn(turn - Math.floor(turn));
    }

    @Override
    public List<String> tooltipAt(double mx, double my) {
        // Segment tooltips only at rest and away from the hub: name and odds.
        if (!visible() || !active() || spinning() || overHub(mx, my)) {
            return super.tooltipAt(mx, my);
        }
        int at = segmentAt(mx, my);
        if (at < 0) {
            return super.tooltipAt(mx, my);
        }
        Segment s = this.segments.get(at);
        String name = s.label;
        if (name.isEmpty() && s.icon instanceof ItemView view) {
            name = view.id();
        }
        // Tenths of a percent: 1 of 3 gives 333, shown as 33.3%, and 1 of 4 gives 250, shown as
        // 25%. total is positive here because segmentAt returned a live wedge.
        long pct = Math.round(s.weight / this.total * 1000.0);
        String odds = (pct % 10 == 0 ? String.valueOf(pct / 10) : pct / 10 + "." + pct % 10) + "%";
        return name.isEmpty() ? List.of(odds) : List.of(name, odds);
    }

    /**
     * Request a spin. Returns whether it was accepted; ignored mid-spin,
     * disabled, hidden, or while nothing can win. Spins locally unless an
     * {@link #onSpinRequest(Runnable) onSpinRequest} policy is set.
     */
    public boolean requestSpin() {
        refresh();
        if (!visible() || !active() || spinning() || this.live == 0) {
            return false;
        }
        // The click sounds before either policy runs.
        BaseComponent.click();
        if (this.onSpinRequest != null) {
            this.onSpinRequest.run();
        } else {
            spin(this.randomSource.get());
        }
        return true;
    }

    // -- input --------------------------------------------------------------

    @Override
    public void tick() {
        super.tick();
        update();
    }

    /** Focusable while visible and active, unless it is a closed fullscreen wheel. */
    @Override
    protected boolean takesFocus() {
        return visible() && active() && (!this.fullscreen || this.open);
    }

    /**
     * A closed fullscreen wheel is no tab stop; an open one is the only one,
     * as the modal owns the keyboard.
     */
    @Override
    public List<BaseComponent> stops() {
        if (this.fullscreen) {
            return this.open ? List.of(this) : List.of();
        }
        return super.stops();
    }

    /** In fullscreen the focus box is the disc rather than the whole component. */
    @Override
    protected Box focusBox() {
        return this.fullscreen ? wheelBox() : super.focusBox();
    }

    @Override
    protected boolean activate() {
        return requestSpin();
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        if (!visible()) {
            return false;
        }
        if (this.fullscreen && this.open) {
            // The modal consumes every click; only the hub spins.
            if (button == 0 && active() && this.hubButton && overHub(mx, my) && settled()) {
                requestSpin();
            }
            return true;
        }
        if (!isOver(mx, my) || button != 0) {
            return false;
        }
        refresh();
        if (active() && this.hubButton && overHub(mx, my) && settled()) {
            requestSpin();
            return true;
        }
        int at = segmentAt(mx, my);
        return at >= 0; // clicks on the rim, hub ring or corners are not consumed
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double amount) {
        // The open modal swallows scroll so the panel below does not move.
        return this.fullscreen && this.open;
    }

    @Override
    public boolean keyPressed(InputKey key, boolean shift) {
        if (!visible()) {
            return false;
        }
        if (key == InputKey.ESCAPE && this.fullscreen && this.open) {
            close();
            return true;
        }
        // Consumed even when the spin is refused.
        if ((key == InputKey.SPACE || key == InputKey.ENTER) && active()) {
            requestSpin();
            return true;
        }
        // While the modal is open, keys other than Tab do not fall through.
        return this.fullscreen && this.open && key != InputKey.TAB;
    }
}
