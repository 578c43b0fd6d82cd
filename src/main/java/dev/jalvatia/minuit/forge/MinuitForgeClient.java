/*
 * Wires Minuit's client features into Forge during mod construction. It installs bridges, sets up
 * icon lookup and the key-modifier adapter, and registers the config screen. It then adds
 * listeners for setup, key mappings, tooltips, reloads, overlay layers, camera angles, ticks, chat
 * and connection events. Form traffic goes out through ForgeChannels.toServer, and the hello is
 * sent only to servers that expose the channel.
 */
package dev.jalvatia.minuit.forge;

import dev.jalvatia.minuit.client.ChatBubbleHook;
import dev.jalvatia.minuit.client.ItemTipHook;
import dev.jalvatia.minuit.client.MinuitClient;
import dev.jalvatia.minuit.client.MinuitKeys;
import dev.jalvatia.minuit.client.MinuitTooltip;
import dev.jalvatia.minuit.client.ModIcons;
import dev.jalvatia.minuit.client.ThemeKey;
import dev.jalvatia.minuit.client.ThemeReload;
import dev.jalvatia.minuit.client.ThemeScreen;
import dev.jalvatia.minuit.client.form.FormScreen;
import dev.jalvatia.minuit.internal.formui.ClientForms;
import dev.jalvatia.minuit.internal.port.CameraRoll;
import dev.jalvatia.minuit.internal.port.Platform;
import dev.jalvatia.minuit.port.mc.Bridges;
import dev.jalvatia.minuit.port.mc.BubbleLayer;
import dev.jalvatia.minuit.port.mc.HudFeed;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import net.minecraftforge.client.ConfigScreenHandler;
import net.minecraftforge.client.event.AddGuiOverlayLayersEvent;
import net.minecraftforge.client.event.ClientChatReceivedEvent;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.client.event.RegisterClientTooltipComponentFactoriesEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.client.gui.overlay.ForgeLayeredDraw;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.fml.ModContainer;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;

/** Everything client-facing, initialised only on the client dist. */
final class MinuitForgeClient {
    private MinuitForgeClient() {}

    static void init(FMLJavaModLoadingContext context) {
        ItemTipHook.mixinPath = true;
        Bridges.install();
        // Looks up a mod's icon in its own file. A mod that isn't loaded yields null, and a mod
        // without a logo passes a null logo path.
        ModIcons.source(id -> ModList.getModContainerById(id)
                .map(ModContainer::getModInfo)
                .map(mod -> ModIcons.ModFile.at(mod.getOwningFile().getFile().getFilePath(), mod.getLogoFile().orElse(null)))
                .orElse(null));

        MinuitKeys.modifiers(new ForgeKeys());

        // Development mode is on whenever FML reports it is not running in production.
        Platform.development(!FMLEnvironment.production);

        context.registerExtensionPoint(ConfigScreenHandler.ConfigScreenFactory.class,
                () -> new ConfigScreenHandler.ConfigScreenFactory((mc, parent) -> new ThemeScreen(parent, "minuit")));

        // Theme choices are built through enqueueWork during client setup rather than inside the
        // listener itself.
        FMLClientSetupEvent.getBus(context.getModBusGroup()).addListener(e ->
                e.enqueueWork(MinuitClient::themeChoices));

        RegisterKeyMappingsEvent.BUS.addListener(e -> {
            // The category is registered before the theme keys that belong to it.
            KeyMapping.Category.register(ThemeKey.KEY.getCategory().id());
            ThemeKey.KEYS.forEach(e::register);
        });

        RegisterClientTooltipComponentFactoriesEvent.BUS.addListener(e ->
                e.register(MinuitTooltip.class, MinuitTooltip::client));

        RegisterClientReloadListenersEvent.BUS.addListener(e -> e.registerReloadListener(new ThemeReload()));

        // Chat bubbles and the HUD feed draw below the chat overlay.
        AddGuiOverlayLayersEvent.BUS.addListener(e -> e.getLayeredDraw()
                .addBelow(ForgeLayeredDraw.POST_SLEEP_STACK, Identifier.fromNamespaceAndPath("minuit", "bubbles"),
                        ForgeLayeredDraw.CHAT_OVERLAY, BubbleLayer::render)
                .addBelow(ForgeLayeredDraw.POST_SLEEP_STACK, Identifier.fromNamespaceAndPath("minuit", "hud"),
                        ForgeLayeredDraw.CHAT_OVERLAY, HudFeed::render));

        // The (byte) -127 priority puts this listener after higher-priority ones, so it records
        // the roll they leave behind.
        ViewportEvent.ComputeCameraAngles.BUS.addListener((byte) -127, e -> CameraRoll.degrees(e.getRoll()));

        TickEvent.ClientTickEvent.Post.BUS.addListener(e -> ThemeKey.tick());

        ClientForms.connect(ForgeChannels::toServer, FormScreen.HOST);
        // At the same low priority, the sender and message are passed to the chat-bubble hook
        // after other listeners have run.
        ClientChatReceivedEvent.Player.BUS.addListener((byte) -127, e -> ChatBubbleHook.heard(e.getSender(), e.getMessage()));

        // Minecraft.execute hands ClientForms.left to the client's main thread instead of running
        // it inside the listener.
        ClientPlayerNetworkEvent.LoggingOut.BUS.addListener(
                e -> Minecraft.getInstance().execute(ClientForms::left));

        // Greet the server only if it has the hello channel.
        ClientPlayerNetworkEvent.LoggingIn.BUS.addListener(e -> {
            // The server can also begin the handshake, since ForgeChannels answers a server's
            // hello with this one.
            if (ForgeChannels.HELLO.isRemotePresent(e.getConnection())) ForgeChannels.sendHello();
        });
    }
}
