package dev.jalvatia.minuit.client;

import dev.jalvatia.minuit.draw.AsyncImage;
import dev.jalvatia.minuit.draw.Draw;
import dev.jalvatia.minuit.draw.IconArt;
import dev.jalvatia.minuit.draw.Picture;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Mod icons, read from the mod's own jar or folder and shown as icon art.
 * Files larger than {@link #MOST_BYTES} are skipped.
 */
public final class ModIcons {

    /**
     * 4 * 1024 * 1024 = 4,194,304 bytes. A file of exactly this size is still read.
     */
    private static final int MOST_BYTES = 4 * 1024 * 1024;
    /**
     * Volatile, so a source set on one thread is seen by loaders on another. The default finds no
     * file for any id, so no icons load.
     */
    private static volatile Function<String, ModFile> source = id -> null;
    /** Loaded icons by mod id; null for mods without one. */
    private static final Map<String, AsyncImage> LOADED = new HashMap<>();

    private ModIcons() {
    }

    // ---- the source ----

    /** A mod's file, read by relative path. */
    public interface ModFile {

        /** The icon path the mod declares, or null. */
        String declared();

        /**
         * Reads an entry.
         *
         * @param relative the path inside the mod
         * @return the bytes, or null
         */
        byte[] open(String relative);

        /**
         * A mod file read from a jar or a folder.
         *
         * @param root the mod's jar or folder
         * @param declared the declared icon path, or null
         * @return the source
         */
        static ModFile at(Path root, String declared) {
            return new ModFile() {
                @Override
                public String declared() {
                    return declared;
                }

                @Override
                public byte[] open(String relative) {
                    return ModIcons.read(root, relative);
                }
            };
        }
    }

    /**
     * Sets how mod ids map to their files.
     *
     * @param files the mapping; null resets it to none
     */
    public static void source(Function<String, ModFile> files) {
        source = files == null ? id -> null : files;
    }

    // ---- finding the icon ----

    /**
     * The bytes of a mod's icon: the declared path first, then the usual names.
     *
     * @param modId the mod
     * @param file its file, or null
     * @return the bytes, or null
     */
    static byte[] find(String modId, ModFile file) {
        if (file == null) {
            return null;
        }
        String declared = file.declared();
        // A blank declared path is skipped and the usual names are tried instead.
        if (declared != null && !declared.trim().isEmpty()) {
            byte[] png = file.open(declared);
            if (png != null) {
                return png;
            }
        }
        // Order matters, because the first name that reads wins.
        String[] usual = {
                "icon.png",
                "logo.png",
                modId + ".png",
                modId + "_logo.png",
                modId + "_icon.png",
                "pack.png",
                "assets/" + modId + "/icon.png",
                "assets/" + modId + "/logo.png",
        };
        for (String name : usual) {
            byte[] png = file.open(name);
            if (png != null) {
                return png;
            }
        }
        return null;
    }

    // ---- icon art ----

    /**
     * A mod's icon in a square box.
     *
     * @param modId the mod
     * @param size the box side
     * @return the icon, or null
     */
    public static IconArt square(String modId, int size) {
        return fitted(modId, size, size);
    }

    /**
     * A mod's icon fitted in a box.
     *
     * @param modId the mod
     * @param boxWidth the box width
     * @param boxHeight the box height
     * @return the icon, or null
     */
    public static IconArt fitted(String modId, int boxWidth, int boxHeight) {
        AsyncImage image = image(modId);
        return image == null ? null : new Fitted(image, boxWidth, boxHeight);
    }

    /**
     * A mod's icon as PNG bytes.
     *
     * @param modId the mod
     * @return the bytes, or null
     */
    public static byte[] png(String modId) {
        try {
            return find(modId, source.apply(modId));
        } catch (RuntimeException | LinkageError recover) {
            return null; // a missing icon is not an error
        }
    }

    /** Loads a mod's icon once and keeps it, null included. */
    private static AsyncImage image(String modId) {
        if (modId == null || modId.isEmpty()) {
            return null;
        }
        // The bytes are read while the lock is held, so each id is read at most once even when
        // several threads ask for it.
        synchronized (LOADED) {
            if (LOADED.containsKey(modId)) {
                return LOADED.get(modId);
            }
            AsyncImage image = null;
            byte[] png = png(modId);
            // Empty bytes count as no icon.
            if (png != null && png.length > 0) {
                image = AsyncImage.pending();
                AsyncImages.fill(image, "modicon/" + modId, png);
            }
            LOADED.put(modId, image);
            return image;
        }
    }

    // ---- reading ----

    /**
     * Reads an entry from a mod's jar or folder.
     *
     * @param root the mod's jar or folder
     * @param entry the path inside it
     * @return the bytes, or null when missing, too large or unreadable
     */
    public static byte[] read(Path root, String entry) {
        if (root == null || entry == null || entry.trim().isEmpty()) {
            return null;
        }
        String name = entry.trim();
        // Leading slashes are stripped, so "/icon.png" resolves inside the root. Resolving an
        // absolute path would ignore the root, and zip entry names have no leading slash.
        while (name.startsWith("/")) {
            name = name.substring(1);
        }
        try {
            if (Files.isDirectory(root)) {
                Path file = root.resolve(name);
                // The size is checked before reading, so a large file is never loaded.
                return Files.isRegularFile(file) && Files.size(file) <= MOST_BYTES ? Files.readAllBytes(file) : null;
            }
            if (!Files.isRegularFile(root)) {
                return null;
            }
            try (ZipFile zip = new ZipFile(root.toFile())) {
                ZipEntry found = zip.getEntry(name);
                // getSize is -1 when the size is unknown, which passes this check. bytes enforces
                // the limit while reading.
                if (found == null || found.isDirectory() || found.getSize() > MOST_BYTES) {
                    return null;
                }
                try (InputStream in = zip.getInputStream(found)) {
                    return bytes(in);
                }
            }
        } catch (IOException | RuntimeException recover) {
            return null;
        }
    }

    /** Reads a stream fully; null once it passes MOST_BYTES. */
    public static byte[] bytes(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
            // Stops as soon as the total passes the limit instead of reading the rest of the
            // stream.
            if (out.size() > MOST_BYTES) {
                return null;
            }
        }
        return out.toByteArray();
    }

    /**
     * An icon fitted in a box: scaled up by whole steps when it fits, otherwise
     * scaled down keeping its aspect.
     */
    private static final class Fitted implements IconArt {
        private final AsyncImage image;
        private final int boxW;
        private final int boxH;

        Fitted(AsyncImage image, int boxW, int boxH) {
            this.image = image;
            this.boxW = boxW;
            this.boxH = boxH;
        }

        private boolean ready() {
            return image.state() == AsyncImage.State.READY && image.width() > 0 && image.height() > 0;
        }

        /** The drawn size in the box. */
        private int[] size() {
            int w = image.width();
            int h = image.height();
            // An icon that fits is scaled by the largest whole factor. For example, 16x16 in a
            // 40x32 box gives k = min(2, 2) = 2, so 32x32. ready() guarantees w and h are above 0.
            if (w <= boxW && h <= boxH) {
                int k = Math.min(boxW / w, boxH / h);
                return new int[]{w * k, h * k};
            }
            // too large: shrink to the tighter side
            return w * boxH >= h * boxW
                    ? new int[]{boxW, Math.max(1, h * boxW / w)}
                    : new int[]{Math.max(1, w * boxH / h), boxH};
        }

        @Override
        public int width() {
            // Until the image is ready, the size is 0x0 and nothing is drawn.
            return ready() ? size()[0] : 0;
        }

        @Override
        public int height() {
            return ready() ? size()[1] : 0;
        }

        @Override
        public void draw(Draw d, int x, int y, int color, float alpha) {
            if (!ready()) {
                return;
            }
            int[] size = size();
            // Icons drawn at or above their own width keep hard pixels. Only shrunk icons are
            // smoothed.
            boolean pixelArt = image.width() <= size[0];
            Picture.of(image).size(size[0], size[1]).letterbox(0).fit(Picture.Fit.STRETCH)
                    .smooth(!pixelArt).draw(d, x, y, color, alpha);
        }
    }
}
