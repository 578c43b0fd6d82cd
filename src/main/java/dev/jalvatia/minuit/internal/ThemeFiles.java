package dev.jalvatia.minuit.internal;

import dev.jalvatia.minuit.draw.TextMeasure;
import dev.jalvatia.minuit.theme.FrameStyle;
import dev.jalvatia.minuit.theme.FrameStyles;
import dev.jalvatia.minuit.theme.Palette;
import dev.jalvatia.minuit.theme.ScreenBackground;
import dev.jalvatia.minuit.theme.ThemeChoice;
import dev.jalvatia.minuit.theme.ThemeFamily;
import dev.jalvatia.minuit.theme.Themes;
import dev.jalvatia.minuit.widget.TitleFont;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

/**
 * Reads minuit's theme files and turns them into the theme registry. The files sit below
 * a {@code minuit/} folder of each namespace:
 * <pre>
 * chromas/&lt;chroma&gt;.json                 a chroma, shared by every family
 * themes/&lt;family&gt;/family.json           a family: its drawing style and chromas
 * themes/&lt;family&gt;/&lt;chroma&gt;.json   a chroma of this family only
 * accents/&lt;id&gt;.json                     a picker colour
 * backgrounds/&lt;id&gt;.json                 a screen background
 * palettes/&lt;id&gt;.json                    colours for a series
 * </pre>
 * <p>
 * This class reads text, it does not find files; {@link #fromDirectory} reads a folder on disk.
 */
public final class ThemeFiles {

    /** The folder theme files sit under, and minuit's own namespace. */
    public static final String ROOT = "minuit";

    private static final String THEMES = "themes";
    private static final String CHROMAS = "chromas";
    private static final String SERIES = "series";
    /**
     * Keyed by the palette object through its equals and hashCode. It is filled by palette and
     * apply, and read by series.
     */
    private static final Map<Palette, int[]> SERIES_OF = new java.util.concurrent.ConcurrentHashMap<>();
    private static final String PALETTES = "palettes";
    private static final String ACCENTS = "accents";
    private static final String BACKGROUNDS = "backgrounds";
    /** The colours of each series palette file, by namespace and id. */
    private static volatile Map<String, int[]> seriesPalettes = Map.of();
    private static final String FAMILY_FILE = "family.json";
    private static final int DEFAULT_ORDER = 100;

    /**
     * Cached once. A role's index here is its slot in every colour array below and in
     * Override.role.
     */
    private static final Palette.Role[] ROLES = Palette.Role.values();
    private static final String[] ROLE_NAMES = new String[ROLES.length];

    static {
        // Turns each role's constant name into the key written in files: a name like FOO_BAR
        // becomes fooBar.
        for (int i = 0; i < ROLES.length; i++) {
            StringBuilder name = new StringBuilder();
            for (String word : ROLES[i].name().toLowerCase(Locale.ROOT).split("_")) {
                name.append(name.length() == 0 ? word
                        : Character.toUpperCase(word.charAt(0)) + word.substring(1));
            }
            ROLE_NAMES[i] = name.toString();
        }
    }

    private ThemeFiles() {
    }

    /** One theme file: where it came from, and its text. */
    public record Entry(String source, String namespace, String path, String text) {
    }

    /** A theme file that could not be read, with the field at fault. */
    public static final class BadFile extends Exception {
        public BadFile(String field, String message) {
            // With an empty field the message stands alone, as for whole-file errors from object.
            super(field.isEmpty() ? message : field + ": " + message);
        }
    }

    /** A family file: its drawing style, its picker order, whether only the namespace that
     *  supplied it may use it, the chromas it recommends, its overrides, sprites and title font. */
    public record FamilyFile(FrameStyle style, int order, boolean privateOnly, List<String> chromas,
                             Map<ThemeChoice.Variant, List<Override>> override,
                             ImageFamily.Sheet sprites, TitleFont titleFont) {
    }

    /** One role an {@code override} changes, and what to. */
    public record Override(int role, boolean alphaOnly, int value) {
    }

    /** A chroma file: its picker order and its light and dark palettes, either may be null. */
    public record ChromaFile(int order, Palette light, Palette dark) {
    }

    /** Reads a family file. */
    public static FamilyFile family(String text) throws BadFile {
        Map<String, Object> root = object(text);
        String name = string(root, "style");
        FrameStyle style = FrameStyles.byName(name);
        if (style == null) {
            throw new BadFile("style", "no drawing style named \"" + name
                    + "\", known: " + FrameStyles.names());
        }
        // Without a "private" key any namespace may use the family.
        boolean privateOnly = false;
        Object flag = root.get("private");
        if (flag != null) {
            if (!(flag instanceof Boolean b)) {
                throw new BadFile("private", "not true or false");
            }
            privateOnly = b;
        }
        List<String> chromas = new ArrayList<>();
        Object list = root.get("chromas");
        if (list != null) {
            if (!(list instanceof List<?> ids)) {
                throw new BadFile("chromas", "not a list of chroma ids");
            }
            for (Object id : ids) {
                if (id instanceof String chroma) {
                    // Trimmed and lower-cased to match chroma ids, which assemble takes from
                    // lower-cased file paths.
                    chromas.add(chroma.trim().toLowerCase(Locale.ROOT));
                } else {
                    throw new BadFile("chromas", Json.write(id) + " is not a chroma id");
                }
            }
        }
        // Only a sprites key makes an ImageFamily sheet; without one the plain style is drawn.
        ImageFamily.Sheet sprites = root.containsKey("sprites") ? ImageFamily.parse(root.get("sprites")) : null;
        return new FamilyFile(style, order(root), privateOnly, chromas,
                override(root.get("override")), sprites, titleFont(root.get("titleFont")));
    }

    /** Nothing or false for no font, true for the built-in font, an id for a font file. */
    private static TitleFont titleFont(Object e) throws BadFile {
        if (e == null) {
            return null;
        }
        // false means no title font, the same as leaving the key out.
        if (e instanceof Boolean b) {
            return b ? TitleFont.builtIn() : null;
        }
        if (e instanceof String id) {
            // Only an IllegalArgumentException from load becomes a BadFile; anything else passes
            // up.
            try {
                return TitleFont.load(id);
            } catch (IllegalArgumentException bad) {
                throw new BadFile("titleFont", bad.getMessage());
            }
        }
        throw new BadFile("titleFont", "not true or a font id");
    }

    /**
     * Reads the override object: for each variant it names, the roles a family changes in
     * its chromas.
     */
    private static Map<ThemeChoice.Variant, List<Override>> override(Object element) throws BadFile {
        Map<ThemeChoice.Variant, List<Override>> out = new EnumMap<>(ThemeChoice.Variant.class);
        if (element == null) {
            return out;
        }
        // Any non-object, such as a list or a string, comes back as null here.
        Map<String, Object> halves = asObject(element);
        if (halves == null) {
            throw new BadFile("override", "not an object");
        }
        Map<String, Integer> index = roleIndex();
        for (Map.Entry<String, Object> half : halves.entrySet()) {
            String where = "override." + half.getKey();
            // Variant keys are case-sensitive, so "Light" is refused.
            ThemeChoice.Variant variant = switch (half.getKey()) {
                case "light" -> ThemeChoice.Variant.LIGHT;
                case "dark" -> ThemeChoice.Variant.DARK;
                case "glass" -> ThemeChoice.Variant.GLASS;
                default -> throw new BadFile(where, "unknown variant, use light, dark or glass");
            };
            Map<String, Object> values = asObject(half.getValue());
            if (values == null) {
                throw new BadFile(where, "not an object");
            }
            List<Override> roles = new ArrayList<>();
            for (Map.Entry<String, Object> role : values.entrySet()) {
                String field = where + "." + role.getKey();
                Integer at = index.get(role.getKey());
                if (at == null) {
                    throw new BadFile(field, "unknown role");
                }
                // "#AA" replaces only the alpha, the colour stays the chroma's.
                String text = role.getValue() instanceof String t ? t : "";
                // Three characters are "#" plus two hex digits, 0 to 255. For example, "#80" sets
                // alpha 0x80 in apply.
                if (text.length() == 3 && hex(text)) {
                    roles.add(new Override(at, true, Integer.parseInt(text.substring(1), 16)));
                } else {
                    // Any other value, whether a string of another length or a non-string, must
                    // pass as a full colour or the whole file fails.
                    roles.add(new Override(at, false, colour(role.getValue(), field)));
                }
            }
            out.put(variant, roles);
        }
        return out;
    }

    /** Reads a chroma file: a light palette, a dark palette or both. */
    public static ChromaFile chroma(String text) throws BadFile {
        Map<String, Object> root = object(text);
        Map<String, Object> halves = asObject(root.get("variants"));
        if (halves == null) {
            throw new BadFile("variants", "missing, or not an object");
        }
        // Only light and dark may be given. GLASS is never read from a chroma file; it is derived.
        for (String key : halves.keySet()) {
            if (!key.equals("light") && !key.equals("dark")) {
                throw new BadFile("variants." + key, "unknown variant, use light or dark");
            }
        }
        // A key that is present must hold an object, so a JSON null is refused as not an object.
        Palette light = halves.containsKey("light") ? palette(halves.get("light"), "variants.light") : null;
        Palette dark = halves.containsKey("dark") ? palette(halves.get("dark"), "variants.dark") : null;
        // An empty variants object ends up here.
        if (light == null && dark == null) {
            throw new BadFile("variants", "needs light, dark or both");
        }
        return new ChromaFile(order(root), light, dark);
    }

    private static final String JSON = ".json";

    /** Reads a palette object: every role that is not optional must be set, unknown keys are
     *  refused, and an optional series list is remembered for the palette. */
    public static Palette palette(Object element, String where) throws BadFile {
        Map<String, Object> o = asObject(element);
        if (o == null) {
            throw new BadFile(where, "not an object");
        }
        Map<String, Integer> index = roleIndex();
        for (String key : o.keySet()) {
            // "series" is the only extra key allowed, and it is read after the roles.
            if (!index.containsKey(key) && !"series".equals(key)) {
                throw new BadFile(where + "." + key, "unknown role");
            }
        }
        int[] colours = new int[ROLES.length];
        for (int i = 0; i < ROLES.length; i++) {
            String field = where + "." + ROLE_NAMES[i];
            Object value = o.get(ROLE_NAMES[i]);
            // An optional role left unwritten keeps 0 in its slot.
            if (value == null) {
                if (!OPTIONAL.contains(ROLE_NAMES[i])) {
                    throw new BadFile(field, "missing");
                }
            } else {
                colours[i] = colour(value, field);
            }
        }
        // Built before series is read, so a bad series throws before the palette is stored or
        // returned.
        Palette palette = build(colours);
        Object series = o.get("series");
        if (series != null) {
            // An empty list is refused. Each stop keeps its own alpha, unlike palettes/ files,
            // which are made opaque.
            if (!(series instanceof List<?> stops) || stops.isEmpty()) {
                throw new BadFile(where + ".series", "not a list of colours");
            }
            int[] list = new int[stops.size()];
            for (int i = 0; i < list.length; i++) {
                list[i] = colour(stops.get(i), where + ".series[" + i + "]");
            }
            SERIES_OF.put(palette, list);
        }
        return palette;
    }

    /** The series colours a palette was read with, or null. */
    public static int[] series(Palette palette) {
        return SERIES_OF.get(palette);
    }

    private static final Set<String> OPTIONAL = Set.of(
            "link", "backdrop", "line", "mark", "slot", "value");

    /** A copy of a palette with the listed roles changed, or the palette as it was where
     *  there is nothing to change. */
    public static Palette apply(Palette palette, List<Override> overrides) {
        // When there is nothing to change, the same object is returned, so its series entry stays
        // as it was.
        if (palette == null || overrides == null || overrides.isEmpty()) {
            return palette;
        }
        int[] colours = new int[ROLES.length];
        for (int i = 0; i < ROLES.length; i++) {
            colours[i] = palette.get(ROLES[i]);
        }
        for (Override o : overrides) {
            // Alpha-only puts the two-digit value into the top byte and keeps the RGB: 0x80 over
            // 0xFF336699 gives 0x80336699.
            colours[o.role()] = o.alphaOnly()
                    ? (o.value() << 24) | (colours[o.role()] & 0x00FFFFFF)
                    : o.value();
        }
        Palette applied = build(colours);
        // The changed palette keeps the original's series colours.
        int[] series = SERIES_OF.get(palette);
        if (series != null) {
            SERIES_OF.put(applied, series);
        }
        return applied;
    }

    /** A colour, full alpha when none was written. */
    static int colour(Object value, String field) throws BadFile {
        String text = value instanceof String t ? t : "";
        // Accepts "#RRGGBB" or "#AARRGGBB". Non-strings become "" and fail here, with the message
        // quoting the value as JSON.
        if (text.length() != 7 && text.length() != 9 || !hex(text)) {
            throw new BadFile(field, Json.write(value) + " is not a colour, use #RRGGBB or #AARRGGBB");
        }
        // Parsed as a long because eight hex digits above 7FFFFFFF overflow an int; the cast keeps
        // the bits. "#336699" gives 0xFF336699, and "#80336699" gives 0x80336699.
        long rgb = Long.parseLong(text.substring(1), 16);
        return (int) (text.length() == 7 ? 0xFF000000L | rgb : rgb);
    }

    /**
     * True for "#" followed only by hex digits. Callers check the length, since "#" alone also
     * passes.
     */
    private static boolean hex(String text) {
        return text.startsWith("#") && text.substring(1).chars()
                .allMatch(c -> Character.digit(c, 16) >= 0);
    }

    private static Map<String, Integer> roleIndex() {
        Map<String, Integer> index = new LinkedHashMap<>();
        for (int i = 0; i < ROLES.length; i++) {
            index.put(ROLE_NAMES[i], i);
        }
        return index;
    }

    /**
     * Passes the values by position, so the array must hold one value per role in ROLES order, at
     * least 36.
     */
    private static Palette build(int[] v) {
        return new Palette(v[0], v[1], v[2], v[3], v[4], v[5], v[6], v[7], v[8], v[9],
                v[10], v[11], v[12], v[13], v[14], v[15], v[16], v[17], v[18], v[19],
                v[20], v[21], v[22], v[23], v[24], v[25], v[26], v[27], v[28], v[29],
                v[30], v[31], v[32], v[33], v[34], v[35]);
    }

    /**
     * official is set only for a file from minuit's own namespace.
     */
    private record Found(String id, String nameKey, ChromaFile file, boolean official) {
    }

    /**
     * Builds the registry from found theme files: each family with the chromas it recommends
     * first, in its order, and the other shared chromas after, by their own order.
     *
     * @param entries files in load order; a later file replaces an earlier one with the same id
     */
    public static List<ThemeFamily> assemble(List<Entry> entries, Consumer<String> log) {
        Map<String, FamilyFile> families = new LinkedHashMap<>();
        // The namespace each family file came from.
        Map<String, String> owners = new LinkedHashMap<>();
        Map<String, Found> shared = new LinkedHashMap<>();
        Map<String, Map<String, Found>> local = new LinkedHashMap<>();
        // Every series palette's colours, by namespace and id.
        Map<String, int[]> palettes = new LinkedHashMap<>();
        // The picker colours, by their own id, and where each is listed.
        Map<String, Accent> accents = new LinkedHashMap<>();
        Map<String, Integer> accentOrder = new LinkedHashMap<>();
        // The screen backgrounds, by their own id, in the order they were read.
        Map<String, ScreenBackground> backgrounds = new LinkedHashMap<>();
        for (Entry entry : entries) {
            // Lower-cased so ids and folder names match regardless of case; the namespace is left
            // as written.
            String[] parts = entry.path().toLowerCase(Locale.ROOT).split("/");
            try {
                // Each path shape names one kind of file. A file under any other path is logged
                // and skipped.
                if (parts.length == 2 && parts[0].equals(CHROMAS) && parts[1].endsWith(JSON)) {
                    String id = stem(parts[1]);
                    // put replaces an earlier file with the same id, so later entries win.
                    shared.put(id, new Found(id, "" + ROOT + ".chroma." + id,
                            chroma(entry.text()), entry.namespace().equals(ROOT)));
                } else if (parts.length == 2 && parts[0].equals(ACCENTS) && parts[1].endsWith(JSON)) {
                    String id = stem(parts[1]);
                    Map<String, Object> root = object(entry.text());
                    accents.put(id, accent(id, root));
                    accentOrder.put(id, order(root));
                } else if (parts.length == 2 && parts[0].equals(BACKGROUNDS) && parts[1].endsWith(JSON)) {
                    String id = stem(parts[1]);
                    backgrounds.put(id, background(id, object(entry.text())));
                } else if (parts.length == 2 && parts[0].equals(PALETTES) && parts[1].endsWith(JSON)) {
                    // Series palettes keep their namespace in the key, as "ns:id". Chromas,
                    // accents and backgrounds share one id space instead.
                    palettes.put(entry.namespace() + ":" + stem(parts[1]),
                            seriesPaletteFile(entry.text()));
                } else if (parts.length == 3 && parts[0].equals(THEMES) && parts[2].equals(FAMILY_FILE)) {
                    // The family id is its folder name. A later family.json for the same id
                    // replaces both the file and its owner.
                    families.put(parts[1], family(entry.text()));
                    owners.put(parts[1], entry.namespace());
                } else if (parts.length == 3 && parts[0].equals(THEMES) && parts[2].endsWith(JSON)) {
                    String id = stem(parts[2]);
                    local.computeIfAbsent(parts[1], k -> new LinkedHashMap<>()).put(id,
                            new Found(id, "" + ROOT + ".chroma." + parts[1] + "." + id,
                                    chroma(entry.text()), entry.namespace().equals(ROOT)));
                } else {
                    log.accept("minuit theme file " + entry.source() + " skipped: not at chromas/<chroma>"
                            + JSON + ", accents/<id>" + JSON + ", backgrounds/<id>" + JSON
                            + ", palettes/<id>" + JSON + " or themes/<family>/< file>" + JSON);
                }
            } catch (BadFile e) {
                // A bad file is logged and skipped, and the remaining entries still load.
                log.accept("minuit theme file " + entry.source() + " skipped: " + e.getMessage());
            }
        }
        // Swapped in as one immutable map, so readers of the volatile field see either the old set
        // or the new one.
        seriesPalettes = Map.copyOf(palettes);
        // Always loaded, with an empty list when no background files were read.
        ScreenBackground.load(List.copyOf(backgrounds.values()));
        // When no accent files were read, Accent.load is not called at all.
        if (!accents.isEmpty()) {
            Accent.load(accents.values().stream()
                    .sorted(java.util.Comparator.comparingInt((Accent a) -> accentOrder.get(a.id()))
                            .thenComparing(Accent::id))
                    .toList());
        }
        // The id breaks ties in order, so the result does not depend on map order.
        Comparator<Found> byOrder = Comparator.comparingInt((Found f) -> f.file().order())
                .thenComparing(Found::id);
        List<Found> sharedOrdered = shared.values().stream().sorted(byOrder).toList();
        record Ordered(int order, ThemeFamily family) {
        }
        List<Ordered> out = new ArrayList<>();
        families.forEach((id, file) -> {
            List<Found> recommended = new ArrayList<>();
            for (String chromaId : file.chromas()) {
                Found found = shared.get(chromaId);
                if (found == null) {
                    log.accept("minuit theme family " + id + ": recommended chroma "
                            + chromaId + " not found");
                } else if (!recommended.contains(found)) {
                    recommended.add(found);
                }
            }
            // The family's own chromas follow its recommended shared ones, sorted by their order.
            local.getOrDefault(id, Map.of()).values().stream().sorted(byOrder)
                    .forEach(recommended::add);
            // Matched by id, so a family chroma that has a shared chroma's id hides that shared
            // one from the others.
            List<Found> others = sharedOrdered.stream()
                    .filter(f -> recommended.stream().noneMatch(r -> r.id().equals(f.id())))
                    .toList();
            // A family needs at least one chroma of either kind.
            if (recommended.isEmpty() && others.isEmpty()) {
                log.accept("minuit theme family " + id + " skipped: no chroma");
                return;
            }
            // A null owner means every namespace may use the family.
            String owner = file.privateOnly() ? owners.get(id) : null;
            // Sprite paths resolve in the namespace that supplied the family file, as
            // owner:minuit/themes/<id>/<folder>/.
            FrameStyle style = file.sprites() == null ? file.style()
                    : new dev.jalvatia.minuit.internal.ImageFamily(file.style(), file.sprites(),
                            owners.get(id) + ":" + ROOT + "/" + THEMES + "/"
                                    + id + "/" + file.sprites().folder() + "/");
            // Wrapped after the sprite style, so a title font also applies to picture families.
            if (file.titleFont() != null) {
                style = FrameStyles.titled(style, file.titleFont());
            }
            // Only families from minuit's own namespace can make their chromas official.
            out.add(new Ordered(file.order(), new ThemeFamily(id, owner, style,
                    dress(recommended, file, ROOT.equals(owners.get(id))),
                    dress(others, file, ROOT.equals(owners.get(id))))));
        });
        local.keySet().stream().filter(id -> !families.containsKey(id))
                .forEach(id -> log.accept("minuit theme family " + id
                        + " skipped: chroma files but no family" + JSON));
        // Families are sorted by order, then by id.
        return out.stream()
                .sorted(Comparator.comparingInt(Ordered::order)
                        .thenComparing(o -> o.family().id()))
                .map(Ordered::family)
                .toList();
    }

    /** The family's overrides laid on a set of chromas, the GLASS colours derived from them. */
    private static List<ThemeFamily.Chroma> dress(List<Found> chromas, FamilyFile family,
                                                   boolean minuitFamily) {
        List<Override> light = family.override().get(ThemeChoice.Variant.LIGHT);
        List<Override> dark = family.override().get(ThemeChoice.Variant.DARK);
        // GLASS is derived from the dark palette where there is one, else the light.
        List<Override> glass = family.override().get(ThemeChoice.Variant.GLASS);
        return chromas.stream()
                .map(f -> {
                    Palette l = apply(f.file().light(), light);
                    Palette d = apply(f.file().dark(), dark);
                    // GLASS starts from the dark palette after the dark overrides, then takes its
                    // own. chroma guarantees light or dark, so there is always a source.
                    Palette g = apply(GlassPalette.of(d != null ? d : l), glass);
                    // Pairs the light palette with its dark twin.
                    DarkTwin.pair(l, d);
                    // Both conditions must hold: the chroma comes from minuit's namespace and sits
                    // in a family owned by minuit.
                    if (f.official() && minuitFamily) {
                        // minuit's own chromas in minuit's own families count as official.
                        OfficialPalettes.mark(l);
                        OfficialPalettes.mark(d);
                        OfficialPalettes.mark(g);
                    }
                    return new ThemeFamily.Chroma(f.id(), f.nameKey(), l, d, g);
                })
                .toList();
    }

    private static String stem(String file) {
        return file.substring(0, file.length() - JSON.length());
    }

    /**
     * Rebuilds the registry from found files, minuit's own first so that files of other
     * namespaces replace them.
     *
     * @return a line saying what was loaded
     */
    public static String reload(List<Entry> found, Consumer<String> warn) {
        // false sorts before true, so minuit's files come first and same-id files from other
        // namespaces replace them. The full path then fixes the rest of the order.
        List<Entry> entries = found.stream()
                .sorted(Comparator.comparing((Entry e) -> !e.namespace().equals(ROOT))
                        .thenComparing(e -> e.namespace() + ":" + ROOT + "/" + e.path()))
                .toList();
        // Fonts and picture families are told only after the new registry is in place.
        Themes.load(assemble(entries, warn));
        // Title fonts may have changed with the themes.
        TextMeasure.fontChanged();
        // Picture families may have changed too.
        dev.jalvatia.minuit.internal.ImageFamily.reloaded();
        return ROOT + ": " + Themes.families(null).size() + " theme families from "
                + entries.size() + " files";
    }

    /**
     * The .json files up to three levels below a folder on disk, as entries of the given
     * namespace.
     */
    public static List<Entry> fromDirectory(java.nio.file.Path root, String namespace)
            throws java.io.IOException {
        List<Entry> entries = new ArrayList<>();
        try (var files = java.nio.file.Files.walk(root, 3)) {
            for (java.nio.file.Path file : files
                    .filter(f -> f.toString().endsWith(JSON))
                    .sorted().toList()) {
                // Backslash separators become "/" because assemble splits on "/".
                String rel = root.relativize(file).toString().replace('\\', '/');
                entries.add(new Entry(namespace + ":" + ROOT + "/" + rel, namespace, rel,
                        java.nio.file.Files.readString(file, StandardCharsets.UTF_8)));
            }
        }
        return entries;
    }

    /** A built-in shared chroma's palette in one variant. */
    public static Palette builtIn(String chroma, ThemeChoice.Variant variant) {
        return builtInAt("/assets/" + ROOT + "/" + ROOT + "/" + CHROMAS
                + "/" + chroma + JSON, variant);
    }

    /** A built-in family chroma's palette in one variant. */
    public static Palette builtIn(String family, String chroma, ThemeChoice.Variant variant) {
        return builtInAt("/assets/" + ROOT + "/" + ROOT + "/" + THEMES + "/" + family
                + "/" + chroma + JSON, variant);
    }

    /**
     * Every failure throws IllegalStateException, whereas assemble logs bad files and skips them.
     */
    private static Palette builtInAt(String path, ThemeChoice.Variant variant) {
        try (InputStream in = ThemeFiles.class.getResourceAsStream(path)) {
            if (in == null) {
                throw new IllegalStateException("" + ROOT + " built-in theme file missing: "
                        + path);
            }
            ChromaFile file = chroma(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            // AUTO takes dark when the file has it, otherwise light.
            Palette half = variant == ThemeChoice.Variant.DARK
                    || (variant == ThemeChoice.Variant.AUTO && file.dark() != null)
                    ? file.dark() : file.light();
            // GLASS ignores half and is derived, dark first, as in dress but without family
            // overrides.
            if (variant == ThemeChoice.Variant.GLASS) {
                return OfficialPalettes.mark(
                        GlassPalette.of(file.dark() != null ? file.dark() : file.light()));
            }
            if (half == null) {
                throw new IllegalStateException(
                        "" + ROOT + " built-in theme file " + path + " has no " + variant.id());
            }
            return OfficialPalettes.mark(half);
        } catch (IOException | BadFile e) {
            throw new IllegalStateException(
                    "" + ROOT + " built-in theme file " + path + ": " + e.getMessage(), e);
        }
    }

    /** Reads a screen background: either a tiled texture or a picture of a given size. */
    private static dev.jalvatia.minuit.theme.ScreenBackground background(
            String id, Map<String, Object> root) throws BadFile {
        // An "image" key chooses a picture; otherwise the file is a tiled texture.
        if (root.containsKey("image")) {
            for (String key : root.keySet()) {
                if (!Set.of("image", "width", "height", "order").contains(key)) {
                    throw new BadFile(key, "unknown field, an image takes"
                            + " image, width, height and order");
                }
            }
            // The default of 0 fails the range check, so width and height are both required.
            int width = number(root, "width", 0);
            int height = number(root, "height", 0);
            if (width < 1 || width > 8192 || height < 1 || height > 8192) {
                throw new BadFile("width", "width and height 1 to 8192,"
                        + " the picture's size in pixels");
            }
            return new dev.jalvatia.minuit.theme.ScreenBackground(id,
                    "" + ROOT + ".background." + id, order(root),
                    dev.jalvatia.minuit.theme.ScreenBackground.image(
                            string(root, "image"),
                            width, height));
        }
        for (String key : root.keySet()) {
            if (!Set.of("texture", "size", "scale", "tint", "order").contains(key)) {
                throw new BadFile(key, "unknown field, use texture, size, scale, tint"
                        + " and order, or image, width, height and order");
            }
        }
        String texture = string(root, "texture");
        // Defaults are size 16 and scale 2.
        int size = number(root, "size", 16);
        int scale = number(root, "scale", 2);
        if (size < 1 || size > 512 || scale < 1 || scale > 8) {
            throw new BadFile("size", "size 1 to 512 and scale 1 to 8");
        }
        Object tint = root.get("tint");
        // Default strength is 0.6. A written tint is clamped to 0..1, so 1.5 gives 1.
        float strength = 0.6F;
        if (tint != null) {
            // Only a Double counts as a number.
            if (!(tint instanceof Double d)) {
                throw new BadFile("tint", "not a number");
            }
            strength = Math.max(0F, Math.min(1F, d.floatValue()));
        }
        return new dev.jalvatia.minuit.theme.ScreenBackground(id,
                "" + ROOT + ".background." + id, order(root),
                dev.jalvatia.minuit.theme.ScreenBackground.tile(texture, size, scale, strength));
    }

    /** An optional whole number: what it was written as, the fallback when it was not. */
    private static int number(Map<String, Object> o, String key, int fallback)
            throws BadFile {
        Object value = o.get(key);
        if (value == null) {
            return fallback;
        }
        // Truncates toward zero, so 2.9 gives 2.
        if (value instanceof Double d) {
            return d.intValue();
        }
        throw new BadFile(key, "not a number");
    }

    /** Reads a picker colour file. */
    private static Accent accent(String id, Map<String, Object> root) throws BadFile {
        for (String key : root.keySet()) {
            if (!key.equals("order") && !key.equals("light") && !key.equals("dark")) {
                throw new BadFile(key, "unknown field, use order, light and dark");
            }
        }
        for (String key : new String[]{"light", "dark"}) {
            if (!root.containsKey(key)) {
                throw new BadFile(key, "missing");
            }
        }
        // Alpha is forced to full, so "#80336699" gives 0xFF336699.
        return new Accent(id, colour(root.get("light"), "light") | 0xFF000000,
                colour(root.get("dark"), "dark") | 0xFF000000);
    }

    /** The built-in picker colours, read from minuit's own files. */
    public static List<Accent> builtInAccents() {
        List<Accent> out = new ArrayList<>();
        // Any missing or unreadable built-in file throws, so a partial list is never returned.
        for (String id : Accent.BUILT_IN) {
            String path = "/assets/" + ROOT + "/" + ROOT + "/" + ACCENTS + "/" + id + JSON;
            try (InputStream in = ThemeFiles.class.getResourceAsStream(path)) {
                if (in == null) {
                    throw new IllegalStateException(
                            "" + ROOT + " built-in theme file missing: " + path);
                }
                out.add(accent(id, object(new String(in.readAllBytes(), StandardCharsets.UTF_8))));
            } catch (IOException | BadFile e) {
                throw new IllegalStateException(
                        "" + ROOT + " built-in theme file " + path + ": " + e.getMessage(), e);
            }
        }
        return out;
    }

    /** The colours of a {@code palettes/<id>.json} file, by namespace and id, or null. */
    public static int[] seriesPalette(String id) {
        // The key is "namespace:id", taken from the set built by the latest assemble.
        return seriesPalettes.get(id);
    }

    /** Reads a series palette file: a non-empty {@code colors} list, every colour made opaque. */
    public static int[] seriesPaletteFile(String text) throws BadFile {
        Map<String, Object> root;
        try {
            // Invalid JSON and non-object JSON are both reported as not a JSON object.
            root = asObject(Json.parse(text));
        } catch (IllegalArgumentException e) {
            root = null;
        }
        if (root == null) {
            throw new BadFile("file", "not a JSON object");
        }
        if (!(root.get("colors") instanceof List<?> colors) || colors.isEmpty()) {
            throw new BadFile("colors", "missing, or not a list of colours");
        }
        int[] out = new int[colors.size()];
        for (int i = 0; i < out.length; i++) {
            // Every colour is forced opaque, unlike series lists inside palettes.
            out[i] = colour(colors.get(i), "colors[" + i + "]") | 0xFF000000;
        }
        return out;
    }

    private static Map<String, Object> object(String text) throws BadFile {
        Object root;
        try {
            root = Json.parse(text);
        } catch (IllegalArgumentException e) {
            throw new BadFile("", "not valid JSON (" + e.getMessage() + ")");
        }
        Map<String, Object> o = asObject(root);
        if (o == null) {
            throw new BadFile("", "not a JSON object");
        }
        return o;
    }

    static Map<String, Object> asObject(Object value) {
        // Unchecked cast: the keys are taken to be strings.
        return value instanceof Map<?, ?> m ? (Map<String, Object>) m : null;
    }

    private static String string(Map<String, Object> o, String key) throws BadFile {
        if (o.get(key) instanceof String value) {
            return value;
        }
        throw new BadFile(key, "missing, or not a string");
    }

    private static int order(Map<String, Object> o) throws BadFile {
        Object value = o.get("order");
        if (value == null) {
            // Without an order the file sorts at 100, after any file with a smaller order.
            return DEFAULT_ORDER;
        }
        if (value instanceof Double d) {
            return d.intValue();
        }
        throw new BadFile("order", "not a number");
    }
}
