package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.Box;
import dev.jalvatia.minuit.Incubating;
import dev.jalvatia.minuit.InputKey;
import dev.jalvatia.minuit.MotionStyle;
import dev.jalvatia.minuit.draw.AsyncImage;
import dev.jalvatia.minuit.draw.Draw;
import dev.jalvatia.minuit.draw.IconArt;
import dev.jalvatia.minuit.draw.Picture;
import dev.jalvatia.minuit.draw.Shapes;
import dev.jalvatia.minuit.internal.Fmt;
import dev.jalvatia.minuit.internal.Redraw;
import dev.jalvatia.minuit.theme.Palette;
import dev.jalvatia.minuit.theme.Theme;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

/**
 * A pannable, zoomable view of a map: either a {@link Picture} bitmap or a {@link MapSource} map,
 * fitted to the tile.
 *
 * <p><b>Layers draw what you ask.</b> Each layer is handed an {@link Overlay}; the tracks,
 * markers, and readouts in it are recorded and drawn (in that order) when the tile paints.
 * Markers carry a {@link Shape} (dot, arrow with a heading, pin, cross, ring), an id of your
 * own — the thing you get back on a click — and a label or tooltip. Tracks fade from their
 * first point towards full strength at the last. Readouts are text at a corner of the view.</p>
 *
 * <p><b>Wrapping.</b> A horizontal wrap makes the map a cylinder — walking east forever comes
 * back to where you started. Markers, tracks, and your pan draw and answer across the seam.</p>
 *
 * <p><b>Following.</b> {@link #follow(String)} eases the view to the named marker's position
 * every frame, taking the short way across a wrapping map; dragging or panning lets go.</p>
 *
 * <p><b>Click and hover in map blocks.</b> A click hands back the block under the pointer;
 * a click on a marker hands back its id instead when a marker listener is set. A hover hands
 * back the block, or {@code (NaN, NaN)} on the way out. Tooltips, disabling, and the active
 * gate come from {@link BaseComponent} like every other component.</p>
 */
@Incubating
public class MapViewComponent extends BaseComponent {

    /** Duration of an eased zoom or pan, in milliseconds. */
    private static final int ZOOM_MS = 160;
    /** One scroll click multiplies the zoom by this. */
    private static final float WHEEL_STEP = 1.25f;
    /** One +/- keypress multiplies or divides the zoom by this. */
    private static final float KEY_STEP = 1.5f;
    /** Arrow-key pan, as a fraction of the view per keypress. */
    private static final float PAN_STEP = 0.10f;
    /** A press that wanders this many pixels is a drag; a jitter is still a click. */
    private static final int DRAG_START = 3;
    /** How close a click must land to a marker, in pixels. */
    private static final int HIT = 5;
    /**
     * Outline ink, drawn under tracks and shapes so they read over light and dark maps.
     */
    private static final int EDGE = 0xC0000000;
    /** Most copies of the base layer drawn across a wrapped seam. */
    private static final int MAX_COPIES = 9;
    private static final int LINE = 10;
    /**
     * The lowest alpha share a track's first point keeps when its fade is under 1.
     */
    private static final float FADE_FLOOR = 0.30f;

    private Picture picture;
    private MapSource source;
    private int mapId;

    private boolean wrap;

    /** Where a corner readout sits; each corner stacks its own lines. */
    @Incubating
    public enum Corner { TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT }

    /** What a marker draws. {@link #ARROW} points along its recorded heading. */
    @Incubating
    public enum Shape { DOT, ARROW, PIN, CROSS, RING }

    /** Where the pointer sits, in map blocks; {@code (NaN, NaN)} once it leaves the view. */
    @FunctionalInterface
    @Incubating
    public interface PointListener { void at(float blockX, float blockY); }

    /** Paints one bundle of data ink over the base map; called in list order every frame. */
    @FunctionalInterface
    @Incubating
    public interface Layer { void paint(Overlay overlay); }

    /**
     * A path of map points joined by straight runs, its alpha rising from {@link #fade} at the
     * first point to full at the last — which reads as tailing off. Points that are not finite
     * leave a gap. The coordinates are copied when the track is made.
     */
    @Incubating
    public static final class Track {

        final float[] xs, ys;
        final int count;
        int color;
        float fade = 1f;
        int width = 1;
        boolean closed;

        Track(float[] xs, float[] ys, int count) {
            // The count is clamped to what both arrays hold; a negative count makes an empty
            // track.
            this.count = Math.max(0, Math.min(count, Math.min(xs.length, ys.length)));
            this.xs = Arrays.copyOf(xs, this.count);
            this.ys = Arrays.copyOf(ys, this.count);
        }

        /** The stroke; zero draws in {@code SeriesColors}' hue for this draw's slot. */
        @Incubating
        public Track color(int argb) { this.color = argb; return this; }

        /** How much of the alpha the first point keeps, in [0, 1]; the last point keeps all of it. */
        @Incubating
        public Track fade(float toEnd) { this.fade = Math.max(0f, Math.min(1f, toEnd)); return this; }

        /** The stroke width in pixels (at least 1). */
        @Incubating
        public Track width(int pixels) { this.width = Math.max(1, pixels); return this; }

        /** Joins the last point back to the first — a loop you walk once around. */
        @Incubating
        public Track closed(boolean on) { this.closed = on; return this; }
    }

    /** A data point on the map: which thing, where, how it points, what to call it. */
    @Incubating
    public static final class Marker {

        final String id;
        final float x, y;
        Shape shape = Shape.DOT;
        IconArt icon;
        float heading = Float.NaN;
        String label = "";
        String[] tip;
        int color;
        boolean selected;

        Marker(String id, float x, float y) {
            this.id = id == null ? "" : id;
            this.x = x;
            this.y = y;
        }

        @Incubating
        public String id() { return id; }

        @Incubating
        public float x() { return x; }

        @Incubating
        public float y() { return y; }

        @Incubating
        public Marker shape(Shape shape) { this.shape = Objects.requireNonNull(shape, "shape"); return this; }

        /** Draws the glyph instead of a shape — it arrives in the shape's hue. */
        @Incubating
        public Marker icon(IconArt icon) { this.icon = icon; return this; }

        /** Points the arrow, degrees clock-wise from north. NaN draws no heading. */
        @Incubating
        public Marker heading(float degrees) { this.heading = degrees; return this; }

        /** Text drawn beside the marker. */
        @Incubating
        public Marker label(String label) { this.label = label == null ? "" : label; return this; }

        /** Overrides the tile tooltip while this marker is under the pointer. */
        @Incubating
        public Marker tooltip(String... lines) {
            // An empty list clears the override; the array is copied, so later writes by the
            // caller do not show.
            this.tip = lines == null || lines.length == 0 ? null : lines.clone();
            return this;
        }

        /** The glyph's ink; zero takes the shape's default hue. */
        @Incubating
        public Marker color(int argb) { this.color = argb; return this; }

        /** Outlines the marker with a square in the accent colour. */
        @Incubating
        public Marker selected(boolean on) { this.selected = on; return this; }
    }

    /** Everything the layers draw this frame. */
    @Incubating
    public static final class Overlay {

        final List<Track> tracks = new ArrayList<>();
        final List<Marker> markers = new ArrayList<>();
        /**
         * One list per corner, indexed by Corner ordinal.
         */
        final List<String>[] readouts = new List[Corner.values().length];

        Overlay() {
            for (int i = 0; i < readouts.length; i++) readouts[i] = new ArrayList<>();
        }

        @Incubating
        public Track track(float[] xs, float[] ys, int count) {
            Track t = new Track(Objects.requireNonNull(xs, "xs"), Objects.requireNonNull(ys, "ys"), count);
            tracks.add(t);
            return t;
        }

        @Incubating
        public Marker marker(String id, float x, float y) {
            Marker m = new Marker(id, x, y);
            markers.add(m);
            return m;
        }

        /** A pin — drawn in the bad hue; {@link Marker#color} repaints it. */
        @Incubating
        public Marker pin(String id, float x, float y) {
            return marker(id, x, y).shape(Shape.PIN);
        }

        @Incubating
        public Marker cross(String id, float x, float y) {
            return marker(id, x, y).shape(Shape.CROSS);
        }

        /** A line of text in a corner; corners stack, top stacks down and bottom stacks up. */
        @Incubating
        public Overlay readout(Corner corner, String line) {
            // Null and empty lines are dropped.
            if (line != null && !line.isEmpty()) readouts[corner.ordinal()].add(line);
            return this;
        }
    }

    // ---- view ----------------------------------------------------------------------------
    private float minZoom = 1f, maxZoom = 8f;
    /** Draw the frame outline. */
    private boolean framed = true;
    private int outside;                                // 0 = the palette's surface

    // ---- document ------------------------------------------------------------------------
    private final List<Layer> layers = new ArrayList<>();
    private PointListener onClick, onHover;
    private Consumer<String> onMarkerClick;
    private String follow;

    // ---- interaction ---------------------------------------------------------------------
    private final SurfaceLook.Tween zoomNow = new SurfaceLook.Tween(ZOOM_MS, 1f);
    /** NaN until the first placement: the centre is the map's middle only once both sizes are known. */
    private final SurfaceLook.Tween cxNow = new SurfaceLook.Tween(ZOOM_MS, Float.NaN), cyNow = new SurfaceLook.Tween(ZOOM_MS, Float.NaN);
    private boolean holding, dragged;
    private double pressX, pressY;
    private boolean hoverInside;
    private float hoverX = Float.NaN, hoverY = Float.NaN;
    /** Marker hit cells from the last render — a click answers against what was on screen. */
    private final List<Marker> shownMarkers = new ArrayList<>();
    private int[] shownAt = new int[0];

    // ---- source base-layer cache, rebuilt when the colours or their version change --------
    private byte[] runsFor;
    private int runsVersion = -1;
    private int[] runs = new int[0];
    private int runCount;

    /** A view onto a still picture. */
    @Incubating
    public MapViewComponent(Box box, Picture picture) {
        super(box);
        this.picture = Objects.requireNonNull(picture, "picture");
    }

    /** A view onto map {@code mapId} from a {@link MapSource}. */
    @Incubating
    public MapViewComponent(Box box, MapSource source, int mapId) {
        super(box);
        this.source = Objects.requireNonNull(source, "source");
        this.mapId = mapId;
    }

    /** The picture to show, replacing any map source. */
    @Incubating
    public MapViewComponent picture(Picture picture) {
        this.picture = Objects.requireNonNull(picture, "picture");
        this.source = null;
        // Re-applies the current view so its centre is kept inside the new map's bounds.
        return jumpTo(zoom(), centerX(), centerY());
    }

    /** The source map to show, replacing any picture. */
    @Incubating
    public MapViewComponent source(MapSource source, int mapId) {
        this.source = Objects.requireNonNull(source, "source");
        this.mapId = mapId;
        this.picture = null;
        return jumpTo(zoom(), centerX(), centerY());
    }

    /** Wraps the horizontal edges: the view is a cylinder and the seam is crossable. */
    @Incubating
    public MapViewComponent wrap(boolean on) { this.wrap = on; return this; }

    @Incubating
    public boolean wrap() { return wrap; }

    /**
     * Most you may zoom out and most you may zoom in, times the fit-to-tile scale. The minimum
     * never goes under one — the whole map already fills the view at 1, and a smaller number
     * would leave an edge of nothing.
     */
    @Incubating
    public MapViewComponent zoomLimits(float min, float max) {
        // A non-finite minimum means 1; a non-finite maximum means the minimum.
        this.minZoom = Math.max(1f, Float.isFinite(min) ? min : 1f);
        this.maxZoom = Math.max(minZoom, Float.isFinite(max) ? max : minZoom);
        return jumpTo(zoom(), centerX(), centerY());
    }

    @Incubating
    public MapViewComponent framed(boolean framed) { this.framed = framed; return this; }

    /** The frame's colour; zero paints the palette's surface. */
    @Incubating
    public MapViewComponent outsideColor(int argb) { this.outside = argb; return this; }

    // ---- data ----------------------------------------------------------------------------

    /** Adds a layer; layers draw in the order they were added, above the base and below the readouts. */
    @Incubating
    public MapViewComponent layer(Layer layer) {
        layers.add(Objects.requireNonNull(layer, "layer"));
        return this;
    }

    @Incubating
    public MapViewComponent clearLayers() {
        layers.clear();
        return this;
    }

    /** Fires on a click with the block under the pointer — unless a marker listener takes that click. */
    @Incubating
    public MapViewComponent onClick(PointListener listener) { this.onClick = listener; return this; }

    /** Fires as the pointer moves; {@code (NaN, NaN)} once it leaves the view. */
    @Incubating
    public MapViewComponent onHover(PointListener listener) { this.onHover = listener; return this; }

    /** Fires with the marker id when a click lands on a marker rendered last frame. */
    @Incubating
    public MapViewComponent onMarkerClick(Consumer<String> listener) { this.onMarkerClick = listener; return this; }

    /** Glide the view to this marker as it moves; {@code null} lets go. */
    @Incubating
    public MapViewComponent follow(String markerId) { this.follow = markerId; return this; }

    @Incubating
    public String following() { return follow; }

    @Override
    public MapViewComponent tooltip(String... lines) { super.tooltip(lines); return this; }

    @Override
    public MapViewComponent disabled(boolean disabled, String... reason) { super.disabled(disabled, reason); return this; }

    // ---- geometry ------------------------------------------------------------------------

    /** The map's width in blocks — a picture's source width, or 128 for a source map. */
    @Incubating
    public int mapWidth() { return picture != null ? picture.sourceWidth() : 128; }

    @Incubating
    public int mapHeight() { return picture != null ? picture.sourceHeight() : 128; }

    /** Current zoom, 1 = whole map. */
    @Incubating
    public float zoom() { return zoomNow.target(); }

    /** Centre of the view in map blocks; the map's middle before the first placement. */
    @Incubating
    public float centerX() { float c = cxNow.target(); return Float.isNaN(c) ? mapWidth() / 2f : c; }

    @Incubating
    public float centerY() { float c = cyNow.target(); return Float.isNaN(c) ? mapHeight() / 2f : c; }

    /** Flies to a zoom and centre. */
    @Incubating
    public MapViewComponent zoomTo(float zoom, float centerX, float centerY) {
        go(zoom, centerX, centerY, true); return this;
    }

    /** Snaps to a zoom and centre. */
    @Incubating
    public MapViewComponent jumpTo(float zoom, float centerX, float centerY) {
        go(zoom, centerX, centerY, false); return this;
    }

    /** Whole map, centred. */
    @Incubating
    public MapViewComponent resetView() {
        go(1f, mapWidth() / 2f, mapHeight() / 2f, true); return this;
    }

    /** Block size in pixels at zoom 1 — the scale that shows the whole map. */
    float fitScale() {
        int mw = mapWidth(), mh = mapHeight();
        // Returns 1 while either size is missing, so dividing by the scale stays finite.
        if (mw <= 0 || mh <= 0 || w <= 0 || h <= 0) return 1f;
        // Example: a 200 by 100 view of a 128 block map gives min(1.5625, 0.78125) = 0.78125
        // pixels per block.
        return Math.min(w / (float) mw, h / (float) mh);
    }

    /** Block size in pixels right now, mid-flight eased. */
    private float scaleNow() { return fitScale() * zoomNow.value(); }

    private float cxValue() { float c = cxNow.value(); return Float.isNaN(c) ? mapWidth() / 2f : c; }

    private float cyValue() { float c = cyNow.value(); return Float.isNaN(c) ? mapHeight() / 2f : c; }

    /** Screen x of a map x, at the view as it stands this frame. */
    @Incubating
    public float toScreenX(float mapX) {
        float dx = mapX - cxValue();
        // Under wrap a point lands within half a map width of the centre, on the copy nearest it.
        if (wrap && mapWidth() > 0) dx = wrapDelta(dx, mapWidth());
        return x + w / 2f + dx * scaleNow();
    }

    @Incubating
    public float toScreenY(float mapY) { return y + h / 2f + (mapY - cyValue()) * scaleNow(); }

    /** Map x under a screen pixel (wrapped to the map's [0, width) when wrap is on). */
    @Incubating
    public float toMapX(double screenX) {
        // Uses the eased centre and scale, so mid-glide it answers for what is on screen.
        float mx = cxValue() + (float) ((screenX - (x + w / 2.0)) / scaleNow());
        return wrap ? wrapX(mx, mapWidth()) : mx;
    }

    @Incubating
    public float toMapY(double screenY) { return cyValue() + (float) ((screenY - (y + h / 2.0)) / scaleNow()); }

    /** {@code x} folded into [0, width) — the canonical copy of a wrapping map. */
    @Incubating
    public static float wrapX(float x, float width) {
        if (width <= 0f) return x;
        // Java's % keeps the sign of the dividend, so a negative remainder is lifted by one width:
        // -10 with width 128 gives 118.
        float r = x % width;
        return r < 0f ? r + width : r;
    }

    /** The signed step of least magnitude carrying {@code dx} around a wrapping width. */
    static float wrapDelta(float dx, float width) {
        // Shifting by half the width before folding, and back after, maps any dx into [-width/2,
        // width/2). Example with width 128: dx 100 folds 164 to 36, giving -28; dx -100 folds -36
        // to 92, giving 28.
        float r = wrapX(dx + width / 2f, width);
        return r - width / 2f;
    }

    /** One view change, snapped or eased, with the centre kept inside the map at its new zoom. */
    private void go(float zoom, float cx, float cy, boolean ease) {
        // A non-finite zoom keeps the current target zoom; every zoom is clamped to the limits.
        float z = Math.max(minZoom, Math.min(maxZoom, Float.isFinite(zoom) ? zoom : zoom()));
        int mw = mapWidth(), mh = mapHeight();
        if (mw <= 0 || mh <= 0) {
            // No map size yet: hold the request and place it when the map is shown.
            zoomNow.snap(z);
            // Only a fully finite centre is remembered; otherwise the map's middle is used once
            // the map has a size.
            if (Float.isFinite(cx) && Float.isFinite(cy)) { pendingX = cx; pendingY = cy; }
            placeOnShow = true;
            return;
        }
        if (!Float.isFinite(cx)) cx = centerX();
        if (!Float.isFinite(cy)) cy = centerY();

        float s = fitScale() * z;
        float kx = keepIn(cx, s, w, mw, wrap), ky = keepIn(cy, s, h, mh, false);
        if (ease && motion() != MotionStyle.NONE) {
            if (Float.isNaN(cxNow.target())) {               // first placement glides from the middle
                // The tween held NaN until now; starting from the middle gives the glide a finite
                // place to start from.
                cxNow.snap(mapWidth() / 2f);
                cyNow.snap(mapHeight() / 2f);
            }
            // Rewrites the target as a short step from where the view is now, so the glide crosses
            // the seam instead of sweeping back across the whole map; the target may then lie
            // outside [0, width).
            if (wrap) { float from = cxNow.value(); kx = from + wrapDelta(kx - from, mapWidth()); }
            zoomNow.go(z);
            cxNow.go(kx);
            cyNow.go(ky);
        } else {
            zoomNow.snap(z);
            // A snapped centre is folded back into [0, width), so after a snap the centre is
            // always on the canonical copy.
            cxNow.snap(wrap ? wrapX(kx, mapWidth()) : kx);
            cyNow.snap(ky);
        }
    }

    private float pendingX = Float.NaN, pendingY = Float.NaN;
    private boolean placeOnShow;

    /**
     * Keeps a block centre inside the map, leaving no empty side: an axis the map covers
     * cannot be panned past an edge, and an axis it does not fills its view from the middle.
     */
    static float keepIn(float c, float scale, int room, int size, boolean free) {
        // A wrapping axis has no edge to keep, so its centre passes through untouched.
        if (free || size <= 0) return c;
        float drawn = size * scale;
        // A map no wider than its view on this axis is always centred, whatever centre was asked
        // for.
        if (drawn <= room) return size / 2f;
        // Half the view in blocks; the centre must stay that far from each edge. Example: size
        // 128, scale 2 and room 100 give half 25, so c is held in [25, 103].
        float half = room / 2f / scale;
        return Math.max(half, Math.min(size - half, c));
    }

    // ---- render --------------------------------------------------------------------------

    @Override
    protected void render(Draw d, Theme t, int mouseX, int mouseY, boolean boosted) {
        if (w <= 0 || h <= 0) return;
        Palette p = t.palette();

        MapSource.MapData data = source != null ? source.picture(mapId) : null;
        boolean ready = picture != null
                ? picture.state() == AsyncImage.State.READY && mapWidth() > 0 && mapHeight() > 0
                : data != null && !data.loading();
        if (!ready) {
            if (picture != null) picture.draw(d, t, x, y, w, h, active());
            else d.fill(x, y, x + w, y + h, p.well());
            frame(d, t, p);
            // While the map is not ready no hover is reported; a pointer that was inside gets its
            // (NaN, NaN).
            leaveHover();
            return;
        }

        // A view asked for before the map had a size lands on its pending or middle centre —
        // snapped, so its first frame is correct rather than gliding from nowhere.
        if (placeOnShow && mapWidth() > 0 && mapHeight() > 0) {
            placeOnShow = false;
            boolean asked = Float.isFinite(pendingX);
            float px = asked ? pendingX : mapWidth() / 2f, py = asked ? pendingY : mapHeight() / 2f;
            pendingX = pendingY = Float.NaN;
            // Snapped even if the request was eased, and at the zoom the held request already
            // snapped to.
            go(zoom(), px, py, false);
        }

        // The overlay is rebuilt from scratch every frame, so markers and tracks last only for the
        // frame whose layers recorded them.
        Overlay overlay = new Overlay();
        for (Layer l : layers) l.paint(overlay);

        if (follow != null) {
            for (Marker m : overlay.markers) {
                if (m.id.equals(follow)) {
                    float target = m.x;
                    // Picks the copy of the marker nearest the current target centre, so following
                    // never turns the long way round the cylinder.
                    if (wrap) target = centerX() + wrapDelta(m.x - centerX(), mapWidth());
                    go(zoom(), target, m.y, true);
                    break;
                }
            }
        }

        // Keeps frames coming while any of the three tweens is still moving.
        if (zoomNow.moving() | cxNow.moving() | cyNow.moving()) Redraw.ask();

        float s = scaleNow();
        int mw = mapWidth();
        d.scissor(x, y, x + w, y + h);
        d.fill(x, y, x + w, y + h, p.well());

        // Base map, one copy per wrapped revolution that is on screen.
        int[] copies = copies(0, mw, s);
        for (int k = copies[0]; k <= copies[1]; k++) {
            // Copy k's map origin on screen: the canonical copy shifted k widths east. Under this
            // push, drawBase works in map blocks.
            float ox = x + w / 2f + (k * mw - cxValue()) * s;
            float oy = y + h / 2f - cyValue() * s;
            d.push(ox, oy, s);
            drawBase(d, data);
            d.pop();
        }

        for (int i = 0; i < overlay.tracks.size(); i++) drawTrack(d, p, overlay.tracks.get(i), i, s);
        drawMarkers(d, p, overlay.markers, s);
        d.endScissor();

        drawReadouts(d, t, p, overlay);

        hover(mouseX, mouseY);
        frame(d, t, p);
        // An inactive view is veiled in the surface colour.
        if (!active()) d.fill(x, y, x + w, y + h, Shapes.alpha(p.surface(), 0x90));
    }

    private void frame(Draw d, Theme t, Palette p) {
        if (framed) PictureLook.frame(d, t, x, y, w, h, outside != 0 ? outside : p.surface());
    }

    /** The wrap-turns a map span must be redrawn for; {@code [0, 0]} keeps the canonical copy. */
    private int[] copies(float lo, float hi, float s) {
        if (!wrap || mapWidth() <= 0) return new int[] {0, 0};
        float mw = mapWidth();
        float left = cxValue() - w / 2f / s, right = cxValue() + w / 2f / s;
        // k counts whole map widths: copy k covers [lo + k*mw, hi + k*mw], and k0..k1 are the
        // turns where that span meets the visible [left, right]. Example: mw 128, centre 10, half
        // view 40 blocks and span [0, 128] give left -30 and right 50, so k0 = ceil(-158/128) = -1
        // and k1 = floor(50/128) = 0.
        int k0 = (int) Math.ceil((left - hi) / mw);
        int k1 = (int) Math.floor((right - lo) / mw);
        // This caps the count, not the start, so a far zoomed-out view draws at most MAX_COPIES
        // copies, counted from the left.
        if (k1 - k0 + 1 > MAX_COPIES) k1 = k0 + MAX_COPIES - 1;
        return new int[] {k0, k1};
    }

    /** One copy of the base layer, in map space. */
    private void drawBase(Draw d, MapSource.MapData data) {
        if (picture != null) {
            String texture = picture.textureId();
            int pw = picture.sourceWidth(), ph = picture.sourceHeight();
            // A texture is drawn directly only when the picture is not a region of it.
            if (texture != null && !picture.hasRegion()) {
                d.image(texture, 0, 0, pw, ph, pw, ph, 1f);
            } else if (picture.art() != null && picture.kind() == Picture.Kind.ICON) {
                picture.art().draw(d, 0, 0, 0xFFFFFFFF, 1f);
            } else {
                picture.fill(d, 0, 0, pw, ph, 0xFFFFFFFF);
            }
        } else if (data.texture() != null) {
            // A source texture covers the fixed 128 by 128 block area.
            d.image(data.texture(), 0, 0, 128, 128, 128, 128, 1f);
        } else if (data.colors() != null) {
            // The run cache is keyed on the colour array's identity and its version; a new array
            // or a changed version rebuilds it.
            if (runsFor != data.colors() || runsVersion != data.version()) {
                buildRuns(data.colors());
                runsFor = data.colors();
                runsVersion = data.version();
            }
            for (int i = 0; i < runCount; i++) {
                int o = i * 4;
                // Each run is four ints: start x, row, end x (exclusive) and colour, all in
                // blocks; a run fills one block row.
                d.fill(runs[o], runs[o + 1], runs[o + 2], runs[o + 1] + 1, runs[o + 3]);
            }
        }
        // Neither: blank — the well already shows.
    }

    /** Runs of like colour, horizontal — most of a map is a few big areas of it. */
    private void buildRuns(byte[] colors) {
        int size = 128;
        int[] out = new int[256];
        int n = 0;
        for (int py = 0; py < size; py++) {
            for (int px = 0; px < size;) {
                // The run extends while the next block in the row has exactly the same colour.
                int c = at(colors, px, py), end = px + 1;
                while (end < size && at(colors, end, py) == c) end++;
                // Fully transparent runs are not stored, so the well shows through them.
                if (c >>> 24 != 0) {
                    // Doubles whenever the next run would not fit; the first 256 ints hold 64
                    // runs.
                    if ((n + 1) * 4 > out.length) out = Arrays.copyOf(out, out.length * 2);
                    out[n * 4] = px; out[n * 4 + 1] = py; out[n * 4 + 2] = end; out[n * 4 + 3] = c;
                    n++;
                }
                px = end;
            }
        }
        runs = out;
        runCount = n;
    }

    private static int at(byte[] c, int px, int py) {
        int i = px + py * 128;
        // Indices past the end of a short array read as 0, which is transparent and so draws
        // nothing.
        return i < c.length ? MapColors.argb(c[i] & 0xFF) : 0;
    }

    /** A path's visible runs, faded by recency and split at coordinates that jump more than half a map. */
    private void drawTrack(Draw d, Palette p, Track tr, int order, float s) {
        if (tr.count < 2) return;
        int mw = mapWidth();
        // Scratch buffers shared by every track and frame; they only grow.
        if (trackX.length < tr.count) { trackX = new float[tr.count]; trackAt = new float[tr.count]; }
        float[] ux = trackX;
        boolean[] breaks = null;
        float lo = Float.POSITIVE_INFINITY, hi = Float.NEGATIVE_INFINITY;
        int last = -1;
        for (int i = 0; i < tr.count; i++) {
            if (!fixed(tr, i)) { ux[i] = Float.NaN; continue; }
            // Under wrap each point is placed the short way from the last finite point, so a track
            // crossing the seam keeps continuous x values; lo and hi bound this unwrapped path.
            ux[i] = wrap && mw > 0 && last >= 0 ? ux[last] + wrapDelta(tr.xs[i] - tr.xs[last], mw) : tr.xs[i];
            // Without wrap, a step wider than half the map between neighbouring finite points is a
            // break and is not drawn.
            if (i > 0 && !wrap && mw > 0 && fixed(tr, i - 1) && Math.abs(tr.xs[i] - tr.xs[i - 1]) > mw / 2f) {
                if (breaks == null) breaks = new boolean[tr.count];
                breaks[i] = true;
            }
            lo = Math.min(lo, ux[i]);
            hi = Math.max(hi, ux[i]);
            last = i;
        }
        // No finite point at all: nothing to draw.
        if (last < 0) return;

        float total = 0f;
        float[] at = trackAt;
        // at[i] is the path distance from the first point to point i; gaps and breaks add nothing,
        // so the distance after one carries on from the last total.
        at[0] = 0f;
        for (int i = 1; i < tr.count; i++) {
            if (breaks == null || !breaks[i]) {
                if (fixed(tr, i) && fixed(tr, i - 1)) total += (float) Math.hypot(ux[i] - ux[i - 1], tr.ys[i] - tr.ys[i - 1]);
            }
            at[i] = total;
        }

        // Default ink: the series colour for this track's position, made opaque and mixed 35%
        // towards white.
        int ink = tr.color != 0 ? tr.color : Shapes.mix(SeriesColors.color(p, order) | 0xFF000000, 0xFFFFFFFF, 0.35f);
        // A closed track has one segment more, from the last point back to index 0.
        int segments = tr.closed ? tr.count : tr.count - 1;
        int[] copies = copies(lo, hi, s);
        // Two passes keep the blend honest where segments cross: every edge outlines first,
        // every ribbon colour second.
        for (int pass = 0; pass < 2; pass++) {
            for (int k = copies[0]; k <= copies[1]; k++) {
                float shift = k * mw;
                for (int i = 0; i < segments; i++) {
                    int j = (i + 1) % tr.count;
                    if (!fixed(tr, i) || !fixed(tr, j)) continue;
                    if (breaks != null && (breaks[j] || (j == 0 && Math.abs(tr.xs[0] - tr.xs[i]) > mw / 2f))) continue;
                    float x0 = sx(ux[i] + shift, s), y0 = sy(tr.ys[i], s);
                    // When wrapping, a loop's closing edge ends at the short step from the last
                    // point to the first, so it meets the first point's nearest copy.
                    float x1 = sx((tr.closed && j == 0 ? ux[i] + wrapStep(tr.xs[0] - tr.xs[i], mw) : ux[j]) + shift, s), y1 = sy(tr.ys[j], s);
                    // Segments wholly outside the view, with a 2 pixel margin, are skipped for
                    // this copy.
                    if (Math.max(x0, x1) < x - 2 || Math.min(x0, x1) > x + w + 2) continue;
                    if (Math.max(y0, y1) < y - 2 || Math.min(y0, y1) > y + h + 2) continue;

                    // Any fade under 1 starts no lower than FADE_FLOOR, so fade 0 still starts at
                    // 0.3.
                    float start = tr.fade >= 1f ? 1f : Math.max(FADE_FLOOR, tr.fade);
                    // A segment's alpha share comes from its midpoint distance over the whole
                    // length. Example: fade 0.5 and a midpoint a quarter of the way along give 0.5
                    // + 0.5 * 0.25 = 0.625.
                    float f = total <= 0f ? 1f : start + (1f - start) * ((at[i] + (j == 0 ? total : at[j])) / 2f / total);
                    // Pass 0 draws a dark stroke two pixels wider, pass 1 the ink over it, so
                    // every segment has an outline.
                    int base = pass == 0 ? EDGE : ink;
                    int a = Math.round((base >>> 24) * f);
                    d.line(Math.round(x0), Math.round(y0), Math.round(x1), Math.round(y1),
                            pass == 0 ? tr.width + 2 : tr.width, Shapes.alpha(base, a));
                }
            }
        }
    }

    private float[] trackX = new float[0], trackAt = new float[0];

    private static boolean fixed(Track tr, int i) {
        return Float.isFinite(tr.xs[i]) && Float.isFinite(tr.ys[i]);
    }

    /** A wrapped edge becomes its short way around; an unwrapped gap keeps its real displacement. */
    private float wrapStep(float dx, int mw) { return wrap && mw > 0 ? wrapDelta(dx, mw) : dx; }

    private float sx(float mapX, float s) { return x + w / 2f + (mapX - cxValue()) * s; }

    private float sy(float mapY, float s) { return y + h / 2f + (mapY - cyValue()) * s; }

    // ---- markers -------------------------------------------------------------------------

    private void drawMarkers(Draw d, Palette p, List<Marker> markers, float s) {
        shownMarkers.clear();
        // shownAt holds one (x, y) pair per entry of shownMarkers, in the same order; it grows but
        // never shrinks.
        if (shownAt.length < markers.size() * 2) shownAt = new int[markers.size() * 2];
        int mw = mapWidth();
        for (Marker m : markers) {
            // Under wrap toScreenX picks the copy nearest the view centre, and that copy is the
            // one recorded for hit tests.
            int cx = Math.round(toScreenX(m.x)), cy = Math.round(sy(m.y, s));
            shownAt[shownMarkers.size() * 2] = cx;
            // A pin's hit point is raised 6 pixels towards its head, which sits above the spot it
            // names; an icon marker is hit at its centre.
            shownAt[shownMarkers.size() * 2 + 1] = m.icon == null && m.shape == Shape.PIN ? cy - 6 : cy;
            shownMarkers.add(m);
            if (wrap && mw > 0) {
                // One map width in pixels; copies are drawn every step to either side of the
                // recorded position.
                int step = Math.round(mw * s);
                for (int k = -MAX_COPIES; k <= MAX_COPIES && step > 0; k++) {
                    int at = cx + k * step;
                    // The wider margin on the left keeps a marker's label, drawn to its right, in
                    // view while the marker itself is just off screen.
                    if (at < x - 40 || at > x + w + 8) continue;
                    drawMarker(d, p, m, at, cy);
                }
            } else {
                drawMarker(d, p, m, cx, cy);
            }
        }
    }

    private static int inkOf(Palette p, Marker m) {
        if (m.color != 0) return m.color;
        return switch (m.shape) {
            case PIN -> p.bad();
            case CROSS -> p.warn();
            default -> p.accent();
        };
    }

    private void drawMarker(Draw d, Palette p, Marker m, int cx, int cy) {
        int ink = inkOf(p, m);
        // Any non-NaN heading counts, including 0, which points north.
        boolean turned = !Float.isNaN(m.heading);
        if (m.icon != null) {
            int iw = m.icon.width(), ih = m.icon.height();
            m.icon.draw(d, cx - iw / 2, cy - ih / 2, ink, 1f);
            if (turned) {                       // the glyph has no edge to point a heading from
                double r = Math.toRadians(m.heading);
                // The heading tick reaches 3 pixels past the glyph's larger half-size.
                int reach = Math.max(iw, ih) / 2 + 3;
                d.line(cx, cy, cx + (int) Math.round(Math.sin(r) * reach),
                        cy - (int) Math.round(Math.cos(r) * reach), 1, ink);
            }
        } else switch (m.shape) {
            case ARROW -> {
                if (turned) arrow(d, cx, cy, m.heading, ink); else dot(d, cx, cy, ink);
            }
            case PIN -> pin(d, cx, cy, ink);
            case CROSS -> {
                d.line(cx - 3, cy - 3, cx + 3, cy + 3, 3, EDGE);
                d.line(cx - 3, cy + 3, cx + 3, cy - 3, 3, EDGE);
                d.line(cx - 3, cy - 3, cx + 3, cy + 3, 1, ink);
                d.line(cx - 3, cy + 3, cx + 3, cy - 3, 1, ink);
            }
            case RING -> {
                ring(d, cx, cy, 5, EDGE);
                ring(d, cx, cy, 4, ink);
            }
            default -> dot(d, cx, cy, ink);
        }
        if (m.selected) {
            // Four one-pixel bars outline a 15 by 15 square around the marker.
            int r = 7, a = p.accent() | 0xFF000000;
            d.fill(cx - r, cy - r, cx + r + 1, cy - r + 1, a);
            d.fill(cx - r, cy + r, cx + r + 1, cy + r + 1, a);
            d.fill(cx - r, cy - r + 1, cx - r + 1, cy + r, a);
            d.fill(cx + r, cy - r + 1, cx + r + 1, cy + r, a);
        }
        if (!m.label.isEmpty()) {
            // The label sits 9 pixels right of the marker on a translucent plate.
            int tw = d.width(m.label), lx = cx + 9, ly = cy - 5;
            d.fill(lx - 2, ly - 1, lx + tw + 1, ly + 9, Shapes.alpha(p.surface(), 0xC8));
            d.text(m.label, lx, ly, m.selected ? p.accent() | 0xFF000000 : Ink.on(p, p.surface() | 0xFF000000));
        }
    }

    /** A dot that reads on both a dark map and a bright one. */
    private static void dot(Draw d, int cx, int cy, int ink) {
        // A 7 by 7 dark square under a 5 by 5 ink square leaves a one-pixel edge.
        d.fill(cx - 3, cy - 3, cx + 4, cy + 4, EDGE);
        d.fill(cx - 2, cy - 2, cx + 3, cy + 3, ink);
    }

    /** A pin: head up, point at the spot it names. */
    private static void pin(Draw d, int cx, int cy, int ink) {
        d.fill(cx - 3, cy - 11, cx + 4, cy - 4, EDGE);
        d.fill(cx - 2, cy - 10, cx + 3, cy - 5, ink);
        d.fill(cx - 1, cy - 9, cx + 2, cy - 6, Shapes.mix(ink, 0xFFFFFFFF, 0.5f));
        d.line(cx, cy - 4, cx, cy, 1, EDGE);
        d.fill(cx - 1, cy, cx + 2, cy + 1, EDGE);
    }

    private static void ring(Draw d, int cx, int cy, int r, int ink) {
        int n = 16;
        int[] xs = new int[n], ys = new int[n];
        for (int i = 0; i < n; i++) {
            double a = Math.PI * 2 * i / n;
            xs[i] = cx + (int) Math.round(Math.cos(a) * r);
            ys[i] = cy + (int) Math.round(Math.sin(a) * r);
        }
        d.polyline(xs, ys, n, true, 1, ink);
    }

    /** An arrow head at the given heading, edged dark so it reads over any map colour. */
    private static void arrow(Draw d, int cx, int cy, float degrees, int ink) {
        // The arrow's corners before turning, in pixels; the tip points up, which is north at
        // heading 0.
        float[][] shape = {{0, -5}, {4, 4}, {0, 2}, {-4, 4}};
        double r = Math.toRadians(degrees);
        float cos = (float) Math.cos(r), sin = (float) Math.sin(r);
        float[] px = new float[shape.length], py = new float[shape.length];
        int[] ix = new int[shape.length], iy = new int[shape.length];
        for (int i = 0; i < shape.length; i++) {
            // With y pointing down this rotation turns clockwise: at 90 degrees the tip (0, -5)
            // lands 5 pixels east. The 0.5 puts the centre mid-pixel.
            px[i] = cx + 0.5f + shape[i][0] * cos - shape[i][1] * sin;
            py[i] = cy + 0.5f + shape[i][0] * sin + shape[i][1] * cos;
            ix[i] = (int) Math.floor(px[i]);
            iy[i] = (int) Math.floor(py[i]);
        }
        fillPolygon(d, px, py, ink);
        d.polyline(ix, iy, shape.length, true, 1, EDGE);
    }

    /** Even-odd scanline fill, one row of rectangles per pixel row. */
    static void fillPolygon(Draw d, float[] px, float[] py, int argb) {
        int n = px.length;
        float top = Float.MAX_VALUE, bottom = -Float.MAX_VALUE;
        for (float v : py) { top = Math.min(top, v); bottom = Math.max(bottom, v); }
        float[] cuts = new float[n];
        // Each pixel row is sampled at its middle.
        for (int row = (int) Math.floor(top); row <= (int) Math.ceil(bottom); row++) {
            float yc = row + 0.5f;
            int c = 0;
            for (int i = 0; i < n; i++) {
                int j = (i + 1) % n;
                float y0 = py[i], y1 = py[j];
                // The half-open test counts a vertex shared by two edges once and skips horizontal
                // edges.
                if ((y0 <= yc && y1 > yc) || (y1 <= yc && y0 > yc)) {
                    cuts[c++] = px[i] + (yc - y0) / (y1 - y0) * (px[j] - px[i]);
                }
            }
            Arrays.sort(cuts, 0, c);
            // Sorted crossings pair up into inside spans, by the even-odd rule.
            for (int i = 0; i + 1 < c; i += 2) {
                int a = Math.round(cuts[i]), b = Math.round(cuts[i + 1]);
                if (b > a) d.fill(a, row, b, row + 1, argb);
            }
        }
    }

    // ---- readouts ------------------------------------------------------------------------

    private void drawReadouts(Draw d, Theme t, Palette p, Overlay o) {
        // The zoom shows top right while zoomed in — but only when no layer already said
        // something in that corner, and not on panels too small for it.
        boolean zoomBadge = zoom() > 1.001f && o.readouts[Corner.TOP_RIGHT.ordinal()].isEmpty() && w >= 40 && h >= 20;
        // The threshold keeps the badge off at the whole-map zoom.
        if (zoomBadge) {
            float z = zoom();
            // Under 10 the zoom goes through Fmt.fixed with 1; from 10 it is rounded, as in 12x.
            // The badge joins the overlay and lays out like any other readout.
            o.readouts[Corner.TOP_RIGHT.ordinal()].add((z < 10f ? Fmt.fixed(z, 1) : String.valueOf(Math.round(z))) + "x");
        }
        int face = Shapes.alpha(p.shadow(), 0xB0);
        // A map smaller than its view leaves bands of well beside it, so the corners sit at
        // the edges of the drawn map instead of the view's.
        float s = scaleNow();
        int top = y, bottom = y + h;
        if (mapHeight() * s < h) {
            top = Math.round(toScreenY(0));
            bottom = Math.round(toScreenY(mapHeight()));
        }
        int left = x, right = x + w;
        // A wrapped view is every longitude at once; the map's edges belong to no frame in it.
        if (!wrap && mapWidth() * s < w) {
            left = Math.round(sx(0, s));
            right = Math.round(sx(mapWidth(), s));
        }
        for (Corner c : Corner.values()) {
            List<String> lines = o.readouts[c.ordinal()];
            boolean east = c == Corner.TOP_RIGHT || c == Corner.BOTTOM_RIGHT;
            boolean south = c == Corner.BOTTOM_LEFT || c == Corner.BOTTOM_RIGHT;
            for (int i = 0; i < lines.size(); i++) {
                // Each line is cut to half the view minus 10 pixels, and never to under 8.
                String text = d.ellipsize(lines.get(i), Math.max(8, w / 2 - 10));
                int tw = d.width(text);
                int bx = east ? right - tw - 8 : left + 4;
                // Bottom corners stack upwards: the last line sits lowest. Rows are 11 pixels
                // apart.
                int row = south ? lines.size() - 1 - i : i;
                int by = south ? bottom - 4 - (row + 1) * 11 : top + 4 + row * 11;
                t.frame().plate(d, p, bx, by, tw + 4, 11, face, 0);
                d.text(text, bx + 2, by + 2, 0xFFFFFFFF);
            }
        }
    }

    // ---- hover ---------------------------------------------------------------------------

    private void leaveHover() {
        if (!hoverInside) return;
        hoverInside = false;
        hoverX = hoverY = Float.NaN;
        if (onHover != null) onHover.at(Float.NaN, Float.NaN);
    }

    private void hover(int mx, int my) {
        boolean inside = active() && mx >= x && mx < x + w && my >= y && my < y + h;
        // Without a listener the inside flag is still kept, so leaving later is judged against the
        // real state.
        if (onHover == null) { hoverInside = inside; return; }
        if (inside) {
            float hx = toMapX(mx), hy = toMapY(my);
            // Fires only when the map point changes or the pointer has just come in, not on every
            // frame.
            if (!hoverInside || hx != hoverX || hy != hoverY) {
                hoverX = hx;
                hoverY = hy;
                onHover.at(hx, hy);
            }
        } else if (hoverInside) {
            hoverX = hoverY = Float.NaN;
            onHover.at(Float.NaN, Float.NaN);
        }
        hoverInside = inside;
    }

    // ---- markers -------------------------------------------------------------------------

    /** The marker under a screen pixel, at the view as it stood when the frame rendered. */
    @Incubating
    public String markerAt(double mx, double my) {
        Marker m = markerNear(mx, my);
        return m == null ? null : m.id;
    }

    private Marker markerNear(double mx, double my) {
        Marker best = null;
        // A squared distance: a click within about 5.1 pixels of a hit point counts.
        double bestD = 26.0;
        // Under wrapping a cell drawn across the seam answers by its short way round, so a
        // marker reads under the cursor from either copy of itself.
        int mw = mapWidth();
        int step = wrap && mw > 0 ? Math.max(1, Math.round(mw * scaleNow())) : 0;
        for (int i = 0; i < shownMarkers.size(); i++) {
            double dx = mx - shownAt[i * 2];
            // Under wrap the pixel offset is folded by one map width in pixels, so a click on any
            // drawn copy finds the marker.
            if (step > 0) dx = wrapDelta((float) dx, step);
            double dy = my - shownAt[i * 2 + 1];
            double d2 = dx * dx + dy * dy;
            // Strictly closer only, so on a tie the marker drawn first wins.
            if (d2 < bestD) { bestD = d2; best = shownMarkers.get(i); }
        }
        return best;
    }

    /** A hovered marker's own lines beat the tile's generic ones. */
    @Override
    public List<String> tooltipAt(double mx, double my) {
        if (!isOver(mx, my)) return null;
        // No marker tooltip while the button is held.
        Marker m = holding ? null : markerNear(mx, my);
        if (m != null && m.tip != null) return List.of(m.tip);
        return tooltipLines();
    }

    // ---- input ---------------------------------------------------------------------------

    @Override
    protected boolean navigable() { return visible() && active(); }

    @Override
    protected boolean activate() {
        if (visible() && active() && onClick != null) {
            BaseComponent.click();
            // A keyboard activation reports the view centre, folded onto the canonical copy under
            // wrap.
            onClick.at(wrap ? wrapX(centerX(), mapWidth()) : centerX(), centerY());
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        if (!visible() || !active() || button != 0) return false;
        if (!isOver(mx, my)) return false;
        holding = true;
        dragged = false;
        pressX = mx;
        pressY = my;
        return true;
    }

    @Override
    public boolean mouseDragged(double mx, double my, int button, double dx, double dy) {
        if (!holding) return false;
        // Travel is measured as |dx| + |dy| from the press; from 3 pixels on it is a drag.
        if (!dragged && Math.abs(mx - pressX) + Math.abs(my - pressY) >= DRAG_START) {
            dragged = true;
            follow = null;              // a hand on the map lets go of what it was following
        }
        if (dragged) {
            // Drag moves are snapped, not eased, so the map stays under the pointer; s uses the
            // target zoom.
            float s = fitScale() * zoom();
            // Dragging the map moves the view the other way, at a zoom that is not changing.
            go(zoom(), centerX() - (float) (dx / s), centerY() - (float) (dy / s), false);
        }
        return true;
    }

    @Override
    public boolean mouseReleased(double mx, double my, int button) {
        if (!holding) return false;
        holding = false;
        // The release is consumed even when no click fires, because the press was taken here.
        if (dragged || !visible() || !active() || !isOver(mx, my)) return true;
        // A marker takes the click only when a marker listener is set; otherwise the click always
        // reports the block.
        Marker m = onMarkerClick != null ? markerNear(mx, my) : null;
        if (m != null) {
            BaseComponent.click();
            onMarkerClick.accept(m.id);
        } else if (onClick != null) {
            BaseComponent.click();
            onClick.at(toMapX(mx), toMapY(my));
        }
        return true;
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double amount) {
        if (!visible() || !active() || !isOver(mx, my) || mapWidth() <= 0) return false;
        // Each scroll unit multiplies the zoom by 1.25; amount 2 gives 1.5625, and negative
        // amounts zoom out.
        float target = Math.max(minZoom, Math.min(maxZoom, (float) (zoom() * Math.pow(WHEEL_STEP, amount))));
        // At a zoom limit the scroll is not consumed.
        if (target == zoom()) return false;
        zoomAt(mx, my, target);
        return true;
    }

    /** One zoom change that keeps the map point under the cursor under the cursor. */
    private void zoomAt(double mx, double my, float target) {
        float z = Math.max(minZoom, Math.min(maxZoom, target));
        // While following, the zoom stays centred, since follow re-aims at the marker every frame
        // it is drawn.
        if (follow != null) { go(z, centerX(), centerY(), true); return; }
        float f = fitScale();
        float ox = (float) (mx - (x + w / 2.0)), oy = (float) (my - (y + h / 2.0));
        // (u, v) is the map point under the cursor at the current target zoom; the new centre puts
        // it back under the cursor at zoom z. Example: fit 1, zoom 1 going to 2, centre 64 and
        // cursor 40 pixels right of it give u = 104 and a new centre of 104 - 20 = 84.
        float u = centerX() + ox / (f * zoom()), v = centerY() + oy / (f * zoom());
        go(z, u - ox / (f * z), v - oy / (f * z), true);
    }

    // ---- keyboard ------------------------------------------------------------------------

    @Override
    public boolean keyPressed(InputKey key, boolean shift) {
        if (!visible() || !active() || !keyboardOn()) return false;
        float s = fitScale() * zoom();
        // A pan step is 10% of the view in blocks. Example: a width of 200 at 1.5625 pixels per
        // block gives 12.8 blocks.
        float stepX = w * PAN_STEP / s, stepY = h * PAN_STEP / s;
        switch (key) {
            case LEFT -> pan(-stepX, 0f);
            case RIGHT -> pan(stepX, 0f);
            case UP -> pan(0f, -stepY);
            case DOWN -> pan(0f, stepY);
            case HOME -> resetView();
            case ENTER, SPACE -> { return activate(); }
            default -> { return false; }
        }
        return true;
    }

    private void pan(float dx, float dy) {
        follow = null;
        go(zoom(), centerX() + dx, centerY() + dy, true);
    }

    @Override
    public boolean charTyped(int codePoint) {
        if (!visible() || !active() || !keyboardOn()) return false;
        switch (codePoint) {
            // Keyboard zoom anchors at the view centre, so only the zoom changes.
            case '+', '=' -> zoomAt(x + w / 2.0, y + h / 2.0, zoom() * KEY_STEP);
            case '-' -> zoomAt(x + w / 2.0, y + h / 2.0, zoom() / KEY_STEP);
            case '0' -> resetView();
            default -> { return false; }
        }
        return true;
    }
}
