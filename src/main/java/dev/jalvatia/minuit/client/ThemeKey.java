package dev.jalvatia.minuit.client;

import com.mojang.blaze3d.platform.InputConstants;

import dev.jalvatia.minuit.internal.ContainerLogic;
import dev.jalvatia.minuit.port.mc.GameScreens;
import dev.jalvatia.minuit.widget.ColorInspect;
import dev.jalvatia.minuit.widget.FootprintGridComponent;

import java.util.Arrays;
import java.util.List;

import net.minecraft.client.KeyMapping;

/**
 * The themes key, and opening the theme screen.
 */
public final class ThemeKey {
  /**
   * An unknown key code leaves this unbound until the player binds it.
   */
  public static final KeyMapping KEY = ThemeKeyMapping.create("key.minuit.themes",
    InputConstants.UNKNOWN.getValue());

  /** Turns the footprint grid. R, by the game's own key name (its key codes are not GLFW's). */
  public static final KeyMapping TURN = ThemeKeyMapping.create("key.minuit.turn",
    InputConstants.getKey("key.keyboard.r").getValue());

  /** Opens the HUD editor when no screen is open. */
  public static final KeyMapping EDIT_HUD = ThemeKeyMapping.create("key.minuit.edit_hud",
    InputConstants.UNKNOWN.getValue());

  /** Inspects the colour of a control. */
  public static final KeyMapping INSPECT = ThemeKeyMapping.create("key.minuit.inspect",
    InputConstants.UNKNOWN.getValue());

  /** All of this class's keys. */
  public static final List<KeyMapping> KEYS =
    Arrays.asList(KEY, TURN, EDIT_HUD, INSPECT);

  static {
    // The first use of this class hands the widgets these callbacks, so they always test against
    // these mappings.
    FootprintGridComponent.turnKey(code -> MinuitKeys.matches(TURN, code));
    ColorInspect.inspectKey(code -> MinuitKeys.matches(INSPECT, code));
    ColorInspect.keyNames(code -> GameScreens.keyboard().getOrCreate(code).getDisplayName().getString());
    ContainerLogic.buttons(MinuitMenuScreens::button);
  }

  private ThemeKey() {
  }

  /** On the client tick; opens the theme screen, or the HUD editor, on press. */
  public static void tick() {
    // Each loop drains every click queued since the last tick. Presses made while a screen is open
    // are consumed and dropped, never replayed later.
    while (KEY.consumeClick()) {
      // The key never replaces a screen that is already open.
      if (GameScreens.current() == null) {
        MinuitScreen.show(new ThemeScreen(null, "minuit"));
      }
    }
    while (EDIT_HUD.consumeClick()) {
      if (GameScreens.current() == null) {
        MinuitScreen.show(new HudEditScreen(null));
      }
    }
  }
}
