/*
 * Forge mod class that does in its constructor what the other loaders' entry points do. It starts
 * the shared code, registers the bag's menu type on the mod bus, and forwards login, logout and
 * end-of-server-tick events. The client wiring runs only when the distribution is the client, so a
 * dedicated server never registers screens, tags or key mappings.
 */
package dev.jalvatia.example;

import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.registries.RegisterEvent;

/** The example's Forge mod class, named in its META-INF/mods.toml. */
@Mod(ExampleMod.ID)
public final class ExampleForge {
    public ExampleForge(FMLJavaModLoadingContext context) {
        ExampleMod.start();
        RegisterEvent.getBus(context.getModBusGroup()).addListener(e -> e.register(Registries.MENU, ExampleBag.ID, () -> ExampleBag.TYPE));
        PlayerEvent.PlayerLoggedInEvent.BUS.addListener(e -> {
            // The instanceof check passes on only ServerPlayer entities, the type ExampleMod
            // tracks.
            if (e.getEntity() instanceof ServerPlayer player) ExampleMod.joined(player);
        });
        PlayerEvent.PlayerLoggedOutEvent.BUS.addListener(e -> {
            if (e.getEntity() instanceof ServerPlayer player) ExampleMod.left(player);
        });
        TickEvent.ServerTickEvent.Post.BUS.addListener(e -> ExampleMod.tick());
        if (FMLEnvironment.dist == Dist.CLIENT) {
            ExampleChest.start();
            ClientPlayerNetworkEvent.LoggingIn.BUS.addListener(e -> ExampleTags.joined());
            TickEvent.ClientTickEvent.Post.BUS.addListener(e -> {
                ExampleTags.tick();
                ExampleKeyScreen.clientTick();
            });
            // Screen registration is queued with enqueueWork so it runs on the main thread after
            // client setup, not on a parallel loading thread.
            FMLClientSetupEvent.getBus(context.getModBusGroup()).addListener(e ->
                    e.enqueueWork(() -> MenuScreens.register(ExampleBag.TYPE, ExampleBagScreen::new)));
            RegisterKeyMappingsEvent.BUS.addListener(e -> e.register(ExampleKeyScreen.KEY));
        }
    }
}
