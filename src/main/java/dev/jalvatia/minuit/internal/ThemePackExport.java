/*
 * Builds a resource pack that carries one theme, a single family with one chroma, and can write it
 * as a zip. files() resolves the family's frame to a registered style name and chooses which light
 * and dark palettes to keep from the choice's variant. It applies the accent and an optional extra
 * palette step, then serializes everything to JSON text keyed by path inside the pack. write()
 * runs the same pipeline and streams each entry into a zip, and every path and language key comes
 * from the id that id() derives from the display name.
 */
package dev.jalvatia.minuit.internal;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import dev.jalvatia.minuit.theme.FrameStyle;
import dev.jalvatia.minuit.theme.FrameStyles;
import dev.jalvatia.minuit.theme.Palette;
import dev.jalvatia.minuit.theme.ThemeChoice;
import dev.jalvatia.minuit.theme.ThemeFamily;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.RecordComponent;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.UnaryOperator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class ThemePackExport {

    public static final String NAMESPACE = "minuit_export";
    /**
     * Bounds of the pack format range written into every pack.mcmeta; MIN_FORMAT is also the
     * pack_format unless another is given.
     */
    static final int MIN_FORMAT = 15, MAX_FORMAT = 121;
    /**
     * Palette roles that palette() omits when their value is 0; every other role is written even
     * when 0, as "#00000000".
     */
    private static final Set<String> OPTIONAL = Set.of("link", "backdrop",
            "line", "mark");

    private ThemePackExport() {}

    /**
     * Lowercases with the root locale, turns each run of characters outside a-z, 0-9 and
     * underscore into one underscore, then strips underscores at both ends; "Night Sky!" gives
     * "night_sky", and null, empty or all-symbol names such as "???" fall back to "theme".
     */
    public static String id(String name) {
        String id = name == null ? "" : name.toLowerCase(Locale.ROOT)
                .replaceAll("[^a-z0-9_]+", "_").replaceAll("^_+|_+$", "");
        return id.isEmpty() ? "theme" : id;
    }

    static String styleName(FrameStyle frame) {
        // Returns the first registered name whose style is the same instance as the untitled form
        // of the frame, or null when none matches.
        for (String name : FrameStyles.names())
            if (FrameStyles.byName(name) == FrameStyles.untitled(frame))
                return name;
        return null;
    }

    public static Map<String, String> files(String name, ThemeFamily family,
                                            ThemeFamily.Chroma chroma, ThemeChoice choice) {
        return files(name, family, chroma, choice, p -> p);
    }

    public static Map<String, String> files(String name, ThemeFamily family,
                                            ThemeFamily.Chroma chroma, ThemeChoice choice,
                                            UnaryOperator<Palette> extra) {
        String style = styleName(family.frame());
        if (style == null) throw new IllegalArgumentException(
                "family " + family.id() + " has no named style");
        String id = id(name);
        ThemeChoice.Variant variant = choice.variant();
        // A side is dropped only when the other side was asked for and exists: DARK with a dark
        // palette drops light, and LIGHT with a light palette drops dark. A chroma lacking the
        // requested side keeps the one it has, and a variant other than DARK or LIGHT keeps both;
        // a null palette is skipped below.
        Palette light = (variant == ThemeChoice.Variant.DARK
                && chroma.dark() != null) ? null : chroma.light();
        Palette dark = (variant == ThemeChoice.Variant.LIGHT
                && chroma.light() != null) ? null : chroma.dark();
        JsonObject variants = new JsonObject();
        // The accent is applied first, so the extra step sees the accented palette.
        if (light != null) variants.add("light",
                palette(extra.apply(Accent.apply(light, choice.accent()))));
        if (dark != null) variants.add("dark",
                palette(extra.apply(Accent.apply(dark, choice.accent()))));

        JsonObject chromaJson = new JsonObject();
        chromaJson.addProperty("order", 0);
        chromaJson.add("variants", variants);
        JsonObject familyJson = new JsonObject();
        familyJson.addProperty("style", style);
        familyJson.addProperty("order", 5);
        if (family.frame().titleFont() != null)
            familyJson.addProperty("titleFont", true);
        var chromas = new JsonArray();
        chromas.add(id);
        familyJson.add("chromas", chromas);
        JsonObject lang = new JsonObject();
        lang.addProperty("minuit.family." + id, name);
        lang.addProperty("minuit.chroma." + id, name);

        // Insertion order is kept, so the zip lists pack.mcmeta first and the other entries in
        // this order.
        var files = new LinkedHashMap<String, String>();
        files.put("pack.mcmeta", mcmeta("minuit theme: " + name));
        String root = "assets/" + NAMESPACE + "/minuit/";
        files.put(root + "chromas/" + id + ".json", chromaJson.toString());
        files.put(root + "themes/" + id + "/family.json", familyJson.toString());
        files.put("assets/" + NAMESPACE + "/lang/en_us.json", lang.toString());
        return files;
    }

    public static String mcmeta(String description) {
        return mcmeta(description, MIN_FORMAT);
    }

    static String mcmeta(String description, int packFormat) {
        JsonObject pack = new JsonObject();
        pack.addProperty("description", description);
        pack.addProperty("pack_format", packFormat);
        // The same range is written both as min_format and max_format and as the two-element
        // supported_formats array.
        pack.addProperty("min_format", MIN_FORMAT);
        pack.addProperty("max_format", MAX_FORMAT);
        var range = new JsonArray();
        range.add(MIN_FORMAT);
        range.add(MAX_FORMAT);
        pack.add("supported_formats", range);
        JsonObject root = new JsonObject();
        root.add("pack", pack);
        return root.toString();
    }

    private static JsonObject palette(Palette palette) {
        JsonObject out = new JsonObject();
        // Walks the record components in their declared order, reads each through its accessor as
        // an int and formats it as eight hex digits of ARGB, e.g. 0xFF202020 becomes "#FF202020".
        for (RecordComponent role : Palette.class.getRecordComponents()) {
            int value;
            try {
                value = (int) role.getAccessor().invoke(palette);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            // optional roles are left out when unset
            if (value != 0 || !OPTIONAL.contains(role.getName()))
                out.addProperty(role.getName(), String.format(Locale.ROOT, "#%08X", value));
        }
        return out;
    }

    public static Path write(Path resourcepacks, String name, ThemeFamily family,
                             ThemeFamily.Chroma chroma, ThemeChoice choice) throws IOException {
        return write(resourcepacks, name, family, chroma, choice, p -> p);
    }

    public static Path write(Path resourcepacks, String name, ThemeFamily family,
                             ThemeFamily.Chroma chroma, ThemeChoice choice,
                             ColorProfiles colors) throws IOException {
        // Adds a step after the accent: Accent.dark of the accented palette is passed to
        // colors.globalEntries, and ColorProfiles.apply applies the resulting entries to that
        // palette.
        return write(resourcepacks, name, family, chroma, choice,
                p -> ColorProfiles.apply(p, colors.globalEntries(Accent.dark(p))));
    }

    private static Path write(Path resourcepacks, String name, ThemeFamily family,
                              ThemeFamily.Chroma chroma, ThemeChoice choice,
                              UnaryOperator<Palette> extra) throws IOException {
        // Building the files first means a family without a named style throws before the folder
        // is created or the zip is opened.
        Map<String, String> files = files(name, family, chroma, choice, extra);
        Files.createDirectories(resourcepacks);
        // Two names with the same id map to the same file, and Files.newOutputStream with no
        // options truncates an existing file, so the later export replaces the earlier one.
        Path zip = resourcepacks.resolve("minuit-" + id(name) + ".zip");
        try (OutputStream raw = Files.newOutputStream(zip);
             ZipOutputStream out = new ZipOutputStream(raw)) {
            for (var entry : files.entrySet()) {
                out.putNextEntry(new ZipEntry(entry.getKey()));
                out.write(entry.getValue().getBytes(StandardCharsets.UTF_8));
                out.closeEntry();
            }
        }
        return zip;
    }
}
