// Stand-in for the loaders' transforming class loader (Fabric's, Forge's, NeoForge's): not the real thing.
package standin.mixin;

import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Enumeration;

/**
 * Loads the game, the loaders' stand-ins and the mods itself (child first) and passes every class
 * through Mixin's transformer before it is defined, so the mods' mixins land in the game's classes.
 * The JDK, Mixin, ASM, MixinExtras, logging and this package come from the parent.
 */
public final class HostClassLoader extends URLClassLoader {
    private static final String[] PARENT_FIRST = {"java.", "javax.", "jdk.", "sun.", "com.sun.",
            "org.spongepowered.", "org.objectweb.asm.", "com.llamalad7.mixinextras.", "org.slf4j.",
            "standin.mixin."};

    static {
        registerAsParallelCapable();
    }

    private IMixinTransformer transformer;

    public HostClassLoader(URL[] urls, ClassLoader parent) {
        super("standin-host", urls, parent);
    }

    void transformer(IMixinTransformer transformer) {
        this.transformer = transformer;
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        for (String prefix : PARENT_FIRST) {
            if (name.startsWith(prefix)) return super.loadClass(name, resolve);
        }
        synchronized (getClassLoadingLock(name)) {
            Class<?> c = findLoadedClass(name);
            if (c == null) {
                byte[] bytes = bytes(name);
                if (bytes == null) return super.loadClass(name, resolve);
                if (transformer != null) {
                    bytes = transformer.transformClassBytes(name, name, bytes);
                }
                // The class is defined with no code source, so its protection domain reports a
                // null CodeSource, unlike the loaders, which define each class with the code
                // source of the jar it came from.
                c = defineClass(name, bytes, 0, bytes.length);
            }
            if (resolve) resolveClass(c);
            return c;
        }
    }

    // The parent sees the same class path: resources come from this loader alone, so none is found twice.
    @Override
    public Enumeration<URL> getResources(String name) throws IOException {
        return findResources(name);
    }

    @Override
    public URL getResource(String name) {
        URL url = findResource(name);
        return url != null ? url : super.getResource(name);
    }

    /** The class file as it is on the class path, or null when this loader does not hold it. */
    byte[] bytes(String name) {
        URL url = findResource(name.replace('.', '/') + ".class");
        if (url == null) return null;
        try (InputStream in = url.openStream()) {
            return in.readAllBytes();
        } catch (IOException e) {
            return null;
        }
    }
}
