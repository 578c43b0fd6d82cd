/*
 * Registers one game-bus listener. At each custom-geometry submit it passes BubbleLayer.surfaces
 * the event's pose stack, submit node collector and camera render state.
 */
package dev.jalvatia.minuit.neoforge;

import dev.jalvatia.minuit.port.mc.BubbleLayer;

import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;
import net.neoforged.neoforge.common.NeoForge;

/// Reports chat bubbles as submit-stage 3D geometry.
final class NeoForgeSurfaces {
  private NeoForgeSurfaces() {}

  static void listen() {
    NeoForge.EVENT_BUS.addListener(SubmitCustomGeometryEvent.class, event ->
        BubbleLayer.surfaces(event.getPoseStack(), event.getSubmitNodeCollector(),
            event.getLevelRenderState().cameraRenderState));
  }
}
