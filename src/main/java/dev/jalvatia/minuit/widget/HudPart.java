package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.Incubating;
import dev.jalvatia.minuit.draw.Draw;
import dev.jalvatia.minuit.draw.TextMeasure;
import dev.jalvatia.minuit.internal.HudPlaces;
import dev.jalvatia.minuit.internal.Redraw;
import dev.jalvatia.minuit.theme.Theme;

/**
 * One managed piece of the HUD: anchor-positioned, visibility-gated and mode-aware.
 *
 * <ul>
 *   <li><b>Anchored.</b> An anchor and an integer offset from it.</li>
 *   <li><b>Leash.</b> {@code at(HudPart, dx, dy)} offsets relative to another part and
 *   inherits its anchor.</li>
 *   <li><b>Visibility gate.</b> A predicate together with the mode mask; call
 *   {@link #wake()} to hold the part awake for a while.</li>
 *   <li><b>z.</b> Lower draws first.</li>
 * </ul>
 *
 * Subclasses implement {@link #draw} and may override {@link #update(Draw, float)} to
 * measure once per frame.
 */
public abstract class HudPart {

    /**
     * One shared always-true gate; visibleWhen(null) restores it.
     */
    private static final java.util.function.BooleanSupplier ALWAYS = () -> true;
    static final long HOLD_MS = 2500L;
    static final long SLIDE_MS = 200L;

    public final String modId;
    public final String id;
    /** {@code hud/<modId>:<id>}. */
    final String key;

    HudAnchor anchor;
    int dx, dy;
    HudPart leader;
    int ldx, ldy;
    int z;
    java.util.function.BooleanSupplier visible = ALWAYS;
    HudLayer layer;

    /** The part&rsquo;s current buffer-pixel size &mdash; update() may change it per frame. */
    protected int w, h;
    int x, y;
    boolean shown;
    boolean resized = true;
    Theme theme;
    private int fontSeen = -1;

    /**
     * By default a part shows only in FULL.
     */
    int modes = 1 << HudMode.FULL.ordinal();
    long wokeAt = Long.MIN_VALUE;
    float presence;
    boolean slides = true;
    boolean placed;
    HudPlaces.Place place = HudPlaces.Place.NONE;
    float k = 1f;
    int bw, bh, laidAt;
    float move = 1.0F;
    float fromX, fromY, drawX, drawY;
    private long frameAt = Long.MIN_VALUE;
    private float frameTicks = 1f;

    protected HudPart(String modId, String id, HudAnchor anchor, int w, int h) {
        this.modId = modId;
        this.id = id;
        this.key = "hud/" + modId + ":" + id;
        this.anchor = anchor;
        this.w = w;
        this.h = h;
        // The base size starts equal to the constructor size.
        this.bw = w;
        this.bh = h;
    }

    /** Anchors the part with an integer offset from the anchor; drops any leader. */
    public HudPart at(HudAnchor anchor, int dx, int dy) {
        this.anchor = anchor;
        this.dx = dx;
        this.dy = dy;
        // An explicit anchor ends any leash.
        this.leader = null;
        this.resized = true;
        return this;
    }

    /** Leashes the part to another &mdash; it inherits the leader&rsquo;s anchor. */
    public HudPart at(HudPart leader, int dx, int dy) {
        this.leader = leader;
        // The leader's anchor is copied now, so a later change on the leader does not follow. The
        // offset moves into ldx/ldy and dx/dy are reset.
        this.anchor = leader.anchor;
        this.dx = 0;
        this.dy = 0;
        this.ldx = dx;
        this.ldy = dy;
        this.resized = true;
        return this;
    }

    /** Draw order — lower first. */
    public HudPart z(int z) {
        this.z = z;
        return this;
    }

    /** Sets the visibility answer; {@code null} means always visible. */
    public HudPart visibleWhen(java.util.function.BooleanSupplier predicate) {
        this.visible = predicate == null ? ALWAYS : predicate;
        return this;
    }

    /** The modes this part shows in. */
    public HudPart showIn(HudMode... hudModes) {
        // Replaces the previous mask and skips null entries. With no modes given, the part shows
        // in no mode.
        int bits = 0;
        for (HudMode m : hudModes) {
            if (m != null) bits |= 1 << m.ordinal();
        }
        this.modes = bits;
        return this;
    }

    /** Whether this part shows in {@code mode}. */
    public boolean showsIn(HudMode mode) {
        // HIDDEN never shows a part, whatever its mask.
        return mode != HudMode.HIDDEN && (modes & 1 << mode.ordinal()) != 0;
    }

    /** Wakes the part for {@link #HOLD_MS} ms and asks for a repaint. */
    public void wake() {
        wokeAt = Redraw.quietClock();
        Redraw.ask();
    }

    /** Whether the HUD is in the {@link HudMode#MINIMAL MINIMAL} tier right now. */
    protected static boolean compact() {
        return HudLayer.mode() == HudMode.MINIMAL;
    }

    /** Whether the part is, at {@code now}, inside the hold window of its last wake. */
    boolean awake(long now) {
        // The sentinel is checked first: now - Long.MIN_VALUE overflows to a negative value, which
        // would read as awake.
        return wokeAt != Long.MIN_VALUE && now - wokeAt < HOLD_MS;
    }

    /** Declares a size change. */
    protected final void size(int w, int h) {
        // Only a real change flags resized, so an update() that repeats its size each frame causes
        // no re-layout.
        if (w != this.w || h != this.h) {
            this.w = w;
            this.h = h;
            this.resized = true;
        }
    }

    /** Measure and {@link #size} here &mdash; once per frame. */
    protected void update(Draw d, float partialTicks) {
    }

    /**
     * Stamps the frame&rsquo;s wall-clock delta &mdash; the seconds-to-ticks bridge of
     * {@link #frameTicks()}. Hidden frames clear the stamp, so a re-shown part starts again
     * at one tick instead of counting its whole invisible interval.
     */
    final void frame(boolean visibleNow) {
        // A part that was not drawn last frame drops its stamp, so the gap while hidden is not
        // counted.
        if (!shown) frameAt = Long.MIN_VALUE;
        if (!visibleNow) {
            frameAt = Long.MIN_VALUE;
            return;
        }
        long now = BaseComponent.clock().getAsLong();
        // 75 ms since the last frame gives 1.5 ticks. A clock that steps backwards gives 0, never
        // a negative value.
        frameTicks = frameAt == Long.MIN_VALUE ? 1f : Math.max(0f, (now - frameAt) / 50f);
        frameAt = now;
    }

    /**
     * The time since the previous rendered frame in game ticks (50 ms each). The first
     * frame after being hidden counts as 1 tick.
     */
    @Incubating
    protected final float frameTicks() {
        return frameTicks;
    }

    /** {@link #frameTicks()} converted to seconds at the fixed 20 TPS rate. */
    @Incubating
    protected final float frameSeconds() {
        // 1.5 ticks is 0.075 s.
        return frameTicks / 20f;
    }

    /**
     * Whether buffer-space text widths are stale, so every cached measurement
     * (truncated labels, laid-out lines) must redo itself. Poll it in {@link #update}.
     */
    protected final boolean fontChanged() {
        // Reading consumes the change, so a second poll in the same frame returns false. Poll it
        // once per update(). The first poll reports a change unless the generation is -1.
        int g = TextMeasure.fontGeneration();
        if (g == fontSeen) return false;
        fontSeen = g;
        return true;
    }

    /**
     * Projects a camera-relative world point through the layer&rsquo;s camera into the
     * layer&rsquo;s buffer space.
     * @return whether the projection succeeded; {@code false} without a layer
     */
    protected final boolean project(double camRelX, double camRelY, double camRelZ,
                                    HudCamera.Point out) {
        HudLayer l = layer;
        // Without a layer nothing is projected and out is left as it was.
        return l != null && l.camera().project(camRelX, camRelY, camRelZ,
                l.logicalWidth(), l.logicalHeight(), out);
    }

    /** Projects a camera-local world direction into the layer&rsquo;s buffer space. */
    @Incubating
    protected final boolean projectDirection(double camLocalX, double camLocalY, double camLocalZ,
                                             HudCamera.Point out) {
        HudLayer l = layer;
        return l != null && l.camera().projectDirection(camLocalX, camLocalY, camLocalZ,
                l.logicalWidth(), l.logicalHeight(), out);
    }

    /** Whether this part renders world-space content and therefore needs a {@link HudCamera}. */
    protected boolean needsCamera() {
        return false;
    }

    /** The layer&rsquo;s buffer-pixel width; 0 without a layer. */
    protected final int layerWidth() {
        return layer == null ? 0 : layer.logicalWidth();
    }

    /** The layer&rsquo;s buffer-pixel height; 0 without a layer. */
    protected final int layerHeight() {
        return layer == null ? 0 : layer.logicalHeight();
    }

    /** Draws at the resolved integer origin, in the buffer-pixel space. */
    protected abstract void draw(Draw d, Theme theme, int x, int y, float partialTicks);

    public HudAnchor anchor() { return anchor; }

    public int x() { return x; }

    public int y() { return y; }

    /** The target buffer-pixel size. */
    public int width() { return w; }

    public int height() { return h; }

    /** Whether the part is currently being drawn. */
    public boolean shown() { return shown; }
}
