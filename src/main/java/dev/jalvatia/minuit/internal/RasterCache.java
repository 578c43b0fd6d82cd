package dev.jalvatia.minuit.internal;

import dev.jalvatia.minuit.draw.Draw;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Bakes frequently drawn rectangle plans into textures so they can be drawn with a single blit. Textures of
 * released entries are dropped a couple of clock steps later, once no frame can still be showing them.
 */
public final class RasterCache {
    /**
     * Whether caching is on, set by the {@code minuit.raster} system property.
     */
    public static final boolean ENABLED = Boolean.getBoolean("minuit.raster");
    /**
     * Plans with fewer rectangles are always drawn directly.
     */
    static final int MIN_RECTS = 8;
    /**
     * How many times a plan must be drawn before it is baked.
     */
    static final int MIN_USES = 3;
    private static final int MAX_SIDE = 1024;
    /**
     * 2,097,152 texels across all baked textures before the least recently used are released.
     */
    private static final long BUDGET = 1024L * 1024 * 2;
    private static final int KEYS = 2048;

    /**
     * A record, so keys compare by frame and part values.
     */
    private record Owned(Object frame, Object part) {}

    private static final class Entry {
        int uses;
        String texture;
        int x0;
        int y0;
        int w;
        int h;
    }

    // access-ordered, so iteration starts at the least recently used entry
    private static final Map<Object, Entry> ENTRIES = new LinkedHashMap<>(256, 0.75F, true);
    private static final List<String> DROPPING = new ArrayList<>();
    private static long droppedAt;
    private static long texels;
    private static int seen = ImageFamily.generation();
    private static int serial;

    private RasterCache() {}

    /**
     * Draws the plan from its baked texture if there is one, baking it once it has been asked for often enough.
     * Returns false when the caller must draw the plan itself. The plan holds five ints per rectangle after the
     * first: x0, y0, x1, y1 and colour.
     */
    static boolean draw(Draw d, Object frame, Object part, int[] plan, int x, int y) {
        // plan[0] is skipped; a plan of length 41 holds 8 rectangles.
        int rects = (plan.length - 1) / 5;
        if (!ENABLED || rects < MIN_RECTS) {
            return false;
        }
        ImageSource src = ImageFamily.source();
        if (src == null) {
            return false;
        }
        Entry e;
        // Every static field is touched only under this lock; the blit itself happens outside it.
        synchronized (ENTRIES) {
            begin(src);
            Owned key = new Owned(frame, part);
            e = ENTRIES.get(key);
            if (e == null) {
                e = new Entry();
                // glass keys are stored in their frozen form
                ENTRIES.put(part instanceof GlassFrame.Key glass ? new Owned(frame, glass.frozen()) : key, e);
                // The new entry is the most recently used, so trimming removes older entries
                // first.
                trim();
            }
            // Uses are counted until a texture exists; the third request bakes. A failed bake
            // leaves the entry textureless, so every later request tries again.
            if (e.texture == null && ++e.uses >= MIN_USES && !bake(src, e, plan)) {
                return false;
            }
            if (e.texture == null) {
                return false;
            }
            DrawStats.rasterHits++;
            DrawStats.rectsSaved += rects - 1;
        }
        d.blit(e.texture, x + e.x0, y + e.y0, 0, 0, e.w, e.h, e.w, e.h, 1.0F);
        return true;
    }

    private static void begin(ImageSource src) {
        int gen = ImageFamily.generation();
        // A new image generation forgets entries and pending drops without dropping them, and
        // resets the texel count.
        if (gen != seen) {
            seen = gen;
            ENTRIES.clear();
            DROPPING.clear();
            texels = 0L;
        }
        // droppedAt moves with every release, so a batch is dropped two clock steps after its
        // latest release.
        if (!DROPPING.isEmpty() && ImageFamily.clockStep() >= droppedAt + 2L) {
            for (String id : DROPPING) {
                src.drop(id);
            }
            DROPPING.clear();
        }
    }

    private static boolean bake(ImageSource src, Entry e, int[] plan) {
        int minX = Integer.MAX_VALUE;
        int minY = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int maxY = Integer.MIN_VALUE;
        for (int i = 1; i < plan.length; i += 5) {
            minX = Math.min(minX, plan[i]);
            minY = Math.min(minY, plan[i + 1]);
            maxX = Math.max(maxX, plan[i + 2]);
            maxY = Math.max(maxY, plan[i + 3]);
        }
        int w = maxX - minX;
        int h = maxY - minY;
        // The area cap of 524288 texels rejects plans that pass the side limits, such as 1024 by
        // 1024.
        if (w <= 0 || h <= 0 || w > MAX_SIDE || h > MAX_SIDE || (long) w * h > 524288L) {
            return false;
        }
        int[] argb = new int[w * h];
        for (int i = 1; i < plan.length; i += 5) {
            int c = plan[i + 4];
            for (int yy = plan[i + 1]; yy < plan[i + 3]; yy++) {
                // Subtracting minX here lets argb[at + xx] use plan x directly. Later rectangles
                // overwrite earlier ones without blending.
                int at = (yy - minY) * w - minX;
                for (int xx = plan[i]; xx < plan[i + 2]; xx++) {
                    argb[at + xx] = c;
                }
            }
        }
        // The serial is never reset, so each bake gets a new id.
        e.texture = src.bake("raster/" + serial++, new ImageSource.Pixels(w, h, argb));
        e.x0 = minX;
        e.y0 = minY;
        e.w = w;
        e.h = h;
        texels += (long) w * h;
        DrawStats.rasterBaked++;
        // The entry just baked is exempt, so a single plan over budget is still kept.
        evict(e);
        return true;
    }

    /** Releases least recently used textures until the texel budget is met, keeping the given entry. */
    private static void evict(Entry keep) {
        Iterator<Entry> it = ENTRIES.values().iterator();
        while (texels > BUDGET && it.hasNext()) {
            Entry old = it.next();
            // Entries without a texture add no texels, so they are skipped and left in the map.
            if (old != keep && old.texture != null) {
                release(old);
                it.remove();
            }
        }
    }

    /** Removes least recently used entries until at most KEYS remain. */
    private static void trim() {
        Iterator<Entry> it = ENTRIES.values().iterator();
        while (ENTRIES.size() > KEYS && it.hasNext()) {
            Entry old = it.next();
            release(old);
            it.remove();
        }
    }

    private static void release(Entry e) {
        if (e.texture != null) {
            droppedAt = ImageFamily.clockStep();
            DROPPING.add(e.texture);
            texels -= (long) e.w * e.h;
            e.texture = null;
        }
    }
}
