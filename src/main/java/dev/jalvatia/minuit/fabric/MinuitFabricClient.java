/*
 * Client entrypoint that installs Minuit's client pieces on Fabric. These are the theme key
 * mappings with per-tick handling, tooltip mapping, a theme reload listener, bubble and HUD layers
 * drawn before chat, and chat listening for bubbles. On the network side it answers the server's
 * hello and routes screen and HUD payloads into ClientForms on the client thread. The joined flag
 * ties the connection events together, so a hello goes out at join when the server already accepts
 * it, or when the server registers the channel after join.
 */
package dev.jalvatia.minuit.fabric;

import dev.jalvatia.minuit.client.ChatBubbleHook;
import dev.jalvatia.minuit.client.ItemTipHook;
import dev.jalvatia.minuit.client.MinuitClient;
import dev.jalvatia.minuit.client.MinuitTooltip;
import dev.jalvatia.minuit.client.ThemeKey;
import dev.jalvatia.minuit.client.ThemeReload;
import dev.jalvatia.minuit.client.form.FormScreen;
import dev.jalvatia.minuit.internal.Handshakes;
import dev.jalvatia.minuit.internal.formui.ClientForms;
import dev.jalvatia.minuit.internal.port.Platform;
import dev.jalvatia.minuit.port.mc.Bridges;
import dev.jalvatia.minuit.port.mc.BubbleLayer;
import dev.jalvatia.minuit.port.mc.HudFeed;
import dev.jalvatia.minuit.port.mc.WirePayload;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.networking.v1.ServerboundPlayChannelEvents;
import net.fabricmc.fabric.api.client.rendering.v1.ClientTooltipComponentCallback;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.fabricmc.fabric.api.resource.v1.ResourceLoader;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.KeyMapping;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackType;

public final class MinuitFabricClient implements ClientModInitializer {
    /**
     * Set on join and cleared on disconnect. It is volatile so the channel-registration handler
     * sees the value written by the connection handlers.
     */
    private static volatile boolean joined;

    @Override public void onInitializeClient() {
        ItemTipHook.mixinPath = true;
        Bridges.install();
        Platform.development(FabricLoader.getInstance().isDevelopmentEnvironment());
        // The category is registered before the key mappings that use it.
        KeyMapping.Category.register(ThemeKey.KEY.getCategory().id());
        ThemeKey.KEYS.forEach(KeyMappingHelper::registerKeyMapping);
        ClientTickEvents.END_CLIENT_TICK.register(client -> ThemeKey.tick());
        MinuitClient.themeChoices();
        // Only Minuit's own tooltip data is mapped. Returning null leaves every other tooltip type
        // to other callbacks.
        ClientTooltipComponentCallback.EVENT.register(data -> data instanceof MinuitTooltip own ? own.client() : null);
        ResourceLoader.get(PackType.CLIENT_RESOURCES).registerReloadListener(Identifier.fromNamespaceAndPath("minuit", "themes"), new ThemeReload());
        HudElementRegistry.attachElementBefore(VanillaHudElements.CHAT, Identifier.fromNamespaceAndPath("minuit", "bubbles"), BubbleLayer::render);
        // Besides the HUD layer, bubbles are also submitted into the world render pass using the
        // camera state.
        LevelRenderEvents.COLLECT_SUBMITS.register(context -> BubbleLayer.surfaces(context.poseStack(), context.submitNodeCollector(), context.levelState().cameraRenderState));
        HudElementRegistry.attachElementBefore(VanillaHudElements.CHAT, Identifier.fromNamespaceAndPath("minuit", "hud"), HudFeed::render);
        // Each server hello is answered with a freshly built client hello.
        ClientPlayNetworking.registerGlobalReceiver(WirePayload.HELLO, (payload, context) -> ClientPlayNetworking.send(hello()));
        ClientForms.connect((channel, bytes) -> ClientPlayNetworking.send(WirePayload.of(channel, bytes)), FormScreen.HOST);
        // The bytes are handed to ClientForms through the client executor, where screens can be
        // opened.
        ClientPlayNetworking.registerGlobalReceiver(WirePayload.SCREEN, (payload, context) -> context.client().execute(() -> ClientForms.screen(payload.bytes())));
        ClientPlayNetworking.registerGlobalReceiver(WirePayload.HUD, (payload, context) -> context.client().execute(() -> ClientForms.hud(payload.bytes())));
        // A message with no sender profile passes a null id.
        ClientReceiveMessageEvents.CHAT.register((message, signed, sender, params, received) -> ChatBubbleHook.heard(sender == null ? null : sender.id(), message));
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            joined = false;
            // joined is cleared at once, while form state is cleared on the client thread.
            client.execute(ClientForms::left);
        });
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> {
            joined = true;
            // canSend is true only if the server has already registered the HELLO channel.
            // Otherwise the REGISTER handler below sends the hello when the channel appears.
            if (ClientPlayNetworking.canSend(WirePayload.HELLO)) {
                sender.sendPacket(hello());
            }
        });
        ServerboundPlayChannelEvents.REGISTER.register((handler, sender, client, channels) -> {
            // Registrations that arrive before JOIN are ignored here, because JOIN itself checks
            // canSend.
            if (joined && channels.contains(WirePayload.HELLO.id())) {
                sender.sendPacket(hello());
            }
        });
    }

    /**
     * Builds a new payload from the current Handshakes state on every call.
     */
    private static WirePayload hello() {
        return new WirePayload(WirePayload.HELLO, Handshakes.clientHello());
    }
}
