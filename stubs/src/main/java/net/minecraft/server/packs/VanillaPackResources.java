// Stand-in for the game (Minecraft): the built-in pack, read from assets/ and data/ on the class path; game art it lacks is a blank image.
package net.minecraft.server.packs;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URL;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.repository.PackSource;
import net.minecraft.server.packs.resources.IoSupplier;

public class VanillaPackResources implements PackResources {
    public static final PackLocationInfo LOCATION =
            new PackLocationInfo("vanilla", Component.literal("Default"), PackSource.BUILT_IN, Optional.empty());

    private static final Map<String, FileSystem> ZIPS = new HashMap<>();
    private static byte[] blank;

    private final ClassLoader loader;
    private List<Path> roots;

    public VanillaPackResources() {
        this(Optional.ofNullable(Thread.currentThread().getContextClassLoader())
                .orElse(VanillaPackResources.class.getClassLoader()));
    }

    public VanillaPackResources(ClassLoader loader) {
        this.loader = loader;
    }

    @Override public PackLocationInfo location() { return LOCATION; }

    /** The class path entries (folders and jars) that hold assets/ or data/. */
    private synchronized List<Path> roots() {
        // The game is given its root folders when the pack is built; here they are found from the
        // class path on first use.
        if (roots != null) return roots;
        Set<Path> found = new LinkedHashSet<>();
        for (String dir : new String[] {"assets", "data", "assets/", "data/"}) {
            try {
                Enumeration<URL> urls = loader.getResources(dir);
                while (urls.hasMoreElements()) {
                    Path root = rootOf(urls.nextElement(), dir.replace("/", ""));
                    if (root != null) found.add(root);
                }
            } catch (IOException e) {
                // skipped
            }
        }
        for (String entry : System.getProperty("java.class.path", "").split(File.pathSeparator)) {
            if (entry.isEmpty()) continue;
            Path p = Path.of(entry);
            Path root = Files.isDirectory(p) ? p : Files.isRegularFile(p) ? zipRoot(p) : null;
            if (root != null && (Files.isDirectory(root.resolve("assets")) || Files.isDirectory(root.resolve("data"))))
                found.add(root);
        }
        roots = new ArrayList<>(found);
        return roots;
    }

    private static Path rootOf(URL url, String dir) {
        try {
            if ("file".equals(url.getProtocol())) {
                return Path.of(url.toURI()).getParent();
            }
            if ("jar".equals(url.getProtocol())) {
                String spec = url.toString();
                int bang = spec.indexOf("!/");
                if (bang < 0) return null;
                return zipRoot(Path.of(URI.create(spec.substring(4, bang))));
            }
        } catch (Exception e) {
            return null;
        }
        return null;
    }

    private static Path zipRoot(Path jar) {
        synchronized (ZIPS) {
            try {
                String key = jar.toAbsolutePath().toString();
                FileSystem fs = ZIPS.get(key);
                if (fs == null) {
                    fs = FileSystems.newFileSystem(jar, (ClassLoader) null);
                    ZIPS.put(key, fs);
                }
                return fs.getPath("/");
            } catch (IOException | RuntimeException e) {
                return null;
            }
        }
    }

    @Override public IoSupplier<InputStream> getRootResource(String... path) {
        URL url = loader.getResource(String.join("/", path));
        return url == null ? null : url::openStream;
    }

    @Override public IoSupplier<InputStream> getResource(PackType type, Identifier id) {
        URL url = loader.getResource(type.getDirectory() + "/" + id.getNamespace() + "/" + id.getPath());
        if (url != null) return url::openStream;
        // The game has no such fallback: a file it lacks is simply absent (null).
        if (type == PackType.CLIENT_RESOURCES && Identifier.DEFAULT_NAMESPACE.equals(id.getNamespace())
                && id.getPath().startsWith("textures/") && id.getPath().endsWith(".png")) {
            // Missing game art is a blank placeholder.
            return () -> new ByteArrayInputStream(blankPng());
        }
        return null;
    }

    /** A blank (fully transparent) 16x16 PNG. */
    public static synchronized byte[] blankPng() {
        if (blank == null) {
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                ImageIO.write(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB), "png", out);
                blank = out.toByteArray();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return blank;
    }

    @Override public void listResources(PackType type, String namespace, String path, ResourceOutput output) {
        TreeMap<Identifier, IoSupplier<InputStream>> found = new TreeMap<>();
        for (Path root : roots()) {
            Path nsRoot = root.resolve(type.getDirectory()).resolve(namespace);
            Path folder = nsRoot.resolve(path);
            if (!Files.isDirectory(folder)) continue;
            try (Stream<Path> files = Files.walk(folder)) {
                files.filter(Files::isRegularFile).forEach(file -> {
                    String rel = nsRoot.relativize(file).toString().replace('\\', '/');
                    Identifier id = Identifier.tryBuild(namespace, rel);
                    // The first class path entry with the file wins, as the class loader answers.
                    if (id != null && !found.containsKey(id)) found.put(id, () -> Files.newInputStream(file));
                });
            } catch (IOException e) {
                // skipped
            }
        }
        found.forEach(output);
    }

    @Override public Set<String> getNamespaces(PackType type) {
        Set<String> out = new HashSet<>();
        // The game's vanilla pack lists the fixed namespace set it was built with, not the folders
        // found.
        if (type == PackType.CLIENT_RESOURCES) out.add(Identifier.DEFAULT_NAMESPACE);
        for (Path root : roots()) {
            Path dir = root.resolve(type.getDirectory());
            if (!Files.isDirectory(dir)) continue;
            try (Stream<Path> list = Files.list(dir)) {
                list.filter(Files::isDirectory).map(p -> p.getFileName().toString().replace("/", ""))
                        .filter(Identifier::isValidNamespace).forEach(out::add);
            } catch (IOException e) {
                // skipped
            }
        }
        return Collections.unmodifiableSet(out);
    }

    @Override public void close() {
    }
}
