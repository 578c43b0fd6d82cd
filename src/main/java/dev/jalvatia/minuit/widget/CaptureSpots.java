package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.draw.Draw;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Publishes every labelled button's on-screen centre as a system property, so an external capture script can find
 * where to click.
 *
 * <p>A spot is the button's centre mapped through the draw origin and scale, times the GUI scale, written as
 * {@code "x,y"}. Names are {@value #PREFIX} plus the snake'd label; the first button with a label gets both the bare
 * name and {@code #1}, later ones with the same label get {@code #N} in build order. A label that snakes to nothing
 * is skipped.
 */
final class CaptureSpots {

    /**
     * Read once, when the class initialises, from the system property minuit.spots.
     */
    static final boolean ENABLED = Boolean.getBoolean("minuit.spots");
    private static final String PREFIX = "capture.spot.";

    /**
     * Names written by the previous publish. It is replaced wholesale each call.
     */
    private static Set<String> last = new HashSet<>();

    private CaptureSpots() {}

    /** Publish every button's centre, replacing the set the previous call wrote. */
    static void publish(Draw d, List<BaseComponent> clickable) {
        int gs = d.guiScale();
        // Returning here leaves the previous call's properties in place.
        if (gs <= 0) {
            return; // Unknown scale: publish nothing.
        }
        Set<String> now = new HashSet<>();
        Map<String, Integer> seen = new HashMap<>();
        List<ButtonComponent> buttons = new ArrayList<>();
        collect(clickable, buttons, 0);
        for (ButtonComponent b : buttons) {
            String label = b.label();
            if (label == null) {
                continue;
            }
            // The centre is kept as a float so half pixels survive until the final rounding.
            float cx = b.x() + b.w() / 2f;
            float cy = b.y() + b.h() / 2f;
            String key = key(label);
            if (key.isEmpty()) {
                continue;
            }
            // Counts by key, not raw label. "Save" and "save!" both become "save" and share one
            // numbering.
            int n = seen.merge(key, 1, Integer::sum);
            // With atX 0, atScale 1, cx 50.5 and GUI scale 2, x comes out as 101.
            String at = Math.round((d.atX() + d.atScale() * cx) * gs) + "," + Math.round((d.atY() + d.atScale() * cy) * gs);
            // The first button bearing a label also owns the bare name; later ones get their index in build order.
            for (String name : (n == 1 ? List.of(PREFIX + key, PREFIX + key + "#1") : List.of(PREFIX + key + "#" + n))) {
                System.setProperty(name, at);
                now.add(name);
            }
        }
        // Clear names the previous call wrote that are no longer present.
        for (String gone : last) {
            if (!now.contains(gone)) {
                System.clearProperty(gone);
            }
        }
        // Only names still present stay set on the next call.
        last = now;
    }

    /**
     * Walk the components for {@link ButtonComponent}s, descending through {@link BaseComponent#spotStops} up to a
     * fixed depth. A component whose only stop is itself has nothing further to walk.
     */
    private static void collect(List<BaseComponent> stops, List<ButtonComponent> out, int depth) {
        for (BaseComponent w : stops) {
            // Buttons are taken as leaves; their own stops are never walked.
            if (w instanceof ButtonComponent b) {
                out.add(b);
                continue;
            }
            List<BaseComponent> inner = w.spotStops();
            // The depth cap of 8 bounds the recursion even if stops lead back into each other.
            if (depth < 8 && (inner.size() != 1 || inner.get(0) != w)) { // identity compare: a component listing only itself is a leaf
                collect(inner, out, depth + 1);
            }
        }
    }

    /**
     * Lowercase, with runs of anything but letters and digits collapsed to {@code _} and trimmed at the ends. Letters
     * of any script are kept.
     */
    static String key(String label) {
        // "Save Game!" becomes "save_game". Runs are collapsed first, so each end has at most one
        // underscore to trim.
        return label.toLowerCase(Locale.ROOT).replaceAll("[^\\p{L}\\p{N}]+", "_").replaceAll("^_|_$", "");
    }
}
