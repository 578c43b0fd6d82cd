// Stand-in for the loaders' Mixin start-up (what Fabric, Forge and NeoForge do before the game runs): not the real thing.
package standin.mixin;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.jar.Manifest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Starts Mixin with the mixin configs that the mods name for the chosen loader (Fabric:
 * {@code fabric.mod.json} "mixins"; Forge: the {@code MixinConfigs} of each manifest; NeoForge:
 * {@code [[mixins]] config} in {@code neoforge.mods.toml}), then runs the host's main class again
 * inside a {@link HostClassLoader}, so every game class is loaded through Mixin's transformer.
 */
public final class MixinBoot {
    private static final Pattern NEO_CONFIG = Pattern.compile("config\\s*=\\s*\"([^\"]+)\"");

    private MixinBoot() {
    }

    /** True inside the relaunched host, where the mixins are applied. */
    public static boolean active() {
        return Thread.currentThread().getContextClassLoader() instanceof HostClassLoader;
    }

    /**
     * Runs {@code mainClass.main(args)} in a transforming class loader with the loader's mixin
     * configs applied. Returns false (and does nothing) when already inside it.
     */
    public static boolean relaunch(String[] args, String mainClass) throws Exception {
        if (active()) return false;
        String loaderName = "fabric";
        for (int i = 0; i + 1 < args.length; i++) {
            if (args[i].equals("--loader")) loaderName = args[i + 1];
        }
        List<URL> urls = new ArrayList<>();
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            if (!entry.isEmpty()) urls.add(new File(entry).toURI().toURL());
        }
        HostClassLoader loader = new HostClassLoader(urls.toArray(URL[]::new), MixinBoot.class.getClassLoader());
        HostMixinService.loader = loader;
        Thread.currentThread().setContextClassLoader(loader);
        MixinBootstrap.init();
        for (String config : configs(loader, loaderName)) {
            Mixins.addConfiguration(config);
        }
        // The side is always CLIENT here, unlike the loaders, which set it from whether a client
        // or a dedicated server is running.
        MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
        Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        gotoPhase.setAccessible(true);
        gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
        gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        Class.forName("com.llamalad7.mixinextras.MixinExtrasBootstrap").getMethod("init").invoke(null);
        loader.loadClass(mainClass).getMethod("main", String[].class).invoke(null, (Object) args);
        return true;
    }

    /** The mixin configs every mod on the class path names for this loader. */
    static Set<String> configs(ClassLoader loader, String loaderName) throws Exception {
        Set<String> configs = new LinkedHashSet<>();
        switch (loaderName) {
            case "forge" -> {
                for (URL url : Collections.list(loader.getResources("META-INF/MANIFEST.MF"))) {
                    try (InputStream in = url.openStream()) {
                        String names = new Manifest(in).getMainAttributes().getValue("MixinConfigs");
                        if (names == null) continue;
                        for (String name : names.split(",")) {
                            if (!name.isBlank()) configs.add(name.trim());
                        }
                    }
                }
            }
            case "neoforge" -> {
                for (URL url : Collections.list(loader.getResources("META-INF/neoforge.mods.toml"))) {
                    try (InputStream in = url.openStream()) {
                        // Every config = "..." anywhere in the file is taken, not only those
                        // inside [[mixins]] tables as NeoForge reads them.
                        Matcher m = NEO_CONFIG.matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                        while (m.find()) configs.add(m.group(1));
                    }
                }
            }
            default -> {
                for (URL url : Collections.list(loader.getResources("fabric.mod.json"))) {
                    try (InputStream in = url.openStream()) {
                        JsonElement mixins = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8))
                                .getAsJsonObject().get("mixins");
                        if (mixins == null) continue;
                        for (JsonElement e : mixins.getAsJsonArray()) {
                            // An object entry's "environment" is not read, so every config is
                            // added whatever the side, while Fabric skips configs marked for the
                            // other environment.
                            configs.add(e.isJsonObject() ? e.getAsJsonObject().get("config").getAsString() : e.getAsString());
                        }
                    }
                }
            }
        }
        return configs;
    }
}
