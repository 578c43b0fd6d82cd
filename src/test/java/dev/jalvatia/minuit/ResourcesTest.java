/*
 * Checks the shipped resources against the source tree and the loader metadata. It scans the mod's
 * Java sources for string literals that look like translation keys and requires English text for
 * each one. It also checks that every built-in theme file has a name, that the title font sheet
 * matches its metrics, and that the client hello carries the build version. Every class and mixin
 * config named by the Fabric, NeoForge and Forge metadata must exist as a source file. The source
 * checks read from disk, so they depend on the working directory.
 */
package dev.jalvatia.minuit;

import dev.jalvatia.minuit.internal.Handshakes;
import dev.jalvatia.minuit.internal.MinuitVersion;
import dev.jalvatia.minuit.widget.TitleFont;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.Test;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.jar.Manifest;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import static org.junit.jupiter.api.Assertions.*;

/** The shipped resources against the code that reads them: translations and loader metadata. */
class ResourcesTest {

    /**
     * The whole literal must match: minuit. with an optional key. in front, then one or more id
     * characters, so text such as "see minuit.x" is not a key.
     */
    private static final Pattern KEY = Pattern.compile("(key\\.)?minuit\\.[A-Za-z0-9_.-]+");

    /** The mod's Java sources (tests run from mod/, the first commit's files stay at the root). */
    private static Path sources() {
        // A parent src/main/java is tried before one in the working directory, and the first that
        // exists is used.
        for (String at : List.of("../src/main/java", "src/main/java")) {
            if (Files.isDirectory(Path.of(at))) return Path.of(at);
        }
        throw new AssertionError("no src/main/java");
    }

    /**
     * A missing resource fails through assertNotNull before parsing; the root must be a JSON
     * object.
     */
    private static JsonObject json(String resource) throws IOException {
        try (InputStream in = ResourcesTest.class.getResourceAsStream(resource)) {
            assertNotNull(in, resource + " is not on the class path");
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    private static String text(String resource) throws IOException {
        try (InputStream in = ResourcesTest.class.getResourceAsStream(resource)) {
            assertNotNull(in, resource + " is not on the class path");
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Every string literal of a source file outside comments, each with the code just before it
     * (so a literal handed to System.getProperty-style calls or to a prefix builder is told apart).
     */
    private static List<String[]> literals(String src) {
        // A single pass with i as the cursor; code keeps only text outside comments and literals,
        // so each literal's context is real code.
        List<String[]> out = new ArrayList<>();
        StringBuilder code = new StringBuilder();
        int i = 0, n = src.length();
        while (i < n) {
            char c = src.charAt(i);
            // Skips up to the newline but not past it, so the newline still reaches code.
            if (src.startsWith("//", i)) {
                while (i < n && src.charAt(i) != '\n') i++;
            } else if (src.startsWith("/*", i)) {
                // An unclosed block comment swallows the rest of the file.
                int end = src.indexOf("*/", i + 2);
                i = end < 0 ? n : end + 2;
            } else if (src.startsWith("\"\"\"", i)) {
                // Text blocks are skipped whole and yield no literals.
                int end = src.indexOf("\"\"\"", i + 3);
                i = end < 0 ? n : end + 3;
            } else if (c == '"' || c == '\'') {
                // Character literals are read too, so a quote inside '"' does not open a string;
                // only string literals are kept.
                StringBuilder lit = new StringBuilder();
                i++;
                while (i < n && src.charAt(i) != c) {
                    // A backslash is copied together with the character after it, so an escaped
                    // quote does not end the literal; escapes are kept as written, not decoded.
                    if (src.charAt(i) == '\\') lit.append(src.charAt(i++));
                    if (i < n) lit.append(src.charAt(i++));
                }
                // Steps past the closing quote; on an unclosed literal i just passes n and the
                // loop ends.
                i++;
                if (c == '"') {
                    // Takes at most the last 40 characters of code and removes all whitespace, so
                    // getBoolean ( and getBoolean( both pass the endsWith checks.
                    int from = Math.max(0, code.length() - 40);
                    out.add(new String[] {lit.toString(), code.substring(from).replaceAll("\\s+", "")});
                }
                // A pair of quotes stands in code where the literal was, so later contexts see a
                // literal there without its text.
                code.append("\"\"");
            } else {
                code.append(c);
                i++;
            }
        }
        return out;
    }

    @Test
    void everyKeyTheCodeNamesHasEnglishText() throws IOException {
        JsonObject lang = json("/assets/minuit/lang/en_us.json");
        Set<String> missing = new TreeSet<>();
        int seen = 0;
        try (Stream<Path> files = Files.walk(sources())) {
            // Every .java file under the sources root, subpackages included.
            for (Path file : files.filter(f -> f.toString().endsWith(".java")).toList()) {
                for (String[] lit : literals(Files.readString(file))) {
                    String key = lit[0], before = lit[1];
                    // Prefixes the code completes at run time, and system property names.
                    if (!KEY.matcher(key).matches() || key.endsWith(".")
                            || before.endsWith("getBoolean(") || before.endsWith("getInteger(")) continue;
                    // BaseComponent.names looks up id.1, id.2, ...
                    if (before.endsWith("names(words,")) key += ".1";
                    seen++;
                    JsonElement english = lang.get(key);
                    // A key whose text is blank counts as missing too; the file name shows where
                    // each missing key is used.
                    if (english == null || english.getAsString().isBlank()) missing.add(key + " (" + file.getFileName() + ")");
                }
            }
        }
        // A floor on the count catches a scan that finds no sources or no literals, which would
        // otherwise pass the missing check with an empty set.
        assertTrue(seen > 250, "found only " + seen + " keys in the sources");
        assertEquals(Set.of(), missing, "keys without English text in en_us.json");
    }

    @Test
    void builtInTitleFontLoadsAndMeasuresFromTheShippedSheet() throws IOException {
        TitleFont font = TitleFont.builtIn();
        assertEquals("minuit:textures/gui/title_font.png", font.texture());
        // '.' advances 2, a space 4, '-' 4; a pixel face doubles at twice its cap height.
        assertTrue(font.has('.') && font.has('-'));
        assertEquals(10, font.width(". -"));
        assertEquals(20, font.width(". -", 2 * font.capHeight()));
        // The sheet the metrics lay out is the size the metrics say.
        String[] sheet = text("/assets/minuit/textures/gui/title_font.txt").lines()
                .filter(l -> l.startsWith("sheet ")).findFirst().orElseThrow().split("\\s+");
        // The metrics file's first line that starts with sheet gives the width and then the
        // height, and the PNG must have exactly those sizes.
        try (InputStream in = ResourcesTest.class.getResourceAsStream("/assets/minuit/textures/gui/title_font.png")) {
            BufferedImage png = ImageIO.read(in);
            assertEquals(Integer.parseInt(sheet[1]), png.getWidth());
            assertEquals(Integer.parseInt(sheet[2]), png.getHeight());
        }
    }

    @Test
    void helloCarriesTheBuildVersion() {
        // Handshakes reads the version from META-INF/minuit/build.properties ("unknown" without it).
        UUID player = UUID.randomUUID();
        // The client's own hello is fed back as if a random player had sent it; any warning fails
        // the test.
        Handshakes.received(player, Handshakes.clientHello(), warning -> fail(warning));
        assertEquals(MinuitVersion.VERSION, Handshakes.client(player).orElseThrow().version());
        // Removes the player's record again after the check.
        Handshakes.left(player);
    }

    /** The picker names built-in families, chromas, accents and backgrounds by keys built from their file names. */
    @Test
    void everyBuiltInThemeFileHasAName() throws Exception {
        JsonObject lang = json("/assets/minuit/lang/en_us.json");
        // Path.of on the resource URI works when the resources are a directory on the class path;
        // a jar URI would need its file system opened first.
        Path root = Path.of(ResourcesTest.class.getResource("/assets/minuit/minuit").toURI());
        Set<String> missing = new TreeSet<>();
        try (Stream<Path> files = Files.walk(root)) {
            for (Path file : files.filter(f -> f.toString().endsWith(".json")).toList()) {
                // The relative path, with backslashes made forward and .json removed, is split
                // into parts: themes/pebble/family.json gives [themes, pebble, family].
                String[] p = root.relativize(file).toString().replace('\\', '/').replace(".json", "").split("/");
                // Two parts name a chroma, accent or background by folder. Three parts under
                // themes name a family (file family) or a chroma within it, so themes/pebble/teal
                // gives minuit.chroma.pebble.teal. Any other path has no key and is not checked.
                String key = p.length == 2 ? switch (p[0]) {
                    case "chromas" -> "minuit.chroma." + p[1];
                    case "accents" -> "minuit.picker.accent." + p[1];
                    case "backgrounds" -> "minuit.background." + p[1];
                    default -> null;
                } : p.length == 3 && p[0].equals("themes")
                        ? (p[2].equals("family") ? "minuit.family." + p[1] : "minuit.chroma." + p[1] + "." + p[2])
                        : null;
                // Only that the key exists is checked here, not that its text is non-blank.
                if (key != null && !lang.has(key)) missing.add(key);
            }
        }
        assertEquals(Set.of(), missing, "built-in theme files without a name in en_us.json");
    }

    @Test
    void metadataNamesClassesAndMixinConfigsThatExist() throws IOException {
        Path src = sources();
        JsonObject fabric = json("/fabric.mod.json");
        assertEquals("minuit", fabric.get("id").getAsString());
        List<String> classes = new ArrayList<>();
        JsonObject points = fabric.getAsJsonObject("entrypoints");
        assertTrue(points.keySet().containsAll(List.of("main", "client", "modmenu")));
        // Gathers the classes of every entrypoint, not only the three that are required.
        points.keySet().forEach(point -> points.getAsJsonArray(point).forEach(e -> classes.add(e.getAsString())));
        // The mixin configs each loader is told of: Fabric's list, NeoForge's [[mixins]], Forge's manifest.
        Set<String> configs = new TreeSet<>();
        fabric.getAsJsonArray("mixins").forEach(e -> configs.add(e.getAsString()));
        // NeoForge's TOML is not parsed; every config = "..." value it holds is taken as a mixin
        // config.
        Pattern neo = Pattern.compile("config\\s*=\\s*\"([^\"]+)\"");
        neo.matcher(text("/META-INF/neoforge.mods.toml")).results().forEach(m -> configs.add(m.group(1)));
        // The manifest beside fabric.mod.json: other roots on the class path have manifests too.
        String manifest = ResourcesTest.class.getResource("/fabric.mod.json").toString()
                .replace("fabric.mod.json", "META-INF/MANIFEST.MF");
        try (InputStream in = URI.create(manifest).toURL().openStream()) {
            // MixinConfigs is a comma list, and each entry is trimmed before it joins the set.
            for (String c : new Manifest(in).getMainAttributes().getValue("MixinConfigs").split(",")) configs.add(c.trim());
        }
        // The three loaders together must name exactly these two configs, so an extra or misspelt
        // one fails here.
        assertEquals(Set.of("minuit.mixins.json", "minuit.forge.mixins.json"), configs);
        for (String config : configs) {
            JsonObject mixins = json("/" + config);
            String pkg = mixins.get("package").getAsString();
            // Mixin names are relative to the config's package and are gathered from the common,
            // client and server lists.
            for (String side : List.of("mixins", "client", "server")) {
                if (mixins.has(side)) mixins.getAsJsonArray(side).forEach(e -> classes.add(pkg + "." + e.getAsString()));
            }
        }
        for (String name : classes) {
            // Each named class maps to a source path by turning dots into slashes under the
            // sources root.
            Path file = src.resolve(name.replace('.', '/') + ".java");
            assertTrue(Files.isRegularFile(file), name + " is named by the metadata but has no source");
            // Other-version classes (intermediary names) stay out of every config.
            assertFalse(Files.readString(file).contains("net.minecraft.class_"), name + " is an other-version class");
        }
        // The Forge and NeoForge metadata must declare the same mod id as Fabric's.
        assertTrue(text("/META-INF/mods.toml").contains("modId=\"minuit\""));
        assertTrue(text("/META-INF/neoforge.mods.toml").contains("modId=\"minuit\""));
    }
}
