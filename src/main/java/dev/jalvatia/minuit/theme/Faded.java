package dev.jalvatia.minuit.theme;

import dev.jalvatia.minuit.draw.Draw;
import dev.jalvatia.minuit.internal.GlassFrame;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Draws a part at a uniform alpha by flattening it once into a plan of colored cells,
 * caching the plan by key, and replaying the cells at that alpha.
 */
public final class Faded {

    private static final int PLANS = 128;

    /** Least-recently-used cache of flattened plans, bounded to {@link #PLANS} entries. */
    private static final Map<List<Object>, int[]> CACHE =
            new LinkedHashMap<List<Object>, int[]>(32, 0.75f, true) {
                @Override protected boolean removeEldestEntry(Map.Entry<List<Object>, int[]> eldest) {
                    return size() > PLANS;
                }
            };

    private Faded() {
    }

    /**
     * Draw one part at {@code alpha}: the part is flattened once per {@code key} and later
     * calls replay the cached plan, so the key must pin every input the part depends on.
     * An empty plan draws the part live, translated to {@code x},{@code y}.
     *
     * @return the alpha actually painted: {@code alpha} clamped to at most 1, or 0 when
     *         {@code alpha} is not positive
     */
    public static float draw(Draw d, int x, int y, float alpha, List<Object> key, Consumer<Draw> part) {
        // A non-positive alpha returns before the cache is touched, so nothing is flattened or
        // stored.
        if (alpha <= 0f) {
            return 0f;
        }
        int[] plan;
        // Only get and put hold the lock, because an access-ordered get also reorders the map.
        // Flattening runs unlocked, so two racing misses may both flatten, and the last put wins.
        synchronized (CACHE) {
            plan = CACHE.get(key);
        }
        if (plan == null) {
            plan = GlassFrame.flatten(part);
            synchronized (CACHE) {
                CACHE.put(key, plan);
            }
        }
        // An empty plan is cached like any other, so this part is drawn live on every call.
        if (plan.length == 0) {
            // Nothing flattened: draw the part live at the offset and alpha.
            float shown = Math.min(alpha, 1f);
            d.push(x, y, 1f);
            d.pushAlpha(shown);
            part.accept(d);
            d.popAlpha();
            d.pop();
            return shown;
        }
        float shown = Math.min(alpha, 1f);
        d.pushAlpha(shown);
        for (int i = 1; i < plan.length; i += 5) {
            int c = plan[i + 4];
            // skip cells whose alpha rounds to nothing at the current alpha
            if (Math.round((c >>> 24) * d.alpha()) > 0) {
                d.fill(x + plan[i], y + plan[i + 1], x + plan[i + 2], y + plan[i + 3], c);
            }
        }
        d.popAlpha();
        return shown;
    }
}
