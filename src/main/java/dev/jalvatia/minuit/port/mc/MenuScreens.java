package dev.jalvatia.minuit.port.mc;

import dev.jalvatia.minuit.Box;
import dev.jalvatia.minuit.client.MinuitContainerScreen;
import dev.jalvatia.minuit.client.MinuitScreen;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;

/** Menu-class screens: their kind, and the geometry of their visible widgets. */
public final class MenuScreens {

  private MenuScreens() {}

  /**
   * The menu-class kind of a screen, or null when it is already ours, a
   * container screen, or any other screen while in a world.
   */
  public static String kind(Object screen) {
    // Title and pause are matched first, so pause is classified even while in a world.
    if (screen instanceof TitleScreen) return "title";
    if (screen instanceof PauseScreen) return "pause";
    // Our own screens and container screens are never menu-class. Neither is any other screen
    // while a world is loaded.
    if (screen instanceof MinuitScreen
        || screen instanceof MinuitContainerScreen
        || screen instanceof AbstractContainerScreen
        || Minecraft.getInstance().level != null) return null;
    // Any other screen outside a world, such as one opened from the title screen.
    return "menus";
  }

  /** The screen's visible widgets as boxes, fresh each call. */
  public static List<Box> widgets(Screen screen) {
    List<Box> out = new ArrayList<>();
    // Ids follow the order of children among the visible widgets. Hiding one widget renumbers
    // every later one.
    for (GuiEventListener child : screen.children()) {
      // Children that are not AbstractWidgets, and hidden widgets, are skipped.
      if (child instanceof AbstractWidget widget
          && widget.visible) {
        out.add(new Box(
            "button." + out.size(),
            widget.getX(),
            widget.getY(),
            widget.getWidth(),
            widget.getHeight()));
      }
    }
    return out;
  }
}
