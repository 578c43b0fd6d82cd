package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.Ease;
import dev.jalvatia.minuit.Incubating;
import dev.jalvatia.minuit.draw.Draw;
import dev.jalvatia.minuit.internal.HostState;
import dev.jalvatia.minuit.internal.HudPlaces;
import dev.jalvatia.minuit.internal.Redraw;
import dev.jalvatia.minuit.internal.ThemeGeneration;
import dev.jalvatia.minuit.internal.UiScale;
import dev.jalvatia.minuit.internal.port.Platform;
import dev.jalvatia.minuit.internal.port.ScreenBridge;
import dev.jalvatia.minuit.theme.Theme;

import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

/**
 * Holds the {@link HudPart}s, places them, and draws them each HUD frame. The host adapter points a {@link Draw} at the HUD pass, feeds it the vanilla HUD's {@link VanillaHud} snapshot, and calls {@link #render}.
 *
 * <p>{@link #mode()} reads the host's effective mode; it is {@code HIDDEN} when the screen bridge reports the HUD hidden.
 */
public final class HudLayer
{
    /** The breathing room the automatic layout keeps between two panels. */
    public static final int GAP = 2;

    /**
     * The shared instance returned by main().
     */
    private static final HudLayer MAIN = new HudLayer();

    private HudPart[] parts = new HudPart[0];
    /**
     * The same parts sorted by z for drawing. Arrays.sort on objects is stable, so equal z keeps
     * registration order.
     */
    private HudPart[] drawOrder = new HudPart[0];
    /**
     * Resolved screen rects reserved this frame, packed 4 ints ({x0, y0, x1, y1}) per entry; {@code takenFor[i]} holds the anchor bits the entry blocks.
     */
    private int[] taken = new int[32 * 4];
    /**
     * One anchor mask per taken rect, so its length stays taken.length / 4.
     */
    private int[] takenFor = new int[32];
    private int takenCount;
    /** The frame the cached layout was built from; layout reruns only when this changes. */
    private final VanillaHud last = new VanillaHud();
    private boolean laidOut;
    /** theme(modId) supplier; null defers to the installed HostState resolver. */
    private Function<String, Theme> themes;

    /**
     * The generation of the resolver the parts' cached themes came from. When that counter moves, every part drops its cached theme and resolves again.
     */
    private int themeGeneration = Integer.MIN_VALUE;
    /**
     * The store every part's place is read from. Falls back to the {@link HostState} one when none is adopted.
     */
    private HudPlaces places;
    private boolean placesRead;
    /** Whether the edit mode is on. */
    private boolean editing;
    /** The one mod whose parts the edit mode adjusts, or null for every mod's. */
    private String editFocus;
    /** Bumped per layout; marks the parts laid out in the current pass. */
    private int stamp;
    /** {@link UiScale#effective} at the last render; used to detect a GUI scale change. */
    private int effective = 1;
    /** {@link UiScale#maxScale}: the biggest scale that fits the screen, so part sizes can be clamped to it. */
    private int largest = 4;
    /** The layout factor used at the last layout. */
    private float scale = 1f;

    /** The logical hud size parts are placed into, used during part drawing. */
    private int logicalW, logicalH;

    /**
     * The millis the last frame rendered at, or {@code Long.MIN_VALUE} before the first one. Fades advance by the wall time between frames, not by frames.
     */
    private long lastFrame = Long.MIN_VALUE;

    /** Whether the player list was held open last frame. */
    private volatile boolean playerListHeld;
    /** The HUD camera from the last rendered snapshot. */
    private HudCamera camera = new HudCamera();

    public static HudLayer main()
    {
        return MAIN;
    }

    /** Register a part and return it (chainable). */
    public <P extends HudPart> P add(P part)
    {
        // Adding a part whose mod id and id already exist replaces the old one, so each pair
        // appears at most once.
        remove(part.modId, part.id);
        // The arrays are replaced, never written in place, so a loop already iterating the old
        // array is unaffected.
        this.parts = Arrays.copyOf(this.parts, this.parts.length + 1);
        this.parts[this.parts.length - 1] = part;
        part.layer = this;
        HudPart[] order = Arrays.copyOf(this.parts, this.parts.length);
        Arrays.sort(order, (a, b) -> Integer.compare(a.z, b.z));
        this.drawOrder = order;
        this.laidOut = false;
        // Re-read the store on the next render so the new part picks up its stored place.
        this.placesRead = false;
        return part;
    }

    /** Whether any part wants {@link HudCamera}, so a host can skip the per-frame capture when nothing does. */
    public boolean needsCamera()
    {
        for (HudPart p : this.parts)
            if (p.needsCamera()) return true;
        return false;
    }

    /** The HUD camera taken from the last rendered {@link VanillaHud} snapshot. */
    @Incubating
    public HudCamera camera()
    {
        return this.camera;
    }

    /** The logical HUD size parts are placed into. */
    int logicalWidth()
    {
        return this.logicalW;
    }

    int logicalHeight()
    {
        return this.logicalH;
    }

    /** Remove a part by id. Returns whether one was removed. */
    public boolean remove(String modId, String id)
    {
        for (int i = 0; i < this.parts.length; i++)
        {
            HudPart p = this.parts[i];
            if (!p.modId.equals(modId) || !p.id.equals(id)) continue;
            HudPart[] shrunk = new HudPart[this.parts.length - 1];
            System.arraycopy(this.parts, 0, shrunk, 0, i);
            System.arraycopy(this.parts, i + 1, shrunk, i, shrunk.length - i);
            this.parts = shrunk;
            HudPart[] order = new HudPart[shrunk.length];
            int k = 0;
            for (HudPart q : this.drawOrder)
                if (q != p) order[k++] = q;
            this.drawOrder = order;
            this.laidOut = false;
            return true;
        }
        return false;
    }

    /** The part with this id, or null. */
    public HudPart get(String modId, String id)
    {
        for (HudPart p : this.parts)
            if (p.modId.equals(modId) && p.id.equals(id)) return p;
        return null;
    }

    /**
     * The resolver from a mod id to its {@link Theme}.
     */
    public HudLayer themes(Function<String, Theme> source)
    {
        this.themes = source;
        // Re-pull every part's theme next frame: a new resolver is new objects behind the same mod ids.
        this.themeGeneration = Integer.MIN_VALUE;
        return this;
    }

    /** Force re-placement next render. */
    public void relayout()
    {
        this.laidOut = false;
    }

    /** Adopt {@code store} as where every part's place is read from (default: {@link HostState#hudPlaces}). */
    HudLayer places(HudPlaces store)
    {
        this.places = store;
        this.placesRead = false;
        return this;
    }

    /** The store to use now: the adopted one if any, else the live {@link HostState} one (so a swapped store is picked up). */
    HudPlaces places()
    {
        return this.places != null ? this.places : HostState.hudPlaces();
    }

    /**
     * Force every part to re-read its place from the store on the next frame (use after the store is rebuilt).
     */
    void placesChanged()
    {
        this.placesRead = false;
    }

    /**
     * Turn on-screen adjustment on or off for one mod, or for every mod with null; forces a relayout.
     */
    void editing(boolean on, String focus)
    {
        this.editing = on;
        this.editFocus = focus;
        this.laidOut = false;
    }

    /** Whether this part belongs to what the edit mode adjusts right now. */
    boolean edits(HudPart p)
    {
        return this.editing && (this.editFocus == null || this.editFocus.equals(p.modId));
    }

    /** The live part array for a platform editor to hit-test against; do not mutate it. */
    HudPart[] partArray()
    {
        return this.parts;
    }

    /** Every registered part, in registration order. */
    public List<HudPart> parts()
    {
        // An unmodifiable copy; later add and remove calls do not show up in it.
        return List.of(this.parts);
    }

    /** The layout factor from the last layout. */
    float scale()
    {
        return this.scale;
    }

    /** The effective GUI scale, for per-part size clamping. */
    int effectiveScale()
    {
        return this.effective;
    }

    /** Largest GUI scale that fits the screen: an upper bound for part scale steps. */
    int largestScale()
    {
        return this.largest;
    }

    /** The last vanilla HUD snapshot this layer laid out against. */
    VanillaHud vanilla()
    {
        return this.last;
    }

    /** Whether the player list was held open last frame. */
    @Incubating
    public boolean playerListHeld()
    {
        return this.playerListHeld;
    }

    /** True when no HUD parts are registered (the layer is dormant). */
    @Incubating
    public boolean idle()
    {
        return this.parts.length == 0;
    }

    /** The effective mode: {@link HudMode#HIDDEN} when the screen bridge reports the HUD hidden, else the host's mode. */
    public static HudMode mode()
    {
        // A null bridge never hides.
        ScreenBridge screens = Platform.screens();
        if (screens != null && screens.hudHidden()) return HudMode.HIDDEN;
        return HostState.hudMode();
    }

    /**
     * Per-frame draw the adapter calls from its HUD pass: hide while {@code vh.hidden()}, otherwise place parts per {@link HudPlaces} and render them.
     */
    @Incubating
    public void render(Draw d, VanillaHud vh, float partial)
    {
        // These are recorded even on frames that draw nothing.
        this.playerListHeld = vh.playerList();
        this.camera = vh.camera;
        // Nothing to draw while the HUD is hidden (unless editing) or no parts exist.
        if ((vh.hidden() && !this.editing) || this.parts.length == 0)
        {
            for (HudPart p : this.parts)
            {
                // Clearing placed means the next appearance snaps into position instead of gliding
                // in from a stale rect.
                p.shown = false;
                p.placed = false;
            }
            return;
        }
        // A resolver change has no signal when it happens, so check before anything styles off a cached theme.
        int generation = ThemeGeneration.get();
        if (generation != this.themeGeneration)
        {
            for (HudPart p : this.parts)
                p.theme = null;
            this.themeGeneration = generation;
        }
        // Read the stored place into each part once.
        if (!this.placesRead)
        {
            HudPlaces store = places();
            for (HudPart p : this.parts)
                p.place = store.get(p.modId, p.id);
            this.placesRead = true;
            this.laidOut = false;
        }

        // Visibility and presence pass: each part's opacity eases toward its target, advanced by real milliseconds since the last frame.
        HudMode mode = HostState.hudMode();
        long now = Redraw.quietClock();
        // The fraction of a 200 ms fade covered since the last frame. For example, 50 ms between
        // frames advances presence and move by 0.25. The first frame, or reduced motion, jumps
        // straight to the end.
        float step = (BaseComponent.reducedMotion() || this.lastFrame == Long.MIN_VALUE)
                ? 1f : java.lang.Math.max(0f, java.lang.Math.min(1f, (now - this.lastFrame) / 200f));
        this.lastFrame = now;
        // Layout factor and GUI scales; each part's k is its own scale as a multiple of the effective one, clamped to what fits.
        int g = d.guiScale();
        float s = UiScale.factor(g, HostState.uiScaleSteps(), vh.guiWidth(), vh.guiHeight());
        // A non-positive GUI scale falls back to an effective scale of 1 and a ceiling of 4.
        int e = g <= 0 ? 1 : UiScale.effective(g, HostState.uiScaleSteps(), vh.guiWidth(), vh.guiHeight());
        // Never below e, so the clamp range [1, most] always contains the effective scale.
        int most = g <= 0 ? 4 : Math.max(e, UiScale.maxScale(vh.guiWidth() * g, vh.guiHeight() * g));
        boolean rescaled = s != this.scale || e != this.effective;
        this.effective = e;
        this.largest = most;
        boolean dirty = !this.laidOut || !this.last.sameAs(vh) || rescaled;
        // Any fade or slide in progress asks for another frame.
        boolean moving = false;
        for (HudPart p : this.parts)
        {
            boolean visible = p.visible.getAsBoolean();
            p.frame(visible);
            // Content measures only while it is visible.
            if (visible) p.update(d, partial);
            // Edit mode shows its parts regardless. In IMMERSIVE mode, a part also has to be awake
            // to be wanted.
            boolean wanted = edits(p) || (!p.place.hides() && visible && p.showsIn(mode)
                    && (mode != HudMode.IMMERSIVE || p.awake(now)));
            // The part's own scale: the effective scale plus its saved steps, clamped to [1, most].
            int pe = java.lang.Math.max(1, java.lang.Math.min(most, e + p.place.steps()));
            // For example, e = 2 with one saved step and most = 4 gives pe = 3 and k = 1.5. Five
            // steps down floors pe at 1, so k = 0.5.
            float k = (float) pe / e;
            if (k != p.k)
            {
                p.k = k;
                p.resized = true;
            }
            float to = wanted ? 1f : 0f;
            if (p.presence != to)
            {
                // While editing, presence changes at once.
                float by = this.editing ? 1f : step;
                // Moves toward the target by at most one step and clamps, so presence never
                // overshoots 0 or 1.
                p.presence = to > p.presence ? java.lang.Math.min(to, p.presence + by) : java.lang.Math.max(to, p.presence - by);
                moving = true;
            }
            boolean shown = p.presence > 0f;
            // Appearing, vanishing or resizing while shown changes the occupied area, so layout
            // runs again.
            if (shown != p.shown || (shown && p.resized)) dirty = true;
            p.shown = shown;
            // Fully faded out: the rect is forgotten, so the next appearance snaps home instead of gliding.
            if (!shown) p.placed = false;
        }

        if (dirty)
        {
            layout(vh, s, rescaled);
        }

        // While one mod is being edited, every other part dims.
        boolean dims = this.editing && this.editFocus != null;
        int sw = this.logicalW, sh = this.logicalH;
        // Every part draws under the layout factor s, so its coordinates are logical. Popped after
        // the loop.
        d.push(0f, 0f, s);
        for (HudPart p : this.drawOrder)
        {
            if (!p.shown) continue;
            // A part that just moved animates its rect rather than warping.
            if (p.move < 1f)
            {
                // Moves use the same time step as fades, so a re-place glides over about 200 ms.
                p.move = java.lang.Math.min(1f, p.move + step);
                moving = true;
            }
            float m = (float) Ease.outCubic(p.move);
            p.drawX = p.fromX + (p.x - p.fromX) * m;
            p.drawY = p.fromY + (p.y - p.fromY) * m;
            // Sliding parts ride in from their anchor's edge; others only fade.
            float here = p.slides ? (float) Ease.outCubic(p.presence) : 1f;
            float away = 1f - here;
            // A moved part slides off the side of its stored anchor.
            HudAnchor side = p.place.placed() ? p.place.anchor() : p.anchor;
            int sx = side.slideX(), sy = side.slideY();
            // At away = 1, these offsets put the part just past the screen edge on its slide side:
            // right edge at 0 for negative, left edge at sw for positive.
            float ox = sx < 0 ? -(p.drawX + p.bw) : sx > 0 ? sw - p.drawX : 0f;
            float oy = sy < 0 ? -(p.drawY + p.bh) : sy > 0 ? sh - p.drawY : 0f;
            // Without a theme source the part is skipped this frame.
            if (p.theme == null)
            {
                Function<String, Theme> source = this.themes != null ? this.themes : HostState.hudThemes();
                // Skipped before pushAlpha, so the alpha stack stays balanced, and resolution is
                // tried again next frame.
                if (source == null) continue;
                p.theme = source.apply(p.modId);
            }
            float alpha = here;
            // In edit mode, hidden parts draw at 0.35, and parts outside the edited mod draw at
            // 0.5 when one mod has focus.
            if (this.editing) alpha *= p.place.hides() ? 0.35f : dims && !edits(p) ? 0.5f : 1f;
            d.pushAlpha(alpha);
            boolean onFace = d.onFace(false);
            float px = p.drawX + ox * away, py = p.drawY + oy * away;
            if (p.k == 1f) p.draw(d, p.theme, Math.round(px), Math.round(py), partial);
            else
            {
                // Per-part scale: draw under an extra scale of k.
                d.push(0f, 0f, p.k);
                // Dividing by k cancels the extra scale. For example, px = 100 with k = 2 draws at
                // 50 under a ×2 scale and lands at 100.
                p.draw(d, p.theme, Math.round(px / p.k), Math.round(py / p.k), partial);
                d.pop();
            }
            d.onFace(onFace);
            d.popAlpha();
        }
        d.pop();
        if (moving) Redraw.ask();
    }

    /**
     * Place every shown part and table the occupied area, parking auto-placed parts around the live {@link VanillaHud} rects.
     */
    private void layout(VanillaHud vh, float s, boolean rescaled)
    {
        vh.reserve();
        // Room for every vanilla rect plus one per part.
        int needed = 4 * (vh.count() + this.parts.length);
        if (this.taken.length < needed)
        {
            this.taken = new int[needed];
            this.takenFor = new int[needed / 4];
        }
        this.takenCount = 0;
        // GUI pixels become logical units by dividing by s. The start is floored and the end
        // ceiled so the reserved rect never shrinks: x0 5 and x1 11 at s = 2 become 2 and 6.
        for (int i = 0; i < vh.count(); i++)
            take((int) java.lang.Math.floor(vh.x0(i) / s), (int) java.lang.Math.floor(vh.y0(i) / s),
                    (int) java.lang.Math.ceil(vh.x1(i) / s), (int) java.lang.Math.ceil(vh.y1(i) / s), vh.anchors(i));
        // The logical HUD size parts are placed into.
        int sw = (int) (vh.guiWidth() / s);
        int sh = (int) (vh.guiHeight() / s);
        // A part whose laidAt equals this stamp was already placed in this pass and is skipped by
        // the later loops.
        int now = ++this.stamp;
        // Measure every shown part before placing any.
        for (HudPart p : this.parts)
        {
            if (!p.shown) continue;
            p.resized = false;
            p.bw = (int) java.lang.Math.ceil(p.w * p.k);
            p.bh = (int) java.lang.Math.ceil(p.h * p.k);
        }
        // Parts with a stored place go first, at their saved offset from their anchor.
        for (HudPart p : this.parts)
            if (p.shown && p.place.placed())
            {
                HudAnchor a = p.place.anchor();
                put(p, a.originX(sw, p.bw) + p.place.dx(), a.originY(sh, p.bh) + p.place.dy(), sw, sh, rescaled, now);
                // The leader is placed first, so what follows anchors to where it really is.
                follow(p, sw, sh, rescaled, now);
            }
        // Anchors are handled in enum order, so parts on an earlier anchor reserve space that
        // later anchors must avoid.
        for (HudAnchor anchor : HudAnchor.values())
        {
            for (HudPart p : this.parts)
            {
                if (!p.shown || p.laidAt == now || p.anchor != anchor) continue;
                // A part whose leader is shown is placed by follow() instead.
                if (p.leader != null && p.leader.shown) continue;
                int x = anchor.originX(sw, p.bw) + p.dx, y = anchor.originY(sh, p.bh) + p.dy;
                int py = anchor.pushY();
                // Push past each hit in the anchor's direction; bounded by the number of taken rects.
                for (int guard = 0; guard <= this.takenCount; guard++)
                {
                    int hit = firstHit(x, y, p.bw, p.bh, 1 << anchor.ordinal());
                    if (hit < 0) break;
                    int b = 4 * hit;
                    if (py > 0) y = this.taken[b + 3] + GAP; // clear below the rect
                    else y = this.taken[b + 1] - GAP - p.bh; // clear above it
                }
                put(p, x, y, sw, sh, rescaled, now);
                follow(p, sw, sh, rescaled, now);
            }
        }
        // Cache the inputs so we only re-place when a vanilla rect actually moves (scale/screen change).
        this.last.copyFrom(vh);
        this.scale = s;
        this.logicalW = sw;
        this.logicalH = sh;
        this.laidOut = true;
    }

    /**
     * Place the children hanging off {@code leader}, recursively, each at its own offset from the leader.
     */
    private void follow(HudPart leader, int sw, int sh, boolean rescaled, int now)
    {
        for (HudPart q : this.parts)
        {
            // Children with their own stored place were already put in the stored pass. The laidAt
            // check also stops a leader cycle from recursing forever.
            if (q.leader != leader || !q.shown || q.laidAt == now || q.place.placed()) continue;
            put(q, leader.x + q.ldx, leader.y + q.ldy, sw, sh, rescaled, now);
            follow(q, sw, sh, rescaled, now);
        }
    }

    /**
     * Pin a part at (x,y), clamped to the screen. A part already placed slides from where it is drawn to the new spot; every placement routes through here.
     */
    private void put(HudPart p, int x, int y, int sw, int sh, boolean rescaled, int now)
    {
        // Clamped into the screen. A part larger than the screen pins to 0, because max wins over
        // the negative upper bound.
        x = java.lang.Math.max(0, java.lang.Math.min(x, sw - p.bw));
        y = java.lang.Math.max(0, java.lang.Math.min(y, sh - p.bh));
        // A first placement, a scale change or the edit mode lands at once instead of sliding.
        if (!p.placed || rescaled || this.editing) { p.fromX = x; p.fromY = y; p.move = 1f; }
        else if (x != p.x || y != p.y) { p.fromX = p.drawX; p.fromY = p.drawY; p.move = 0f; }
        p.placed = true;
        p.laidAt = now;
        p.x = x;
        p.y = y;
        // A part that isn't hidden reserves its rect for later parts to step around.
        if (!p.place.hides()) take(x, y, x + p.bw, y + p.bh, -1);
    }

    /**
     * The first reserved rectangle overlapping the candidate among those blocking this anchor's bit, or -1 when none does.
     */
    private int firstHit(int x, int y, int w, int h, int anchorBit)
    {
        for (int i = 0; i < this.takenCount; i++)
        {
            int b = 4 * i;
            // Half-open overlap test: rects that only share an edge do not count as a hit.
            if ((this.takenFor[i] & anchorBit) != 0 && x < this.taken[b + 2] && x + w > this.taken[b] && y < this.taken[b + 3] && y + h > this.taken[b + 1])
                return i;
        }
        return -1;
    }

    /** Reserve a rect for later auto-placed parts to step around. */
    private void take(int x0, int y0, int x1, int y1, int anchors)
    {
        // No bounds check here; capacity is guaranteed by the sizing at the top of layout.
        this.takenFor[this.takenCount] = anchors;
        int b = 4 * this.takenCount++;
        this.taken[b] = x0;
        this.taken[b + 1] = y0;
        this.taken[b + 2] = x1;
        this.taken[b + 3] = y1;
    }
}
