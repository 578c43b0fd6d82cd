// Stand-in for the game's loaders: the part of a loader the stand-in launcher talks to.
package standin;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.List;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.world.inventory.tooltip.TooltipComponent;

/**
 * One loader as the stand-in launcher ({@link Launch}) drives it. {@code --loader fabric} uses
 * {@link FabricMode}; {@code --loader forge} and {@code --loader neoforge} load
 * {@code standin.ForgeHost} and {@code standin.NeoForgeHost} by reflection (public class, public
 * no-argument constructor, implements this interface).
 *
 * <p>Order of calls made by the launcher:
 * <ol>
 *   <li>the launcher makes the game's client ({@code Minecraft.getInstance()}) and server exist;</li>
 *   <li>{@link #start(Host)} once: the loader finds its mods on the class path (its own metadata
 *       files through {@code ClassLoader.getResources}), constructs them and runs their entrypoints
 *       and lifecycle events (common/server side first, then client side), and returns;</li>
 *   <li>the launcher prints {@link #mods()}, adds {@link #keyMappings()} to the game's options
 *       and loads the saved keys, and runs a first resource reload (the game's
 *       {@code Minecraft.reloadResourcePacks()} registers and runs {@link #reloadListeners()});</li>
 *   <li>then, per script command, the hooks below. All calls come from the launcher's one thread,
 *       which plays both the client thread and the server thread.</li>
 * </ol>
 *
 * <p>Networking stays inside the loader: when a mod sends a payload, the loader's stand-in
 * encodes it with the registered codec into bytes and decodes those bytes on the other side for the
 * registered receiver. Payloads for a player whose client is not the modded local client
 * ({@link Host#modded(ServerPlayer)} false, {@code join vanilla NAME}) are dropped (report them
 * with {@link Host#say(String)}).
 *
 * <p>Every hook has a default that does nothing (or answers "none"), so a mode implements only
 * what its loader has; new hooks are only ever added with such a default.
 */
public interface LoaderMode {

    /** The launcher's side, handed to {@link #start(Host)}. */
    interface Host {
        /** The game directory ({@code --game-dir}); {@code config/}, {@code resourcepacks/} live in it. */
        java.nio.file.Path gameDir();

        /** Prints one line of the launcher's output (what a command did). */
        void say(String line);

        /**
         * True when this player's client is the in-process client that runs the mods; false for
         * players added by {@code join vanilla NAME} or {@code spawn NAME}.
         */
        boolean modded(ServerPlayer player);

        /** The local (modded) client's server player, or null before {@code join} / after {@code leave}. */
        ServerPlayer localPlayer();

        /** The in-process server (exists from before {@link #start(Host)}). */
        net.minecraft.server.MinecraftServer server();
    }

    /** The loader's name as given to {@code --loader} ("fabric", "forge", "neoforge"). */
    String name();

    /**
     * Finds the mods, constructs them and runs their entrypoints / posts the loader's lifecycle
     * events (common, then client). Called once, before any other hook.
     */
    void start(Host host) throws Exception;

    /** One line per mod found, e.g. {@code "minuit 1.2.0 (Minuit)"}; printed after the start. */
    default List<String> mods() {
        return List.of();
    }

    /**
     * A player has joined the server. {@code modded} says whether its client is the local modded
     * client: then the loader also fires its client-side join (connection) events and lets the
     * client and server exchange their channel lists / payloads. Fired for {@code join} (modded),
     * {@code join vanilla NAME} (not modded).
     */
    default void joined(ServerPlayer player, boolean modded) {}

    /** A player leaves (script {@code leave}, or {@code quit} with the local player joined). */
    default void left(ServerPlayer player, boolean modded) {}

    /** One client tick (the end-of-tick events), run {@code N} times by {@code tick N}. */
    default void clientTick() {}

    /** One server tick (the end-of-tick events), run before each client tick. */
    default void serverTick() {}

    /**
     * The local client received a player chat message (script {@code chat PLAYER TEXT}); the
     * loader fires its chat-received event. {@code sender} is null for an unknown sender.
     */
    default void chatReceived(Component message, GameProfile sender) {}

    /** Draws the mods' HUD layers for one frame (script {@code render} with no screen open). */
    default void renderHud(GuiGraphicsExtractor graphics, DeltaTracker delta) {}

    /** The level-render submit stage for one frame (world surfaces, e.g. chat bubbles in the world). */
    default void renderLevel(PoseStack pose, SubmitNodeCollector collector, LevelRenderState levelState) {}

    /** The client resource reload listeners the mods registered, in order (script {@code reload}). */
    default List<PreparableReloadListener> reloadListeners() {
        return List.of();
    }

    /**
     * The config screen of a mod (the loader's config button; script {@code config}), or null when
     * the mod has none.
     */
    default Screen configScreen(String modId, Screen parent) {
        return null;
    }

    /** Key mappings the mods registered (script {@code key NAME} looks names up here). */
    default List<KeyMapping> keyMappings() {
        return List.of();
    }

    /**
     * A mod's client tooltip component for tooltip data (the game's
     * {@code ClientTooltipComponent.create}), or null when no mod makes one.
     */
    default ClientTooltipComponent tooltipComponent(TooltipComponent data) {
        return null;
    }

    /**
     * The game is about to show an item's tooltip made of these elements; a loader may change the
     * list in place (NeoForge's {@code RenderTooltipEvent.GatherComponents}).
     */
    default void gatherTooltip(net.minecraft.world.item.ItemStack stack,
            List<com.mojang.datafixers.util.Either<net.minecraft.network.chat.FormattedText, TooltipComponent>> elements) {}

    /**
     * The camera roll after the mods' camera-angle listeners ran (Forge/NeoForge
     * {@code ViewportEvent.ComputeCameraAngles}); Fabric has none.
     */
    default float cameraRoll(float roll) {
        return roll;
    }
}
