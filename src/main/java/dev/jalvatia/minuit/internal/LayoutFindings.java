package dev.jalvatia.minuit.internal;

import dev.jalvatia.minuit.widget.BaseComponent;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Consumer;

/**
 * Text-layout findings: every text the toolkit cuts to fit its box.
 *
 * <p>While armed ({@link Inspector#ENABLED} or the {@code minuit.layoutCheck} property) every cut is
 * recorded twice over: a per-frame set readable by index, and a {@code minuit} INFO log line, deduped
 * per component, text, width, language and scale step. Disabled, every hook here is one volatile
 * boolean read.
 */
public final class LayoutFindings {

    private LayoutFindings() {}

    /** The only cut kind for now: a text clamped to its box's width. */
    public static final int CUT = 0;

    /**
     * Set once at class load from the system property or the inspector flag. enable() can change
     * it later.
     */
    private static volatile boolean on =
        Boolean.getBoolean("minuit.layoutCheck") || Inspector.ENABLED;

    /** The default sink: {@code minuit} on {@code System.Logger}. */
    private static final System.Logger LOG = System.getLogger("minuit");

    private static volatile Consumer<String> sink = line -> LOG.log(System.Logger.Level.INFO, line);

    /**
     * Guarded by its own monitor, not the class lock, so log deduplication never blocks the
     * recording of a frame.
     */
    private static final Set<String> logged = new HashSet<>();

    // The per-frame set, parallel arrays to dodge a findings object per cut.
    private static int count;
    /**
     * Four floats per cut, so room for 16 cuts is 64 floats.
     */
    private static float[] boxes = new float[16 * 4];
    private static int[] kinds = new int[16];
    private static String[] fulls = new String[16];
    private static String[] shown = new String[16];
    private static String[] languages = new String[16];
    private static int[] steps = new int[16];
    private static boolean[] panel = new boolean[16];
    /** The offending component, held until the next frame begins. */
    private static BaseComponent[] components = new BaseComponent[16];

    /** Whether layout findings are being collected. */
    public static boolean enabled() {
        return on;
    }

    /** Turns collection on or off at runtime. */
    public static void enable(boolean now) {
        on = now;
    }

    /** Redirects the log lines; the default prints on {@code System.Logger}. */
    public static void logTo(Consumer<String> to) {
        sink = to;
    }

    /** Forgets what was logged, so the same cut is reported again. */
    public static void forgetLogged() {
        synchronized (logged) {
            logged.clear();
        }
    }

    /** Opens a new frame: the set only ever holds the current frame's cuts. */
    public static synchronized void begin() {
        // Nulls only the component slots, so a past frame's components are not kept reachable. The
        // other slots are overwritten on reuse.
        Arrays.fill(components, 0, count, null);
        count = 0;
    }

    /**
     * Records a cut of {@code full}, drawn as {@code shown} in the box {@code (x,y,w,h)}, plus, once per
     * (component, text, width, language, scale step), a log line.
     */
    public static void cut(BaseComponent component, boolean inPanel, float x, float y, float w, float h,
                           String shown, String full) {
        // An unlocked volatile read, so a disabled hook costs nothing more than this.
        if (!on) {
            return;
        }
        // Read outside the lock, so the host calls never run while holding it.
        String language = HostState.language();
        int step = HostState.uiScaleSteps();
        synchronized (LayoutFindings.class) {
            // When full, every parallel array doubles together. For example, 16 cuts grow to 32
            // and 64 box floats grow to 128.
            if (count == fulls.length) {
                int n = count * 2;
                boxes = Arrays.copyOf(boxes, n * 4);
                kinds = Arrays.copyOf(kinds, n);
                fulls = Arrays.copyOf(fulls, n);
                // The class name is needed because the parameter shown hides the static array.
                LayoutFindings.shown = Arrays.copyOf(LayoutFindings.shown, n);
                languages = Arrays.copyOf(languages, n);
                steps = Arrays.copyOf(steps, n);
                panel = Arrays.copyOf(panel, n);
                components = Arrays.copyOf(components, n);
            }
            int at = count * 4;
            boxes[at] = x;
            boxes[at + 1] = y;
            boxes[at + 2] = w;
            boxes[at + 3] = h;
            kinds[count] = CUT;
            fulls[count] = full;
            LayoutFindings.shown[count] = shown;
            languages[count] = language;
            steps[count] = step;
            panel[count] = inPanel;
            components[count] = component;
            count++;
        }
        String who = component == null ? "?" : component.getClass().getSimpleName();
        // NUL separators keep adjacent fields from running together. Width is rounded, so
        // sub-pixel changes do not log again. Position is not in the key, so a cut that only moves
        // is logged once.
        String key = who + "\0" + full + "\0" + Math.round(w) + "\0" + language + "\0" + step;
        boolean fresh;
        synchronized (logged) {
            fresh = logged.add(key);
        }
        // The sink runs outside both locks, so a slow sink holds up neither recording nor
        // deduplication.
        if (fresh) {
            sink.accept("layout: text cut in " + who + " box " + Math.round(w) + "x" + Math.round(h)
                + " at " + Math.round(x) + "," + Math.round(y) + " lang=" + language
                + " uiScaleStep=" + step + " full=\"" + full + "\" shown=\"" + shown + "\"");
        }
    }

    /** How many cuts the current frame recorded. */
    public static synchronized int size() {
        return count;
    }

    /**
     * i must be in 0 to size()-1 of the current frame.
     */
    public static synchronized int kind(int i) {
        return kinds[i];
    }

    /** The full text that did not fit. */
    public static synchronized String full(int i) {
        return fulls[i];
    }

    /** What the toolkit drew instead. */
    public static synchronized String shown(int i) {
        return shown[i];
    }

    public static synchronized String language(int i) {
        return languages[i];
    }

    public static synchronized int uiScaleStep(int i) {
        return steps[i];
    }

    public static synchronized boolean inPanel(int i) {
        return panel[i];
    }

    /** Floats at {@code i * 4}: the box's x, y, width, height. */
    public static synchronized float box(int i, int part) {
        // part 0 to 3 selects x, y, width, height. For example, cut 2's height is boxes[11].
        return boxes[i * 4 + part];
    }

    /** The component of recorded cut {@code i}, or null when the cut named none. */
    public static synchronized BaseComponent component(int i) {
        return components[i];
    }
}
