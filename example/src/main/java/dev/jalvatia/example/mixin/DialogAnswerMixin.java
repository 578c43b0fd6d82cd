/*
 * Runs at the start of the server's handling of every custom click action packet. It hands the
 * sending player, the action id and the payload to ExampleMod.clicked. Nothing is cancelled, so
 * the game's own handling still follows.
 */
package dev.jalvatia.example.mixin;

import dev.jalvatia.example.ExampleMod;

import net.minecraft.network.protocol.common.ServerboundCustomClickActionPacket;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** The game leaves a player's custom click actions to mods: the example takes the dialogs' answers. */
@Mixin(ServerGamePacketListenerImpl.class)
abstract class DialogAnswerMixin {
    @Inject(method = "handleCustomClickAction", at = @At("HEAD"))
    private void minuit_example$answer(ServerboundCustomClickActionPacket packet, CallbackInfo ci) {
        // The cast through Object reaches getPlayer on the listener.
        ExampleMod.clicked(((ServerGamePacketListenerImpl) (Object) this).getPlayer(), packet.id(), packet.payload());
    }
}
