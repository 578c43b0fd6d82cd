/*
 * Common NeoForge entry point. At mod construction it checks whether the jar was bundled inside
 * another mod and reads feature requests from loaded mods. It also routes server form output to
 * players as WirePayload packets and clears per-player state on logout. Payload handlers are
 * registered later, when the mod bus fires RegisterPayloadHandlersEvent, and each handler moves
 * its work to the main thread before touching game state.
 */
package dev.jalvatia.minuit.neoforge;

import dev.jalvatia.minuit.internal.Handshakes;
import dev.jalvatia.minuit.internal.formui.ClientForms;
import dev.jalvatia.minuit.internal.game.ServerForms;
import dev.jalvatia.minuit.port.mc.WirePayload;

import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Mod("minuit")
public final class MinuitNeoForge {
  private static final Logger LOG = LoggerFactory.getLogger("minuit");

  public MinuitNeoForge(final IEventBus modBus) {
    NeoForgeBundling.check();
    NeoForgeAsks.read();
    modBus.addListener(RegisterPayloadHandlersEvent.class, MinuitNeoForge::register);
    // SCREEN and HUD bytes use separate channels, so the client can send them on to
    // ClientForms.screen and ClientForms.hud respectively.
    ServerForms.sender((player, bytes) -> PacketDistributor.sendToPlayer(player, new WirePayload(WirePayload.SCREEN, bytes)));
    ServerForms.hudSender((player, bytes) -> PacketDistributor.sendToPlayer(player, new WirePayload(WirePayload.HUD, bytes)));
    // ServerForms is told only about server-side players, but the handshake record is dropped by
    // UUID for any entity that logs out.
    NeoForge.EVENT_BUS.addListener(PlayerEvent.PlayerLoggedOutEvent.class, quit -> {
      if (quit.getEntity() instanceof ServerPlayer server) {
        ServerForms.left(server);
      }
      Handshakes.left(quit.getEntity().getUUID());
    });
  }

  private static void register(final RegisterPayloadHandlersEvent event) {
    // Marking the version "1" registrar optional lets peers without these channels still connect.
    var registrar = event.registrar("1").optional();
    registrar.playBidirectional(WirePayload.HELLO, WirePayload.codec(WirePayload.HELLO), (msg, ctx) -> {
      // On the server the handshake bytes are recorded and forms are offered to the player; on the
      // client the server's HELLO is answered with this side's own hello.
      if (ctx.flow() == PacketFlow.SERVERBOUND) {
        ctx.enqueueWork(() -> {
          Handshakes.received(ctx.player().getUUID(), msg.bytes(), LOG::warn);
          ServerForms.hello((ServerPlayer) ctx.player());
        });
      } else {
        ctx.reply(new WirePayload(WirePayload.HELLO, Handshakes.clientHello()));
      }
    });
    registrar.playToClient(WirePayload.SCREEN, WirePayload.codec(WirePayload.SCREEN),
        (msg, ctx) -> ctx.enqueueWork(() -> ClientForms.screen(msg.bytes())));
    registrar.playToClient(WirePayload.HUD, WirePayload.codec(WirePayload.HUD),
        (msg, ctx) -> ctx.enqueueWork(() -> ClientForms.hud(msg.bytes())));
    registrar.playToServer(WirePayload.INPUT, WirePayload.codec(WirePayload.INPUT),
        (msg, ctx) -> ctx.enqueueWork(() -> ServerForms.input((ServerPlayer) ctx.player(), msg.bytes())));
  }
}
