/*
 * Fabric entry point that connects the shared example code to Fabric's events. The common
 * initializer starts ExampleMod, registers the bag's menu type, and forwards player join,
 * disconnect and end-of-tick to ExampleMod. The client initializer installs the chest screen and
 * apple tooltip, pairs the bag menu type with its screen, places world tags on join, and ticks the
 * tags and the key each client tick.
 */
package dev.jalvatia.example;

import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;

/** The example's Fabric entrypoint ({@code main} and {@code client} in its fabric.mod.json). */
public final class ExampleFabric implements ModInitializer, ClientModInitializer {
    @Override
    public void onInitialize() {
        ExampleMod.start();
        // Registering under ExampleBag.ID lets the server open bags and the client resolve their
        // type.
        Registry.register(BuiltInRegistries.MENU, ExampleBag.ID, ExampleBag.TYPE);
        // A join only queues the player; the greeting comes on a later server tick, once
        // ExampleMod.tick sees a hello or the wait runs out.
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> ExampleMod.joined(handler.getPlayer()));
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> ExampleMod.left(handler.getPlayer()));
        ServerTickEvents.END_SERVER_TICK.register(server -> ExampleMod.tick());
    }

    @Override
    public void onInitializeClient() {
        ExampleChest.start();
        MenuScreens.register(ExampleBag.TYPE, ExampleBagScreen::new);
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> ExampleTags.joined());
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            ExampleTags.tick();
            ExampleKeyScreen.clientTick();
        });
        KeyMappingHelper.registerKeyMapping(ExampleKeyScreen.KEY);
    }
}
