package dev.jalvatia.minuit.internal;

import dev.jalvatia.minuit.Words;
import dev.jalvatia.minuit.internal.port.Platform;
import dev.jalvatia.minuit.widget.ToastSpec;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.function.BiConsumer;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

/**
 * Recognition for minuit riding inside another mod's jar: {@link #found} logs one warning
 * and arms a toast for the first screen.
 */
public final class Bundling {

    /** Translation key for the toast title; the body is {@code minuit.bundled.body}. */
    static final String TOAST_KEY = "minuit.bundled";
    private static final int TOAST_MS = 15000;

    private static volatile String bundler; // null while nothing is found, empty when the owner is unknown
    /**
     * This starts true so onScreen does nothing until found() has run.
     */
    private static volatile boolean shown = true; // set to false by found

    private Bundling() {}

    /** Minuit was found living inside another mod's jar ({@code name} may be blank when unknown). */
    public static void found(String name) {
        // A null or blank name is treated as an unknown owner.
        String who = name != null && !name.isBlank() ? name : null;
        System.getLogger("minuit").log(System.Logger.Level.WARNING, (who == null
                ? "minuit is bundled inside another mod's jar"
                : "minuit is bundled inside the jar of " + who)
                + ". Install minuit as its own download in the mods folder; a bundled copy can clash with the minuit other mods expect.");
        // An empty string, not null, marks "found but owner unknown". onScreen picks the
        // unknown-owner title from it.
        bundler = who == null ? "" : who;
        shown = false;
    }

    /** Shows the pending toast once a screen exists. */
    public static void onScreen() {
        // Once the toast has fired, shown stays true, so later screens skip this call.
        if (!shown) onScreen(Platform.words(), (modId, spec) -> Platform.toasts().show(modId, spec));
    }

    /** Pure core of {@link #onScreen}: true once the toast fired, false when nothing is pending or the words are not ready. */
    static boolean onScreen(Words words, BiConsumer<String, ToastSpec> toasts) {
        if (shown) return false;
        String who = bundler;
        String titleKey = who != null && !who.isEmpty() ? TOAST_KEY : "minuit.bundled.unknown";
        String title = words.get(titleKey, who);
        // A lookup that returns the key itself means translations aren't loaded. Shown stays false
        // so a later screen retries.
        if (title.equals(titleKey)) return false; // words unready: keep the flag so a later frame shows it
        // The flag is set before the toast is handed off, so it fires only once.
        shown = true;
        toasts.accept("minuit", new ToastSpec(title, words.get("minuit.bundled.body"),
                null, TOAST_MS, TOAST_KEY));
        return true;
    }

    /**
     * Returns the index of the first metadata file that mentions the nested jar at
     * {@code META-INF/jarjar/<nestedName>}, else -1. Unreadable files are skipped.
     */
    public static int jarJarParent(String nestedName, List<Path> metadataFiles) {
        String entry = "META-INF/jarjar/" + nestedName;
        for (int i = 0; i < metadataFiles.size(); i++) {
            Path file = metadataFiles.get(i);
            if (file == null) continue;
            try {
                String text = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
                // A JSON-escaped entry such as "META-INF\/jarjar\/x.jar" still matches after the
                // slashes are normalised.
                if (text.replace("\\/", "/").contains(entry)) return i; // the path may be JSON-escaped; normalise before matching
            } catch (IOException | RuntimeException io) { // other parents still get their turn
            }
        }
        return -1;
    }

    /**
     * Returns the index of the first jar whose manifest {@code ContainedDeps} attribute names a
     * minuit jar, else -1. Unreadable jars are skipped.
     */
    public static int containedDepsParent(List<Path> jars) {
        for (int i = 0; i < jars.size(); i++) {
            Path jar = jars.get(i);
            if (jar == null || !Files.isRegularFile(jar)) continue;
            try (JarFile file = new JarFile(jar.toFile())) {
                Manifest manifest = file.getManifest();
                String deps = manifest == null ? null
                        : manifest.getMainAttributes().getValue(new Attributes.Name("ContainedDeps"));
                if (deps == null) continue;
                // Entries are separated by whitespace and may carry a path. Only the file name is
                // checked, lowercased: "libs/Minuit-core.jar" checks as "minuit-core.jar".
                for (String dep : deps.trim().split("\\s+")) {
                    String name = dep.substring(dep.lastIndexOf('/') + 1).toLowerCase(Locale.ROOT);
                    if (name.startsWith("minuit") && name.endsWith(".jar")) return i;
                }
            } catch (IOException | RuntimeException unreadable) { // other parents still get their turn
            }
        }
        return -1;
    }

    /**
     * Whether the loaded minuit jar sits where extracted dependencies live: under the mods
     * folder's {@code memory_repo}, or in any {@code libraries} directory outside the mods
     * folder and its version subdirectory.
     */
    public static boolean extractedDep(Path source, Path modsDir, String mcVersion) {
        if (source == null || !Files.isRegularFile(source)) return false; // not running from a jar file
        // Both paths are made absolute and normalised, so relative paths and ".." segments compare
        // correctly.
        Path file = source.toAbsolutePath().normalize(), mods = modsDir.toAbsolutePath().normalize();
        if (file.startsWith(mods.resolve("memory_repo"))) return true;
        Path dir = file.getParent();
        // This check runs before the libraries walk, so a jar loose in mods or mods/<mcVersion> is
        // never counted as extracted, even under a "libraries" folder.
        if (dir.equals(mods) || dir.equals(mods.resolve(mcVersion))) return false; // loose in the mods folder
        // The walk climbs from the jar's folder to the root, matching "libraries" in any case.
        for (Path p = dir; p != null; p = p.getParent()) { // a libraries dir at any depth
            Path name = p.getFileName();
            if (name != null && name.toString().equalsIgnoreCase("libraries")) return true;
        }
        return false;
    }
}
