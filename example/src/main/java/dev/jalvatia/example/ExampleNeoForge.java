/*
 * NeoForge mod class that connects the shared example code to NeoForge's buses, as the Fabric and
 * Forge entry points do. Registration events, menu screens and key mappings go on the mod bus
 * passed to the constructor. Player login, logout and ticks go on NeoForge's game event bus. The
 * loader passes in the distribution, and only on a client are the chest screen, world tags, key
 * ticking, the bag's screen and the key mapping set up.
 */
package dev.jalvatia.example;

import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

/** The example's NeoForge mod class, named in its META-INF/neoforge.mods.toml. */
@Mod(ExampleMod.ID)
public final class ExampleNeoForge {
    public ExampleNeoForge(IEventBus modBus, Dist dist) {
        ExampleMod.start();
        // The supplier returns the one shared MenuType instance, the same object the bag's screen
        // is registered for.
        modBus.addListener(RegisterEvent.class, e -> e.register(Registries.MENU, ExampleBag.ID, () -> ExampleBag.TYPE));
        NeoForge.EVENT_BUS.addListener(PlayerEvent.PlayerLoggedInEvent.class, e -> {
            // Only ServerPlayer entities are passed on, matching the type ExampleMod's waiting map
            // is keyed on.
            if (e.getEntity() instanceof ServerPlayer player) ExampleMod.joined(player);
        });
        NeoForge.EVENT_BUS.addListener(PlayerEvent.PlayerLoggedOutEvent.class, e -> {
            if (e.getEntity() instanceof ServerPlayer player) ExampleMod.left(player);
        });
        // The Post event fires after the server's tick work, like the end-of-tick hooks used on
        // the other loaders.
        NeoForge.EVENT_BUS.addListener(ServerTickEvent.Post.class, e -> ExampleMod.tick());
        if (dist == Dist.CLIENT) {
            ExampleChest.start();
            NeoForge.EVENT_BUS.addListener(ClientPlayerNetworkEvent.LoggingIn.class, e -> ExampleTags.joined());
            NeoForge.EVENT_BUS.addListener(ClientTickEvent.Post.class, e -> {
                ExampleTags.tick();
                ExampleKeyScreen.clientTick();
            });
            // The bag's screen is registered through NeoForge's menu-screen event on the mod bus.
            modBus.addListener(RegisterMenuScreensEvent.class, e -> e.register(ExampleBag.TYPE, ExampleBagScreen::new));
            modBus.addListener(RegisterKeyMappingsEvent.class, e -> e.register(ExampleKeyScreen.KEY));
        }
    }
}
