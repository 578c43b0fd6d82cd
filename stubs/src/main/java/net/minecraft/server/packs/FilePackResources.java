// Stand-in for the game (Minecraft): a pack that is a zip file.
package net.minecraft.server.packs;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.resources.IoSupplier;

public class FilePackResources implements PackResources {
    private final PackLocationInfo location;
    private final File file;
    private ZipFile zip;

    public FilePackResources(PackLocationInfo location, File file) {
        this.location = location;
        this.file = file;
    }

    private synchronized ZipFile zip() throws IOException {
        if (zip == null) zip = new ZipFile(file);
        return zip;
    }

    private IoSupplier<InputStream> entry(String name) {
        try {
            ZipFile z = zip();
            ZipEntry e = z.getEntry(name);
            if (e == null || e.isDirectory()) return null;
            return () -> {
                // Each open reads the whole entry into memory and closes the zip stream; the game
                // hands out the zip's own entry stream.
                try (InputStream in = zip().getInputStream(e)) {
                    return new ByteArrayInputStream(in.readAllBytes());
                }
            };
        } catch (IOException ex) {
            return null;
        }
    }

    @Override public PackLocationInfo location() { return location; }

    @Override public IoSupplier<InputStream> getRootResource(String... path) { return entry(String.join("/", path)); }

    @Override public IoSupplier<InputStream> getResource(PackType type, Identifier id) {
        return entry(type.getDirectory() + "/" + id.getNamespace() + "/" + id.getPath());
    }

    @Override public void listResources(PackType type, String namespace, String path, ResourceOutput output) {
        String prefix = type.getDirectory() + "/" + namespace + "/";
        String folder = prefix + path + "/";
        // Found files go out sorted by id; the game passes them on in zip entry order.
        TreeMap<Identifier, IoSupplier<InputStream>> found = new TreeMap<>();
        try {
            Enumeration<? extends ZipEntry> entries = zip().entries();
            while (entries.hasMoreElements()) {
                ZipEntry e = entries.nextElement();
                if (e.isDirectory() || !e.getName().startsWith(folder)) continue;
                Identifier id = Identifier.tryBuild(namespace, e.getName().substring(prefix.length()));
                if (id != null) found.put(id, entry(e.getName()));
            }
        } catch (IOException ex) {
            return;
        }
        found.forEach(output);
    }

    @Override public Set<String> getNamespaces(PackType type) {
        Set<String> out = new HashSet<>();
        String prefix = type.getDirectory() + "/";
        try {
            Enumeration<? extends ZipEntry> entries = zip().entries();
            while (entries.hasMoreElements()) {
                String name = entries.nextElement().getName();
                if (!name.startsWith(prefix)) continue;
                int slash = name.indexOf('/', prefix.length());
                if (slash > prefix.length()) {
                    String ns = name.substring(prefix.length(), slash);
                    if (Identifier.isValidNamespace(ns)) out.add(ns);
                }
            }
        } catch (IOException ex) {
            // none
        }
        return out;
    }

    @Override public synchronized void close() {
        if (zip != null) {
            try { zip.close(); } catch (IOException e) { /* closed anyway */ }
            zip = null;
        }
    }

    /** Opens a zip pack. */
    public static class FileResourcesSupplier implements Pack.ResourcesSupplier {
        private final File content;

        public FileResourcesSupplier(File content) { this.content = content; }

        @Override public PackResources openPrimary(PackLocationInfo location) { return new FilePackResources(location, content); }
    }
}
