// Stand-in for the game (Minecraft): a pack on offer (its location, how to open it, where it sits).
package net.minecraft.server.packs.repository;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.PackLocationInfo;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackSelectionConfig;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.IoSupplier;

import org.slf4j.LoggerFactory;

public class Pack {
    private final PackLocationInfo location;
    private final ResourcesSupplier resources;
    private final Metadata metadata;
    private final PackSelectionConfig selectionConfig;

    public Pack(PackLocationInfo location, ResourcesSupplier resources, Metadata metadata, PackSelectionConfig selectionConfig) {
        this.location = location;
        this.resources = resources;
        this.metadata = metadata;
        this.selectionConfig = selectionConfig;
    }

    /** Reads the pack's pack.mcmeta; null (and a warning) when it has none or it is broken. */
    public static Pack readMetaAndCreate(PackLocationInfo location, ResourcesSupplier resources, PackType type,
                                         PackSelectionConfig config) {
        // Unlike the game, no compatibility is worked out from pack_format here, so a pack of any
        // format is offered and created.
        Metadata meta = readPackMetadata(location, resources);
        if (meta == null) {
            LoggerFactory.getLogger("minecraft").warn("Missing or broken metadata in pack {}", location.id());
            return null;
        }
        return new Pack(location, resources, meta, config);
    }

    public static Metadata readPackMetadata(PackLocationInfo location, ResourcesSupplier resources) {
        try (PackResources pack = resources.openPrimary(location)) {
            IoSupplier<InputStream> file = pack.getRootResource(PackResources.PACK_META);
            if (file == null) return null;
            try (InputStream in = file.get()) {
                JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                JsonObject section = json.getAsJsonObject("pack");
                if (section == null) return null;
                // Only a plain string description is read; one given as a JSON text component
                // object or array becomes empty here, whereas the game parses it as a text
                // component.
                Component description = section.has("description") && section.get("description").isJsonPrimitive()
                        ? Component.literal(section.get("description").getAsString()) : Component.empty();
                int format = section.has("pack_format") ? section.get("pack_format").getAsInt() : 0;
                return new Metadata(description, format);
            }
        } catch (Exception e) {
            return null;
        }
    }

    public PackLocationInfo location() { return location; }
    public String getId() { return location.id(); }
    public Component getTitle() { return location.title(); }
    public Component getDescription() { return metadata.description(); }
    public PackSource getPackSource() { return location.source(); }
    public PackSelectionConfig selectionConfig() { return selectionConfig; }
    public boolean isRequired() { return selectionConfig.required(); }
    public boolean isFixedPosition() { return selectionConfig.fixedPosition(); }
    public Position getDefaultPosition() { return selectionConfig.defaultPosition(); }

    public PackResources open() { return resources.openFull(location, metadata); }

    @Override public String toString() { return "Pack[" + getId() + "]"; }

    public enum Position { TOP, BOTTOM }

    public record Metadata(Component description, int format) {
    }

    /** Opens the pack's files. */
    public interface ResourcesSupplier {
        PackResources openPrimary(PackLocationInfo location);

        default PackResources openFull(PackLocationInfo location, Metadata metadata) { return openPrimary(location); }
    }
}
