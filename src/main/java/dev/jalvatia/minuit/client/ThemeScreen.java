/*
 * Builds the theme picker page for one mod's theme, or, through the private constructor, for a
 * single game area. build runs again on every rebuild. Most of its callbacks store the new value
 * in MinuitClient and then call rebuildPanel, so the page redraws from fresh values, while the
 * SettingsModel field keeps the page state across rebuilds. An area page holds only the picker. A
 * mod page adds settings rows, and minuit's own page also adds area rows, whole-game settings, the
 * mods list, player colours and help. Leaving refreshes WholeGame before another screen is shown.
 */
package dev.jalvatia.minuit.client;

import dev.jalvatia.minuit.internal.BedrockHotbar;
import dev.jalvatia.minuit.internal.ChatBubbles;
import dev.jalvatia.minuit.internal.ContainerTab;
import dev.jalvatia.minuit.internal.GameArea;
import dev.jalvatia.minuit.internal.GameToasts;
import dev.jalvatia.minuit.internal.ItemTips;
import dev.jalvatia.minuit.internal.ServerPlayerList;
import dev.jalvatia.minuit.internal.WholeGame;
import dev.jalvatia.minuit.theme.Theme;
import dev.jalvatia.minuit.theme.Themes;
import dev.jalvatia.minuit.widget.HelpPage;
import dev.jalvatia.minuit.widget.PanelComponent;
import dev.jalvatia.minuit.widget.SettingsModel;
import dev.jalvatia.minuit.widget.ThemePickerPanel;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;

import org.jetbrains.annotations.Nullable;

/**
 * The theme screen for one mod's theme, or for one game area's theme.
 */
public final class ThemeScreen extends MinuitScreen {
  /**
   * Where onClose returns to. When null, onClose shows no screen and the mod page gets no back
   * callback.
   */
  @Nullable
  private final Screen parent;

  /**
   * Whose theme is picked. The value "minuit" turns on the extra rows.
   */
  private final String ownThemeId;

  /** What this page is changing, or null for the whole page. */
  @Nullable
  private final GameArea area;

  /** The page's settings state, kept across rebuilds. */
  private final SettingsModel model = new SettingsModel();

  /**
   * Always builds a mod page. Area pages are made only from area().
   */
  public ThemeScreen(@Nullable final Screen parent, final String ownThemeId) {
    this(parent, ownThemeId, null);
  }

  private ThemeScreen(@Nullable final Screen parent, final String ownThemeId,
                      @Nullable final GameArea area) {
    super("minuit.picker.title");
    this.parent = parent;
    this.ownThemeId = ownThemeId;
    this.area = area;
  }

  @Override
  protected boolean showsThemeTab() {
    // This page IS the theme screen; the tab would be a self-link.
    return false;
  }

  @Override
  protected PanelComponent build(final int screenWidth, final int screenHeight) {
    final Theme own = Themes.registered(ownThemeId);
    if (area != null) {
      final GameArea a = area;
      // The area's own pick wins when it holds a choice. Otherwise the mod's choice is shown.
      final GameArea.Pick now = MinuitClient.areaPick(a);
      final ThemePickerPanel page = new ThemePickerPanel(
        words(),
        ThemePickerPanel.left(screenWidth), ThemePickerPanel.top(screenHeight),
        own, now != null && now.choice() != null ? now.choice() : MinuitClient.themeChoices().forMod(own.id()),
        picked -> {
          // The pick is stored for the area only, then the panel is rebuilt so the picker shows
          // it.
          MinuitClient.areaPick(a, GameArea.Pick.of(picked));
          rebuildPanel();
        },
        null, this::closeAll, this::onClose, null, model);
      page.footer(page.areaName(a));
      return page;
    }
    // Whole-game rows need both platform support and minuit's own page.
    final boolean wholeGame = WholeGame.supported()
        && "minuit".equals(ownThemeId);
    final ThemePickerPanel page = new ThemePickerPanel(
      words(),
      ThemePickerPanel.left(screenWidth), ThemePickerPanel.top(screenHeight),
      own, MinuitClient.themeChoices().forMod(own.id()),
      picked -> {
        MinuitClient.themeChoice(own.id(), picked);
        rebuildPanel();
      },
      // Only minuit's own page can apply a theme everywhere.
      !"minuit".equals(ownThemeId) ? null : picked -> {
        MinuitClient.applyEverywhere(picked);
        rebuildPanel();
      },
      this::closeAll,
      parent == null ? null : this::onClose,
      () -> show(new DemoScreen(this, ownThemeId)),
      model);
    final boolean minuitPage = "minuit".equals(ownThemeId);

    // Each settings row takes the current value, the inherited value, where that value comes from,
    // and a setter.
    page.itemTips(MinuitClient.itemTips(), MinuitClient.inherited(ItemTips.KEY),
      MinuitClient.sourceOf(ItemTips.KEY), MinuitClient::itemTips);
    if (minuitPage) {
      area(page, GameArea.TOOLTIPS);
    }
    if (GameToasts.served()) {
      page.gameToasts(MinuitClient.gameToasts(), MinuitClient.inherited(GameToasts.KEY),
        MinuitClient.sourceOf(GameToasts.KEY), MinuitClient::gameToasts);
      if (minuitPage) {
        area(page, GameArea.TOASTS);
      }
    }
    page.toastLeave(MinuitClient.toastLeave(), MinuitClient::toastLeave);
    page.chatBubbles(MinuitClient.chatBubbles(),
      MinuitClient.inherited(ChatBubbles.KEY), MinuitClient.sourceOf(ChatBubbles.KEY),
      MinuitClient::chatBubbles);
    page.chatBubbleMax(MinuitClient.chatBubbleMax(), 1, 5, 3, MinuitClient::chatBubbleMax);
    page.peekOnDrag(MinuitClient.peekOnDrag(), MinuitClient::peekOnDrag);
    if (wholeGame) {
      page.wholeGame(MinuitClient.wholeGame(), MinuitClient.inherited(WholeGame.KEY),
        MinuitClient.sourceOf(WholeGame.KEY), MinuitClient::wholeGame);
      // Each whole-game area gets its own row, beside the whole-game switch.
      for (final GameArea a : GameArea.values()) {
        // Only areas flagged as whole-game get a row here.
        if (a.wholeGame()) {
          area(page, a);
        }
      }
      // Shown only with the whole-game settings.
      if (BedrockHotbar.served()) {
        page.bedrockHotbar(MinuitClient.bedrockHotbar(),
          MinuitClient.inherited(BedrockHotbar.KEY), MinuitClient.sourceOf(BedrockHotbar.KEY),
          MinuitClient::bedrockHotbar);
      }
    }
    // The tab row works on the shown flag alone, both for the current and the inherited setting.
    page.themeTab(MinuitClient.containerTab().shown(),
      MinuitClient.inherited(ContainerTab.KEY).shown(),
      MinuitClient.sourceOf(ContainerTab.KEY), MinuitClient::themeTab);
    page.playerList(MinuitClient.playerList(), MinuitClient.inherited(ServerPlayerList.KEY),
      MinuitClient.sourceOf(ServerPlayerList.KEY), MinuitClient::playerList);

    page.background(MinuitClient.background().id(), MinuitClient::background);
    page.faceOpacity(MinuitClient.faceOpacity(), 0, 100, 80,
      MinuitClient::faceOpacity);
    page.fullScreenBlur(MinuitClient.fullScreenBlur(), MinuitClient::fullScreenBlur);
    page.fullScreenDim(MinuitClient.fullScreenDim(), 0, 100, 75,
      MinuitClient::fullScreenDim);

    // Re-shows the whole screen rather than only rebuilding the panel, so the layout is redone at
    // the new scale step.
    page.uiScale(MinuitClient.uiScaleSteps(), steps -> {
      MinuitClient.uiScaleSteps(steps);
      show(this);
    });
    // The page's choice as a resource pack; a failed write is logged, like a failed colour pack.
    page.exportPack(choice -> {
      try {
        MinuitClient.exportTheme(own.id(), choice);
      } catch (final java.io.IOException e) {
        org.slf4j.LoggerFactory.getLogger("minuit").warn("minuit theme pack not written: {}", e.toString());
      }
    });

    // Only minuit's own page lists the mods using minuit, the player
    // colours and the help links.
    if (minuitPage) {
      // Toggling theming or granting a mod rebuilds the panel. The HUD editor and a mod's own
      // theme page both open with this page as their parent.
      page.modsUsingMinuit(MinuitClient.askingMods(), (id, on) -> {
      MinuitClient.themedMod(id, on);
      rebuildPanel();
    }, (id, on) -> {
      MinuitClient.grantMod(id, on);
      rebuildPanel();
    }, id -> show(new HudEditScreen(id).parent(this)),
      modId -> show(new ThemeScreen(this, modId)));

      // The inspect key's name is read each time it is needed, so a rebound key shows its current
      // name.
      page.playerColours(this::rebuildPanel, MinuitClient::exportColors,
        () -> ThemeKey.INSPECT.getTranslatedKeyMessage().getString());

      new HelpPage("minuit", "3.0.1")
        .link(HelpPage.Link.DISCORD, "https://chat.example/invite")
        .link(HelpPage.Link.WIKI, "https://wiki.example/")
        .link(HelpPage.Link.BUG_REPORT, "https://issues.example/tracker")
        .changed(MinuitClient::changedSettings)
        .addTo(page, words());
    }

    // The finished page is placed in the centre of the screen.
    return page.centredIn(screenWidth, screenHeight);
  }

  /** Adds one game area's row and picker to the page. */
  private void area(final ThemePickerPanel page, final GameArea area) {
    // Setting a pick from the row stores it without a rebuild. Opening the row's picker shows an
    // area page whose parent is this page.
    page.gameArea(area, MinuitClient.areaPick(area),
      MinuitClient.areaPackPick(area), MinuitClient.areaPackSets(area),
      pick -> MinuitClient.areaPick(area, pick),
      () -> show(new ThemeScreen(this, ownThemeId, area)));
  }

  @Override
  public void onClose() {
    // An open overlay on the panel closes first.
    if (panel != null && panel.closeOverlay()) {
      return;
    }
    WholeGame.refresh();
    show(parent);
  }

  /** Closes to the game, or back to the container screen this was opened from. */
  private void closeAll() {
    WholeGame.refresh();
    // Only a container parent is returned to. Example: an area page opened from a mod page has a
    // ThemeScreen parent, so closeAll goes straight to the game.
    if (parent instanceof AbstractContainerScreen) {
      show(parent);
    } else {
      show(null);
    }
  }
}
