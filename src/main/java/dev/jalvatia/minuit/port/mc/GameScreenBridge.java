package dev.jalvatia.minuit.port.mc;

import dev.jalvatia.minuit.client.HudEditScreen;
import dev.jalvatia.minuit.client.ThemeScreen;
import dev.jalvatia.minuit.internal.port.KeyStroke;
import dev.jalvatia.minuit.internal.port.ScreenBridge;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;

/**
 * The engine's host access as plain calls and ids — the game's types are
 * only ever the opaque {@code Object} inputs. It delegates to the game-type
 * surfaces ({@link GameScreens}, {@link GameInput}), so each method is one call.
 */
final class GameScreenBridge implements ScreenBridge {

  @Override
  public void openThemePage(Object parent, String themeId) {
    // The parent must be a game Screen; any other object fails the cast.
    GameScreens.show(new ThemeScreen((Screen) parent, themeId));
  }

  @Override
  public void openHudEditor(String modId) {
    // The editor returns to whatever screen is open now, which is null while playing.
    GameScreens.show(new HudEditScreen(modId).parent(GameScreens.current()));
  }

  @Override
  public void onGameThread(Runnable task) {
    // Hands the task to the game's thread queue.
    Minecraft.getInstance().execute(task);
  }

  @Override
  public void close() {
    // A null screen closes the open one and returns to play.
    GameScreens.show(null);
  }

  @Override
  public boolean singleplayer() {
    return Minecraft.getInstance().hasSingleplayerServer();
  }

  @Override
  public int guiWidth() {
    return Minecraft.getInstance().getWindow().getGuiScaledWidth();
  }

  @Override
  public int guiHeight() {
    return Minecraft.getInstance().getWindow().getGuiScaledHeight();
  }

  @Override
  public boolean hudHidden() {
    return GameScreens.hudHidden();
  }

  @Override
  public KeyStroke stroke(Object gameKeyEvent) {
    // The argument must be the game's KeyEvent, or the cast fails.
    return GameInput.stroke((KeyEvent) gameKeyEvent);
  }
}
