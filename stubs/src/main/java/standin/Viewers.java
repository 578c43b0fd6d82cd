// Stand-in for the recipe viewers (JEI, REI): finds their plugins as they do and asks them about a screen.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.lang.annotation.Annotation;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.stream.Stream;

import me.shedaniel.math.Rectangle;
import me.shedaniel.rei.api.client.plugins.REIClientPlugin;
import me.shedaniel.rei.api.client.registry.screen.ExclusionZones;
import me.shedaniel.rei.api.client.registry.screen.ExclusionZonesProvider;
import me.shedaniel.rei.api.client.registry.screen.OverlayDecider;
import me.shedaniel.rei.api.client.registry.screen.ScreenRegistry;
import me.shedaniel.rei.forge.REIPluginClient;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.api.gui.handlers.IGuiContainerHandler;
import mezz.jei.api.gui.handlers.IGuiProperties;
import mezz.jei.api.gui.handlers.IScreenHandler;
import mezz.jei.api.registration.IGuiHandlerRegistration;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.renderer.Rect2i;
import net.minecraft.world.InteractionResult;

/**
 * JEI and REI as far as Minuit meets them: at {@link #start} each viewer finds its plugins the way
 * it does on the running loader and lets them register; {@link #render} prints, for the open
 * screen, what the plugins answer (JEI's extra areas and screen box, REI's overlay decision and
 * exclusion zones). Screens no plugin handles print nothing.
 *
 * <p>Finding plugins: on Forge and NeoForge both viewers scan the mod files (the class path roots
 * holding the loader's mods.toml) for classes carrying their annotation ({@link JeiPlugin},
 * {@link REIPluginClient}); on Fabric they read the entrypoints {@code jei_mod_plugin} and
 * {@code rei_client} of every fabric.mod.json.
 */
public final class Viewers {

    private static final List<Object[]> SCREEN_HANDLERS = new ArrayList<>();
    private static final List<Object[]> CONTAINER_HANDLERS = new ArrayList<>();
    private static final List<OverlayDecider> DECIDERS = new ArrayList<>();
    private static final List<Object[]> ZONES = new ArrayList<>();

    private Viewers() {}

    /** Finds and registers the plugins of both viewers for {@code loader} ("fabric", "forge", "neoforge"). */
    public static void start(String loader) throws IOException {
        SCREEN_HANDLERS.clear();
        CONTAINER_HANDLERS.clear();
        DECIDERS.clear();
        ZONES.clear();
        boolean fabric = loader.equals("fabric");
        String metadata = fabric ? "fabric.mod.json"
                : loader.equals("forge") ? "META-INF/mods.toml" : "META-INF/neoforge.mods.toml";
        List<String> jei = fabric ? entrypoints("jei_mod_plugin") : annotated(metadata, JeiPlugin.class);
        List<String> rei = fabric ? entrypoints("rei_client") : annotated(metadata, REIPluginClient.class);
        IGuiHandlerRegistration jeiRegistration = new IGuiHandlerRegistration() {
            public <T extends AbstractContainerScreen<?>> void addGuiContainerHandler(Class<? extends T> guiClass,
                    IGuiContainerHandler<T> handler) {
                CONTAINER_HANDLERS.add(new Object[] {guiClass, handler});
            }

            public <T extends Screen> void addGuiScreenHandler(Class<T> guiClass, IScreenHandler<T> handler) {
                SCREEN_HANDLERS.add(new Object[] {guiClass, handler});
            }
        };
        for (String name : jei) {
            IModPlugin plugin = (IModPlugin) make(name);
            System.out.println("jei: plugin " + plugin.getPluginUid() + " (" + name + ")");
            // Only the GUI handler registration is called. JEI also calls a plugin's other
            // registration methods (categories, recipes, subtypes and more) and hands it the
            // runtime; none of that happens here.
            plugin.registerGuiHandlers(jeiRegistration);
        }
        Registry reiRegistry = new Registry();
        for (String name : rei) {
            REIClientPlugin plugin = (REIClientPlugin) make(name);
            System.out.println("rei: client plugin " + name);
            // Only screen and exclusion-zone registration are called. REI calls a client plugin's
            // other registration methods as well.
            plugin.registerScreens(reiRegistry);
            plugin.registerExclusionZones(reiRegistry);
        }
        DECIDERS.sort(Comparator.comparingDouble(OverlayDecider::getPriority).reversed());
    }

    /** Prints what the viewers' plugins answer for the open screen. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void render(Screen screen) {
        if (screen == null) {
            return;
        }
        for (Object[] h : SCREEN_HANDLERS) {
            if (((Class<?>) h[0]).isInstance(screen)) {
                IGuiProperties box = ((IScreenHandler) h[1]).apply(screen);
                System.out.println(box == null ? "jei: screen box: the container's own"
                        : "jei: screen box " + box.guiLeft() + "," + box.guiTop() + " " + box.guiXSize() + "x"
                                + box.guiYSize() + " of " + box.screenWidth() + "x" + box.screenHeight());
            }
        }
        for (Object[] h : CONTAINER_HANDLERS) {
            if (((Class<?>) h[0]).isInstance(screen)) {
                List<Rect2i> areas = ((IGuiContainerHandler) h[1]).getGuiExtraAreas((AbstractContainerScreen) screen);
                System.out.println("jei: " + areas.size() + " extra areas");
                for (Rect2i r : areas) {
                    System.out.println("jei: extra area " + r.getX() + "," + r.getY() + " " + r.getWidth() + "x" + r.getHeight());
                }
            }
        }
        for (OverlayDecider decider : DECIDERS) {
            if (decider.isHandingScreen(screen.getClass())) {
                InteractionResult result = decider.shouldScreenBeOverlaid(screen);
                if (result != InteractionResult.PASS) {
                    System.out.println("rei: overlay " + (result == InteractionResult.FAIL ? "hidden" : "shown"));
                    break;
                }
            }
        }
        for (Object[] z : ZONES) {
            if (((Class<?>) z[0]).isInstance(screen)) {
                Collection<Rectangle> zones = ((ExclusionZonesProvider) z[1]).provide(screen);
                System.out.println("rei: " + zones.size() + " exclusion zones");
                for (Rectangle r : zones) {
                    System.out.println("rei: exclusion zone " + r.x + "," + r.y + " " + r.width + "x" + r.height);
                }
            }
        }
    }

    /** REI's screen registry and exclusion zones. */
    private static final class Registry implements ScreenRegistry, ExclusionZones {
        public void registerDecider(OverlayDecider decider) {
            DECIDERS.add(decider);
        }

        public <T> void register(Class<? extends T> screenClass, ExclusionZonesProvider<? extends T> provider) {
            ZONES.add(new Object[] {screenClass, provider});
        }
    }

    private static Object make(String name) {
        try {
            return Class.forName(name, true, loader()).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot make viewer plugin " + name, e);
        }
    }

    private static ClassLoader loader() {
        ClassLoader context = Thread.currentThread().getContextClassLoader();
        return context != null ? context : Viewers.class.getClassLoader();
    }

    /** The classes named under one entrypoint in every fabric.mod.json (plain strings or {"value": ...}). */
    private static List<String> entrypoints(String key) throws IOException {
        List<String> out = new ArrayList<>();
        Enumeration<URL> files = loader().getResources("fabric.mod.json");
        while (files.hasMoreElements()) {
            JsonObject mod;
            try (InputStream in = files.nextElement().openStream()) {
                mod = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            }
            if (mod.get("entrypoints") instanceof JsonObject entrypoints
                    && entrypoints.get(key) instanceof JsonArray list) {
                for (JsonElement e : list) {
                    // An object entry gives only its value as a class name; its adapter is
                    // ignored. A value in Fabric's "Class::member" form would be taken here as a
                    // whole class name, unlike Fabric, which resolves the field or method.
                    out.add(e.isJsonObject() ? e.getAsJsonObject().get("value").getAsString() : e.getAsString());
                }
            }
        }
        return out;
    }

    /**
     * The classes in the mod files (class path roots holding {@code metadata}) that carry the
     * annotation, as the loaders' scan data lists them. A class file naming the annotation is
     * loaded and checked.
     */
    private static List<String> annotated(String metadata, Class<? extends Annotation> annotation) throws IOException {
        byte[] descriptor = ("L" + annotation.getName().replace('.', '/') + ";").getBytes(StandardCharsets.UTF_8);
        TreeSet<String> out = new TreeSet<>();
        Enumeration<URL> files = loader().getResources(metadata);
        while (files.hasMoreElements()) {
            URL url = files.nextElement();
            try (Root root = Root.of(url, metadata); Stream<Path> all = Files.walk(root.path)) {
                for (Path file : all.filter(p -> p.toString().endsWith(".class")).toList()) {
                    // A class counts as a candidate when its bytes contain the annotation's type
                    // descriptor anywhere. The loaders read annotations from ASM scan data
                    // instead. Each candidate is then loaded without initialization and checked
                    // for the annotation.
                    if (contains(Files.readAllBytes(file), descriptor)) {
                        String name = root.path.relativize(file).toString().replace(root.path.getFileSystem().getSeparator(), ".");
                        name = name.substring(0, name.length() - ".class".length());
                        try {
                            if (Class.forName(name, false, loader()).isAnnotationPresent(annotation)) {
                                out.add(name);
                            }
                        } catch (ClassNotFoundException | LinkageError e) {
                            // a class that does not load is not a plugin the viewer can use
                        }
                    }
                }
            }
        }
        return new ArrayList<>(out);
    }

    private static boolean contains(byte[] bytes, byte[] part) {
        outer:
        for (int i = 0; i + part.length <= bytes.length; i++) {
            for (int j = 0; j < part.length; j++) {
                if (bytes[i + j] != part[j]) {
                    continue outer;
                }
            }
            return true;
        }
        return false;
    }

    /** A mod file's root: a class path folder, or a jar opened as a file system. */
    private record Root(Path path, FileSystem jar) implements AutoCloseable {
        static Root of(URL metadata, String name) throws IOException {
            try {
                if (metadata.getProtocol().equals("jar")) {
                    String spec = metadata.toString();
                    Path file = Path.of(URI.create(spec.substring("jar:".length(), spec.indexOf("!/"))));
                    FileSystem fs = FileSystems.newFileSystem(file, Map.of());
                    return new Root(fs.getPath("/"), fs);
                }
                Path path = Path.of(metadata.toURI());
                for (int i = name.split("/").length; i > 0; i--) {
                    path = path.getParent();
                }
                return new Root(path, null);
            } catch (URISyntaxException e) {
                throw new UncheckedIOException(new IOException(e));
            }
        }

        public void close() throws IOException {
            if (jar != null) {
                jar.close();
            }
        }
    }
}
