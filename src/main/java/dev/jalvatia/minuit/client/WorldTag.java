package dev.jalvatia.minuit.client;

import dev.jalvatia.minuit.Box;
import dev.jalvatia.minuit.Incubating;
import dev.jalvatia.minuit.draw.Draw;
import dev.jalvatia.minuit.theme.Theme;
import dev.jalvatia.minuit.widget.BaseComponent;

import java.util.function.Predicate;

/**
 * One floating element drawn in the 3D world at a {@link WorldAnchor}. Edit it in place with the
 * chainable setters, or swap the {@link #content} tree.
 */
@Incubating
public class WorldTag {

    /**
     * How a tag presents.
     */
    @Incubating
    public enum Mode {
        /**
         * Faces the player as a camera-facing overlay.
         */
        FACING,
        /**
         * Lies flat on the block face, with its content baked into a texture. Needs a
         * {@link WorldAnchor.Kind#FACE} anchor.
         */
        SURFACE
    }

    /**
     * Paints a tag that carries no widget tree. {@code aimed} tells whether the crosshair is on the
     * tag; the pointer position is not passed.
     */
    @FunctionalInterface
    @Incubating
    public interface Painter {
        void paint(Draw d, Theme theme, Box box, boolean aimed);
    }

    /**
     * Shared by every tag. incrementAndGet gives each construction its own serial even when tags
     * are built on different threads, so the first tag gets 1.
     */
    private static final java.util.concurrent.atomic.AtomicInteger SERIALS
            = new java.util.concurrent.atomic.AtomicInteger();

    public final String modId;
    public final String id;

    /**
     * Volatile so a swap made off the render thread shows up in the next frame without locking.
     */
    volatile WorldAnchor anchor;
    /** Null for a {@link Painter} tag, which paints its own surfaces instead of a widget tree. */
    volatile BaseComponent content;
    /** The paint hook when built over one, otherwise null. */
    final Painter painter;
    /** The canvas a painter paints onto; {@code box.w}x{@code box.h} is the tag's size. */
    final Box painterBox;
    /**
     * With the defaults a tag is fully opaque out to 7 blocks, then fades to nothing at 8.
     */
    double range = 8.0;
    double fade = 1.0;
    /** Horizontal limit in blocks; 0 means no limit. */
    double horizontalRange;
    boolean seeThrough;
    boolean backFace;
    float size = 1.0f;
    /** Constant world width in blocks; wins over {@link #size}. 0 means use {@link #size}. */
    double worldWidth;
    /**
     * -1 keeps the tag until it is removed. Otherwise age counts up toward this.
     */
    int life = -1;
    Predicate<WorldClick> onClick;
    String hint;
    volatile Mode mode = Mode.FACING;
    boolean backing = true;
    boolean hideWhileSneaking;

    /** Stable per tag: the surface texture is keyed on it. */
    final int serial = SERIALS.incrementAndGet();
    int age;
    /**
     * Starts true, so a tag counts as in plain sight until something clears it. Only consulted
     * when seeThrough is off.
     */
    volatile boolean clear = true;
    Theme theme;

    /**
     * Written by each place() pass for the tags it keeps, and used to sort them nearest first.
     */
    double distance;
    /** GUI position: for a {@link Mode#FACING} tag its own point, for a flat {@link Mode#SURFACE}
     *  one an edge of the projected quad - the point the hint hangs under. NaN when that point
     *  stands behind the eye. */
    float screenX;
    float screenY;
    float scale;
    float alpha;
    volatile boolean pending;
    /** Resolved each frame: is this tag drawn flat on its face? */
    boolean flat;
    /** Aimed content pixel, stamped by aim() while the view ray hits a flat tag. */
    int hoverX;
    int hoverY;
    /** Raster the current texture was painted from, to tell a settled tree from one in motion. */
    int[] tile;
    /** The texture the current raster baked to. */
    String tileTexture;

    /** Build one over a widget tree. */
    @Incubating
    public WorldTag(String modId, String id, WorldAnchor anchor, BaseComponent content) {
        this.modId = modId;
        this.id = id;
        this.anchor = anchor;
        this.content = content;
        this.painter = null;
        this.painterBox = null;
    }

    /** Build one over a {@link Painter}. */
    @Incubating
    public WorldTag(String modId, String id, WorldAnchor anchor, int w, int h, Painter painter) {
        this.modId = modId;
        this.id = id;
        this.anchor = anchor;
        this.content = null;
        this.painter = painter;
        this.painterBox = new Box(id, 0, 0, w, h);
    }

    /** Pin to {@code anchor}. */
    @Incubating
    public WorldTag anchor(WorldAnchor anchor) {
        // Only checked in SURFACE mode, so a FACING tag takes any anchor kind. Set a face anchor
        // before switching to SURFACE, because mode() checks the anchor held at that moment.
        if (mode == Mode.SURFACE) requireFace(anchor);
        this.anchor = anchor;
        return this;
    }

    @Incubating
    public WorldAnchor anchor() {
        return anchor;
    }

    /** Swap in a new content tree. Tree tags only. */
    @Incubating
    public WorldTag content(BaseComponent content) {
        // painter is final, so a painter tag stays one and refuses a tree.
        if (painter != null) throw new IllegalStateException("painter tag");
        this.content = content;
        return this;
    }

    @Incubating
    public BaseComponent content() {
        return content;
    }

    /** Hide past this many blocks. */
    @Incubating
    public WorldTag range(double blocks) {
        this.range = blocks;
        return this;
    }

    /** Hide once the eye is this many blocks off on the ground plane, regardless of height.
     *  0 = off. */
    @Incubating
    public WorldTag horizontalRange(double blocks) {
        // A negative value clamps to 0, which switches the limit off.
        this.horizontalRange = Math.max(0.0, blocks);
        return this;
    }

    /** Fade over the last {@code blocks} before {@link #range}. 0 = hard cut. */
    @Incubating
    public WorldTag fade(double blocks) {
        // A negative value clamps to 0, a hard cut at range.
        this.fade = Math.max(0.0, blocks);
        return this;
    }

    /** Off = occlusion culling: show a tag only while its anchor is in plain sight. */
    @Incubating
    public WorldTag seeThrough(boolean on) {
        this.seeThrough = on;
        return this;
    }

    /** Also draw from behind - off by default. */
    @Incubating
    public WorldTag backFace(boolean on) {
        this.backFace = on;
        return this;
    }

    /** Multiplier on the default size: {@code size(0.5f)} halves. Clears {@link #worldWidth}. */
    @Incubating
    public WorldTag size(float guiScale) {
        size = guiScale;
        // Zeroing worldWidth lets the size just set take effect. A later worldWidth call takes
        // over again.
        worldWidth = 0;
        return this;
    }

    /** Size by constant world width in blocks: the tag covers {@code blocks} of world space at any
     *  range. Outranks {@link #size}. */
    @Incubating
    public WorldTag worldWidth(double blocks) {
        worldWidth = blocks;
        return this;
    }

    /** Expire after {@code ticks}. -1 keeps it until removed. */
    @Incubating
    public WorldTag life(int ticks) {
        life = ticks;
        // Restarts the count, so the new lifetime runs from this call.
        age = 0;
        return this;
    }

    /** Receive a click aimed at it while it stands in world. */
    @Incubating
    public WorldTag onClick(Predicate<WorldClick> handler) {
        onClick = handler;
        return this;
    }

    /** The crosshair prompt: when set and the tag is aimed at, this is drawn under the tag -
     *  e.g. {@code "[E] approach"}. */
    @Incubating
    public WorldTag hint(String line) {
        this.hint = line;
        return this;
    }

    /** Present as a surface rather than a facing overlay. {@link Mode#SURFACE} needs a
     *  {@link WorldAnchor.Kind#FACE} anchor. */
    @Incubating
    public WorldTag mode(Mode mode) {
        // Leaving SURFACE mode lets the next sweep drop the tag's baked texture.
        if (mode == null) throw new IllegalArgumentException("null mode");
        if (mode == Mode.SURFACE) requireFace(anchor);
        this.mode = mode;
        return this;
    }

    @Incubating
    public Mode mode() {
        return mode;
    }

    /** Off drops the panel plate, leaving only content standing on the face. */
    @Incubating
    public WorldTag backing(boolean on) {
        this.backing = on;
        return this;
    }

    /** Drop while the player sneaks. */
    @Incubating
    public WorldTag hideWhileSneaking(boolean on) {
        this.hideWhileSneaking = on;
        return this;
    }

    private static void requireFace(WorldAnchor anchor) {
        if (anchor == null || anchor.kind != WorldAnchor.Kind.FACE)
            throw new IllegalArgumentException("a SURFACE tag needs a face anchor");
    }

    /**
     * A painter tag is sized by its box, a tree tag by its root component, which must be non-null.
     */
    int width() {
        return painter != null ? painterBox.w() : content.w();
    }

    int height() {
        return painter != null ? painterBox.h() : content.h();
    }
}
