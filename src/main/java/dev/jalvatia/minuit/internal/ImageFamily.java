package dev.jalvatia.minuit.internal;

import dev.jalvatia.minuit.Insets;
import dev.jalvatia.minuit.draw.Draw;
import dev.jalvatia.minuit.draw.Shapes;
import dev.jalvatia.minuit.theme.FrameStyle;
import dev.jalvatia.minuit.theme.Palette;
import dev.jalvatia.minuit.widget.ButtonComponent;
import dev.jalvatia.minuit.widget.CheckboxComponent;
import dev.jalvatia.minuit.widget.FootprintState;

import java.util.Arrays;
import java.util.BitSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.LongSupplier;

/**
 * A {@link FrameStyle} that draws the parts it finds and defers the rest. Everything draws
 * from the theme directory's {@code sprites.json} and the PNGs it names: one default per
 * part, and where a widget distinguishes states, the state as its own name
 * ({@code button_pressed}, {@code scroller_thumb_lit}). A part the sheet does not name, or
 * whose file is missing or not a multiple of the scale, defers to the base style.
 *
 * <p>Parts are read at the sheet's {@code scale} pixels per logical pixel. An animated part
 * stacks its {@code frames} down the PNG, each shown for {@code frametime} milliseconds.
 *
 * <p>Since format {@code 2} a part may declare a {@code tint} instead: greyscale artwork
 * the style recolours at draw time. {@code {"multiply": role}} keeps the texture's shading
 * and washes it with the role's colour; {@code {"map": [dark, mid, bright]}} rebuilds the
 * colour from those theme roles by the texture's brightness. {@code "none"} spells the
 * default out. The role {@code face} stands for the widget's own colour, and a faced part
 * may be keyed per role ({@code part.role}).
 *
 * <p>Metrics. Format 2 also lets a sheet shape what widgets declare, every number an
 * optional {@code metrics} key: {@code corner}, {@code buttonCorner}, {@code panelInsets},
 * {@code panelShadow}, {@code buttonHeight}, {@code tabHeight}, {@code tabGap}, {@code scrollerGap},
 * {@code pressTravel}, {@code pressMs}, pixels of the theme's logical scale. A key left out
 * reads the base style's.
 *
 * <p>A tinted part is baked once per distinct colour stops and registered through the
 * {@link ImageSource}. Past the cap, bakes not drawn on the current clock step are dropped and
 * freed two steps later; when that frees nothing the cap doubles, up to {@link #BAKED_LIMIT},
 * past which the rest draw in the base style with one warning. Every key carries a serial, so
 * a released name is never offered again for a new image.
 *
 * <p>An unset source defers every part, so the look arrives with the first installed theme.
 */
public final class ImageFamily extends DelegatingFrameStyle {

    /**
     * Volatile, so a source installed on one thread is seen by draws on another.
     */
    private static volatile ImageSource source;
    /** Bumped by {@link #reloaded}; every instance clears its cache when it sees a new value. */
    private static volatile int generation;

    /**
     * Installing clears nothing. Parts answered while no source was set were never cached, so they
     * load on the first draw after this.
     */
    public static void install(ImageSource imageSource) {
        source = imageSource;
    }

    /** The clock step: nanoseconds shifted down to roughly 67 ms. */
    static LongSupplier clock = () -> System.nanoTime() >>> 26;

    public static ImageSource source() {
        return source;
    }

    public static int generation() {
        return generation;
    }

    public static long clockStep() {
        return clock.getAsLong();
    }

    /** The pixels of every live bake, by registered name. */
    private static final Map<String, ImageSource.Pixels> BAKED = new ConcurrentHashMap<>();

    /** A baked image's pixels, else a theme file read through the source, else null. */
    public static ImageSource.Pixels pixels(String texture) {
        // Bakes are found first. Any other name goes to the source only if it lies under
        // minuit/themes/, and every name answers null while no source is installed.
        ImageSource.Pixels got = BAKED.get(texture);
        if (got != null) return got;
        ImageSource s = source;
        return s != null && texture.contains("minuit/themes/") ? s.read(texture) : null;
    }

    static void reloaded() {
        // The shared caches are cleared before the generation moves; each instance drops its own
        // on its next begin.
        BAKED.clear();
        synchronized (RELEASED) {
            RELEASED.clear();
        }
        ModIcons.reloaded();
        generation++;
        ImageSource s = source;
        if (s != null) s.reload();
    }

    public enum Fill { TILE, STRETCH }

    /** How a part is recoloured: per pixel, by the texture's own shading, never by its hue. */
    public record Tint(Kind kind, String[] roles) {
        public enum Kind { NONE, MULTIPLY, MAP }
        public static final Tint NONE = new Tint(Kind.NONE, new String[0]);
    }

    public record Sprite(Insets inset, Insets outset, Fill fill,
                         Tint tint, int frames, int frametime) {}

    /** A sheet: the artwork folder, the pixels per logical pixel, the bleed, the parts and the metrics. */
    public record Sheet(String folder, int scale, Insets bleed,
                        Map<String, Sprite> sprites, Metrics metrics) {}

    /**
     * What a theme's art decides: numbers widgets declare themselves by, in pixels of the
     * theme's logical scale. Absent reads the base style's, so a sheet without art geometry
     * still draws.
     */
    public record Metrics(Integer corner, Integer buttonCorner, Insets panelInsets,
                          Integer panelShadow, Integer buttonHeight, Integer tabHeight,
                          Integer tabGap, Integer scrollerGap, Integer pressTravel, Integer pressMs) {
        /**
         * Every metric is absent, so each accessor reads the base style's.
         */
        public static final Metrics NONE = new Metrics(null, null, null, null,
                null, null, null, null, null, null);
    }

    /** A part name a sheet may key: its group, its drawn size and whether it is matched by role. */
    public record PartInfo(String name, String group, int w, int h, boolean roles) {}

    /**
     * Every part name the style draws, grouped for listing. {@code w h} is the size the
     * widget draws the part at; 0 where it takes the widget's rect.
     */
    public static final List<PartInfo> PARTS = List.of(
        new PartInfo("panel",                    "frames",    0,  0, false),
        new PartInfo("header",                   "frames",    0,  0, false),
        new PartInfo("section",                  "frames",    0,  0, false),
        new PartInfo("popup",                    "frames",    0,  0, false),
        new PartInfo("toast",                    "frames",    0,  0, false),
        new PartInfo("well",                     "fields",    0,  0, false),
        new PartInfo("well_focused",             "fields",    0,  0, false),
        new PartInfo("field",                    "fields",    0,  0, false),
        new PartInfo("field_focused",            "fields",    0,  0, false),
        new PartInfo("button",                   "buttons",   0,  0, true),
        new PartInfo("button_pressed",           "buttons",   0,  0, true),
        new PartInfo("tab",                      "tabs",      0,  0, false),
        new PartInfo("tab_lit",                  "tabs",      0,  0, false),
        new PartInfo("tab_selected",             "tabs",      0,  0, false),
        new PartInfo("tab_selected_lit",         "tabs",      0,  0, false),
        new PartInfo("checkbox",                 "choices",   0,  0, false),
        new PartInfo("checkbox_lit",             "choices",   0,  0, false),
        new PartInfo("checkbox_disabled",        "choices",   0,  0, false),
        new PartInfo("checkbox_on",              "choices",   0,  0, false),
        new PartInfo("checkbox_on_lit",          "choices",   0,  0, false),
        new PartInfo("checkbox_on_disabled",     "choices",   0,  0, false),
        new PartInfo("checkbox_mixed",           "choices",   0,  0, false),
        new PartInfo("radio",                    "choices",   0,  0, false),
        new PartInfo("radio_lit",                "choices",   0,  0, false),
        new PartInfo("radio_disabled",           "choices",   0,  0, false),
        new PartInfo("radio_on",                 "choices",   0,  0, false),
        new PartInfo("radio_on_lit",             "choices",   0,  0, false),
        new PartInfo("radio_on_disabled",        "choices",   0,  0, false),
        new PartInfo("track",                    "sliders",   0,  0, true),
        new PartInfo("knob",                     "sliders",   7,  8, false),
        new PartInfo("knob_lit",                 "sliders",   7,  8, false),
        new PartInfo("toggle_knob",              "sliders",   8,  8, false),
        new PartInfo("toggle_knob_lit",          "sliders",   8,  8, false),
        new PartInfo("scroller_track",           "sliders",   0,  0, false),
        new PartInfo("scroller_thumb",           "sliders",   0,  0, false),
        new PartInfo("scroller_thumb_lit",       "sliders",   0,  0, false),
        new PartInfo("bar",                      "bars",      0,  0, false),
        new PartInfo("bar_fill",                 "bars",      0,  0, false),
        new PartInfo("slot",                     "inventory", 18, 18, false),
        new PartInfo("slot_span",                "inventory", 0,  0, false),
        new PartInfo("footprint_fits",           "inventory", 0,  0, false),
        new PartInfo("footprint_blocked",        "inventory", 0,  0, false),
        new PartInfo("hotbar",                   "hud",       182, 22, false),
        new PartInfo("hotbar_selection",         "hud",       18, 18, false),
        new PartInfo("corner_tl",                "decor",     0,  0, false),
        new PartInfo("corner_tr",                "decor",     0,  0, false),
        new PartInfo("corner_bl",                "decor",     0,  0, false),
        new PartInfo("corner_br",                "decor",     0,  0, false),
        new PartInfo("banner",                   "decor",     0,  0, false));

    /** The newest sheet format this class reads and writes. */
    public static final int FORMAT = 2;

    /** Writes a sheet as sprites.json, in the form {@link #parse} reads. */
    public static com.google.gson.JsonObject write(Sheet sheet) {
        com.google.gson.JsonObject o = new com.google.gson.JsonObject();
        // The newest format is always stamped, and parse reads it with or without metrics.
        o.addProperty("format", ImageFamily.FORMAT);
        o.addProperty("folder", sheet.folder());
        // Scale 1 and no bleed are what parse assumes for absent keys, so they are left out.
        if (sheet.scale() != 1) o.addProperty("scale", sheet.scale());
        if (sheet.bleed() != null) o.add("bleed", insetsJson(sheet.bleed()));
        Metrics m = sheet.metrics();
        com.google.gson.JsonObject mo = new com.google.gson.JsonObject();
        putMetric(mo, "corner", m.corner());
        putMetric(mo, "buttonCorner", m.buttonCorner());
        if (m.panelInsets() != null) mo.add("panelInsets", insetsJson(m.panelInsets()));
        putMetric(mo, "panelShadow", m.panelShadow());
        putMetric(mo, "buttonHeight", m.buttonHeight());
        putMetric(mo, "tabHeight", m.tabHeight());
        putMetric(mo, "tabGap", m.tabGap());
        putMetric(mo, "scrollerGap", m.scrollerGap());
        putMetric(mo, "pressTravel", m.pressTravel());
        putMetric(mo, "pressMs", m.pressMs());
        // With every metric null the key is left out, which parse reads back as Metrics.NONE.
        if (mo.size() > 0) o.add("metrics", mo);
        var parts = new com.google.gson.JsonObject();
        for (var e : sheet.sprites().entrySet()) {
            Sprite s = e.getValue();
            var so = new com.google.gson.JsonObject();
            // A dotted entry writes every field: one it left out would be read from its
            // parent part.
            boolean all = e.getKey().indexOf('.') >= 0;
            if (all || !s.inset().equals(Insets.NONE)) so.add("inset", insetsJson(s.inset()));
            if (all || !s.outset().equals(Insets.NONE)) so.add("outset", insetsJson(s.outset()));
            if (all || s.fill() == Fill.STRETCH) so.addProperty("fill", s.fill() == Fill.STRETCH ? "stretch" : "tile");
            // A dotted entry with no tint spells out "none" so that, on reading, it does not
            // inherit its parent's tint.
            if (all && s.tint().kind() == Tint.Kind.NONE) so.addProperty("tint", "none");
            if (s.tint().kind() == Tint.Kind.MULTIPLY) {
                var t = new com.google.gson.JsonObject();
                // A multiply tint holds exactly one role.
                t.addProperty("multiply", s.tint().roles()[0]);
                so.add("tint", t);
            } else if (s.tint().kind() == Tint.Kind.MAP) {
                var t = new com.google.gson.JsonObject();
                var stops = new com.google.gson.JsonArray();
                for (String r : s.tint().roles()) stops.add(r);
                t.add("map", stops);
                so.add("tint", t);
            }
            // frames and frametime are written together. An undotted single-frame part omits both
            // and reads back as one frame at 100 ms.
            if (all || s.frames() > 1) { so.addProperty("frames", s.frames()); so.addProperty("frametime", s.frametime()); }
            parts.add(e.getKey(), so);
        }
        o.add("parts", parts);
        return o;
    }

    /** A metric the sheet declares is written whatever it equals. */
    private static void putMetric(com.google.gson.JsonObject o, String key, Integer value) {
        if (value != null) o.addProperty(key, value);
    }

    private static com.google.gson.JsonObject insetsJson(Insets in) {
        var o = new com.google.gson.JsonObject();
        o.addProperty("top", in.top());
        o.addProperty("left", in.left());
        o.addProperty("right", in.right());
        o.addProperty("bottom", in.bottom());
        return o;
    }

    /** The palette roles a tint may name, in index order. */
    private static final String[] ROLE_NAMES = {
        "frame", "frame_dark", "frame_light", "trim",
        "surface", "surface_edge", "section", "well", "well_edge",
        "text", "text_soft", "text_faint",
        "raised", "raised_hover", "raised_text", "primary", "primary_hover", "primary_text",
        "accent", "accent_deep", "good", "warn", "bad",
        "destructive", "destructive_hover", "destructive_text",
        "track", "disabled", "disabled_text", "shadow"};
    /** The roles a button's and a track's colour is matched against. */
    private static final int[] BUTTON_ROLES =
        roleIndices("raised", "raised_hover", "primary", "primary_hover", "destructive", "destructive_hover", "disabled");
    /**
     * Static initialisers run in textual order, so these arrays resolve through ROLE_NAMES, which
     * must stay declared above them. Every name here must be a real role: -1 would reach color()
     * and throw.
     */
    private static final int[] TRACK_ROLES =
        roleIndices("track", "accent", "accent_deep", "primary", "primary_hover", "disabled", "well_edge");
    /** The starting cap on live bakes. */
    static final int BAKED_MIN = 64;
    /** The ceiling the cap may double to: past this, the rest draw in the base style, warned once. */
    static final int BAKED_LIMIT = 256;

    private final Sheet sheet;
    /** The artwork root the part names are appended to. */
    private final String root;
    /** Loaded parts, by name. */
    private final Map<String, Part> parts = new HashMap<>();
    /** The {@link #generation} the cache was filled against: when they differ on {@code begin},
     *  the cache is cleared. */
    private int seen = generation;
    /** Live bakes across all parts. */
    private int bakedCount;
    /** The most live bakes before eviction; doubles up to {@link #BAKED_LIMIT}. */
    private int cap = BAKED_MIN;
    /** Suffixes every bake key, so no name is ever reused. */
    private static final AtomicLong SERIAL = new AtomicLong();
    /** Scratch buffer for a draw's tint stops. */
    private int[] stops = new int[4];
    /** Evicted bake names, freed by {@link #begin} two clock steps after {@link #droppedAt}. */
    private final java.util.List<String> dropping = new java.util.ArrayList<>();
    /** The clock step of the latest eviction into {@link #dropping}. */
    private long droppedAt;
    /** Names given up by {@link #release}, each with its clock step: freed by {@link #begin}
     *  two steps later. */
    private static final java.util.List<Object[]> RELEASED = new java.util.ArrayList<>();
    /** Whether the over-limit warning was printed. */
    private boolean overLimitLogged;

    /** Answered for every name while no source is installed; never cached. */
    private static final Part NO_SOURCE = new Part("", null, null, null);

    /** What a loaded part carries; {@code img} null means the part draws in the base style. */
    private static final class Part {
        final String name;
        final Sprite sprite;
        final ImageSource.Pixels img;
        /** One region per frame, allocated once. Used untinted only: a tinted part's regions
         *  live in its bakes. */
        final PartTable.Region[] plain;
        final int[] tintRoles;
        /** The part's baked tints, one per distinct colour stops. */
        Bake[] bakes = new Bake[0];
        int bakeCount;
        /** Cached {@code part.role} names, so per-frame lookups do not concatenate. */
        String[] dotted;
        Part(String name, Sprite sprite, ImageSource.Pixels img, PartTable.Region[] plain) {
            this.name = name;
            this.sprite = sprite;
            this.img = img;
            this.plain = plain;
            // face maps to -1, which baked replaces with the widget's colour. A part without a
            // sprite has no tint roles.
            String[] roles = sprite == null ? new String[0] : sprite.tint().roles();
            this.tintRoles = new int[roles.length];
            for (int i = 0; i < roles.length; i++)
                tintRoles[i] = roles[i].equals("face") ? -1 : roleIndex(roles[i]);
        }
    }

    private static final class Bake {
        final int[] stops;
        final PartTable.Region[] region;
        /** The clock step this bake was last drawn on: eviction keeps only those of the
         *  current step. */
        long used;
        Bake(int[] stops, PartTable.Region[] region, long used) {
            this.stops = stops; this.region = region; this.used = used;
        }
    }

    public ImageFamily(FrameStyle base, Sheet sheet, String root) {
        super(base);
        this.sheet = sheet;
        this.root = root;
    }

    public FrameStyle base() { return base; }

    /** Reads and validates a sheet: every number a whole pixel, every name lowercase.
     *  A dotted entry ({@code part.role}) takes the fields it leaves out from its part.
     *  Metrics need format 2. */
    public static Sheet parse(Object element) throws ThemeFiles.BadFile {
        Map<String, Object> o = ThemeFiles.asObject(element);
        if (o == null) throw new ThemeFiles.BadFile("sprites", "not an object");
        // A missing format reads as 1. The format gates only the metrics.
        int format = o.containsKey("format") ? number(o.get("format"), "sprites.format") : 1;
        if (format < 1 || format > FORMAT)
            throw new ThemeFiles.BadFile("sprites.format", "this minuit reads formats 1 to " + FORMAT);
        String folder = "sprites";
        if (o.containsKey("folder")) {
            if (!(o.get("folder") instanceof String f) || !f.matches("[a-z0-9_./-]+"))
                throw new ThemeFiles.BadFile("sprites.folder", "not a lowercase path");
            folder = f;
        }
        int scale = o.containsKey("scale") ? number(o.get("scale"), "sprites.scale") : 1;
        if (scale < 1) throw new ThemeFiles.BadFile("sprites.scale", "below 1");
        Insets bleed = o.containsKey("bleed") ? insets(o.get("bleed"), "sprites.bleed") : null;
        Map<String, Object> list = ThemeFiles.asObject(o.get("parts"));
        if (list == null) throw new ThemeFiles.BadFile("sprites.parts", "missing, or not an object");
        // Two passes: every part must exist before any state may fork from it, whatever
        // order the file speaks them in.
        Map<String, Map<String, Object>> raw = new LinkedHashMap<>();
        for (var e : list.entrySet()) {
            String where = "sprites.parts." + e.getKey();
            // A name is a part or part.role, with one dot at most.
            if (!e.getKey().matches("[a-z0-9_]+(\\.[a-z0-9_]+)?"))
                throw new ThemeFiles.BadFile(where, "not a sprite name, part or part.role");
            Map<String, Object> part = ThemeFiles.asObject(e.getValue());
            if (part == null) throw new ThemeFiles.BadFile(where, "not an object");
            raw.put(e.getKey(), part);
        }
        Map<String, Sprite> sprites = new LinkedHashMap<>();
        for (var e : raw.entrySet()) {
            int dot = e.getKey().indexOf('.');
            // A dotted entry whose part is not listed has no parent and reads only its own fields.
            Map<String, Object> parent = dot < 0 ? null : raw.get(e.getKey().substring(0, dot));
            sprites.put(e.getKey(), sprite(e.getValue(), parent, "sprites.parts." + e.getKey()));
        }
        Metrics metrics = Metrics.NONE;
        if (o.containsKey("metrics")) {
            if (format < 2) throw new ThemeFiles.BadFile("sprites.metrics", "needs \"format\": 2");
            metrics = metrics(o.get("metrics"));
        }
        return new Sheet(folder, scale, bleed, sprites, metrics);
    }

    private static final Set<String> METRIC_KEYS = Set.of("corner", "buttonCorner", "panelInsets",
        "panelShadow", "buttonHeight", "tabHeight", "tabGap", "scrollerGap", "pressTravel", "pressMs");

    private static Metrics metrics(Object e) throws ThemeFiles.BadFile {
        Map<String, Object> o = ThemeFiles.asObject(e);
        if (o == null) throw new ThemeFiles.BadFile("sprites.metrics", "not an object");
        for (String key : o.keySet())
            if (!METRIC_KEYS.contains(key))
                throw new ThemeFiles.BadFile("sprites.metrics." + key, "unknown metric");
        // Every number a whole pixel.
        return new Metrics(
            metric(o, "corner"), metric(o, "buttonCorner"),
            o.containsKey("panelInsets") ? insets(o.get("panelInsets"), "sprites.metrics.panelInsets") : null,
            metric(o, "panelShadow"), metric(o, "buttonHeight"), metric(o, "tabHeight"),
            // A tab may overlap the body: the one metric below zero.
            signed(o, "tabGap"), metric(o, "scrollerGap"), metric(o, "pressTravel"), metric(o, "pressMs"));
    }

    private static Integer metric(Map<String, Object> o, String key) throws ThemeFiles.BadFile {
        return o.containsKey(key) ? number(o.get(key), "sprites.metrics." + key) : null;
    }

    /** Like {@link #metric} but may be negative. */
    private static Integer signed(Map<String, Object> o, String key) throws ThemeFiles.BadFile {
        if (!o.containsKey(key)) return null;
        // This is number's test without the sign check, so -2 passes.
        if (o.get(key) instanceof Double d && d == Math.floor(d)) return d.intValue();
        throw new ThemeFiles.BadFile("sprites.metrics." + key, "not a whole number of pixels");
    }

    private static Sprite sprite(Map<String, Object> o, Map<String, Object> parent, String where)
            throws ThemeFiles.BadFile {
        Object inset = field(o, parent, "inset");
        Object outset = field(o, parent, "outset");
        Object fill = field(o, parent, "fill");
        Object tint = field(o, parent, "tint");
        Fill f = Fill.TILE;
        if (fill != null) {
            String text = fill instanceof String t ? t : "";
            f = switch (text) {
                case "tile" -> Fill.TILE;
                case "stretch" -> Fill.STRETCH;
                default -> throw new ThemeFiles.BadFile(where + ".fill", "use tile or stretch");
            };
        }
        Object frames = field(o, parent, "frames");
        Object frametime = field(o, parent, "frametime");
        // Defaults are one frame at 100 ms, tile fill, no inset, no outset and no tint.
        int n = frames == null ? 1 : number(frames, where + ".frames");
        if (n < 1) throw new ThemeFiles.BadFile(where + ".frames", "below 1");
        int ms = frametime == null ? 100 : number(frametime, where + ".frametime");
        if (ms < 1) throw new ThemeFiles.BadFile(where + ".frametime", "below 1 ms");
        return new Sprite(
            inset == null ? Insets.NONE : insets(inset, where + ".inset"),
            outset == null ? Insets.NONE : insets(outset, where + ".outset"),
            f, tint == null ? Tint.NONE : tint(tint, where + ".tint"), n, ms);
    }

    /** A field reads the entry's own before its parent part's: each state names only
     *  what it changes. */
    private static Object field(Map<String, Object> o, Map<String, Object> parent, String key) {
        // The entry's own key wins even when its value is null, which then reads as the default
        // rather than the parent's value.
        return o.containsKey(key) ? o.get(key) : (parent != null ? parent.get(key) : null);
    }

    private static Tint tint(Object e, String where) throws ThemeFiles.BadFile {
        if ("none".equals(e)) return Tint.NONE;
        Map<String, Object> o = ThemeFiles.asObject(e);
        // multiply needs a string role, and map a list of at least two stops.
        if (o != null && o.get("multiply") instanceof String role) {
            checkRole(role, where + ".multiply");
            return new Tint(Tint.Kind.MULTIPLY, new String[] { role });
        }
        if (o != null && o.get("map") instanceof java.util.List<?> stops && stops.size() >= 2) {
            String[] roles = new String[stops.size()];
            for (int i = 0; i < roles.length; i++) {
                // A stop that is not a string is turned into text, which then fails the role
                // check.
                roles[i] = String.valueOf(stops.get(i));
                checkRole(roles[i], where + ".map[" + i + "]");
            }
            return new Tint(Tint.Kind.MAP, roles);
        }
        throw new ThemeFiles.BadFile(where, "use \"none\", {\"multiply\": role} or {\"map\": [role, role, ...]}");
    }

    private static void checkRole(String role, String where) throws ThemeFiles.BadFile {
        if (!role.equals("face") && !isRole(role))
            throw new ThemeFiles.BadFile(where, "unknown role " + role);
    }

    /** A number is all four sides, or an object naming each side it speaks for. */
    private static Insets insets(Object e, String where) throws ThemeFiles.BadFile {
        // Numbers are expected as Double, and a bare number sets all four sides.
        if (e instanceof Double) {
            int n = number(e, where);
            return new Insets(n, n, n, n);
        }
        Map<String, Object> o = ThemeFiles.asObject(e);
        if (o == null) throw new ThemeFiles.BadFile(where, "a number or {top, left, right, bottom}");
        for (String key : o.keySet())
            if (!key.equals("top") && !key.equals("left") && !key.equals("right") && !key.equals("bottom"))
                throw new ThemeFiles.BadFile(where + "." + key, "use top, left, right or bottom");
        return new Insets(side(o, "top", where), side(o, "left", where),
                          side(o, "right", where), side(o, "bottom", where));
    }

    private static int side(Map<String, Object> o, String key, String where) throws ThemeFiles.BadFile {
        // Absent sides are 0.
        return o.containsKey(key) ? number(o.get(key), where + "." + key) : 0;
    }

    private static int number(Object e, String where) throws ThemeFiles.BadFile {
        // Only a whole Double at or above zero passes: 2.5, -1 and NaN fail, and -0.0 passes as 0.
        if (e instanceof Double d && d == Math.floor(d) && !(d < 0))
            return d.intValue();
        throw new ThemeFiles.BadFile(where, "not a whole number of pixels");
    }

    private static boolean isRole(String role) { return roleIndex(role) >= 0; }

    /** The index into {@link #ROLE_NAMES}, or -1. */
    private static int roleIndex(String role) {
        for (int i = 0; i < ROLE_NAMES.length; i++) if (ROLE_NAMES[i].equals(role)) return i;
        return -1;
    }

    private static int[] roleIndices(String... roles) {
        int[] out = new int[roles.length];
        for (int i = 0; i < roles.length; i++) out[i] = roleIndex(roles[i]);
        return out;
    }

    /** @return the live palette's colour for a role, or null for an unknown one. */
    static Integer role(Palette p, String role) {
        int i = roleIndex(role);
        return i < 0 ? null : color(p, i);
    }

    /** The live palette's colour for a role, by index: a switch, never a lookup. */
    private static int color(Palette p, int index) { return switch (index) {
        // Case numbers are positions in ROLE_NAMES. Index 12 is raised in both, and a new role
        // needs its case at the same index.
        case 0 -> p.frame(); case 1 -> p.frameDark(); case 2 -> p.frameLight(); case 3 -> p.trim();
        case 4 -> p.surface(); case 5 -> p.surfaceEdge(); case 6 -> p.section();
        case 7 -> p.well(); case 8 -> p.wellEdge();
        case 9 -> p.text(); case 10 -> p.textSoft(); case 11 -> p.textFaint();
        case 12 -> p.raised(); case 13 -> p.raisedHover(); case 14 -> p.raisedText();
        case 15 -> p.primary(); case 16 -> p.primaryHover(); case 17 -> p.primaryText();
        case 18 -> p.accent(); case 19 -> p.accentDeep();
        case 20 -> p.good(); case 21 -> p.warn(); case 22 -> p.bad();
        case 23 -> p.destructive(); case 24 -> p.destructiveHover(); case 25 -> p.destructiveText();
        case 26 -> p.track(); case 27 -> p.disabled(); case 28 -> p.disabledText();
        case 29 -> p.shadow();
        default -> throw new IllegalArgumentException("role " + index); }; }

    /** The role whose colour, in the live palette, is nearest the given colour: alpha weighted
     *  on par with a channel. */
    static String nearest(Palette p, int color, String[] roles) {
        return ROLE_NAMES[nearest(p, color, roleIndices(roles))];
    }

    private static int nearest(Palette p, int color, int[] roles) {
        // roles must hold at least one index, since roles[0] is read before the loop. Ties keep
        // the earlier role, because only a strictly smaller distance replaces it.
        int best = roles[0];
        int bestDist = Integer.MAX_VALUE;
        for (int r : roles) {
            int c = color(p, r);
            // The distance is the sum of the absolute differences of A, R, G and B, each 0..255,
            // so it is at most 1020.
            int dist = Math.abs((c >>> 24) - (color >>> 24));
            for (int sh = 0; sh <= 16; sh += 8)
                dist += Math.abs(((c >> sh) & 0xFF) - ((color >> sh) & 0xFF));
            if (dist < bestDist) { best = r; bestDist = dist; }
        }
        return best;
    }

    /**
     * Recolours one pixel: multiply washes its RGB with the stop, map picks between the stops
     * by its brightness. The source alpha is kept, scaled by the resulting colour's.
     */
    static int tint(int argb, Tint.Kind kind, int[] stops) {
        int a = argb >>> 24;
        // Untinted parts and fully transparent texels keep their value bit for bit.
        if (kind == Tint.Kind.NONE || a == 0) return argb;
        int c;
        if (kind == Tint.Kind.MULTIPLY) {
            int t = stops[0];
            // The result keeps the stop's alpha. Each RGB channel is the texel's times the stop's,
            // so a white texel takes the stop's colour and a texel at 128 halves it.
            c = t >>> 24 << 24;
            for (int sh = 0; sh <= 16; sh += 8)
                c |= mul((argb >> sh) & 0xFF, (t >> sh) & 0xFF) << sh;
        } else {
            // Brightness, rounded where truncation would bias every midtone dark.
            int grey = ((argb >> 16 & 0xFF) + (argb >> 8 & 0xFF) + (argb & 0xFF) + 1) / 3;
            // With three stops the span is 2. Grey 128 gives at 256, so i is 1 and frac 1, just
            // past the middle stop. Grey 255 gives at 510, which the clamp holds at i 1 with frac
            // 255: the bright stop exactly. The clamp keeps i + 1 inside the stops. The +1 above
            // turns 127, 128, 128 into 128 rather than 127.
            int span = stops.length - 1, at = grey * span;
            int i = Math.min(span - 1, at / 255), frac = at - i * 255;
            // Per-channel with channel-aware rounding: lerping whole words would let
            // the middle stops hop channels and hue-shift.
            int lo = stops[i], hi = stops[i + 1];
            c = 0;
            for (int sh = 0; sh <= 24; sh += 8) {
                int l = lo >>> sh & 0xFF, h = hi >>> sh & 0xFF;
                // Java division truncates toward zero, so the 127 bias takes the sign of the step
                // and rounds half away from zero both ways. With l 0, h 255 and frac 128 the
                // channel is 128; with l 255, h 0 and frac 128 it is 127. The loop runs to bit 24,
                // so alpha is lerped as well.
                c |= (l + ((h - l) * frac + (h > l ? 127 : -127)) / 255) << sh;
            }
        }
        // The texel's own alpha is scaled by the result's. A texel at 255 under a stop at alpha
        // 128 ends at 128.
        return mul(a, c >>> 24) << 24 | c & 0xFFFFFF;
    }

    /**
     * Product of two 0..255 values, brought back to 0..255 and rounded: mul(255, 255) is 255,
     * mul(128, 255) is 128, and mul(a, 0) is 0.
     */
    private static int mul(int a, int b) { return (a * b + 127) / 255; }

    /** Reads the clock once for a draw, clears the cache after a reload, and frees evicted
     *  and released names at least two clock steps old. */
    private long begin() {
        // The clock is read once, so every check and bake of one draw shares one step.
        long now = clock.getAsLong();
        // A reload bumped the static generation, so this instance's parts, counts, cap and queue
        // belong to the old one and are dropped whole. reloaded has already cleared BAKED.
        if (seen != generation) {
            seen = generation;
            parts.clear();
            bakedCount = 0;
            cap = BAKED_MIN; // a fresh palette starts from the default cap
            dropping.clear();
        }
        // Evicted names wait two clock steps, so a frame still in flight never loses
        // a texture it draws.
        if (!dropping.isEmpty() && now >= droppedAt + 2) {
            ImageSource s = source;
            if (s != null)
                for (int i = 0; i < dropping.size(); i++) { s.drop(dropping.get(i)); BAKED.remove(dropping.get(i)); }
            dropping.clear();
        }
        // And the names of released styles, freed on the same delay.
        synchronized (RELEASED) {
            if (!RELEASED.isEmpty()) {
                ImageSource s = source;
                RELEASED.removeIf(r -> {
                    // Entries younger than two steps stay for a later begin.
                    if (now < (Long) r[1] + 2) return false;
                    if (s != null) s.drop((String) r[0]);
                    BAKED.remove((String) r[0]);
                    return true;
                });
            }
        }
        return now;
    }

    /** Gives up every bake: queued and held names go to {@link #RELEASED} for {@link #begin}
     *  to free two clock steps later, unless a reload has already cleared them. */
    public void release() {
        long now = clock.getAsLong();
        synchronized (RELEASED) {
            // If a reload came in between, BAKED and RELEASED were already cleared, and the names
            // held here are not queued.
            if (seen == generation) {
                for (String t : dropping) RELEASED.add(new Object[] { t, now });
                for (Part pt : parts.values())
                    for (int b = 0; b < pt.bakeCount; b++)
                        RELEASED.add(new Object[] { pt.bakes[b].region[0].texture(), now });
            }
        }
        // The instance can still draw afterwards. Parts load afresh on the next lookup, and bakes
        // count again from zero under the current cap.
        dropping.clear();
        parts.clear();
        bakedCount = 0;
        if (iconStyle != null) iconStyle.release();
    }

    private Part part(String name) {
        Part got = parts.get(name);
        if (got == null) {
            // A null source means nothing installed yet: defer, and do not remember it,
            // so the part loads once a source arrives.
            if (source == null) return NO_SOURCE;
            got = load(name);
            // A part is cached even when its file failed, so a missing or misfit PNG warns once
            // per generation, not once per frame.
            parts.put(name, got);
        }
        return got;
    }

    private Part load(String name) {
        Sprite sprite = sheet.sprites().get(name);
        // An unlisted part carries no sprite and no image, and pick treats it as absent.
        if (sprite == null) return new Part(name, null, null, null);
        String file = root + name + ".png";
        ImageSource.Pixels img = source.read(file);
        int n = sheet.scale();
        if (img == null) {
            warn(file + " is listed but missing: the part draws in the base style until the next reload");
            return new Part(name, sprite, null, null);
        }
        // Example: scale 2 with 3 frames needs a width divisible by 2 and a height divisible by 6.
        // A 32x48 PNG gives three 16x8 frames.
        if (img.w() % n != 0 || img.h() % (n * sprite.frames()) != 0) {
            warn(file + " is " + img.w() + "x" + img.h()
                + ", not a multiple of the scale " + n
                + " (height: of scale x " + sprite.frames() + " frames): the part draws in the base style until the next reload");
            return new Part(name, sprite, null, null);
        }
        return new Part(name, sprite, img, region(file, img, sprite));
    }

    /** Every frame's region, filled once, in logical pixels. */
    private PartTable.Region[] region(String texture, ImageSource.Pixels img, Sprite sprite) {
        int n = sheet.scale();
        Insets in = sprite.inset();
        // fh is one frame's height in logical pixels. Each region's texture size is the whole PNG
        // in logical pixels, so frame i starts at v = i * fh.
        int frames = sprite.frames(), fh = img.h() / n / frames;
        var out = new PartTable.Region[frames];
        for (int i = 0; i < frames; i++)
            out[i] = new PartTable.Region(texture,
                    0, i * fh, (img.w() / n), fh,
                    (img.w() / n), (img.h() / n),
                    in.left(), in.top(), in.right(), in.bottom());
        return out;
    }

    /** Which frame is showing: the clock step (about 67 ms) in milliseconds, divided by
     *  the declared {@code frametime}. */
    static int frame(Sprite sprite, long now) {
        if (sprite.frames() <= 1) return 0;
        // The 67 is the step's 67.1 ms rounded down. Example: frametime 100 and 4 frames; step 3
        // is 201 ms, which gives frame 2.
        return (int) (now * 67 / sprite.frametime() % sprite.frames());
    }

    private static void warn(String line) {
        System.err.println("[minuit] " + line);
    }

    /** True when the sheet names the part and its file loaded. */
    private boolean known(String name) {
        // begin runs first, so a reload since the last draw empties the cache before the lookup.
        begin();
        return part(name).img != null;
    }

    /** The first of the two names whose part is loaded: the state's own, then the base's. */
    private Part pick(String state, String base) {
        if (state != null) {
            Part s = part(state);
            // The test is on the image, not the listing: a listed part whose file is missing falls
            // through to the base name.
            if (s.img != null) return s;
        }
        if (base != null) {
            Part p = part(base);
            if (p.img != null) return p;
        }
        return null;
    }

    /** {@code part.role}, from the part's own cache of strings. */
    private String dotted(String base, int role) {
        // NO_SOURCE answers null, so pick skips the role form and the shared placeholder's cache
        // is never filled.
        Part bp = part(base);
        if (bp == NO_SOURCE) return null;
        // Indexed by role position and sized to ROLE_NAMES. Names are filled in lazily, one per
        // role asked for.
        if (bp.dotted == null) bp.dotted = new String[ROLE_NAMES.length];
        String got = bp.dotted[role];
        if (got == null) bp.dotted[role] = got = base + '.' + ROLE_NAMES[role];
        return got;
    }

    /** Draws a part, the caller's rect grown by its {@code outset}. False when nothing was drawn. */
    private boolean draw(Draw d, Palette p, Part pt, int face, long now, int x, int y, int w, int h) {
        Sprite sprite = pt.sprite;
        // A tinted part draws from its bake for the current colours.
        PartTable.Region[] rs = sprite.tint().kind() == Tint.Kind.NONE ? pt.plain
                : baked(p, pt, face, now);
        // Null comes only from baked, when no source is installed or the cap is spent; the caller
        // then draws in the base style.
        if (rs == null) return false;
        PartTable.Region r = rs[frame(sprite, now)];
        Insets o = sprite.outset();
        // Example: an outset of 2 on every side turns a 20x10 rect at (5,5) into 24x14 at (3,3).
        x -= o.left(); y -= o.top();
        w += o.left() + o.right(); h += o.top() + o.bottom();
        if (sprite.fill() == Fill.TILE) NineSlice.tile(d, r, x, y, w, h, 1f);
        else NineSlice.stretch(d, r, x, y, w, h, 1f);
        return true;
    }

    /** The regions of the part recoloured by these palette stops, baking and registering
     *  the image the first time they are asked for. Null when it cannot be baked. */
    private PartTable.Region[] baked(Palette p, Part pt, int face, long now) {
        int[] roles = pt.tintRoles;
        int n = roles.length;
        // stops is a per-instance scratch array that only grows. Past n it may hold older colours,
        // so comparisons read just the first n.
        if (stops.length < n) stops = new int[n];
        int[] s = stops;
        // The face role takes the widget's own colour.
        for (int i = 0; i < n; i++) s[i] = roles[i] < 0 ? face : color(p, roles[i]);
        for (int b = 0; b < pt.bakeCount; b++) {
            Bake k = pt.bakes[b];
            // Stamping the step shields this bake from an eviction later in the same step.
            if (same(k.stops, s, n)) { k.used = now; return k.region; }
        }
        ImageSource src = source;
        if (src == null) return null;
        // Example: 64 bakes, all drawn this step. Eviction frees nothing, so the cap goes to 128,
        // then 256. At 256 with nothing to evict, null is returned and the caller falls back.
        if (bakedCount >= cap) {
            evict(now);
            // Eviction freed nothing: double the cap, or past the limit decline.
            if (bakedCount >= cap) {
                if (cap >= BAKED_LIMIT) {
                    if (!overLimitLogged) {
                        overLimitLogged = true;
                        warn(root + ": one frame needs more than " + BAKED_LIMIT
                                + " tinted images; the rest draw in the base style");
                    }
                    return null;
                }
                cap = Math.min(cap * 2, BAKED_LIMIT);
            }
        }
        // The next draw overwrites the scratch array, so the bake keeps its own copy.
        int[] own = Arrays.copyOf(s, n);
        int[] in = pt.img.argb();
        int[] out = new int[in.length];
        for (int i = 0; i < out.length; i++) out[i] = tint(in[i], pt.sprite.tint().kind(), own);
        // The key is the root with ':' as '/', the lowercased part name, each stop in hex, then a
        // serial. Rebaking the same colours after an eviction thus gets a fresh name while the old
        // one waits in dropping.
        StringBuilder key = new StringBuilder(root.replace(':', '/')).append(pt.name.toLowerCase(java.util.Locale.ROOT));
        for (int stop : own) key.append('_').append(Integer.toHexString(stop));
        key.append('_').append(SERIAL.getAndIncrement());
        // The pixels are kept under the registered name for {@link #pixels}.
        ImageSource.Pixels pixels = new ImageSource.Pixels(pt.img.w(), pt.img.h(), out);
        String id = src.bake(key.toString(), pixels);
        // BAKED is keyed by the name the source returns, not the key sent, because pixels() is
        // asked by that name.
        BAKED.put(id, pixels);
        Bake made = new Bake(own, region(id, pt.img, pt.sprite), now);
        if (pt.bakeCount == pt.bakes.length)
            pt.bakes = Arrays.copyOf(pt.bakes, Math.max(4, pt.bakeCount * 2));
        pt.bakes[pt.bakeCount++] = made;
        bakedCount++;
        return made.region;
    }

    private static boolean same(int[] a, int[] b, int n) {
        for (int i = 0; i < n; i++) if (a[i] != b[i]) return false;
        return true;
    }

    /** Drops every bake not drawn on the current clock step. */
    private void evict(long now) {
        // A bake survives only if drawn on this very step. Every other bake leaves the count at
        // once, but its texture lives on in dropping for two more steps.
        for (Part pt : parts.values()) {
            int kept = 0;
            for (int b = 0; b < pt.bakeCount; b++) {
                Bake k = pt.bakes[b];
                if (k.used == now) pt.bakes[kept++] = k;
                else { dropping.add(k.region[0].texture()); droppedAt = now; bakedCount--; } // freed by begin two steps later
            }
            // The tail is nulled so the array keeps no evicted bake reachable.
            for (int b = kept; b < pt.bakeCount; b++) pt.bakes[b] = null;
            pt.bakeCount = kept;
        }
    }

    /** Draws a part picked by the role nearest the colour: {@code state.role}, {@code state},
     *  {@code base.role}, then {@code base}, with that role's colour as face. */
    private boolean faced(Draw d, Palette p, int[] roles, int color, int x, int y, int w, int h,
                          String state, String base) {
        long now = begin();
        int role = nearest(p, color, roles);
        // The search order is state.role, state, base.role, base. A null state skips the first
        // two.
        Part pt = state == null ? null : pick(dotted(state, role), state);
        if (pt == null) pt = pick(dotted(base, role), base);
        // The face passed on is the palette colour of the nearest role, not the widget's colour.
        // Every colour near one role therefore shares one bake.
        return pt != null && draw(d, p, pt, color(p, role), now, x, y, w, h);
    }

    /** The unfaced parts: the state's or the base's, with the surface as face. */
    private boolean plain(Draw d, Palette p, int x, int y, int w, int h, String state, String base) {
        long now = begin();
        Part pt = pick(state, base);
        return pt != null && draw(d, p, pt, p.surface(), now, x, y, w, h);
    }

    @Override
    public void panel(Draw d, Palette p, int x, int y, int w, int h) {
        if (!plain(d, p, x, y, w, h, null, "panel")) base.panel(d, p, x, y, w, h);
        // Corner ornaments draw on the panel's rect, whether the art or the base drew it.
        ornament(d, p, "corner_tl", x, y, false, false);
        ornament(d, p, "corner_tr", x + w, y, true, false);
        ornament(d, p, "corner_bl", x, y + h, false, true);
        ornament(d, p, "corner_br", x + w, y + h, true, true);
    }

    @Override
    public void header(Draw d, Palette p, int x, int y, int w, int h) {
        if (!plain(d, p, x, y, w, h, null, "header")) base.header(d, p, x, y, w, h);
        long now = begin();
        Part b = pick(null, "banner");
        if (b != null) {
            // The banner centres on the header at its own size.
            int n = sheet.scale();
            Insets o = b.sprite.outset();
            int bw = b.img.w() / n - o.left() - o.right();
            int bh = b.img.h() / n / b.sprite.frames() - o.top() - o.bottom();
            draw(d, p, b, p.surface(), now, x + (w - bw) / 2, y + (h - bh) / 2, bw, bh);
        }
    }

    /**
     * One corner ornament at its own size, anchored on the given corner.
     */
    private void ornament(Draw d, Palette p, String name, int cx, int cy, boolean right, boolean bottom) {
            long now = begin();
            Part c = pick(null, name);
            if (c == null) return;
            int n = sheet.scale();
            // The size without the outset, which the draw adds back.
            Insets o = c.sprite.outset();
            int cw = c.img.w() / n - o.left() - o.right();
            int ch = c.img.h() / n / c.sprite.frames() - o.top() - o.bottom();
            // Right and bottom anchors pull the ornament back by its size, so it ends on the
            // corner.
            int x = right ? cx - cw : cx;
            int y = bottom ? cy - ch : cy;
            draw(d, p, c, p.surface(), now, x, y, cw, ch);
    }

    @Override
    public void section(Draw d, Palette p, int x, int y, int w, int h) {
        if (!plain(d, p, x, y, w, h, null, "section")) base.section(d, p, x, y, w, h);
    }

    @Override
    public void well(Draw d, Palette p, int x, int y, int w, int h, boolean focused) {
        if (!plain(d, p, x, y, w, h, focused ? "well_focused" : null, "well"))
            base.well(d, p, x, y, w, h, focused);
    }

    @Override
    public void field(Draw d, Palette p, int x, int y, int w, int h, boolean focused) {
        if (!plain(d, p, x, y, w, h, focused ? "field_focused" : null, "field"))
            base.field(d, p, x, y, w, h, focused);
    }

    @Override
    public void raised(Draw d, Palette p, int x, int y, int w, int h, int color, Shapes.Relief relief) {
        if (!buttonSprite(d, p, x, y, w, h, color, relief)) base.raised(d, p, x, y, w, h, color, relief);
    }

    /** The button part, pressed or not, faced by the role nearest the colour. */
    private boolean buttonSprite(Draw d, Palette p, int x, int y, int w, int h, int color, Shapes.Relief relief) {
        return relief == Shapes.Relief.PRESSED
            ? faced(d, p, BUTTON_ROLES, color, x, y, w, h, "button_pressed", "button")
            : faced(d, p, BUTTON_ROLES, color, x, y, w, h, null, "button");
    }

    /**
     * Widgets speak raised and the part is named button: the bridge. The sprite is drawn on
     * the widget's rect grown by the style's {@link #bleed}.
     */
    @Override
    public void button(Draw d, Palette p, int x, int y, int w, int h, ButtonComponent.Role role, int color, Shapes.Relief relief) {
        Insets b = FrameStyle.bleedOf(this);
        if (!buttonSprite(d, p, x - b.left(), y - b.top(), w + b.left() + b.right(), h + b.top() + b.bottom(), color, relief))
            base.button(d, p, x, y, w, h, role, color, relief);
    }

    @Override
    public void track(Draw d, Palette p, int x, int y, int w, int h, int color) {
        if (!faced(d, p, TRACK_ROLES, color, x, y, w, h, null, "track")) base.track(d, p, x, y, w, h, color);
    }

    @Override
    public void knob(Draw d, Palette p, int x, int y, boolean lit) {
        if (!plain(d, p, x, y, 7, 8, lit ? "knob_lit" : null, "knob")) base.knob(d, p, x, y, lit);
    }

    @Override
    public void slot(Draw d, Palette p, int x, int y, boolean hovered, boolean marked) {
        if (!plain(d, p, x, y, 18, 18, null, "slot")) {
            base.slot(d, p, x, y, hovered, marked);
            return;
        }
        // The hover tint and the mark's ring draw over the art.
        if (hovered) d.fill(x + 1, y + 1, x + 17, y + 17, 0x60FFFFFF);
        if (marked) Shapes.ring(d, x, y, 18, 18, 0, p.accent());
    }

    @Override
    public void slotSpan(Draw d, Palette p, int x, int y, int w, int h, boolean lit, boolean marked) {
        if (!plain(d, p, x, y, w, h, "slot_span", "slot")) {
            base.slotSpan(d, p, x, y, w, h, lit, marked);
            return;
        }
        if (lit) d.fill(x + 1, y + 1, x + w - 1, y + h - 1, 0x60FFFFFF);
        if (marked) Shapes.ring(d, x, y, w, h, 0, p.accent());
    }

    @Override
    public void footprint(Draw d, Palette p, int x, int y, int w, int h, int pitch, FootprintState state, BitSet bad) {
        boolean blocked = state == FootprintState.BLOCKED;
        if (!plain(d, p, x, y, w, h, blocked ? "footprint_blocked" : "footprint_fits", null)) {
            base.footprint(d, p, x, y, w, h, pitch, state, bad);
            return;
        }
        // The verdict is the art's; the conflicting cells are dynamic, so a wash over each
        // of them still says which cells refused.
        if (blocked && bad != null) {
            // Bits index cells row by row across w / pitch columns, so pitch must be positive.
            // Example: pitch 18 and w 54 give 3 columns, and bit 4 washes the cell at (x + 18, y +
            // 18).
            int cols = w / pitch;
            for (int i = bad.nextSetBit(0); i >= 0; i = bad.nextSetBit(i + 1)) {
                int cx = x + i % cols * pitch, cy = y + i / cols * pitch;
                d.fill(cx, cy, cx + pitch, cy + pitch, Shapes.alpha(p.bad(), 0x90));
            }
        }
    }

    @Override
    public void footprintRing(Draw d, Palette p, int x, int y, int w, int h) {
        // No sprite for the ring: the base draws it.
        base.footprintRing(d, p, x, y, w, h);
    }

    @Override
    public void popup(Draw d, Palette p, int x, int y, int w, int h) {
        if (plain(d, p, x, y, w, h, null, "popup")) return;
        // Without popup art, the panel's art over the base's shadow, else the base popup.
        if (known("panel")) { base.dropShadow(d, p, x, y, w, h, 2); panel(d, p, x, y, w, h); }
        else base.popup(d, p, x, y, w, h);
    }

    @Override
    public void toast(Draw d, Palette p, int x, int y, int w, int h) {
        if (plain(d, p, x, y, w, h, null, "toast")) return;
        // Without toast art, the panel's art, else the base toast.
        if (known("panel")) panel(d, p, x, y, w, h);
        else base.toast(d, p, x, y, w, h);
    }

    @Override
    public Insets bleed() {
        return sheet.bleed() != null ? sheet.bleed() : base.bleed();
    }

    private static final String[] TAB = { "tab", "tab_lit", "tab_disabled" };
    private static final String[] TAB_SELECTED = { "tab_selected", "tab_selected_lit", "tab_selected_disabled" };
    private static final String[] CHECK_OFF = { "checkbox", "checkbox_lit", "checkbox_disabled" };
    private static final String[] CHECK_ON = { "checkbox_on", "checkbox_on_lit", "checkbox_on_disabled" };
    private static final String[] CHECK_MIXED = { "checkbox_mixed", "checkbox_mixed_lit", "checkbox_mixed_disabled" };
    private static final String[] RADIO_OFF = { "radio", "radio_lit", "radio_disabled" };
    private static final String[] RADIO_ON = { "radio_on", "radio_on_lit", "radio_on_disabled" };
    /** The thumb has no disabled part: its disabled name is the default. */
    private static final String[] THUMB = { "scroller_thumb", "scroller_thumb_lit", "scroller_thumb" };
    /** The roles a toggle knob's face is matched against. */
    private static final int[] KNOB_ROLES = roleIndices("raised", "raised_hover", "primary", "primary_hover", "accent", "disabled");
    /** The roles a bar fill's colour is matched against. */
    private static final int[] BAR_ROLES = roleIndices("accent", "accent_deep", "primary", "good", "warn", "bad", "disabled", "track");

    /**
     * The part for a stated widget: {@code names} holds the default, lit and disabled names;
     * the disabled or lit part draws when it applies and exists, else the default.
     */
    private boolean stated(Draw d, Palette p, String[] names, boolean lit, boolean active, int x, int y, int w, int h) {
        // Disabled wins over lit: an inactive widget asks for names[2] whether lit or not. A
        // missing state part falls back to names[0].
        return plain(d, p, x, y, w, h, !active ? names[2] : lit ? names[1] : null, names[0]);
    }

    @Override
    public void tab(Draw d, Palette p, int x, int y, int w, int h, boolean selected, boolean lit) {
        if (!stated(d, p, selected ? TAB_SELECTED : TAB, lit, true, x, y, w, h))
            base.tab(d, p, x, y, w, h, selected, lit);
    }

    @Override
    public void checkbox(Draw d, Palette p, int x, int y, int side, boolean on, boolean lit, boolean active) {
        if (!stated(d, p, on ? CHECK_ON : CHECK_OFF, lit, active, x, y, side, side))
            base.checkbox(d, p, x, y, side, on, lit, active);
    }

    @Override
    public void checkbox(Draw d, Palette p, int x, int y, int side, CheckboxComponent.State state, boolean lit, boolean active) {
        String[] names = state == CheckboxComponent.State.ON ? CHECK_ON
            : state == CheckboxComponent.State.MIXED ? CHECK_MIXED : CHECK_OFF;
        if (!stated(d, p, names, lit, active, x, y, side, side))
            base.checkbox(d, p, x, y, side, state, lit, active);
    }

    @Override
    public void radio(Draw d, Palette p, int x, int y, int side, boolean on, boolean lit, boolean active) {
        if (!stated(d, p, on ? RADIO_ON : RADIO_OFF, lit, active, x, y, side, side))
            base.radio(d, p, x, y, side, on, lit, active);
    }

    @Override
    public void toggleKnob(Draw d, Palette p, int x, int y, int face, boolean active, boolean lit) {
        if (!faced(d, p, KNOB_ROLES, face, x, y, 8, 8, lit ? "toggle_knob_lit" : null, "toggle_knob"))
            base.toggleKnob(d, p, x, y, face, active, lit);
    }

    @Override
    public void toggleKnob(Draw d, Palette p, int x, int y, int face, boolean active) {
        toggleKnob(d, p, x, y, face, active, false);
    }

    @Override
    public void scroller(Draw d, Palette p, int x, int y, int h, int thumbY, int thumbH, boolean lit) {
        if (!known("scroller_thumb")) { base.scroller(d, p, x, y, h, thumbY, thumbH, lit); return; }
        // The column narrows by the scroller gap, never below one pixel.
        int w = Math.max(1, 6 - scrollerGap());
        plain(d, p, x, y, w, h, null, "scroller_track");
        // A zero-height thumb draws only the track.
        if (thumbH > 0) stated(d, p, THUMB, lit, true, x, thumbY, w, thumbH);
    }

    @Override
    public void bar(Draw d, Palette p, int x, int y, int w, int h, float value, int color) {
        // Both parts must exist, or the base draws the whole bar.
        if (!known("bar") || !known("bar_fill")) { base.bar(d, p, x, y, w, h, value, color); return; }
        plain(d, p, x, y, w, h, null, "bar");
        barFill(d, p, x, y, w, h, value, color);
    }

    /** The fill part, drawn over the whole rect and cut to the value by a scissor. Its face
     *  is matched by role ({@link #faced}), so one part serves every fill colour. */
    private void barFill(Draw d, Palette p, int x, int y, int w, int h, float value, int color) {
        // The value is clamped to 0..1, then scaled: 0.5 of a 100-pixel bar is 50. A cut of 0
        // returns before any scissor opens.
        int cut = Math.round(Math.max(0, Math.min(1, value)) * w);
        if (cut <= 0) return;
        d.scissor(x, y, x + cut, y + h);
        // The fill is drawn at full width and scissored, so its art is cut, not squeezed.
        faced(d, p, BAR_ROLES, color, x, y, w, h, null, "bar_fill");
        d.endScissor();
    }

    @Override
    public void bar(Draw d, Palette p, int x, int y, int w, int h, float value, int color,
                    float trail, int trailColor) {
        if (!known("bar") || !known("bar_fill")) { base.bar(d, p, x, y, w, h, value, color, trail, trailColor); return; }
        plain(d, p, x, y, w, h, null, "bar");
        // The trail draws first, so the value's fill lies over its start. A trail at or below the
        // value is not drawn.
        if (trail > value) barFill(d, p, x, y, w, h, trail, trailColor);
        barFill(d, p, x, y, w, h, value, color);
    }

    @Override
    public void hotbar(Draw d, Palette p, int x, int y) {
        if (!plain(d, p, x, y, 182, 22, null, "hotbar")) base.hotbar(d, p, x, y);
    }

    @Override
    public void hotbarSelection(Draw d, Palette p, int x, int y) {
        if (!plain(d, p, x, y, 18, 18, null, "hotbar_selection")) base.hotbarSelection(d, p, x, y);
    }

    // The metrics: the sheet's value where it declares one, else the base's.
    @Override public int corner() { Integer m = sheet.metrics().corner(); return m != null ? m : base.corner(); }
    @Override public int buttonCorner() { Integer m = sheet.metrics().buttonCorner(); return m != null ? m : base.buttonCorner(); }
    @Override public Insets panelInsets() { Insets m = sheet.metrics().panelInsets(); return m != null ? m : base.panelInsets(); }
    @Override public int panelShadow() { Integer m = sheet.metrics().panelShadow(); return m != null ? m : base.panelShadow(); }
    @Override public int buttonHeight() { Integer m = sheet.metrics().buttonHeight(); return m != null ? m : base.buttonHeight(); }
    /**
     * The parameter named base shadows the field, hence this.base.
     */
    @Override public int tabHeight(int base) { Integer m = sheet.metrics().tabHeight(); return m != null ? m : this.base.tabHeight(base); }
    @Override public int tabGap() { Integer m = sheet.metrics().tabGap(); return m != null ? m : base.tabGap(); }
    @Override public int scrollerGap() { Integer m = sheet.metrics().scrollerGap(); return m != null ? m : base.scrollerGap(); }
    @Override public int pressTravel() { Integer m = sheet.metrics().pressTravel(); return m != null ? m : base.pressTravel(); }
    @Override public int pressMs() { Integer m = sheet.metrics().pressMs(); return m != null ? m : base.pressMs(); }

    @Override public void well(Draw d, Palette p, int x, int y, int w, int h, boolean focused, boolean lit) {
        if (!plain(d, p, x, y, w, h, focused ? "well_focused" : null, "well"))
            base.well(d, p, x, y, w, h, focused, lit);
    }
    @Override public void raised(Draw d, Palette p, int x, int y, int w, int h, int color, boolean highlight) {
        // highlight picks RAISED, else FLAT; neither draws the pressed part.
        if (!buttonSprite(d, p, x, y, w, h, color, highlight ? Shapes.Relief.RAISED : Shapes.Relief.FLAT))
            base.raised(d, p, x, y, w, h, color, highlight);
    }
    /** A sunk button draws the pressed sprite. */
    @Override public void button(Draw d, Palette p, int x, int y, int w, int h, ButtonComponent.Role role,
            int color, Shapes.Relief relief, int sunk) {
        Insets b = FrameStyle.bleedOf(this);
        // Any sunk above zero forces the pressed part whatever the relief. A fallback hands the
        // base the original relief and sunk, on the unbled rect.
        if (!buttonSprite(d, p, x - b.left(), y - b.top(), w + b.left() + b.right(), h + b.top() + b.bottom(), color,
                sunk > 0 ? Shapes.Relief.PRESSED : relief))
            base.button(d, p, x, y, w, h, role, color, relief, sunk);
    }

    /** The base's icon style wrapped in the same sheet, cached while that icon style stands. */
    private ImageFamily iconStyle;

    @Override
    public FrameStyle iconStyle() {
        FrameStyle inner = base.iconStyle();
        // When the base is its own icon style, this style is its own too.
        if (inner == base) return this;
        // The wrapper is rebuilt whenever the base hands out a different icon style.
        if (iconStyle == null || iconStyle.base != inner)
            iconStyle = new ImageFamily(inner, sheet, root);
        return iconStyle;
    }
}
