package dev.jalvatia.minuit.internal;

import dev.jalvatia.minuit.Box;
import dev.jalvatia.minuit.Glide;
import dev.jalvatia.minuit.KeyPress;
import dev.jalvatia.minuit.Slide;
import dev.jalvatia.minuit.draw.Draw;
import dev.jalvatia.minuit.draw.ItemView;
import dev.jalvatia.minuit.internal.port.KeyStroke;
import dev.jalvatia.minuit.internal.port.Platform;
import dev.jalvatia.minuit.theme.ScreenBackground;
import dev.jalvatia.minuit.widget.FullScreen;
import dev.jalvatia.minuit.widget.FullScreenPanel;
import dev.jalvatia.minuit.widget.ItemDropTarget;
import dev.jalvatia.minuit.widget.ItemSource;
import dev.jalvatia.minuit.widget.PanelComponent;
import dev.jalvatia.minuit.widget.ScreenAreas;
import dev.jalvatia.minuit.widget.SettingsPanel;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * Loader-free screen logic: opening slide, overlay-close-else-parent, the current
 * panel's drawing, input routing and the backdrop painted behind it.
 */
public final class ScreenLogic {

  private final HostCore host;
  private Glide slide;
  private boolean slideDrawn;
  private double mouseX = -1, mouseY = -1;

  /**
   * The factor the settings are drawn at. Drawing and input are scaled by the
   * same amount, so a click still lands where the eye says it should.
   */
  private float scale = 1f;

  /** Draws the world's captions; run between the panel's base and its overlay. */
  private Runnable subtitles;
  private boolean subtitlesDue;

  /** Top and bottom of the veil drawn over the world while the settings peek. */
  public static final int GAME_DIM_TOP = 0xC0101010;
  public static final int GAME_DIM_BOTTOM = 0xD0101010;

  /** The tiled menu texture drawn over the world while the settings peek. */
  public static final String GAME_MENU_TILE = "minecraft:textures/gui/inworld_menu_background.png";

  // Pixel size of one tile of that texture.
  private static final int GAME_MENU_TILE_SIZE = 32;

  /** The screen to return to on Esc, or null. */
  public Object parent;

  public ScreenLogic(HostCore host) { this.host = host; }

  /** Starts the opening slide from {@code from}. */
  public void slideFrom(Slide from) {
    slide = new Glide(from, 170);
    slide.replay();
    // toPanel ignores the slide offset until a frame has been drawn with it, so input follows what
    // is on screen.
    slideDrawn = false;
  }

  /**
   * Sets the factor: the UI scale step for the game's GUI scale when
   * {@code follows}, otherwise 1.
   */
  public void scale(boolean follows, int gameGuiScale, int screenWidth, int screenHeight) {
    scale = follows
      ? UiScale.factor(gameGuiScale, HostState.uiScaleSteps(), screenWidth, screenHeight)
      : 1f;
  }

  /** The factor in effect. */
  public float scale() { return scale; }

  /** A pixel count expressed in the scaled space the settings are laid out in. */
  public int logical(int size) { return (int) (size / scale); }

  /**
   * Draw the settings together with whatever is behind them, at the strength the
   * current screen wants. A full-screen panel lays its own dim first and picks the
   * background it draws over.
   */
  public void draw(Draw d, PanelComponent current, int mouseX, int mouseY,
                   ScreenBackground behind, int screenWidth, int screenHeight) {
    // Captions run only for a full-screen panel with a backdrop, once per frame, between the
    // panel's base and its overlay.
    subtitlesDue = subtitles != null && current != null
      && behind != null && current.fullScreen();
    if (current != null && behind != null) {
      // The backdrop fades out as the panel peeks.
      float kept = 1f - current.peekShown();
      if (current.fullScreen()) {
        FullScreen.Look own = look(current);
        FullScreen.Look.Resolved look = own.resolve();
        // Alpha of the black fill; for example, a dim of 50 with kept at 1 gives round(127.5) =
        // 128.
        int dim = Math.round(255 * kept * look.dim() / 100f);
        if (dim > 0) d.fill(0, 0, screenWidth, screenHeight, dim << 24);
        // A full-screen panel's own background replaces the one passed in.
        behind = own.backgroundOf(look.background());
      }
      // "none" paints nothing, and neither does a fully peeking panel (kept is 0).
      if (!behind.id().equals("none") && kept > 0f) {
        d.pushAlpha(kept);
        behind.paint(d, current.theme().palette(), screenWidth, screenHeight);
        d.popAlpha();
      }
    }
    draw(d, current, mouseX, mouseY);
  }

  /** Sets what draws the world's captions. */
  public void subtitles(Runnable draw) { subtitles = draw; }

  /** The full-screen look of the current panel, or {@code Look.NONE}. */
  static FullScreen.Look look(PanelComponent current) {
    if (current instanceof FullScreenPanel panel) return panel.look();
    if (current instanceof SettingsPanel panel && panel.fullScreen()) return panel.look();
    return FullScreen.Look.NONE;
  }

  /** Whether the current panel covers the whole screen and draws its own backdrop. */
  public static boolean ownsBackdrop(PanelComponent current) {
    return current != null && current.fullScreen();
  }

  /**
   * Lays down what is behind the settings: the game's own backdrop when the panel
   * is not peeking, otherwise a veil faded by how far it peeks.
   */
  public static void gameBackdrop(Draw d, PanelComponent current, boolean inWorld,
                                  Runnable game, int screenWidth, int screenHeight) {
    // Peeking counts only in a world; elsewhere the game's backdrop is always drawn.
    float peek = current == null || !inWorld ? 0f : current.peekShown();
    if (peek <= 0f) {
      game.run();
    } else if (peek < 1f) {
      d.pushAlpha(1f - peek);
      d.gradient(0, 0, screenWidth, screenHeight,
        GAME_DIM_TOP, GAME_DIM_TOP, GAME_DIM_BOTTOM, GAME_DIM_BOTTOM);
      d.popAlpha();
    }
  }

  /**
   * As {@link #gameBackdrop}, but fading the menu texture instead of the veil,
   * and running {@code afterGame} whenever the panel peeks.
   */
  public static void gameMenuBackdrop(Draw d, PanelComponent current, boolean inWorld,
                                      Runnable game, Runnable afterGame, int screenWidth, int screenHeight) {
    float peek = current == null || !inWorld ? 0f : current.peekShown();
    if (peek <= 0f) {
      game.run();
    } else {
      // The texture fades out entirely at full peek, but afterGame still runs.
      if (peek < 1f) d.blit(GAME_MENU_TILE, 0, 0, 0, 0, screenWidth, screenHeight,
              GAME_MENU_TILE_SIZE, GAME_MENU_TILE_SIZE, 1f - peek);
      afterGame.run();
    }
  }

  /**
   * Whether drawing the settings should still blur what is behind them.
   */
  public static boolean keepsBlur(PanelComponent current) {
    // No blur while the panel peeks at the world.
    if (current != null && current.peekShown() > 0f) return false;
    FullScreen.Look.Resolved look = look(current).resolve();
    // Blur is kept only when the look asks for it and the face can be seen through or only the
    // bars are drawn.
    return look.blur() && (look.faceOpacity() < 100 || look.barsOnly());
  }

  /** Draw back-to-front. */
  public void draw(Draw d, PanelComponent current, int mouseX, int mouseY) {
    if (current == null) return;
    if (DrawStats.ENABLED) {
      long began = DrawStats.begin(d);
      drawPanel(d, current, mouseX, mouseY);
      DrawStats.end(d, began);
    } else {
      drawPanel(d, current, mouseX, mouseY);
    }
  }

  private void drawPanel(Draw d, PanelComponent current, int mouseX, int mouseY) {
    boolean scaled = scale != 1f;
    if (scaled) {
      // Draw in the scaled space and bring the mouse into the same integer grid.
      d.push(0, 0, scale);
      // Floor, not a cast, so negatives round down; for example, -1 at 1.5 gives -1, not 0.
      mouseX = (int) Math.floor(mouseX / scale);
      mouseY = (int) Math.floor(mouseY / scale);
    }
    drawLanded(d, current, mouseX, mouseY);
    if (scaled) d.pop();
  }

  private void drawLanded(Draw d, PanelComponent current, int mouseX, int mouseY) {
    int[] off = slideOffset(current);
    boolean moved = off[0] != 0 || off[1] != 0;
    if (moved) {
      d.push(off[0], off[1], 1f);
      mouseX -= off[0]; mouseY -= off[1];
    }
    // Stored in the panel's frame (scaled and unslid) for itemUnderMouse.
    this.mouseX = mouseX; this.mouseY = mouseY;

    // The tab slides with the panel; one in the header is drawn above it.
    boolean inHeader = ThemeTab.inHeader(current.bounds());
    if (!inHeader) host.drawTab(d, current.theme(), current.bounds(), mouseX, mouseY);
    current.drawBase(d, mouseX, mouseY, host.frame());
    if (subtitlesDue) {
      subtitlesDue = false;
      subtitles.run();
    }
    current.drawOverlay(d, mouseX, mouseY, host.frame());
    if (inHeader) host.drawTab(d, current.theme(), current.bounds(), mouseX, mouseY);
    // Tooltips and the tab tip are skipped while the panel is still sliding.
    if (moved) d.pop();
    else {
      current.drawTooltip(d, mouseX, mouseY);
      host.drawTabTip(d, current.theme(), current.bounds(), mouseX, mouseY);
    }
  }

  private int[] slideOffset(PanelComponent current) {
    if (slide == null) return new int[]{0, 0};
    slideDrawn = true;
    int[] off = offset(slide, current);
    // The last frame still uses the final offset; only later frames drop it.
    if (!slide.moving()) slide = null;
    return off;
  }

  /**
   * Brings a screen point into the panel's frame: undoes the scale and, while the
   * opening slide is drawn, its offset.
   */
  public double[] toPanel(PanelComponent current, double mx, double my) {
    // Unscale first, because the slide offset is measured in the panel's scaled space.
    mx /= scale; my /= scale;
    if (slide == null || !slideDrawn || current == null) return new double[]{mx, my};
    int[] off = offset(slide, current);
    return new double[]{mx - off[0], my - off[1]};
  }

  private static int[] offset(Glide glide, PanelComponent current) {
    Box b = current.bounds();
    // The slide travels at most a quarter of the panel's width and height.
    return new int[]{Math.round(glide.offsetX(b.w() / 4f)),
                     Math.round(glide.offsetY(b.h() / 4f))};
  }

  public ItemView itemUnderMouse(PanelComponent current) {
    return current == null ? null : ItemSource.under(current, mouseX, mouseY);
  }

  /**
   * Areas the panel draws in outside its own bounds, in screen coordinates.
   */
  public List<Box> extraAreas(PanelComponent current) {
    if (current == null) return List.of();
    List<Box> areas = ScreenAreas.outside(current, null);
    if (scale == 1f) return areas;
    // The areas are in the panel's scaled space; bring them into the screen's.
    List<Box> out = new ArrayList<>(areas.size());
    for (Box b : areas) out.add(toScreen(b));
    return out;
  }

  /** Where each item target is caught, in the frame the screen sees the mouse in. */
  public List<ItemDropTarget.Drop> dropTargets(PanelComponent current) {
    if (current == null) return List.of();
    List<ItemDropTarget.Drop> drops = ItemDropTarget.all(current);
    if (scale == 1f) return drops;
    // Test screen points against the panel's coordinates by scaling them back.
    float s = scale;
    List<ItemDropTarget.Drop> out =
        new ArrayList<>(drops.size());
    for (ItemDropTarget.Drop drop : drops)
      out.add(new ItemDropTarget.Drop(
          toScreen(drop.area()),
          (x, y) -> drop.contains((int) Math.floor(x / s), (int) Math.floor(y / s)),
          drop::fits, drop::acceptDrop));
    return out;
  }

  private Box toScreen(Box b) {
    // For example, x=3 and w=5 at a scale of 1.5 give x=4 and right=ceil(12)=12, so the width is
    // 8.
    int x = (int) Math.floor(b.x() * scale), y = (int) Math.floor(b.y() * scale);
    // Grow to cover what it was: rounding both in could lose the pixel it needed.
    int right = (int) Math.ceil((b.x() + b.w()) * scale);
    int bottom = (int) Math.ceil((b.y() + b.h()) * scale);
    return new Box(b.name(), x, y, right - x, bottom - y);
  }

  public void tick(PanelComponent current) {
    if (current != null) current.tickAll();
  }

  /** A capturing panel first, then the panel, then its tab. */
  public boolean mouseClicked(PanelComponent current, double mx, double my, int gameButton) {
    // A panel recording an input takes the mouse button as a key press.
    if (current != null && current.capturing()) {
      // If the capturing panel declines the raw key, the click goes on as a normal one.
      if (current.rawKey(KeyPress.mouse(gameButton))) return true;
    }
    int button = KeyRouter.button(gameButton, Platform.keyCodes());
    // Buttons KeyRouter does not map are left unhandled.
    if (button < 0) return false;
    double[] at = toPanel(current, mx, my);
    if (current != null && current.mouseClicked(at[0], at[1], button)) return true;
    // The tab sees the click only if the panel did not take it.
    return current != null && host.clickTab(current.theme(), current.bounds(), at[0], at[1]);
  }

  public void mouseReleased(PanelComponent current, double mx, double my, int gameButton) {
    int button = KeyRouter.button(gameButton, Platform.keyCodes());
    if (current == null || button < 0) return;
    double[] at = toPanel(current, mx, my);
    current.mouseReleased(at[0], at[1], button);
  }

  public boolean mouseDragged(PanelComponent current, double mx, double my, int gameButton,
                              double dx, double dy) {
    int button = KeyRouter.button(gameButton, Platform.keyCodes());
    double[] at = toPanel(current, mx, my);
    // A delta is the mouse's movement in screen pixels, so it is scaled too.
    return current != null && button >= 0 && current.mouseDragged(at[0], at[1], button,
        dx / scale, dy / scale);
  }

  public boolean mouseScrolled(PanelComponent current, double mx, double my, double scrollY) {
    double[] at = toPanel(current, mx, my);
    return current != null && current.mouseScrolled(at[0], at[1], scrollY);
  }

  public boolean keyPressed(PanelComponent current, KeyStroke stroke) {
    return current != null && host.keyPressed(current, stroke);
  }
  public boolean keyReleased(PanelComponent current, KeyStroke stroke) {
    return current != null && host.keyReleased(current, stroke);
  }

  public boolean closeOverlay(PanelComponent current) {
    return current != null && current.closeOverlay();
  }

  /**
   * Esc: drop an overlay, else show the parent.
   *
   * @param show routes to the parent when there is no overlay to drop
   * @return whether an overlay was dropped or the parent shown
   */
  public boolean closeOrReturn(PanelComponent current, Consumer<Object> show) {
    if (closeOverlay(current)) return true;
    // With no parent, Esc is not handled here.
    if (parent == null) return false;
    show.accept(parent);
    return true;
  }

  public boolean charTyped(PanelComponent current, int codepoint) {
    return current != null && current.charTyped(codepoint);
  }

  /** Tells the panel it is closing, unless the host is away. */
  public void removed(PanelComponent current) {
    // closingAll is skipped while host.away() is true.
    if (current != null && !host.away()) current.closingAll();
  }
}
