/*
 * Runs once per frame to feed the HUD layout engine. It records the framebuffer size and the held
 * item, then, when the main layer is active and the game HUD is showing, fills one shared
 * VanillaHud with the state of the vanilla HUD and hands it to the layer to draw. All state is
 * static and carries over between frames: the VanillaHud, the reflected boss-event field and a
 * cache of effect counts. Idle or hidden frames clear the camera, so a layer never sees a stale
 * position.
 */
package dev.jalvatia.minuit.port.mc;

import dev.jalvatia.minuit.client.GuiDraw;
import dev.jalvatia.minuit.client.MinuitItems;
import dev.jalvatia.minuit.internal.HostState;
import dev.jalvatia.minuit.internal.port.CameraRoll;
import dev.jalvatia.minuit.widget.HeldItemCard;
import dev.jalvatia.minuit.widget.HudLayer;
import dev.jalvatia.minuit.widget.VanillaHud;

import java.lang.reflect.Field;
import java.util.Map;

import net.minecraft.client.AttackIndicatorStatus;
import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.BossHealthOverlay;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.ChatVisiblity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.DisplaySlot;

/**
 * The layout engine's per-frame input from the game: geometry, health,
 * status, scoreboard, tab — filled into one reused {@link VanillaHud}.
 */
public final class HudFeed {

  /**
   * Only static members; no instances are made.
   */
  private HudFeed() {}

  /**
   * One instance is reused every frame; fill overwrites its fields, and render either sets or
   * clears the camera.
   */
  private static final VanillaHud HUD = new VanillaHud();

  /**
   * The boss overlay's Map field, found by reflection; it stays null if no field is found or it
   * cannot be opened.
   */
  private static Field bossEvents;
  /**
   * Set before the search, so the search runs once even when it fails.
   */
  private static boolean bossLookedUp;

  // --- the effect-count window: counted on change + every Nth frame ---
  private static final int EFFECT_RECOUNT = 10;
  /**
   * -1 matches no real count, so the first active frame after an idle one always recounts.
   */
  private static int effectsSeen = -1;
  /**
   * Frames since the last recount, counted only on frames whose effect count did not change.
   */
  private static int effectAge;
  private static int goodEffects;
  private static int badEffects;

  /** The per-frame HUD pass. */
  public static void render(GuiGraphicsExtractor graphics, DeltaTracker delta) {
    Minecraft client = Minecraft.getInstance();
    // The window size is recorded before any early return, so host state follows the framebuffer
    // even on idle frames.
    HostState.framebuffer(
        client.getWindow().getWidth(), client.getWindow().getHeight());
    LocalPlayer player = client.player;
    if (player != null) {
      ItemStack held = player.getMainHandItem();
      // The held item is also reported every frame, with an empty hand passed as null.
      HeldItemCard.held(held.isEmpty() ? null : held, MinuitItems::view);
    }
    HudLayer layer = HudLayer.main();
    if (layer.idle()) {
      // Forgetting the seen count forces a fresh effect count once the layer wakes.
      effectsSeen = -1;
      HUD.camera.clear();
      return;
    }
    // The camera is also cleared when the F1 toggle hides the game's HUD.
    if (player == null || GameScreens.hudHidden()) {
      HUD.camera.clear();
      return;
    }
    fill(client, player, graphics.guiWidth(), graphics.guiHeight());
    if (layer.needsCamera()) {
      // Only a layer that asks for the camera reads it.
      Camera camera = GameScreens.camera();
      Vec3 eye = camera.position();
      // Eye position, yaw, pitch and field of view at the frame's partial tick, with roll taken
      // from CameraRoll.
      HUD.camera.set(
              eye.x,
              eye.y,
              eye.z,
              camera.yRot(),
              camera.xRot(),
              GameAccess.fov(camera, delta.getGameTimeDeltaPartialTick(false)))
          .roll(CameraRoll.degrees());
    } else {
      HUD.camera.clear();
    }
    layer.render(new GuiDraw(graphics), HUD, delta.getGameTimeDeltaPartialTick(false));
  }

  private static void fill(Minecraft client, LocalPlayer player, int width, int height) {
    Options options = client.options;
    VanillaHud hud = HUD;

    hud.guiWidth(width);
    hud.guiHeight(height);

    // Always false here, since hidden frames have already returned in render.
    hud.hidden(false);

    // Status bars show only in modes where the player can be hurt.
    boolean survival = client.gameMode != null && client.gameMode.canHurtPlayer();
    hud.statusBars(survival);
    hud.healthRows(VanillaHud.healthRows(player.getMaxHealth(), player.getAbsorptionAmount()));
    hud.armour(player.getArmorValue() > 0);
    // The air bar also stays while air refills after the eyes leave water.
    hud.air(player.isEyeInFluid(FluidTags.WATER) || player.getAirSupply() < player.getMaxAirSupply());

    hud.mountRows(mountRows(player.getVehicle()));
    hud.contextualBar(
        (client.gameMode != null && client.gameMode.hasExperience()) || player.jumpableVehicle() != null);
    boolean rightHanded = player.getMainArm() == HumanoidArm.RIGHT;
    // 0 with an empty off hand, otherwise -1 for a right-handed player and 1 for a left-handed
    // one; the hotbar attack indicator uses the opposite signs.
    hud.offhand(player.getOffhandItem().isEmpty() ? 0 : rightHanded ? -1 : 1);
    hud.attackIndicator(options.attackIndicator().get() == AttackIndicatorStatus.HOTBAR
            ? (rightHanded ? 1 : -1)
            : 0);
    hud.bossBars(bossBars(GameScreens.bossOverlay()));

    int effects = player.getActiveEffects().size();
    // Recounted when the count changes or every 10th frame, which catches effects that swap or
    // change icons while the count holds; with a steady count of 3, the recount comes on the tenth
    // unchanged frame.
    if (effects != effectsSeen || ++effectAge >= EFFECT_RECOUNT) {
      effectsSeen = effects;
      effectAge = 0;
      int good = 0, bad = 0;
      // Only effects that show an icon are counted.
      for (MobEffectInstance effect : player.getActiveEffects()) {
        if (!effect.showIcon()) continue;
        if (effect.getEffect().value().isBeneficial()) good++;
        else bad++;
      }
      goodEffects = good;
      badEffects = bad;
    }
    hud.goodEffects(goodEffects);
    hud.badEffects(badEffects);

    // The game's chat box size: width/height sliders × the chat scale.
    hud.chat(options.chatVisibility().get() != ChatVisiblity.HIDDEN);
    double chatScale = options.chatScale().get();
    // Rounded up after scaling: a chat 320 pixels wide at scale 0.75 gives 240.
    hud.chatWidth((int) Math.ceil(ChatComponent.getWidth(options.chatWidth().get()) * chatScale));
    hud.chatHeight((int) Math.ceil(ChatComponent.getHeight(options.chatHeightUnfocused().get()) * chatScale));
    hud.chatBottom(40);
    hud.subtitles(options.showSubtitles().get());
    hud.sidebar(client.level != null && client.level.getScoreboard().getDisplayObjective(DisplaySlot.SIDEBAR) != null);
    hud.playerList(GamePlayers.listShown(client));
    hud.crosshair(options.getCameraType().isFirstPerson());
  }

  /** The game's own mount conversion: hearts → rows, shown only when it shows them. */
  private static int mountRows(Entity vehicle) {
    if (!(vehicle instanceof LivingEntity living)
        || !living.showVehicleHealth()) return 0;
    // Rounded to whole health, halved and capped at 30 hearts; a max health of 53 gives 26 hearts,
    // and (26 + 9) / 10 gives 3 rows.
    int hearts = Math.min(30, (int) (living.getMaxHealth() + 0.5F) / 2);
    return (hearts + 9) / 10; // ten hearts per row
  }

  /** Boss bars via the overlay's one map: found once by type. */
  private static int bossBars(BossHealthOverlay overlay) {
    if (!bossLookedUp) {
      bossLookedUp = true;
      // The first declared field whose type is a Map is the one taken.
      for (Field f : BossHealthOverlay.class.getDeclaredFields()) {
        if (Map.class.isAssignableFrom(f.getType())) {
          try {
            f.setAccessible(true);
            bossEvents = f;
            break;
          } catch (RuntimeException e) {
            break;
          }
        }
      }
    }
    if (bossEvents == null) return 0;
    try {
      // The number of boss events in the overlay's map.
      return ((Map<?, ?>) bossEvents.get(overlay)).size();
    } catch (IllegalAccessException e) {
      return 0;
    }
  }
}
