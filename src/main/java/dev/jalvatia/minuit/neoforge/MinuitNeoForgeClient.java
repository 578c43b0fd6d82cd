/*
 * Client-only NeoForge entry point that wires the shared client code into the loader. The
 * constructor installs platform hooks at once. It then registers mod-bus listeners for
 * registration-time events (keys, tooltip factories, reload listeners, GUI layers, payloads) and
 * game-bus listeners for runtime events (chat, camera, ticks, tooltips, login, logout). On login
 * the HELLO handshake is sent to the server only when the connection has that channel, and a HELLO
 * from the server is answered with the same client hello.
 */
package dev.jalvatia.minuit.neoforge;

import dev.jalvatia.minuit.client.ChatBubbleHook;
import dev.jalvatia.minuit.client.ItemTipHook;
import dev.jalvatia.minuit.client.MinuitClient;
import dev.jalvatia.minuit.client.MinuitKeys;
import dev.jalvatia.minuit.client.MinuitTooltip;
import dev.jalvatia.minuit.client.ModIcons;
import dev.jalvatia.minuit.client.ThemeKey;
import dev.jalvatia.minuit.client.ThemeReload;
import dev.jalvatia.minuit.client.ThemeScreen;
import dev.jalvatia.minuit.client.TipPipe;
import dev.jalvatia.minuit.client.form.FormScreen;
import dev.jalvatia.minuit.internal.Handshakes;
import dev.jalvatia.minuit.internal.formui.ClientForms;
import dev.jalvatia.minuit.internal.port.CameraRoll;
import dev.jalvatia.minuit.internal.port.Platform;
import dev.jalvatia.minuit.port.mc.Bridges;
import dev.jalvatia.minuit.port.mc.BubbleLayer;
import dev.jalvatia.minuit.port.mc.HudFeed;
import dev.jalvatia.minuit.port.mc.WirePayload;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.loading.FMLLoader;
import net.neoforged.neoforge.client.event.AddClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.ClientChatReceivedEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterClientTooltipComponentFactoriesEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RenderTooltipEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.client.network.event.RegisterClientPayloadHandlersEvent;
import net.neoforged.neoforge.common.NeoForge;

@Mod(value = "minuit", dist = Dist.CLIENT)
public final class MinuitNeoForgeClient {
  public MinuitNeoForgeClient(IEventBus modBus, ModContainer container) {
    Bridges.install();
    ModIcons.source(NeoForgeModIcons::file);
    // Adapts the shared tooltip pipe to the graphics call by reordering its arguments, so the item
    // stack is passed after the coordinates.
    TipPipe.install((gfx, font, lines, stack, x, y, finisher) ->
        gfx.setComponentTooltipFromElementsForNextFrame(font, lines, x, y, stack, finisher));
    MinuitKeys.modifiers(new NeoForgeKeys());
    // Development mode is on whenever the loader is not running a production environment.
    Platform.development(!FMLLoader.getCurrent().isProduction());
    modBus.addListener(RegisterKeyMappingsEvent.class, keys -> {
      keys.registerCategory(ThemeKey.KEY.getCategory());
      ThemeKey.KEYS.forEach(keys::register);
    });
    // Lowest priority, with cancelled events skipped, means bubbles see only chat that other
    // listeners left standing, and system messages never produce a bubble.
    NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, false, ClientChatReceivedEvent.class,
        chat -> {
          if (!chat.isSystem()) {
            ChatBubbleHook.heard(chat.getSender(), chat.getMessage());
          }
        });
    // Runs at lowest priority, so CameraRoll records the roll after other listeners have adjusted
    // it.
    NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, false, ViewportEvent.ComputeCameraAngles.class,
        camera -> CameraRoll.degrees(camera.getRoll()));
    NeoForge.EVENT_BUS.addListener(ClientTickEvent.Post.class, tick -> ThemeKey.tick());
    // The mod's config button opens ThemeScreen on top of the screen it was opened from.
    container.registerExtensionPoint(IConfigScreenFactory.class,
        (IConfigScreenFactory) (mod, parent) ->
            new ThemeScreen(parent, "minuit"));
    // enqueueWork builds the theme choices on the main thread rather than on the parallel setup
    // thread.
    modBus.addListener(FMLClientSetupEvent.class,
        setup -> setup.enqueueWork(MinuitClient::themeChoices));
    modBus.addListener(RegisterClientTooltipComponentFactoriesEvent.class,
        factories -> factories.register(MinuitTooltip.class, MinuitTooltip::client));
    modBus.addListener(AddClientReloadListenersEvent.class,
        reloads -> reloads.addListener(Identifier.fromNamespaceAndPath("minuit", "themes"),
            new ThemeReload()));
    // Both the bubble layer and the HUD feed are drawn below vanilla chat, so chat text stays on
    // top of them.
    modBus.addListener(RegisterGuiLayersEvent.class, layers ->
        layers.registerBelow(VanillaGuiLayers.CHAT,
            Identifier.fromNamespaceAndPath("minuit", "bubbles"),
            BubbleLayer::render));
    modBus.addListener(RegisterGuiLayersEvent.class, layers ->
        layers.registerBelow(VanillaGuiLayers.CHAT,
            Identifier.fromNamespaceAndPath("minuit", "hud"),
            HudFeed::render));
    // A HELLO that starts from the server is answered with this client's hello.
    modBus.addListener(RegisterClientPayloadHandlersEvent.class, payloads ->
        payloads.register(WirePayload.HELLO,
        (msg, ctx) -> ctx.reply(new WirePayload(WirePayload.HELLO, Handshakes.clientHello()))));
    NeoForgeSurfaces.listen();
    // Outgoing form traffic is wrapped with WirePayload.of for whichever channel ClientForms
    // names, and forms are displayed through FormScreen.HOST.
    ClientForms.connect((channel, bytes) -> ClientPacketDistributor.sendToServer(WirePayload.of(channel, bytes)),
        FormScreen.HOST);
    // Lowest priority lets ItemTipHook add to the tooltip element list after other listeners have
    // filled it.
    NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, RenderTooltipEvent.GatherComponents.class,
        tip -> ItemTipHook.gather(tip.getItemStack(), tip.getTooltipElements()));
    // Clearing the form state is queued onto the client thread with execute instead of running
    // inside the event.
    NeoForge.EVENT_BUS.addListener(ClientPlayerNetworkEvent.LoggingOut.class,
        quit -> Minecraft.getInstance().execute(ClientForms::left));
    NeoForge.EVENT_BUS.addListener(ClientPlayerNetworkEvent.LoggingIn.class, join -> {
      var connection = Minecraft.getInstance().getConnection();
      // Skipped when the connection does not report the HELLO channel, so nothing is sent on a
      // channel the server did not register.
      if (connection != null && connection.hasChannel(WirePayload.HELLO)) {
        ClientPacketDistributor.sendToServer(new WirePayload(WirePayload.HELLO, Handshakes.clientHello()));
      }
    });
  }
}
