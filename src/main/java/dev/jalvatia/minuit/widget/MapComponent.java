package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.Box;
import dev.jalvatia.minuit.Incubating;
import dev.jalvatia.minuit.Words;
import dev.jalvatia.minuit.draw.Draw;
import dev.jalvatia.minuit.theme.Palette;
import dev.jalvatia.minuit.theme.Theme;

/**
 * The map component: renders a map's colors (or its texture) and its markers
 * with zoom and pan.
 *
 * <p>The map is laid out in <em>map units</em> (0..128 across the map); one
 * transform ({@code screen = origin + mapUnits * unit}) places the surface, the
 * markers and the route. The color surface is drawn as merged same-color
 * rectangles instead of one fill per pixel, and the grid snapping happens once,
 * in the transform, to avoid seams between adjacent cells. The map texture is
 * drawn instead of the colors when {@link #useTexture(boolean)} is on and the
 * data has one. Marker sprites come from the decorations atlas, or from the
 * decoration files with {@link #markerFiles(boolean)}.</p>
 *
 * <p>Interaction while active: the mouse wheel zooms about the cursor (1x, 2x,
 * 4x, 8x), primary-drag pans the zoomed view, secondary click resets the view,
 * and a click on a marker fires {@link #onMarker(java.util.function.Consumer)}.
 * A route draws as a path with a direction arrow per unreached leg and a
 * distance readout.</p>
 */
@Incubating
public class MapComponent extends BaseComponent {

    /** The decorations atlas: the key to pass to {@link Draw#sprite} for map markers. */
    public static final String DECORATIONS_ATLAS = "minecraft:map_decorations";

    /** Vanilla's map backdrop texture, drawn in paper mode. */
    public static final String BACKGROUND = "minecraft:textures/map/map_background.png";

    /** The flat map parchment. */
    private static final int PAPER = 0xFFDBCDA4;
    /** The parchment's edge. */
    private static final int PAPER_EDGE = 0xFF8C7354;
    private static final int MAX_ZOOM = 8;

    private MapSource source;
    private int mapId;
    private boolean paper;
    private boolean markerFiles;
    private boolean coordinates;
    private boolean useTexture = true;
    private static final int RECT_BUDGET = 1024; // run count above which the surface coarsens
    private String loadingText;
    private String emptyText;
    private Words words;
    /** Sprite id -> decoration file path, memoized so render stays allocation-free. */
    private final java.util.Map<String, String> spriteFiles =
            new java.util.HashMap<>();
    private int labelledZoom;
    private String zoomLabel = "";
    private java.util.function.Consumer<MapMarker> onMarker;
    private java.util.List<MapWaypoint> route = java.util.List.of();
    /** Route stops carrying a sprite, pre-lowered to draw-time markers. */
    private java.util.List<MapMarker> routeSprites = java.util.List.of();
    private int reached;
    private String routeText;
    private int routeColor;
    private int labelledBlocks = -1;
    private String routeLabel = "";

    /** Zoom level: 1 = whole map, then 2, 4 or 8. */
    private int zoom = 1;
    /** Center of the view, in map units (0..128), maintained across zoom and pan. */
    private float cx = 64f, cy = 64f;
    /** A pan grab is live after a primary press within the map, until release. */
    private boolean pressed;

    /** Cached run decomposition: rebuilt only when colors or version change. */
    private byte[] runsFor;
    private int runsVersion = -1;
    private int[] runs = new int[0]; // x, y, w, h, argb per run
    private int runCount;
    private int runBlock = 1;

    /** Screen mapping of the current frame: screenX = originX + mapX * unit. */
    private float originX, originY, unit = 1f;
    /** The snapped viewport (pixels): blits, markers, the zoom view and input. */
    private int viewX, viewY, viewW, viewH;

    /** Route casing: a dark band drawn under the line. */
    private static final int ROUTE_EDGE = 0xC0000000;
    /** Dash length of an unreached route leg. */
    private static final int DASH_ON = 4;
    /** Dash plus gap length of an unreached route leg. */
    private static final int DASH_PERIOD = 7;

    public MapComponent(Box box) {
        super(box);
    }

    /** Sets the backing source; {@code null} clears it. */
    public MapComponent source(MapSource source) {
        this.source = source;
        return this;
    }

    /** Selects the map to show. Selecting another map resets the view. */
    public MapComponent mapId(int mapId) {
        // Re-selecting the same map keeps the current zoom and pan.
        if (mapId != this.mapId) {
            this.mapId = mapId;
            resetView();
        }
        return this;
    }

    /** Shows a fixed color array and markers. */
    public MapComponent colors(byte[] colors, java.util.List<MapMarker> markers) {
        return source(MapSource.ofColors(colors, markers));
    }

    /**
     * Paper mode: draws the map on vanilla's map backdrop texture instead of
     * the flat parchment fill.
     */
    public MapComponent paper(boolean paper) {
        this.paper = paper;
        return this;
    }

    /**
     * Draws markers from the decoration texture files instead of the
     * decorations atlas.
     */
    public MapComponent markerFiles(boolean files) {
        markerFiles = files;
        return this;
    }

    /** Shows the hovered block's {@code X/Z} in the tooltip. */
    public MapComponent coordinates(boolean coordinates) {
        this.coordinates = coordinates;
        return this;
    }

    /**
     * Draws the data's texture ({@link MapSource.MapData#texture()}), when it
     * has one, instead of painting the map colors.
     */
    public MapComponent useTexture(boolean useTexture) {
        this.useTexture = useTexture;
        return this;
    }

    /** Text shown while the map data is pending (a "Loading map" placeholder). */
    public MapComponent loadingText(String text) {
        loadingText = text == null ? "" : text;
        return this;
    }

    @Override void words(Words words) {
        this.words = words;
    }

    /** Text shown when no map data is available. */
    public MapComponent emptyText(String text) {
        emptyText = text == null ? "" : text;
        return this;
    }

    /** The click action: fires with the marker under the cursor. */
    public MapComponent onMarker(java.util.function.Consumer<MapMarker> onMarker) {
        this.onMarker = onMarker;
        return this;
    }

    /**
     * Draws a route through the stops: a line with a direction arrow per
     * unreached leg, solid legs once {@link #routeReached reached}, and a
     * distance label. Fewer than two stops draw nothing.
     */
    public MapComponent route(java.util.List<MapWaypoint> stops) {
        this.route = stops == null || stops.size() < 2
                ? java.util.List.of() : java.util.List.copyOf(stops);
        java.util.List<MapMarker> sprites = new java.util.ArrayList<>();
        for (MapWaypoint w : this.route) {
            if (w.sprite() != null) {
                sprites.add(MapMarker.at(w.sprite(), w.x(), w.y(), w.name()));
            }
        }
        routeSprites = java.util.List.copyOf(sprites);
        // This keeps reached within 0..size - 1, and 0 for an empty route, after the stops change.
        reached = Math.min(reached, Math.max(0, this.route.size() - 1));
        labelledBlocks = -1;
        return this;
    }

    /** Marks the legs before {@code index} as reached (drawn solid, without arrows). */
    public MapComponent routeReached(int index) {
        this.reached = Math.max(0, Math.min(index, Math.max(0, route.size() - 1)));
        labelledBlocks = -1;
        return this;
    }

    /**
     * The route's color: 0 (default) derives it from the theme accent
     * (see {@link #routeInk(int)}).
     */
    public MapComponent routeColor(int argb) {
        this.routeColor = argb;
        return this;
    }

    /**
     * The route distance readout; {@code %s} is replaced with the blocks.
     * Default: the localized "{@code minuit.map.route.blocks}" (an English
     * " blocks" fallback with no {@link Words} registered).
     */
    public MapComponent routeText(String format) {
        this.routeText = format;
        this.labelledBlocks = -1;
        return this;
    }

    /**
     * Frames the view: {@code zoom} is clamped to a power of two (1..8) and the
     * window is {@code 128 / zoom} units wide, centered on ({@code centerX},
     * {@code centerY}) — clamped so it never shows what lies beyond the map's edges.
     */
    public MapComponent view(int zoom, float centerX, float centerY) {
        this.zoom = clampZoom(zoom);
        this.cx = centerX;
        this.cy = centerY;
        keepIn();
        return this;
    }

    /** Back to the 1x view centered on the map. */
    public void resetView() {
        zoom = 1;
        cx = 64f;
        cy = 64f;
    }

    /** The zoom level (1 = whole map, 8 = x8). */
    public int zoom() {
        return zoom;
    }

    /** The center of the view, in map units (0..128). */
    public float centerX() {
        return cx;
    }

    /** The center of the view, in map units (0..128). */
    public float centerY() {
        return cy;
    }

    float unit() {
        return unit;
    }

    int runCount() {
        return runCount;
    }

    int runBlock() {
        return runBlock;
    }

    /** The route shown by {@link #route(java.util.List)} (empty when none). */
    public java.util.List<MapWaypoint> route() {
        return route;
    }

    /** The total route length in blocks, over the {@linkplain #routeReached unreached} legs. */
    public double routeBlocks() {
        MapSource.MapData d = data();
        int scale = d == null ? 0 : d.scale();
        return pathLength(route, reached) * (1 << scale);
    }

    /** The source's current data for this map, or {@code null}. */
    public MapSource.MapData data() {
        return source == null ? null : source.picture(mapId);
    }

    /**
     * Converts a screen X to map units (0..128 across the map) under the
     * current frame's transform; may fall outside the map.
     */
    public float mapX(double gx) {
        return (float) ((gx - originX) / unit);
    }

    /** Converts a screen Y to map units — the vertical twin of {@link #mapX(double)}. */
    public float mapY(double gy) {
        return (float) ((gy - originY) / unit);
    }

    // ---- view math ---------------------------------------------------------

    /** Rounds the zoom down to a power of two in [1, MAX_ZOOM]. */
    private static int clampZoom(int z) {
        // Example: 3 gives 2, 100 gives 8, and 0 or a negative value gives 1.
        int out = 1;
        while (out < MAX_ZOOM && out * 2 <= z) {
            out *= 2;
        }
        return out;
    }

    /** Keeps the window inside the map: a fully-zoomed-out view always shows all. */
    private void keepIn() {
        // Half the window is 64/zoom units. At zoom 1 the center is pinned to 64; at zoom 8 it
        // stays within 8..120.
        float half = 64f / zoom;
        cx = Math.max(half, Math.min(128f - half, cx));
        cy = Math.max(half, Math.min(128f - half, cy));
    }

    /** The backdrop's border width for a box side: 7/142 of it in paper mode (at least 2), else 0. */
    private int border(int side) {
        // Example: side 142 gives a 7 px border, side 284 gives 14. Small sides still get 2.
        return paper ? Math.max(2, Math.round(side * 7f / 142f)) : 0;
    }

    // ---- drawing -----------------------------------------------------------

    private void layout(int gs) {
        // Fits the map square into the box: a whole number of pixels per map
        // unit when that keeps at least 7/8 of the area, else the finest step
        // on the physical-pixel grid, else the exact fraction.
        int side = Math.min(w, h);
        int area = side - 2 * border(side); // the map area inside the backdrop
        int whole = area / 128;          // whole pixels per map unit
        int n = area * gs / 128;         // physical pixels per map unit
        // Example: area 280 gives 2 whole pixels per unit, a 256 px map, 91% of the area, so it
        // snaps. Area 300 would keep only 85%, so with gs 3 it uses n = 7, i.e. 7/3 px per unit
        // and a 298 px map.
        boolean snapped = whole >= 1 && whole * 128 * 8 >= area * 7; // >= 87.5%
        float base = snapped ? whole
                : n >= 1 ? n / (float) gs : area / 128f;
        float drawn = base * 128f; // the map's size on screen
        viewW = Math.max(1, (int) Math.floor(drawn));
        viewH = viewW;
        viewX = x + (w - viewW) / 2;
        viewY = y + (h - viewH) / 2;
        unit = base * zoom;
        // This places map point (cx, cy) at the view's center. Example: zoom 1, unit 2, cx 64
        // gives originX = viewX + 128 - 128 = viewX.
        originX = snap(viewX + viewW / 2f - cx * unit, gs);
        originY = snap(viewY + viewH / 2f - cy * unit, gs);
    }

    /** At integer units, content lands on whole pixels; otherwise on the physical grid. */
    private float snap(float v, int gs) {
        // Snapping only the origin keeps every cell edge on the same grid, so adjacent runs meet
        // without seams.
        return unit == (int) unit ? Math.round(v) : Math.round(v * gs) / (float) gs;
    }

    @Override
    protected void render(Draw d, Theme t, int mx, int my, boolean hovered) {
        int gs = Math.max(1, d.pixelScale());
        layout(gs);
        Palette p = t.palette();

        // The backdrop sits behind and around the frame, outside the scissor;
        // without paper mode it is a flat parchment with an edge.
        if (paper) {
            int b = border(Math.min(w, h));
            d.image(BACKGROUND, viewX - b, viewY - b,
                    viewW + 2 * b, viewH + 2 * b, 64, 64, 1f);
        } else {
            d.fill(viewX - 1, viewY - 1, viewX + viewW + 1, viewY + viewH + 1, PAPER_EDGE);
            d.fill(viewX, viewY, viewX + viewW, viewY + viewH, PAPER);
        }

        MapSource.MapData data = data();
        if (data == null || data.loading()) {
            String text = data == null
                    ? text(emptyText, words, "minuit.map.none", "No map")
                    : text(loadingText, words, "minuit.map.loading", "Loading map");
            if (data != null) {
                drawLoading(d, gs);
            }
            int ty = viewY + viewH / 2 - 4;
            d.fill(viewX, ty - 3, viewX + viewW, ty + 11, 0x66DBCDA4);
            d.textFit(text, viewX + 4, ty, viewW - 8, 0xFF3F3222);
            return;
        }

        d.scissor(viewX, viewY, viewX + viewW, viewY + viewH);
        // Between push and pop the surface is drawn in map units (0..128). The route and the
        // markers are computed in screen pixels, so they come after pop.
        d.push(originX, originY, unit);
        if (useTexture && data.texture() != null) {
            d.image(data.texture(), 0, 0, 128, 128, 128, 128, 1f);
        } else if (data.colors() != null) {
            drawRuns(d, data); // the color surface
        }
        d.pop();
        if (!route.isEmpty()) {
            // The casing must be drawn first, or it would cover the line.
            drawRoute(d, ROUTE_EDGE, 2); // casing first, then the line over it
            drawRoute(d, routeColor != 0 ? routeColor : routeInk(p.accent()), 0);
        }
        // The hover pick uses the same layout as the drawing below, so the highlight matches what
        // is under the cursor.
        MapMarker hot = markerAt(data, mx, my);
        for (MapMarker m : data.markers()) {
            drawMarker(d, m, m == hot);
        }
        for (MapMarker m : routeSprites) {
            drawMarker(d, m, false);
        }
        d.endScissor();

        if (data.locked() && viewW >= 40) {
            drawLock(d, viewX + viewW - 9, viewY + 2);
        }
        if (zoom > 1 && viewW >= 40) { // tiny (minimap) views keep their pixels
            // The label string is rebuilt only on a zoom change, so steady frames allocate
            // nothing.
            if (labelledZoom != zoom) {
                labelledZoom = zoom;
                zoomLabel = zoom + "x";
            }
            String z = zoomLabel;
            int tw = d.width(z);
            d.fill(viewX + 2, viewY + 2, viewX + tw + 6, viewY + 12, 0xAA000000);
            d.text(z, viewX + 4, viewY + 3, 0xFFFFFFFF);
        }
        if (!route.isEmpty() && viewW >= 40) {
            int blocks = (int) Math.round(routeBlocks());
            // -1 never equals a rounded length, so route, routeReached and routeText force a
            // rebuild by resetting it.
            if (labelledBlocks != blocks) {
                labelledBlocks = blocks;
                // Rebuilt only when the block count changes.
                String n = Integer.toString(blocks);
                routeLabel = routeText != null ? routeText.replace("%s", n)
                        : words != null ? words.get("minuit.map.route.blocks", n) : n + " blocks";
            }
            String label = routeLabel;
            int tw = d.width(label);
            int ly = viewY + viewH - 12;
            d.fill(viewX + 2, ly, viewX + tw + 6, ly + 10, 0xAA000000);
            d.text(label, viewX + 4, ly + 1, 0xFFFFFFFF);
        }
        if (!active()) { // dim an inactive map
            d.fill(viewX, viewY, viewX + viewW, viewY + viewH, 0x88808080);
        }
        if (focused()) {
            int c = p.primary();
            // Focus marks only the top and bottom edges.
            d.fill(viewX - 1, viewY - 1, viewX + viewW + 1, viewY, c);
            d.fill(viewX - 1, viewY + viewH, viewX + viewW + 1, viewY + viewH + 1, c);
        }
    }

    /**
     * The default route color: white when the accent's hue (greens to blues)
     * and saturation could pass for map terrain, else the accent made opaque.
     */
    static int routeInk(int accent) {
        int r = accent >> 16 & 0xFF, g = accent >> 8 & 0xFF, b = accent & 0xFF;
        int max = Math.max(r, Math.max(g, b));
        int span = max - Math.min(r, Math.min(g, b));
        // Standard RGB-to-hue in degrees (0..360); grays (span 0) count as hue 0 and are never
        // terrain.
        float hue = span == 0 ? 0f
                : max == r ? 60f * (((float) (g - b) / span + 6f) % 6f)
                : max == g ? 60f * ((float) (b - r) / span + 2f)
                : 60f * ((float) (r - g) / span + 4f);
        // Example: accent 0x3366CC has span 153 ≥ 0.25 × 204 and hue 220, so the route turns
        // white. Pure red has hue 0 and keeps its own color, made opaque.
        boolean terrain = max > 0 && span >= max * 0.25f
                && hue >= 70f && hue <= 250f;
        return terrain ? 0xFFFFFFFF : 0xFF000000 | accent;
    }

    /** Length of the path's unreached legs, in map units (the route distance's source). */
    static double pathLength(java.util.List<MapWaypoint> stops, int from) {
        double sum = 0;
        // A negative start counts from the first stop. Example: one leg of (3, 4) is 5 units,
        // which routeBlocks scales by 1 << scale, so 20 blocks at scale 2.
        for (int i = Math.max(0, from); i + 1 < stops.size(); i++) {
            sum += Math.hypot(stops.get(i + 1).x() - stops.get(i).x(),
                    stops.get(i + 1).y() - stops.get(i).y());
        }
        return sum;
    }

    /**
     * Clips the segment (x0,y0)-(x1,y1) against the rectangle [minX,maxX]x
     * [minY,maxY] (Liang-Barsky), returning the surviving parameter range
     * (0..1) along the original segment — or null when nothing is inside. The
     * parameter lets callers keep dash phases continuous across the clip.
     */
    static float[] clip(float x0, float y0, float x1, float y1,
                        float minX, float minY, float maxX, float maxY) {
        float t0 = 0, t1 = 1;
        float dx = x1 - x0, dy = y1 - y0;
        float[] p = {-dx, dx, -dy, dy};
        float[] q = {x0 - minX, maxX - x0, y0 - minY, maxY - y0};
        for (int i = 0; i < 4; i++) {
            // p[i] == 0 means the segment is parallel to that edge, so it is either wholly outside
            // it (q < 0) or never limited by it.
            if (p[i] == 0) {
                if (q[i] < 0) return null;
            } else {
                float r = q[i] / p[i];
                if (p[i] < 0) t0 = Math.max(t0, r);
                else t1 = Math.min(t1, r);
                if (t0 > t1) return null;
            }
        }
        return new float[]{t0, t1};
    }

    /** One pass of a route: its legs (clipped; reached legs solid, unreached
     * legs dashed with a phase running across them), a chevron per long
     * unreached leg, and dots on the stops that carry no sprite. */
    private void drawRoute(Draw d, int color, int grow) {
        // The max bounds are inclusive last pixels, hence the - 1.
        float minX = viewX, minY = viewY, maxX = viewX + viewW - 1, maxY = viewY + viewH - 1;
        float phase = 0; // cumulative on-screen length at the current leg's start
        for (int i = 0; i + 1 < route.size(); i++) {
            float ax = originX + route.get(i).x() * unit;
            float ay = originY + route.get(i).y() * unit;
            float bx = originX + route.get(i + 1).x() * unit;
            float by = originY + route.get(i + 1).y() * unit;
            float len = (float) Math.hypot(bx - ax, by - ay);
            // Legs before reached draw solid, with no chevron, and do not advance the dash phase.
            boolean ahead = i >= reached; // unreached: dashed
            float[] t = clip(ax, ay, bx, by, minX, minY, maxX, maxY);
            if (t != null) {
                // phase + t0*len keeps the dash continuous past a clipped start.
                stroke(d, Math.round(ax + (bx - ax) * t[0]), Math.round(ay + (by - ay) * t[0]),
                        Math.round(ax + (bx - ax) * t[1]), Math.round(ay + (by - ay) * t[1]),
                        phase + t[0] * len, ahead, 2 + grow, color);
            }
            // The chevron tip sits 2 px past the leg's midpoint. Its arms reach 4 px back and 4 px
            // sideways, which is 45° either side of the leg.
            if (ahead && len >= 20) { // chevrons only where a leg has room
                float ux = (bx - ax) / len, uy = (by - ay) / len; // unit along
                int tx = Math.round((ax + bx) / 2 + ux * 2);
                int ty = Math.round((ay + by) / 2 + uy * 2);
                if (tx >= minX && ty >= minY && tx <= maxX && ty <= maxY) {
                    for (int side = -1; side <= 1; side += 2) { // arms at 45°
                        int ex = Math.round(tx - ux * 4 - uy * 4 * side);
                        int ey = Math.round(ty - uy * 4 + ux * 4 * side);
                        stroke(d, tx, ty, ex, ey, 0, false, 2 + grow, color);
                    }
                }
            }
            // Dashes run continuously across consecutive unreached legs, counting from the first
            // unreached stop.
            phase = ahead ? phase + len : 0; // the reached prefix resets the count
        }
        // The first stop gets no dot. grow 2 on the casing pass widens lines to 4 and dots to 6,
        // so the casing shows around the line drawn over it.
        int s = 4 + grow; // stops after the first as dots; sprite stops draw their marker
        for (int i = 1; i < route.size(); i++) {
            MapWaypoint wp = route.get(i);
            if (wp.sprite() != null) continue;
            int px = Math.round(originX + wp.x() * unit);
            int py = Math.round(originY + wp.y() * unit);
            if (px >= minX && py >= minY && px <= maxX && py <= maxY) {
                d.fill(px - s / 2, py - s / 2, px - s / 2 + s, py - s / 2 + s, color);
            }
        }
    }

    /** A straight stroke, solid or phase-dashed. */
    private static void stroke(Draw d, int x0, int y0, int x1, int y1,
                               float phase, boolean dashed, int width, int color) {
        if (dashed) {
            d.dashedLine(x0, y0, x1, y1, width, DASH_ON, DASH_PERIOD - DASH_ON, phase, color);
        } else {
            d.line(x0, y0, x1, y1, width, color);
        }
    }

    /** Moving vertical bands over a pending map, animated by the clock. */
    private void drawLoading(Draw d, int gs) {
        long now = clock() == null ? 0 : clock().getAsLong();
        int step = 12;
        // The shift advances one pixel per 60 clock units and wraps every 12 px. Bands are 6 px
        // wide, every 12 px, and start one step left so the left edge is covered.
        int shift = (int) ((now / 60) % step);
        for (int i = -step; i < viewW; i += step) {
            int x0 = Math.max(viewX, viewX + i + shift);
            int x1 = Math.min(viewX + viewW, viewX + i + shift + step / 2);
            if (x1 > x0) {
                d.fill(x0, viewY, x1, viewY + viewH, 0x14000000);
            }
        }
    }

    /**
     * Draws the color surface as merged same-color rectangles, rebuilt only
     * when the data changes and culled to the viewport.
     */
    private void drawRuns(Draw d, MapSource.MapData data) {
        // The check is on array identity plus version. A source that rewrites the same array in
        // place must bump its version, or the old runs keep being drawn.
        if (runsFor != data.colors() || runsVersion != data.version()) { // rebuild on new data only
            buildRuns(data.colors());
            runsFor = data.colors();
            runsVersion = data.version();
        }
        // Cull to the viewport, with one unit of margin on each side.
        float minX = (viewX - originX) / unit - 1f;
        float minY = (viewY - originY) / unit - 1f;
        float maxX = minX + viewW / unit + 2f;
        float maxY = minY + viewH / unit + 2f;
        int[] r = runs;
        for (int i = 0; i < runCount * 5; i += 5) {
            int rx = r[i], ry = r[i + 1], rw = r[i + 2], rh = r[i + 3];
            if (rx > maxX || ry > maxY || rx + rw < minX || ry + rh < minY) {
                continue; // outside the view
            }
            d.fill(rx, ry, rx + rw, ry + rh, r[i + 4]);
        }
    }

    /**
     * Builds {@code runs} (x, y, w, h, argb per run): runs merged in x, then
     * stacked in y when identical, with the block size doubling until the
     * count fits the budget — never past 16.
     */
    private void buildRuns(byte[] colors) {
        for (int block = 1; ; block *= 2) {
            int count = runsAt(colors, block, null);
            // Blocks go 1, 2, 4, 8, 16. At 16 the map is sampled 8x8, so there are at most 64
            // runs, and the loop always ends there whatever the budget.
            if (count <= RECT_BUDGET || block == 16) {
                runs = new int[count * 5];
                // The second pass repeats the same walk, so it writes exactly the counted runs and
                // the array is exactly count * 5 long.
                runCount = runsAt(colors, block, runs);
                runBlock = block;
                return;
            }
        }
    }

    private static int colorAt(byte[] c, int px, int py) {
        int i = py * 128 + px;
        return i < c.length ? MapColors.argb(c[i]) : 0;
    }

    /**
     * The decomposition at a block size, written into {@code out} (null for the
     * count-only pass), sampling one pixel per block; returns the run count.
     */
    private static int runsAt(byte[] colors, int block, int[] out) {
        int size = 128;
        // Both arrays list the previous row's runs in ascending start order, because each row is
        // scanned left to right. The pointer p only moves forward, so merging a row costs one
        // pass.
        int[] prevStart = new int[size], prevIndex = new int[size]; // start-sorted for the merge walk
        int prevCount = 0;
        int[] curStart = new int[size], curIndex = new int[size];
        // The count-only pass still needs a real buffer, because stacking reads the runs above
        // back out of it. The worst case is one run per block: (128/block)² runs of 5 ints, e.g.
        // 16384 runs (81,920 ints) at block 1.
        int[] scratch = out != null ? out : new int[size * size / block / block * 5 + 5];
        int count = 0;
        for (int by = 0; by < size; by += block) {
            int curCount = 0, p = 0;
            for (int bx = 0; bx < size; ) {
                int c = colorAt(colors, bx, by), start = bx;
                bx += block;
                while (bx < size && colorAt(colors, bx, by) == c) {
                    bx += block;
                }
                // colorAt returns 0 (alpha 0) past the array's end, so a short color array leaves
                // the rest of the map as gaps instead of failing.
                if (c >>> 24 == 0) {
                    continue; // transparent: no run
                }
                int len = bx - start;
                // Only the first previous run starting at or right of this start can match,
                // because the previous row's runs are sorted by start.
                while (p < prevCount && scratch[prevIndex[p] * 5] < start) {
                    p++; // skip runs of the previous row that start further left
                }
                int pi = p < prevCount ? prevIndex[p] * 5 : -1;
                int idx;
                // A run stacks only onto the run directly above with the same start, width and
                // color whose bottom edge touches this row. Anything else opens a new rectangle
                // one block high.
                if (pi >= 0 && scratch[pi] == start && scratch[pi + 2] == len
                        && scratch[pi + 4] == c && scratch[pi + 1] + scratch[pi + 3] == by) {
                    scratch[pi + 3] += block; // stack: grow the run above downward
                    idx = prevIndex[p];
                } else {
                    idx = count++;
                    int o = idx * 5;
                    scratch[o] = start;
                    scratch[o + 1] = by;
                    scratch[o + 2] = len;
                    scratch[o + 3] = block;
                    scratch[o + 4] = c;
                }
                curStart[curCount] = start;
                curIndex[curCount++] = idx;
            }
            // Swapping the row buffers avoids allocating per row. Entries past curCount are stale
            // and never read.
            int[] ts = prevStart;
            prevStart = curStart;
            curStart = ts;
            int[] ti = prevIndex;
            prevIndex = curIndex;
            curIndex = ti;
            prevCount = curCount;
        }
        return count;
    }

    /** On-screen marker size: 8 at 1x, 16 at integer zoom beyond, scaled otherwise. */
    private int markerSize() {
        // Examples: unit 1 gives 8, unit 2 or more (integer) gives 16, unit 1.5 gives 12, and unit
        // 0.5 gives 5 (the floor).
        if (unit != (int) unit || unit < 1) {
            return Math.max(5, Math.round(8 * unit)); // fractional units scale the tile
        }
        return unit >= 2 ? 16 : 8;
    }

    private void drawMarker(Draw d, MapMarker m, boolean hot) {
        int s = markerSize();
        float fx = originX + m.x() * unit;
        float fy = originY + m.y() * unit;
        int px = Math.round(fx) - s / 2;
        int py = Math.round(fy) - s / 2;
        if (px + s < viewX || py + s < viewY || px > viewX + viewW || py > viewY + viewH) {
            return; // panned off-view
        }
        if (hot) {
            d.fill(px - 1, py - 1, px + s + 1, py + s + 1, 0x55FFFFFF); // hover highlight
        }
        // Rotation 8 is the zero angle in Arrow.runs, so an unrotated marker uses its atlas or
        // file sprite.
        if (m.turns() && m.rot() != 8) { // rotated glyphs are drawn, not taken from the atlas
            Arrow.draw(d, m.rot(), px, py, s, tintOf(m));
            return;
        }
        if (markerFiles) {
            // Each id's file path is built once and reused on later frames.
            d.image(spriteFiles.computeIfAbsent(m.sprite(), MapComponent::spriteFile),
                    px, py, s, s, 8, 8, 1f);
        } else {
            d.sprite(DECORATIONS_ATLAS, m.sprite(), px, py, s, s, 1f);
        }
    }

    /** "minecraft:player" → "minecraft:textures/map/decorations/player.png". */
    private static String spriteFile(String id) {
        int c = id.indexOf(':');
        return id.substring(0, c) + ":textures/map/decorations/" + id.substring(c + 1) + ".png";
    }

    /** A marker's draw tint: its own tint if set, else a color by marker kind. */
    private static int tintOf(MapMarker m) {
        if (m.tint() != 0) {
            return m.tint();
        }
        String p = m.path();
        if (p.equals("red_marker")) {
            return 0xFFFF2119;
        }
        if (p.equals("blue_marker")) {
            return 0xFF3F66FF;
        }
        if (p.equals("frame")) {
            return 0xFF22B14C;
        }
        return 0xFFFFFFFF; // other markers stay untinted
    }

    /** A minimal padlock at ({@code x}, {@code y}) — fills only. */
    private static void drawLock(Draw d, int x, int y) {
        d.fill(x - 1, y - 1, x + 8, y + 10, 0x99000000); // shadow plate
        int steel = 0xFFC8C8C8, gold = 0xFFE0B040, dark = 0xFF5A3A10;
        d.fill(x + 2, y, x + 5, y + 1, steel);       // shackle top
        d.fill(x + 1, y + 1, x + 2, y + 4, steel);   // shackle left leg
        d.fill(x + 5, y + 1, x + 6, y + 4, steel);   // shackle right leg
        d.fill(x, y + 4, x + 7, y + 9, gold);        // body
        d.fill(x + 3, y + 5, x + 4, y + 7, dark);    // keyhole
    }

    // ---- input ---------------------------------------------------------------

    private MapMarker markerAt(MapSource.MapData data, double mx, double my) {
        if (data == null || mx < viewX || my < viewY || mx >= viewX + viewW || my >= viewY + viewH) {
            return null;
        }
        int half = markerSize() / 2 + 1;
        // The last matching marker wins because it is drawn last, on top. The hit box is one pixel
        // wider than the sprite on each side.
        MapMarker best = null; // topmost = last drawn
        for (MapMarker m : data.markers()) {
            float fx = originX + m.x() * unit;
            float fy = originY + m.y() * unit;
            if (Math.abs(mx - fx) <= half && Math.abs(my - fy) <= half) {
                best = m;
            }
        }
        return best;
    }

    private MapWaypoint waypointAt(double mx, double my) { // the route stop under the cursor
        if (mx < viewX || my < viewY || mx >= viewX + viewW || my >= viewY + viewH) {
            return null;
        }
        int half = markerSize() / 2 + 1;
        MapWaypoint best = null;
        for (MapWaypoint w : route) {
            if (Math.abs(mx - (originX + w.x() * unit)) <= half
                    && Math.abs(my - (originY + w.y() * unit)) <= half) {
                best = w;
            }
        }
        return best;
    }

    @Override
    public java.util.List<String> tooltipAt(double mx, double my) {
        MapSource.MapData data = data();
        if (data == null || data.loading()) {
            return super.tooltipAt(mx, my);
        }
        MapMarker m = markerAt(data, mx, my);
        java.util.List<String> out = new java.util.ArrayList<>(2);
        // A nameless marker under the cursor still hides any waypoint there. Waypoints are checked
        // only when no marker is hit.
        if (m != null && !m.name().isEmpty()) {
            out.add(m.name());
        } else if (m == null) {
            MapWaypoint w = waypointAt(mx, my);
            if (w != null && !w.name().isEmpty()) {
                out.add(w.name());
            }
        }
        if (coordinates && mx >= viewX && my >= viewY
                && mx < viewX + viewW && my < viewY + viewH) {
            out.add("X " + data.blockX(mapX(mx)) + "  Z " + data.blockZ(mapY(my)));
        }
        return out.isEmpty() ? super.tooltipAt(mx, my) : out;
    }

    /** Takes input: visible and active. */
    private boolean live() {
        return visible() && active();
    }

    /**
     * Wheel zoom, anchored at the cursor: the map point under the pointer stays
     * under it across the level change. Consumed even at the limits so a scroll
     * never punches through to a content pane behind the canvas.
     */
    @Override
    public boolean mouseScrolled(double mx, double my, double amount) {
        if (!live() || !isOver(mx, my) || amount == 0) {
            return false;
        }
        int next = amount > 0 ? Math.min(MAX_ZOOM, zoom * 2) : Math.max(1, zoom / 2);
        if (next == zoom) {
            return true; // at the limit; swallowed
        }
        // The anchor is taken with the current frame's transform, before zoom changes.
        float px = mapX(mx), py = mapY(my); // the anchor point, in map units
        float dx = (float) (mx - (viewX + viewW / 2f)), dy = (float) (my - (viewY + viewH / 2f));
        zoom = next;
        // The unit doubles or halves with the zoom; recenter so the anchor
        // stays at the same offset from the view's center.
        float u = unit / (amount > 0 ? 0.5f : 2f);
        cx = px - dx / u;
        cy = py - dy / u;
        keepIn();
        return true;
    }

    /**
     * Starts a pan (primary) or resets the view (secondary); a click on a
     * marker also fires the marker action. Any click over the map is consumed.
     */
    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        if (!live() || !isOver(mx, my)) {
            return false;
        }
        if (button == 1) {
            resetView();
            return true;
        }
        // Only a primary press starts a pan; other buttons leave pressed false.
        pressed = button == 0;
        MapMarker m = markerAt(data(), mx, my);
        // The marker action fires for any button except the secondary one, which returned above.
        if (m != null && onMarker != null) { // on the press only
            click();
            onMarker.accept(m);
        }
        return true;
    }

    /** Pan: the map follows the hand, screen delta converted to map units. */
    @Override
    public boolean mouseDragged(double mx, double my, int button, double dx, double dy) {
        // At zoom 1 keepIn would pin the center anyway. A press that started outside the map never
        // pans.
        if (!live() || !pressed || zoom == 1) { // at fit there is nothing to pan to
            return false;
        }
        cx -= (float) (dx / unit);
        cy -= (float) (dy / unit);
        keepIn();
        return true;
    }

    @Override
    public boolean mouseReleased(double mx, double my, int button) {
        boolean was = pressed;
        pressed = false;
        // A release after a press elsewhere returns false, so other components still receive it.
        return was; // consumed only when the press was ours
    }

    /**
     * The rotatable arrow marker: an 8x8 glyph rotated in 22.5° steps,
     * sampled onto a 16x16 grid and cached as horizontal runs per rotation.
     */
    static final class Arrow {

        // '.' clear, '1' black outline, '2'..'4' the tint at the LIGHT levels;
        // 8 cells per row.
        private static final String PIXELS =
                "....1......121.....131....13431...14441..." + "13431...12321....111..";
        /** Shade code 2..4 → the shading level; 1 → black. */
        private static final int[] LIGHT = {0, 0, 0xDF, 0xF1, 0xFF};

        private static final int CELLS = 16; // 22.5° per step
        // per rot: runs (x, y, w, shade) x n — only the drawn cells are kept
        private static final int[][] CACHE = new int[CELLS][];

        private Arrow() {
        }

        /** Draws the glyph for {@code rot} at (x, y), {@code size} pixels square,
         * shaded from {@code tint}. */
        static void draw(Draw d, int rot, int x, int y, int size, int tint) {
            int[] r = runs(rot);
            // The runs live on a 16x16 grid, so scaling by size/16 fills the size-pixel square.
            d.push(x, y, size / 16f);
            for (int i = 0; i < r.length; i += 4) {
                int shade = r[i + 3]; // shade 1 is the black outline
                // LIGHT is indexed by shade codes 2..4 only. Shade 1 is handled here and 0 is
                // never stored in a run.
                int c = shade == 1 ? 0xFF000000 : shadeOf(tint, LIGHT[shade]);
                d.fill(r[i], r[i + 1], r[i] + r[i + 2], r[i + 1] + 1, c);
            }
            d.pop();
        }

        /** The tint scaled by a shading level. */
        private static int shadeOf(int tint, int light) {
            int r = ((tint >> 16) & 255) * light / 255;
            int g = ((tint >> 8) & 255) * light / 255;
            int b = (tint & 255) * light / 255;
            return 0xFF000000 | (r << 16) | (g << 8) | b;
        }

        /** Horizontal runs as (x, y, w, shade), one row high each. */
        static synchronized int[] runs(int rot) {
            // CACHE is shared by all instances, hence the class lock. rot & 15 wraps any int into
            // the 16 slots, so 17 and 1 share one.
            int[] cached = CACHE[rot & 15];
            if (cached != null) {
                return cached;
            }
            // (rot - 8) × 22.5° makes rotation 8 the unrotated glyph. Example: rot 12 turns it by
            // 90°.
            double a = Math.toRadians(((rot & 15) - 8) * 22.5);
            double cos = Math.cos(a), sin = Math.sin(a);
            // At most 16 rows × 16 runs × 4 ints fit, since a row of 16 cells cannot hold more
            // than 16 runs.
            int[] tmp = new int[1024]; // 16 rows of at most 16 runs, 4 ints each
            int n = 0;
            for (int j = 0; j < 16; j++) {
                int runStart = -1, runShade = 0;
                for (int i = 0; i <= 16; i++) {
                    // The extra column always has shade 0, so it closes a run that reaches the
                    // right edge.
                    int shade = 0; // column 16 only closes the last run
                    if (i < 16) {  // rotate the cell center back into the glyph, about (4, 4)
                        // Each grid cell is half a glyph pixel. Its center is mapped back through
                        // the inverse rotation about the glyph center (4, 4), and samples landing
                        // outside the 8x8 glyph stay clear.
                        double dx = (i + 0.5) / 2 - 4, dy = (j + 0.5) / 2 - 4;
                        double sx = dx * cos + dy * sin + 4;
                        double sy = -dx * sin + dy * cos + 4;
                        int px = (int) Math.floor(sx), py = (int) Math.floor(sy);
                        if (px >= 0 && py >= 0 && px < 8 && py < 8) {
                            char ch = PIXELS.charAt(py * 8 + px);
                            shade = ch == '.' ? 0 : ch - '0';
                        }
                    }
                    // A run closes whenever the shade changes; clear stretches (shade 0) are never
                    // stored.
                    if (shade != runShade) {
                        if (runShade != 0) {
                            tmp[n++] = runStart;
                            tmp[n++] = j;
                            tmp[n++] = i - runStart;
                            tmp[n++] = runShade;
                        }
                        runStart = i;
                        runShade = shade;
                    }
                }
            }
            int[] out = java.util.Arrays.copyOf(tmp, n);
            CACHE[rot & 15] = out;
            return out;
        }
    }
}
