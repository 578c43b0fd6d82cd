package dev.jalvatia.minuit.client;

import dev.jalvatia.minuit.draw.Draw;
import dev.jalvatia.minuit.internal.ImageFamily;
import dev.jalvatia.minuit.internal.ImageSource;
import dev.jalvatia.minuit.internal.ThemeGeneration;
import dev.jalvatia.minuit.internal.TileRaster;
import dev.jalvatia.minuit.internal.port.CameraPose;
import dev.jalvatia.minuit.internal.port.SurfaceSink;
import dev.jalvatia.minuit.internal.port.WorldView;
import dev.jalvatia.minuit.theme.Palette;
import dev.jalvatia.minuit.theme.Theme;
import dev.jalvatia.minuit.widget.BaseComponent;

import java.util.Arrays;
import java.util.Comparator;

/** The rendered frame: culling, projection, aiming, then a back-to-front paint of world tags. */
final class WorldTagFrame {

    /**
     * Hard limit on tags kept per frame across all mods, applied after the per-mod budgets.
     */
    static final int CAP = 64;
    private static final Comparator<WorldTag> NEAR_FIRST
            = Comparator.comparingDouble(t -> t.distance);

    /** Survivors in the last frame, nearest first. */
    static WorldTag[] shown = new WorldTag[16];
    static int count;

    /** Theme generation the cached per-tag themes were resolved at. */
    private static int themeGeneration = Integer.MIN_VALUE;

    private WorldTagFrame() {
    }

    /** Full opacity up to {@code range - fade}, fading to zero at {@code range}; zero past it. */
    static float alpha(double distance, double range, double fade) {
        // Worked example with range 8 and fade 1: distance 7 gives 1, 7.5 gives 0.5, and 8 gives
        // 0. With fade 0 the alpha stays 1 up to and including range.
        if (distance > range) return 0;
        if (fade <= 0 || distance <= range - fade) return 1;
        return (float) ((range - distance) / fade);
    }

    /** GUI-px scale for a camera-facing tag: its {@link WorldTag#size}, or the scale that keeps
     *  {@link WorldTag#worldWidth} blocks across, snapped to the GUI scale. */
    static float scale(WorldTag t, double distance, CameraPose camera, int guiScale) {
        double s = t.size;
        // Constant world width: blocks -> viewport pixels -> GUI px, through the same frustum math
        // a projection uses, so the covered world size survives any distance.
        if (t.worldWidth > 0) {
            // World height visible at this distance is 2·d·tan(fov/2). For fov 70 at 10 blocks
            // that is about 14. The 0.001 floor avoids dividing by zero when the eye sits on the
            // anchor.
            double blocksHigh = 2.0 * Math.max(distance, 0.001)
                    * Math.tan(Math.toRadians(camera.fov()) / 2.0);
            // Converts the screen-height fraction the tag should cover into GUI px per content px,
            // never below 0.5. Example: 1 block over 14 visible, guiHeight 280, tag width 100
            // gives 0.2, which clamps to 0.5.
            s = Math.max(0.5, t.worldWidth / blocksHigh * camera.guiHeight()
                    / java.lang.Math.max(1, t.width()));
        }
        // Snap to a whole number of steps at this GUI scale, at least one.
        long steps = java.lang.Math.max(1L, Math.round(s * guiScale));
        float snapped = (float) steps / guiScale;
        return snapped;
    }

    /** Cull and project every tag, nearest-first into {@link #shown}, then aim. */
    static void place(WorldView view, float partial) {
        WorldTag[] all = WorldTags.all();
        CameraPose camera = view.camera(partial);
        int guiScale = Math.max(1, view.guiScale());
        boolean sneaking = view.sneaking();
        boolean host = WorldTags.surfaceHost;
        int generation = ThemeGeneration.get();
        boolean newThemes = generation != themeGeneration;
        themeGeneration = generation;
        // Sized to the tag count so n can never overrun, even if every tag survives.
        if (shown.length < all.length) shown = new WorldTag[all.length];

        int n = 0;
        for (WorldTag t : all) {
            if (newThemes || t.theme == null) t.theme = WorldTags.themeFor(t.modId);
            // A SURFACE tag lies flat only on a surface host; elsewhere it draws as a facing tag.
            t.flat = host && t.mode == WorldTag.Mode.SURFACE && t.anchor.kind == WorldAnchor.Kind.FACE;
            if (t.hideWhileSneaking && sneaking) continue;
            // On success resolve writes the anchor point into POINT. False drops the tag this
            // frame.
            if (!t.anchor.resolve(view, partial, POINT)) continue;
            // A flat tag needs its face turned to the eye; a facing tag hides behind solid unless
            // seeThrough, and from behind unless backFace.
            boolean seen = t.anchor.seenFrom(camera.x(), camera.y(), camera.z());
            boolean hidden = t.flat ? !seen : (!t.seeThrough && !t.clear) || (!t.backFace && !seen);
            if (hidden) continue;
            double dx = POINT[0] - camera.x();
            double dy = POINT[1] - camera.y();
            double dz = POINT[2] - camera.z();
            double distance = java.lang.Math.sqrt(dx * dx + dy * dy + dz * dz);
            float alpha = alpha(distance, t.range, t.fade);
            if (alpha <= 0) continue;
            // Compares squared ground-plane distances, with no square root.
            if (t.horizontalRange > 0 && dx * dx + dz * dz > t.horizontalRange * t.horizontalRange) continue;

            // A flat tag projects the edge of its quad half its height along the face's v axis; a
            // facing tag is dropped once its point leaves the screen.
            if (t.flat) {
                double half = SurfaceGeometry.height(t) / 2.0;
                WorldAnchor.Face f = t.anchor.face;
                view.project(POINT[0] - f.vx * half, POINT[1] - f.vy * half, POINT[2] - f.vz * half, NDC);
                // Flat tags never draw through scale. aim hits them by ray instead.
                t.scale = 1.0f;
            } else {
                view.project(POINT[0], POINT[1], POINT[2], NDC);
                // The 1.1 bounds keep a tag whose point sits just off the edge, since its body can
                // still be on screen. Facing tags behind the eye stop here, so only flat tags can
                // reach the NaN below.
                if (NDC[2] > 1.0 || java.lang.Math.abs(NDC[0]) > 1.1 || java.lang.Math.abs(NDC[1]) > 1.1) {
                    continue;
                }
                t.scale = scale(t, distance, camera, guiScale);
            }
            t.distance = distance;
            t.alpha = alpha;
            // NDC z beyond 1 means behind the eye: park the position at NaN rather than mirroring
            // it onscreen.
            boolean behind = NDC[2] > 1.0;
            // NDC to GUI px, with y flipped. Example: NDC (0.5, 0.5) on a 320x240 GUI lands at
            // (240, 60).
            t.screenX = behind ? Float.NaN : (float) ((NDC[0] + 1.0) / 2.0 * camera.guiWidth());
            t.screenY = behind ? Float.NaN : (float) ((1.0 - NDC[1]) / 2.0 * camera.guiHeight());
            shown[n++] = t;
        }
        // Sorted before keep() so the budgets and the cap both favour the nearest tags.
        Arrays.sort(shown, 0, n, NEAR_FIRST);
        count = keep(n);
        aim(camera, view.crosshairHitDistance());
    }

    /** Enforce the per-mod budget and the hard cap, nearest wins. */
    private static int keep(int n) {
        // Counters are zeroed, not removed, so a mod's entry persists across frames.
        for (int[] spent : SPENT.values()) spent[0] = 0;
        int kept = 0;
        for (int i = 0; i < n && kept < CAP; i++) {
            WorldTag t = shown[i];
            int budget = WorldTags.budgetOf(t.modId);
            // A budget of 0 or less means no per-mod limit; only CAP applies.
            if (budget > 0) {
                int[] spent = SPENT.computeIfAbsent(t.modId, k -> new int[1]);
                if (spent[0] >= budget) continue;
                spent[0]++;
            }
            // Compacts in place. kept never passes i, so no unread slot is overwritten.
            shown[kept++] = t;
        }
        // Null the tail so no stale tag lingers.
        Arrays.fill(shown, kept, n, null);
        return kept;
    }

    /** The tag under the crosshair this frame: the nearest flat tag the view ray hits, or the
     *  nearest facing tag covering the screen center, whichever stands closer than the crosshair's
     *  own hit. */
    private static void aim(CameraPose camera, double hitDistance) {
        double cx = camera.guiWidth() / 2.0;
        double cy = camera.guiHeight() / 2.0;
        SurfaceGeometry.look(camera.yaw(), camera.pitch(), LOOK);
        WorldTag best = null;
        // Starting from the crosshair's own hit means a tag standing behind the block under the
        // crosshair is never aimed.
        double bestDistance = hitDistance;
        for (int i = 0; i < count; i++) {
            WorldTag t = shown[i];
            if (t.flat) {
                double d = SurfaceGeometry.hit(t.anchor, SurfaceGeometry.width(t),
                        SurfaceGeometry.height(t), camera.x(), camera.y(), camera.z(),
                        LOOK[0], LOOK[1], LOOK[2], UV);
                if (d >= 0 && d < bestDistance) {
                    best = t;
                    bestDistance = d;
                    // Clamps the far edge. With width 100, u = 1.0 would give pixel 100, which
                    // becomes 99.
                    t.hoverX = java.lang.Math.min(t.width() - 1, (int) java.lang.Math.floor(UV[0] * t.width()));
                    t.hoverY = java.lang.Math.min(t.height() - 1, (int) java.lang.Math.floor(UV[1] * t.height()));
                }
            } else if (t.distance < bestDistance) {
                double halfW = t.width() * t.scale / 2.0;
                double halfH = t.height() * t.scale / 2.0;
                if (java.lang.Math.abs(cx - t.screenX) <= halfW && java.lang.Math.abs(cy - t.screenY) <= halfH) {
                    best = t;
                    bestDistance = t.distance;
                }
            }
        }
        WorldTags.aimed = best;
    }

    /** Paints the facing tags back to front; a flat tag only gets its hint label while aimed. */
    static void draw(Draw d, WorldView view, float partial) {
        CameraPose camera = view.camera(partial);
        WorldTag aimed = WorldTags.aimed;
        // shown is nearest first, so walking it backwards paints far tags first and near ones over
        // them.
        for (int i = count - 1; i >= 0; i--) {
            WorldTag t = shown[i];
            boolean isAimed = t == aimed;
            if (t.flat) {
                if (isAimed) label(d, t);
                continue;
            }
            float s = t.scale;
            int w = t.width();
            int h = t.height();
            // push scales by s, so the screen point is divided by s to reach scaled space, then
            // offset by half the size to centre the tag.
            int left = java.lang.Math.round(t.screenX / s - w / 2.0f);
            int top = java.lang.Math.round(t.screenY / s - h / 2.0f);
            d.push(0.0f, 0.0f, s);
            d.pushAlpha(t.alpha);
            BaseComponent c = t.content;
            if (c != null) {
                // The pointer sits at the screen center while aimed, off the box otherwise.
                int shiftX = left - c.x();
                int shiftY = top - c.y();
                // Screen centre in scaled space, shifted into content coordinates. -0x40000000
                // parks the pointer far off any box.
                int mx = isAimed ? java.lang.Math.round(camera.guiWidth() / 2.0f / s) - shiftX : -0x40000000;
                int my = isAimed ? java.lang.Math.round(camera.guiHeight() / 2.0f / s) - shiftY : -0x40000000;
                d.push(shiftX, shiftY, 1.0f);
                c.draw(d, t.theme, mx, my, partial);
                d.pop();
            } else {
                d.push(left, top, 1.0f);
                t.painter.paint(d, t.theme, t.painterBox, isAimed);
                d.pop();
            }
            String hint = t.hint;
            if (isAimed && hint != null && !hint.isEmpty()) {
                d.shadowText(hint, left + (w - d.width(hint)) / 2, top + h + 2, t.theme.palette().text());
            }
            d.popAlpha();
            d.pop();
        }
    }

    /** The hint of an aimed flat tag, one line per row on a plate under its screen position. */
    private static void label(Draw d, WorldTag t) {
        String hint = t.hint;
        // A NaN screenY means the quad edge is behind the eye, so no label is drawn.
        if (hint == null || hint.isEmpty() || Float.isNaN(t.screenY)) return;
        String[] lines = hint.split("\n");
        int textW = 0;
        for (String line : lines) textW = java.lang.Math.max(textW, d.width(line));
        Palette p = t.theme.palette();
        int w = textW + 8;
        // Each line takes 10 px, plus 4 px of padding. Two lines give a 24 px plate, 8 px wider
        // than the widest line.
        int h = lines.length * 10 + 4;
        int left = java.lang.Math.round(t.screenX - w / 2.0f);
        int top = java.lang.Math.round(t.screenY) + 2;
        d.pushAlpha(t.alpha);
        t.theme.frame().plate(d, p, left, top, w, h, p.surface(), p.surfaceEdge());
        for (int i = 0; i < lines.length; i++) {
            d.text(lines[i], left + (w - d.width(lines[i])) / 2, top + 3 + i * 10, p.text());
        }
        d.popAlpha();
    }

    /**
     * Scratch buffers shared by every call, so place, aim and surfaces must not run concurrently.
     */
    private static final double[] POINT = new double[3];
    private static final double[] NDC = new double[3];
    private static final double[] LOOK = new double[3];
    private static final double[] UV = new double[2];
    private static final double[] CORNERS = new double[12];
    private static final float[] FRAME = new float[2];

    /** Lift of text runs off the quad plane, in blocks. */
    private static final double TEXT_LIFT = 0.002;

    /** Tags kept per mod this frame; reset in keep(). */
    private static final java.util.Map<String, int[]> SPENT = new java.util.HashMap<>();

    /** Paints flat tags into pixels; shared by every tag. */
    private static final TileRaster RASTER = new TileRaster();

    /** Tags holding a baked texture; swept on removal, on leaving SURFACE mode, or when the image
     *  family's generation changes. */
    private static final java.util.List<WorldTag> BAKED = new java.util.ArrayList<>();
    /**
     * MIN_VALUE makes the first sweep reset the bake list.
     */
    private static int bakedGeneration = Integer.MIN_VALUE;

    /** Emits the flat tags as textured quads in the world, each followed by its text runs. */
    static void surfaces(WorldView view, float partial, SurfaceSink sink) {
        ImageSource source = ImageFamily.source();
        // Runs before the empty check, so textures of tags removed since the last frame still get
        // dropped when none remain.
        sweep(source);
        if (WorldTags.all().length == 0) return;
        if (!view.inWorld()) {
            // Outside a world no tag stays aimed.
            WorldTags.aimed = null;
            return;
        }
        place(view, partial);
        // With no image source, place() still updates positions and aim, but no quads are emitted.
        if (source == null) return;
        WorldTag aimed = WorldTags.aimed;
        for (int i = 0; i < count; i++) {
            WorldTag t = shown[i];
            if (!t.flat) continue;
            String texture = tile(t, t == aimed, partial, source);
            double w = SurfaceGeometry.width(t);
            double h = SurfaceGeometry.height(t);
            SurfaceGeometry.corners(t.anchor, w, h, CORNERS);
            // Fade is alpha folded into the vertex tint: one texture serves every fade value.
            sink.quad(texture, (java.lang.Math.round(t.alpha * 255.0f) << 24) | 0xFFFFFF, CORNERS);
            texts(t, w, h, sink);
        }
    }

    /** Emits the text runs of the last raster as text lying on the tag's plane, faded with it. */
    private static void texts(WorldTag t, double w, double h, SurfaceSink sink) {
        // RASTER is shared, so these runs belong to whichever tag tile() painted last. Call this
        // straight after tile() for the same tag.
        java.util.List<TileRaster.Run> runs = RASTER.runs();
        if (runs.isEmpty()) return;
        int tw = Math.max(1, t.width());
        int th = Math.max(1, t.height());
        SurfaceGeometry.frame(t.anchor.face, FRAME);
        // Example: a 1-block-wide tag 100 px across gives 0.01 blocks per pixel.
        float perPixel = (float) (w / tw);             // blocks per raster pixel
        for (TileRaster.Run run : runs) {
            int a = java.lang.Math.round((run.argb() >>> 24) * t.alpha);   // fade folds into alpha
            // Example: a run at alpha 255 on a tag at alpha 0.01 gives 3 and is skipped.
            if (a < 4) continue;
            SurfaceGeometry.point(t.anchor, w, h, tw, th,
                    run.x(), run.y(), TEXT_LIFT, POINT);
            sink.text(run.text(), a << 24 | (run.argb() & 0xFFFFFF), POINT,
                    FRAME[0], FRAME[1], perPixel * run.scale());
        }
    }

    /** The tag's surface texture for this frame: paints the tag into the raster, then rebakes only
     *  when that raster differs from the last one baked. Hover is part of the raster. */
    private static String tile(WorldTag t, boolean aimed, float partial, ImageSource source) {
        int w = Math.max(1, t.width());
        int h = Math.max(1, t.height());
        TileRaster r = RASTER;
        r.begin(w, h);
        Theme theme = t.theme;
        if (t.backing && theme != null) {
            Palette p = theme.palette();
            theme.frame().raised(r, p, 0, 0, w, h, aimed ? p.raisedHover() : p.raised(), aimed);
        }
        BaseComponent c = t.content;
        if (c != null) {
            // Park the pointer OFF the box when not aimed.
            int mx = aimed ? t.hoverX + c.x() : -0x40000000;
            int my = aimed ? t.hoverY + c.y() : -0x40000000;
            r.push(-c.x(), -c.y(), 1.0f);
            c.draw(r, theme, mx, my, partial);
            r.pop();
        } else {
            t.painter.paint(r, theme, t.painterBox, aimed);
        }
        // A null tileTexture, as after a sweep, forces a rebake even when the raster matches.
        if (t.tileTexture != null && r.same(t.tile)) return t.tileTexture;

        // Copied because RASTER is repainted for the next tag.
        int[] pixels = r.copy();   // retained for the next same() check
        // Keyed on serial, so each rebake of a tag reuses one texture name.
        t.tileTexture = source.bake("worldtag/" + t.serial, new ImageSource.Pixels(w, h, pixels));
        t.tile = pixels;
        if (!BAKED.contains(t)) BAKED.add(t);
        return t.tileTexture;
    }

    /** True while any baked surface texture is held. */
    static boolean holdsTextures() {
        return !BAKED.isEmpty();
    }

    /** Forgets every bake when the image family's generation changed; otherwise drops the textures
     *  of tags that were removed or left {@link WorldTag.Mode#SURFACE}. */
    private static void sweep(ImageSource source) {
        int generation = ImageFamily.generation();
        // On a generation change the held textures are forgotten without drop calls.
        if (generation != bakedGeneration) {
            bakedGeneration = generation;
            for (WorldTag t : BAKED) {
                t.tile = null;
                t.tileTexture = null;
            }
            BAKED.clear();
            return;
        }
        java.util.Iterator<WorldTag> it = BAKED.iterator();
        while (it.hasNext()) {
            WorldTag t = it.next();
            // A lookup returning another instance catches a tag replaced under the same ids as
            // well as one removed.
            if (WorldTags.get(t.modId, t.id) != t || t.mode != WorldTag.Mode.SURFACE) {
                if (source != null && t.tileTexture != null) source.drop(t.tileTexture);
                t.tile = null;
                t.tileTexture = null;
                it.remove();
            }
        }
    }
}
