package dev.jalvatia.minuit.forge;

import dev.jalvatia.minuit.internal.FeatureAsks;
import dev.jalvatia.minuit.internal.GameFacts;
import dev.jalvatia.minuit.internal.ModIcons;

import net.minecraftforge.fml.ModList;
import net.minecraftforge.forgespi.language.IModInfo;

/**
 * Reads Forge's mod properties, where a mod asks for features under the minuit_features key,
 * and hands them to the shared reader.
 */
final class ForgeAsks {

    private ForgeAsks() {}

    // Null when no mod with this id is loaded.
    private static String version(String modId) {
        return ModList.getModContainerById(modId)
                .map(c -> c.getModInfo().getVersion().toString())
                .orElse(null);
    }

    /** Records the game and Forge versions, then reads each asking mod's features and icon. */
    static void read() {
        // GameFacts gets null for the game version when no minecraft container is loaded, since
        // version() returns null then.
        GameFacts.record(version("minecraft"), "Forge " + version("forge"));
        for (IModInfo mod : ModList.getMods()) {
            Object value = mod.getModProperties().get("minuit_features");
            // Only mods that carry the minuit_features property are named, read and given an icon
            // reader. All other mods are skipped.
            if (value != null) {
                FeatureAsks.name(mod.getModId(), mod.getDisplayName());
                // The value is passed on as the properties parser produced it, whatever its type.
                FeatureAsks.fromMetadata(mod.getModId(), value);
                // The logo is read from inside the mod's own file.
                ModIcons.reader(mod.getModId(), ModIcons.inArchive(
                        ModList.getModFileById(mod.getModId()).getFile().getFilePath(),
                        mod.getLogoFile().orElse(null)));
            }
        }
    }
}
