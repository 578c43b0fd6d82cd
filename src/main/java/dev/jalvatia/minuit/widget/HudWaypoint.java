package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.Incubating;
import dev.jalvatia.minuit.draw.Draw;
import dev.jalvatia.minuit.draw.IconArt;
import dev.jalvatia.minuit.draw.Shapes;
import dev.jalvatia.minuit.theme.Palette;
import dev.jalvatia.minuit.theme.Theme;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Waypoints pinned to the world as a HUD overlay, projected through the camera every frame. By default they span
 * the whole screen; {@code within} boxes them to a centred region. A point in front maps to a diamond (or its icon)
 * at its screen position, with its label above and its distance below; a point behind the camera or outside the
 * region clamps to the nearest edge as a dimmer mark with an arrow. A point target can be hidden inside a radius so
 * it never sits on top of you; a direction (a compass needle) is always drawn.
 */
@Incubating
public class HudWaypoint extends HudPart {
    private static final int DIAMOND = 9;
    private static final int MARGIN = 14;
    private static final int SHADOW = 0xFF3F3F3F;

    // A point or direction; re-posting as the other kind converts it
    private static final class Entry {
        final String id;
        double x, y, z;
        boolean direction;
        boolean distance;
        /**
         * True until the first kind() call, which sets the defaults for the kind the entry is
         * first posted as.
         */
        boolean fresh = true;
        String label = "";
        int color;
        IconArt icon;
        int distFor = -1;      // the whole-metre distance distText was rendered for
        String distText;

        Entry(String id) { this.id = id; }
    }

    private final List<Entry> points = new ArrayList<>();
    /**
     * One projection buffer is reused for every entry each frame.
     */
    private final HudCamera.Point at = new HudCamera.Point();
    private final float[] edge = new float[2];
    private float hideWithin;
    private boolean boxed;

    public HudWaypoint(String modId, String id) {
        super(modId, id, HudAnchor.TOP_LEFT, 1, 1); // fullscreen by default; within(...) boxes it
        slides = false; // a whole-screen part has no edge to slide in from
        visible = () -> !points.isEmpty();
    }

    @Override
    protected boolean needsCamera() { return !points.isEmpty(); }

    /** Box the overlay to a centred region of the screen, at least 32 units each way */
    public HudWaypoint within(int width, int height) {
        boxed = true;
        at(HudAnchor.CENTER, 0, 0);   // anchored at the screen's centre
        size(Math.max(32, width), Math.max(32, height)); // the floor keeps room for the edge maths
        return this;
    }

    /** A diamond marker at a position in the world */
    public HudWaypoint waypoint(String id, double x, double y, double z, String label, int color) {
        Entry e = entry(id);
        kind(e, false);
        set(e, x, y, z, label, color);
        return this;
    }

    /** A compass needle pointing along a direction (not a position) */
    public HudWaypoint direction(String id, double dx, double dy, double dz, String label, int color) {
        Entry e = entry(id);
        kind(e, true);
        set(e, dx, dy, dz, label, color);
        return this;
    }

    /** Whether a point shows how far away it is. On by default for points; ignored for directions */
    public HudWaypoint distance(String id, boolean shown) {
        int i = indexOf(id);
        // Unknown ids and needles are ignored. Switching kind later resets this to the kind's
        // default.
        if (i >= 0 && !points.get(i).direction) points.get(i).distance = shown;
        return this;
    }

    private Entry entry(String id) {
        // Null ids are rejected here, before any entry could be created with one.
        Objects.requireNonNull(id, "id");
        int i = indexOf(id);
        if (i >= 0) return points.get(i);
        Entry e = new Entry(id);
        points.add(e);
        return e;
    }

    // A brand-new entry takes the kind it is posted as; a re-post of the other kind converts it
    private static void kind(Entry e, boolean direction) {
        // A re-post of the same kind leaves any distance setting made since.
        if (e.fresh || e.direction != direction) {
            e.direction = direction;
            // Needles show no distance; points do by default
            e.distance = !direction;
            e.fresh = false;
        }
    }

    // Re-posting updates the entry in place
    private static void set(Entry e, double x, double y, double z, String label, int color) {
        e.x = x;
        e.y = y;
        e.z = z;
        e.label = label == null ? "" : label;
        e.color = color;
    }

    /** A bitmap icon drawn in place of the diamond; {@code null} restores the diamond */
    public HudWaypoint icon(String id, IconArt icon) {
        int i = indexOf(id);
        // Unknown ids are ignored. The icon outlives re-posts because set() never touches it.
        if (i >= 0) points.get(i).icon = icon;
        return this;
    }

    /** Hide point targets inside this many blocks so they do not sit on top of the player; directions stay */
    public HudWaypoint hideWithin(float blocks) { this.hideWithin = Math.max(0, blocks); return this; }

    /** Remove one marker, e.g. once its target is reached */
    public HudWaypoint remove(String id) { int i = indexOf(id); if (i >= 0) points.remove(i); return this; }

    public HudWaypoint clearWaypoints() { points.clear(); return this; }

    private int indexOf(String id) {
        // entry() reuses existing ids, so each id appears at most once.
        for (int i = 0; i < points.size(); i++) if (points.get(i).id.equals(id)) return i;
        return -1;
    }

    @Override
    protected void draw(Draw d, Theme theme, int x, int y, float partial) {
        Palette p = theme.palette();
        // A boxed overlay maps projected positions back by the part's scale and clips to its own region;
        // otherwise the whole layer is the region
        float k = boxed ? this.k : 1f;
        float bx = boxed ? x : 0;
        float by = boxed ? y : 0;
        // Edge margin, clamped to a quarter of the region's smaller side
        float bw = boxed ? w : layerWidth();
        float bh = boxed ? h : layerHeight();
        // For example, a 32 x 32 box gives min(14, 8) = 8.
        float margin = Math.min(MARGIN, Math.min(bw, bh) / 4);
        for (int i = 0; i < points.size(); i++) {
            Entry w = points.get(i);
            if (!(w.direction ? projectDirection(w.x, w.y, w.z, at) : project(w.x, w.y, w.z, at))) continue;
            // With hideWithin at 0 nothing is hidden. Needles are never hidden by distance.
            if (!w.direction && at.distance() < hideWithin) continue; // too close to show
            // Colour 0 means the theme's accent.
            int color = w.color == 0 ? p.accent() : w.color;
            IconArt icon = w.icon;
            // Distance in whole metres
            String distance = w.distance ? distanceText(w, Math.round(at.distance())) : null;
            float lx = at.x() / k;
            float ly = at.y() / k;
            // Drawn in place only when in front of the camera and inside the region, edges
            // included.
            if (!at.behind() && lx >= bx && lx <= bx + bw && ly >= by && ly <= by + bh) {
                int cx = Math.round(lx);
                int cy = Math.round(ly);
                mark(d, icon, cx, cy, color, p.shadow());
                // The label is 11 above the diamond's top (cy - 4), and the distance is 3 below
                // its bottom (cy + 4).
                if (!w.label.isEmpty()) shadowed(d, w.label, cx - d.width(w.label) / 2, cy - 4 - 11, 0xFFFFFFFF);
                if (distance != null) shadowed(d, distance, cx - d.width(distance) / 2, cy + 4 + 3, 0xFFFFFFFF);
            } else {
                // Off the region (or behind the camera): follow the ray from the region's centre through the marker
                // out to the edge; behind the camera, the projected direction is used as is
                float dirX = at.dirX();
                float dirY = at.dirY();
                if (!at.behind()) {
                    float ox = lx - (bx + bw / 2);
                    float oy = ly - (by + bh / 2);
                    float len = (float) Math.sqrt(ox * ox + oy * oy);
                    // A marker exactly at the centre has no direction of its own, so the projected
                    // one is kept.
                    if (len > 1e-6f) { dirX = ox / len; dirY = oy / len; }
                }
                HudCamera.edge(dirX, dirY, bw, bh, margin, edge);
                int cx = Math.round(bx + edge[0]);
                int cy = Math.round(by + edge[1]);
                // A direction component under 0.38 in magnitude counts as none. For example,
                // (0.92, 0.3) gives sx = 1 and sy = 0, an arrow pointing straight right.
                int sx = Math.abs(dirX) < 0.38f ? 0 : (dirX > 0 ? 1 : -1);
                int sy = Math.abs(dirY) < 0.38f ? 0 : (dirY > 0 ? 1 : -1);
                mark(d, icon, cx, cy, dev.jalvatia.minuit.draw.Shapes.alpha(color, 0xC0), p.shadow()); // dimmer on the edge
                // The arrow tip sits 11 units out from the mark along its side.
                arrow(d, cx + sx * 11, cy + sy * 11, sx, sy, color, p.shadow());
                if (distance != null) {
                    int tw = d.width(distance);
                    // The distance goes on the side of the mark that faces back into the region.
                    int tx = sx > 0 ? cx - DIAMOND - tw : sx < 0 ? cx + DIAMOND : cx - tw / 2;
                    int ty = sx != 0 ? cy - 4 : (sy > 0 ? cy - DIAMOND - 9 : cy + DIAMOND);
                    shadowed(d, distance, tx, ty, 0xFFFFFFFF);
                }
            }
        }
    }

    // Shared whole-metre distance strings, so they are not rebuilt every frame
    private static final int CACHED = 1024;
    private final String[] distanceTexts = new String[CACHED];

    // Distances below CACHED share one string per metre; larger ones are kept per entry and rebuilt only when
    // the whole-metre value changes
    private String distanceText(Entry e, int blocks) {
        // Negative or very large distances bypass the shared table.
        if (blocks >= 0 && blocks < CACHED) {
            String text = distanceTexts[blocks];
            if (text == null) {
                text = blocks + "m";
                distanceTexts[blocks] = text;
            }
            return text;
        }
        // The initial distFor of -1 together with the null check ensures the first call builds the
        // text.
        if (blocks != e.distFor || e.distText == null) {
            e.distFor = blocks;
            e.distText = blocks + "m";
        }
        return e.distText;
    }

    // A drop shadow so the text stays readable over any background
    private static void shadowed(Draw d, String text, int x, int y, int color) {
        d.text(text, x + 1, y + 1, SHADOW);
        d.text(text, x, y, color);
    }

    // The waypoint mark: the entry's bitmap icon if it has one, otherwise a diamond outlined in the edge colour
    private static void mark(Draw d, IconArt icon, int cx, int cy, int color, int edge) {
        if (icon != null) {
            d.icon(icon, cx - icon.width() / 2, cy - icon.height() / 2, 0xFFFFFFFF);
            return;
        }
        // Row half-widths run 0,1,2,3,4,3,2,1,0 for a size of 9. The outline is one unit wider on
        // each side, and the tip rows are outline only.
        int top = cy - DIAMOND / 2;
        for (int row = 0; row < DIAMOND; row++) {
            int half = row <= DIAMOND / 2 ? row : DIAMOND - 1 - row;
            d.fill(cx - half - 1, top + row, cx + half + 2, top + row + 1, edge);
            if (half > 0) d.fill(cx - half, top + row, cx + half + 1, top + row + 1, color);
        }
        // A single lighter pixel just left of and above the centre.
        d.fill(cx - 1, cy - 2, cx, cy - 1, dev.jalvatia.minuit.draw.Shapes.mix(color, 0xFFFFFFFF, 0.5f));
    }

    // An arrowhead pointing (sx, sy), tip at (tx, ty), so a parked marker reads as "off to here"
    private static void arrow(Draw d, int tx, int ty, int sx, int sy, int color, int edge) {
        // A filled triangle with a dark rim, diagonal at the corners
        boolean corner = sx != 0 && sy != 0;
        int depth = corner ? 6 : 5;
        for (int k = 0; k < depth; k++) {
            // At a corner, row k runs from 0 to depth-1-k, a right triangle along the diagonal. On
            // a side, row k widens to 2k + 1 about the tip.
            int half = corner ? depth - 1 - k : k;
            for (int s = corner ? 0 : -half; s <= half; s++) {
                int px, py;
                if (corner) {
                    px = tx - sx * k;
                    py = ty - sy * s;
                } else if (sx != 0) {
                    px = tx - sx * k;
                    py = ty + s;
                } else {
                    px = tx + s;
                    py = ty - sy * k;
                }
                boolean rim = corner ? (k == 0 || s == 0 || s == half) : (Math.abs(s) == half || k == depth - 1);
                d.fill(px, py, px + 1, py + 1, rim ? edge : color);
            }
        }
    }
}
