package dev.jalvatia.minuit.port.mc;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.advancements.AdvancementType;
import net.minecraft.advancements.DisplayInfo;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.BossHealthOverlay;
import net.minecraft.client.gui.components.toasts.ToastManager;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntitySpawnRequest;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * The single crossing into the game's screen and toast APIs.
 */
public final class GameScreens {

  /**
   * Static access only.
   */
  private GameScreens() {}

  /** The open screen, or null while playing. */
  public static Screen current() {
    // Read through the gui each call, so it always reflects the screen open at that moment.
    return Minecraft.getInstance().gui.screen();
  }

  /** The game's toast stack. */
  public static ToastManager toasts() {
    return Minecraft.getInstance().gui.toastManager();
  }

  /** The game's keyboard input type. */
  public static InputConstants.Type keyboard() {
    return InputConstants.Type.KEYBOARD;
  }

  /** Whether the game's own HUD is hidden (F1). */
  public static boolean hudHidden() {
    return Minecraft.getInstance().gui.hud.isHidden();
  }

  /** Open a screen, or pass null to return to play. */
  public static void show(Screen screen) {
    Minecraft.getInstance().gui.setScreen(screen);
  }

  /** The game's boss bar overlay. */
  public static BossHealthOverlay bossOverlay() {
    return Minecraft.getInstance().gui.hud.getBossOverlay();
  }

  /** Extract the subtitles the HUD deferred. */
  public static void extractDeferredSubtitles() {
    Minecraft.getInstance().gui.hud.extractDeferredSubtitles();
  }

  /** The live camera, for projecting world points onto the screen. */
  public static Camera camera() {
    // The camera is live, so the position it gives is read at call time.
    return Minecraft.getInstance().gameRenderer.mainCamera();
  }

  /** The game's own advancement cards: the title, and the frame type. */
  public static Component advancementTitle(DisplayInfo display) {
    return display.title();
  }

  /**
   * The frame type that decides which card style the advancement uses.
   */
  public static AdvancementType advancementType(
      DisplayInfo display) {
    return display.type();
  }

  /**
   * An entity for a preview: created and NOT added to any level.
   */
  public static Entity previewEntity(
      EntityType<?> type, Level level) {
    // The caller owns the result. Because it never joins the level, the level neither ticks it nor
    // removes it.
    return type.create(
        level,
        new EntitySpawnRequest(
            EntitySpawnReason.LOAD,
            true));
  }
}
