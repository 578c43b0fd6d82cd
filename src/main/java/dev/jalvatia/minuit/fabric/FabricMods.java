/*
 * Gathers loader-side facts at startup. It first reports any bundling parent, installs the Fabric
 * icon source and records the Minecraft and loader versions. Then it scans every loaded mod for a
 * minuit_features custom value. Each mod that has one hands its id and name, its feature value as
 * plain Java data, and a lazy icon reader to the shared registries.
 */
package dev.jalvatia.minuit.fabric;

import dev.jalvatia.minuit.client.ModIcons;
import dev.jalvatia.minuit.internal.FeatureAsks;
import dev.jalvatia.minuit.internal.GameFacts;

import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.fabricmc.loader.api.metadata.CustomValue;

/**
 * Records loader facts and, for each installed mod declaring "minuit_features" in its metadata, its name,
 * requested features and icon.
 */
final class FabricMods {
    private FabricMods() {}

    static void read() {
        FabricBundling.check();
        ModIcons.source(FabricModIcons::file);
        GameFacts.record(version("minecraft"), "Fabric Loader " + version("fabricloader"));
        for (ModContainer mod : FabricLoader.getInstance().getAllMods()) {
            var value = mod.getMetadata().getCustomValue("minuit_features");
            if (value != null) {
                FeatureAsks.name(mod.getMetadata().getId(), mod.getMetadata().getName());
                FeatureAsks.fromMetadata(mod.getMetadata().getId(), plain(value));
                // Only the icon path is looked up here. The supplier reads the file each time it
                // is called, and gives null when the container cannot find the path or reading
                // fails.
                mod.getMetadata().getIconPath(64).ifPresent(icon -> dev.jalvatia.minuit.internal.ModIcons.reader(mod.getMetadata().getId(), () -> mod.findPath(icon).map(path -> {
                    try {
                        return Files.readAllBytes(path);
                    } catch (IOException e) {
                        return null;
                    }
                }).orElse(null)));
            }
        }
    }

    private static String version(String modId) {
        // Gives null when no mod with this id is loaded, so a missing mod still lets recording go
        // ahead.
        return FabricLoader.getInstance().getModContainer(modId).map(m -> m.getMetadata().getVersion().getFriendlyString()).orElse(null);
    }

    /**
     * Turns the custom value into a list of its string entries, a single string, or null. For
     * example, ["a", 3, "b"] becomes the list a, b, while an object or number value becomes null.
     */
    private static Object plain(CustomValue value) {
        if (value.getType() == CustomValue.CvType.ARRAY) {
            List<String> names = new ArrayList<>();
            for (CustomValue v : value.getAsArray()) {
                if (v.getType() == CustomValue.CvType.STRING) {
                    names.add(v.getAsString());
                }
            }
            return names;
        }
        return value.getType() == CustomValue.CvType.STRING ? value.getAsString() : null;
    }
}
