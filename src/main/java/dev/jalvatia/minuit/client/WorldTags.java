package dev.jalvatia.minuit.client;

import dev.jalvatia.minuit.Incubating;
import dev.jalvatia.minuit.Internal;
import dev.jalvatia.minuit.draw.Draw;
import dev.jalvatia.minuit.internal.port.CameraPose;
import dev.jalvatia.minuit.internal.port.SurfaceSink;
import dev.jalvatia.minuit.internal.port.WorldView;
import dev.jalvatia.minuit.theme.Theme;
import dev.jalvatia.minuit.theme.Themes;
import dev.jalvatia.minuit.widget.BaseComponent;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

/**
 * Process-wide store of {@link WorldTag}s, keyed by mod id and tag id. Mutation is
 * synchronized; readers take one volatile load of an array that is never changed in place.
 */
@Incubating
public final class WorldTags {
    /**
     * Copy-on-write array. Writers hold the class lock and replace it whole. A reader that loads
     * it once can iterate without ever seeing a half-made change.
     */
    private static volatile WorldTag[] tags = new WorldTag[0];
    private static volatile Function<String, Theme> themes = Themes::byId;

    /** The tag under the crosshair, or {@code null}; the input hooks deliver to it. */
    static volatile WorldTag aimed;

    /** Reusable scratch for resolving a tag's anchor in {@link #tick}. */
    private static final double[] POINT = new double[3];

    /** Per-mod count of nearest tags; absent means none. */
    private static final Map<String, Integer> BUDGETS = new ConcurrentHashMap<>();

    /** Whether the client is in a level; tags added outside one are pending (see {@link #levelChanged(boolean)}). */
    private static volatile boolean inLevel;

    /** Set once a surface host calls in; surface tags then skip the line-of-sight check in tick. */
    static volatile boolean surfaceHost;

    private WorldTags() {}

    /** Add a tag, replacing any with the same mod id and id. */
    @Incubating
    public static synchronized <T extends WorldTag> T add(T tag) {
        // Removing first keeps each mod id and id pair unique, which get relies on. If aim was on
        // the replaced tag, that aim is dropped as well.
        removeQuietly(tag.modId, tag.id);
        // A tag added before the client is in a level stays pending, so levelChanged(boolean)
        // keeps it instead of dropping it.
        tag.pending = !inLevel;
        WorldTag[] next = Arrays.copyOf(tags, tags.length + 1);
        next[next.length - 1] = tag;
        tags = next;
        return tag;
    }

    /** The tag, or {@code null}. */
    @Incubating
    public static WorldTag get(String modId, String id) {
        // Not synchronized: this reads one snapshot, so an add running at the same time may not be
        // seen yet.
        for (WorldTag t : tags) {
            if (t.modId.equals(modId) && t.id.equals(id)) return t;
        }
        return null;
    }

    /** Remove one; whether it existed. */
    @Incubating
    public static synchronized boolean remove(String modId, String id) {
        return removeQuietly(modId, id);
    }

    /** Remove every tag a mod owns. */
    @Incubating
    public static synchronized void clear(String modId) {
        tags = Arrays.stream(tags).filter(t -> !t.modId.equals(modId)).toArray(WorldTag[]::new);
        dropAimedIfGone();
    }

    /** The tag under the crosshair, or {@code null}. */
    @Incubating
    public static WorldTag aimed() {
        return aimed;
    }

    /** Set how many nearest tags a mod gets; {@code <= 0} clears it. */
    @Incubating
    public static void budget(String modId, int nearest) {
        if (nearest > 0) BUDGETS.put(modId, nearest);
        else BUDGETS.remove(modId);
    }

    /** Set the mod id to theme source; null restores {@link Themes#byId}. Cached tag themes are dropped. */
    @Incubating
    public static void themes(Function<String, Theme> source) {
        themes = source != null ? source : Themes::byId;
        // A tag's theme is looked up again through the new source on its next use.
        for (WorldTag t : tags) t.theme = null;
    }

    /** Remove one; callers hold the lock. */
    private static boolean removeQuietly(String modId, String id) {
        // The caller holds the lock, so no other writer can replace tags between this read and the
        // write below.
        WorldTag[] now = tags;
        for (int i = 0; i < now.length; i++) {
            if (now[i].modId.equals(modId) && now[i].id.equals(id)) {
                // Example: removing index 2 of 5 copies entries 0 to 1 unchanged, then shifts
                // entries 3 to 4 into slots 2 to 3.
                WorldTag[] fewer = new WorldTag[now.length - 1];
                System.arraycopy(now, 0, fewer, 0, i);
                System.arraycopy(now, i + 1, fewer, i, fewer.length - i);
                tags = fewer;
                dropAimedIfGone();
                return true;
            }
        }
        return false;
    }

    /** Forget the aimed tag once it is no longer stored. */
    private static void dropAimedIfGone() {
        WorldTag a = aimed;
        // This compares identity, not ids. A replacement with the same ids is a different object,
        // so aim on the old tag is cleared.
        if (a != null && get(a.modId, a.id) != a) aimed = null;
    }

    /** @return the current tag snapshot (never changed in place; safe to iterate) */
    static WorldTag[] all() {
        return tags;
    }

    static Theme themeFor(String modId) {
        return themes.apply(modId);
    }

    static int budgetOf(String modId) {
        Integer n = BUDGETS.get(modId);
        return n == null ? 0 : n;
    }

    /** @return whether any tag is stored */
    @Internal
    public static boolean any() {
        return tags.length > 0;
    }

    /** Drops every tag and resets aim and input state. */
    @Internal
    public static synchronized void levelChanged() {
        tags = new WorldTag[0];
        aimed = null;
        attackHeld = false;
        useLatched = false;
    }

    /** Keeps only pending tags (added outside a level); entering a level adopts them. Resets aim and input state. */
    @Internal
    public static synchronized void levelChanged(boolean entering) {
        // Tags added outside a level survive the switch. Every other tag belonged to the level
        // being left.
        tags = Arrays.stream(tags).filter(t -> t.pending).toArray(WorldTag[]::new);
        // Adopted tags stop being pending, so the next level change drops them like any other tag.
        if (entering) for (WorldTag t : tags) t.pending = false;
        inLevel = entering;
        aimed = null;
        attackHeld = false;
        useLatched = false;
    }

    /**
     * Ages tags out and, for tags that are neither see-through nor depth-tested by a surface
     * host, refreshes line of sight from the camera when the anchor is within range.
     */
    @Internal
    public static void tick(WorldView view) {
        if (!view.inWorld()) return;
        // One snapshot for the whole loop. The remove below swaps the stored array but leaves this
        // copy intact.
        WorldTag[] now = tags;
        if (now.length == 0) return;
        CameraPose camera = view.camera(1f);
        for (WorldTag t : now) {
            // A negative life never expires. With life 20, the tag is removed on its 20th tick.
            if (t.life >= 0 && ++t.age >= t.life) {
                remove(t.modId, t.id);
            } else if (t.mode != WorldTag.Mode.SURFACE || !surfaceHost) {
                if (t.seeThrough
                        || !t.anchor.resolve(view, 1f, POINT)) continue;
                double dx = POINT[0] - camera.x(), dy = POINT[1] - camera.y(), dz = POINT[2] - camera.z();
                // Comparing squares avoids a square root: range 16 allows a squared distance up to
                // 256. Tags out of range keep their last clear value.
                if (dx * dx + dy * dy + dz * dz > t.range * t.range) continue;
                t.clear = view.clear(camera.x(), camera.y(), camera.z(), POINT[0], POINT[1], POINT[2]);
            }
        }
    }

    /** Places and draws every tag through {@link WorldTagFrame}; clears the aim when there is nothing to draw. */
    @Internal
    public static void draw(Draw d, WorldView view, float partial) {
        // Clearing aim when nothing is drawn stops the input hooks from delivering to a tag that
        // is not on screen.
        if (tags.length == 0) {
            aimed = null;
            return;
        }
        if (!view.inWorld()) {
            aimed = null;
            return;
        }
        WorldTagFrame.place(view, partial);
        WorldTagFrame.draw(d, view, partial);
    }

    /**
     * Whether a surface host may skip this frame: no tags and no textures still held.
     * Calling it also marks a surface host present.
     */
    @Incubating
    public static boolean surfacesIdle() {
        // From now on, tick skips line of sight for surface tags.
        surfaceHost = true;
        return tags.length == 0 && !WorldTagFrame.holdsTextures();
    }

    /** Draws the frame into a surface host's sink ({@link WorldTagFrame#surfaces}). */
    @Internal
    public static void surfaces(WorldView view, float partial, SurfaceSink sink) {
        surfaceHost = true;
        WorldTagFrame.surfaces(view, partial, sink);
    }

    /** Attack press: delivers a click to the aimed tag; whether to cancel the press. The decision holds while the key stays down. */
    @Internal
    public static boolean attack() {
        // The decision is remembered so continueAttack keeps cancelling until the key is released.
        attackHeld = click(true);
        return attackHeld;
    }

    /** Held attack: whether to keep cancelling; a release ends the held decision. */
    @Internal
    public static boolean continueAttack(boolean held) {
        if (!held) attackHeld = false;
        return attackHeld;
    }

    private static boolean attackHeld;

    /** Use-key state: whether key events are fed, whether the current press already decided, and that decision. */
    private static boolean useTracked, useLatched, useConsumed;

    /** Use press: delivers a click to the aimed tag once per press when key events are fed; whether to cancel. */
    @Internal
    public static boolean use() {
        // Without key events, every call clicks anew. With them, repeated calls during one press
        // return the first decision.
        if (useTracked && useLatched) return useConsumed;
        useConsumed = click(false);
        // The latch is set only when releases will be reported; otherwise nothing would ever clear
        // it.
        useLatched = useTracked;
        return useConsumed;
    }

    /** Use-key event feed; a release clears the latch. */
    @Internal
    public static void useKey(boolean down) {
        useTracked = true;
        if (!down) useLatched = false;
    }

    /** Scrolls the aimed tag's flat content; whether it took the scroll. */
    @Internal
    public static boolean scroll(double amount) {
        WorldTag t = aimed;
        BaseComponent c = t != null && t.flat ? t.content : null;
        // Only flat content scrolls. The hover point is shifted by the content's position before
        // delivery, as in click.
        return c != null && c.mouseScrolled(t.hoverX + c.x(), t.hoverY + c.y(), amount);
    }

    /** Deliver the press to the aimed content, then its {@code onClick}; whether either took it. */
    private static boolean click(boolean attack) {
        WorldTag t = aimed;
        if (t == null) return false;
        BaseComponent c = t.flat ? t.content : null;
        if (c != null) {
            double mx = t.hoverX + c.x(), my = t.hoverY + c.y();
            // Release always runs, even when the press was taken.
            boolean took = c.mouseClicked(mx, my, 0);
            took |= c.mouseReleased(mx, my, 0);
            // The tag's onClick is asked only when the content did not take the press.
            if (took) return true;
        }
        return t.onClick != null && t.onClick.test(new WorldClick(t, attack));
    }
}
