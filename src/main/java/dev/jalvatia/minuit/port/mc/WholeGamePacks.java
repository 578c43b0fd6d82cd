/*
 * Offers a generated Whole Game client resource pack to the game's pack repository. It also lets
 * WholeGame read, from the resource manager, the texture from lower packs that this pack covers.
 * install registers one instance as both the pack source and the port, then starts BedrockHotbar
 * serving. loadPacks adds the pack only when WholeGame.offer returns a key, and reports that key
 * back through offered once the pack is built. reload asks the client to reload its packs.
 */
package dev.jalvatia.minuit.port.mc;

import com.mojang.blaze3d.platform.NativeImage;

import dev.jalvatia.minuit.internal.BedrockHotbar;
import dev.jalvatia.minuit.internal.ImageSource;
import dev.jalvatia.minuit.internal.WholeGame;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackLocationInfo;
import net.minecraft.server.packs.PackSelectionConfig;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.PathPackResources;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackSource;
import net.minecraft.server.packs.repository.RepositorySource;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

/** Offers the Whole Game resource pack and reads the textures beneath it. */
public final class WholeGamePacks implements RepositorySource, WholeGame.Port {

    /** Required, placed at the top of the pack list. */
    private static final PackSelectionConfig ON_TOP =
            new PackSelectionConfig(true, Pack.Position.TOP, false);

    private WholeGamePacks() {}

    public static void install() {
        WholeGamePacks port = new WholeGamePacks();
        WholeGame.install(port, port);
        BedrockHotbar.serve();
    }

    @Override
    public void loadPacks(Consumer<Pack> onLoad) {
        String key = WholeGame.offer();
        // A null key means there is nothing to offer, so no pack is added this round.
        if (key == null) return;
        PackLocationInfo info = new PackLocationInfo("minuit_whole_game",
                Component.translatableWithFallback("minuit.picker.whole_game", "Theme the whole game"),
                PackSource.BUILT_IN, Optional.empty());
        Pack pack = Pack.readMetaAndCreate(info, new PathPackResources.PathResourcesSupplier(WholeGame.dir()),
                PackType.CLIENT_RESOURCES, ON_TOP);
        // When the pack can't be created, offered is not called and the pack is left out of the
        // list.
        if (pack != null) {
            WholeGame.offered(key);
            onLoad.accept(pack);
        }
    }

    @Override public Object resources() { return Minecraft.getInstance().getResourceManager(); }

    /** The topmost texture at {@code path} that doesn't come from the Whole Game pack. */
    @Override
    public ImageSource.Pixels below(Object resources, String path) {
        List<Resource> stack = ((ResourceManager) resources).getResourceStack(Identifier.withDefaultNamespace("textures/" + path));
        // Walks from the end of the stack, which the doc comment above treats as the topmost pack,
        // downward.
        for (int i = stack.size() - 1; i >= 0; i--) {
            Resource r = stack.get(i);
            // Skips this mod's own pack, so the result is the texture the pack replaces.
            if ("minuit_whole_game".equals(r.sourcePackId())) continue;
            // try-with-resources closes both the stream and the native image, even on an early
            // return.
            try (InputStream in = r.open(); NativeImage img = NativeImage.read(in)) {
                int w = img.getWidth();
                int h = img.getHeight();
                // Copies pixels row by row, so pixel (x, y) lands at index y * w + x; in a 16-wide
                // image, pixel (3, 2) is index 35.
                int[] argb = new int[w * h];
                for (int y = 0; y < h; y++)
                    for (int x = 0; x < w; x++)
                        argb[y * w + x] = img.getPixel(x, y);
                return new ImageSource.Pixels(w, h, argb);
            } catch (IOException e) {
                // A read failure on the topmost usable texture returns null without trying the
                // packs further down.
                return null;
            }
        }
        // Also null when every layer comes from this mod's pack, or when no pack has the path.
        return null;
    }

    @Override
    public void reload() {
        Minecraft mc = Minecraft.getInstance();
        // Hands the reload to the client's executor instead of running it directly on the calling
        // thread.
        mc.execute(mc::reloadResourcePacks);
    }
}
