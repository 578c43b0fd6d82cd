// Stand-in for the game (client GUI): the in-game HUD: hotbar, status bars, held item name, chat, and the loaders' layers.
package net.minecraft.client.gui;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.BossHealthOverlay;
import net.minecraft.client.gui.components.PlayerTabOverlay;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.scores.DisplaySlot;
import net.minecraft.world.scores.Objective;

/**
 * Each element reads the bottom of the screen through {@code graphics.guiHeight()}. A frame draws
 * the boss bars, the hotbar with its status bars, the held item's name, the action-bar message,
 * then the loader's HUD layers ({@code standin.Launch.mode().renderHud}), then the chat and, while
 * its key is held, the player list.
 */
public class Hud {
    private static final Identifier HOTBAR = Identifier.withDefaultNamespace("hud/hotbar");
    private static final Identifier HOTBAR_SELECTION = Identifier.withDefaultNamespace("hud/hotbar_selection");
    private static final Identifier HEART_CONTAINER = Identifier.withDefaultNamespace("hud/heart/container");
    private static final Identifier HEART_FULL = Identifier.withDefaultNamespace("hud/heart/full");
    private static final Identifier ARMOR_FULL = Identifier.withDefaultNamespace("hud/armor_full");
    private static final Identifier FOOD_FULL = Identifier.withDefaultNamespace("hud/food_full");
    private static final Identifier AIR = Identifier.withDefaultNamespace("hud/air");

    private final Minecraft minecraft;
    private final BossHealthOverlay bossOverlay = new BossHealthOverlay();
    private final PlayerTabOverlay tabList;
    private int toolHighlightTimer;
    private ItemStack lastToolHighlight = ItemStack.EMPTY;
    private Component overlayMessage;
    private int overlayMessageTime;

    public Hud(Minecraft minecraft) {
        this.minecraft = minecraft;
        this.tabList = new PlayerTabOverlay(minecraft);
    }

    /** Hidden with F1 (the hide-GUI option). */
    public boolean isHidden() {
        return minecraft.options.hideGui;
    }

    public BossHealthOverlay getBossOverlay() {
        return bossOverlay;
    }

    /** The action-bar message, shown for three seconds. */
    public void setOverlayMessage(Component message) {
        overlayMessage = message;
        overlayMessageTime = 60;
    }

    public void tick() {
        if (overlayMessageTime > 0) overlayMessageTime--;
        LocalPlayer player = minecraft.player;
        if (player == null) return;
        ItemStack held = player.getInventory().getSelectedItem();
        if (held.isEmpty()) {
            toolHighlightTimer = 0;
        } else if (lastToolHighlight.isEmpty() || held.getItem() != lastToolHighlight.getItem()) {
            toolHighlightTimer = 40;
        } else if (toolHighlightTimer > 0) {
            toolHighlightTimer--;
        }
        lastToolHighlight = held;
    }

    public void extractRenderState(GuiGraphicsExtractor graphics, DeltaTracker delta) {
        if (isHidden() || minecraft.player == null) return;
        bossOverlay.extractRenderState(graphics);
        extractItemHotbar(graphics, delta);
        extractPlayerHealth(graphics);
        extractVehicleHealth(graphics);
        extractSelectedItemName(graphics);
        extractOverlayMessage(graphics, delta);
        standin.LoaderMode mode = standin.Launch.mode();
        if (mode != null) mode.renderHud(graphics, delta);
        minecraft.gui.getChat().extractRenderState(graphics, minecraft.font);
        extractTabList(graphics);
    }

    /**
     * The online-player list while the list key is held: on a remote server always, on the local
     * one only with another listed player or a list objective.
     */
    private void extractTabList(GuiGraphicsExtractor graphics) {
        ClientPacketListener connection = minecraft.getConnection();
        if (!minecraft.options.keyPlayerList.isDown() || connection == null || minecraft.level == null) return;
        Objective objective = minecraft.level.getScoreboard().getDisplayObjective(DisplaySlot.LIST);
        if (minecraft.isLocalServer() && connection.getListedOnlinePlayers().size() <= 1 && objective == null) return;
        tabList.extractRenderState(graphics, graphics.guiWidth(), objective);
    }

    public PlayerTabOverlay getTabList() {
        return tabList;
    }

    /** The subtitles the HUD defers until after a screen's blur: none are playing in this host. */
    public void extractDeferredSubtitles() {}

    private void extractItemHotbar(GuiGraphicsExtractor graphics, DeltaTracker delta) {
        LocalPlayer player = minecraft.player;
        int x = graphics.guiWidth() / 2 - 91;
        int y = graphics.guiHeight() - 22;
        graphics.blitSprite(RenderPipelines.GUI_TEXTURED, HOTBAR, x, y, 182, 22);
        int selected = player.getInventory().getSelectedSlot();
        graphics.blitSprite(RenderPipelines.GUI_TEXTURED, HOTBAR_SELECTION, x - 1 + selected * 20, y - 1, 24, 23);
        for (int i = 0; i < 9; i++) {
            ItemStack stack = player.getInventory().getItem(i);
            graphics.item(stack, x + 3 + i * 20, y + 3);
            graphics.itemDecorations(minecraft.font, stack, x + 3 + i * 20, y + 3);
        }
    }

    private void extractPlayerHealth(GuiGraphicsExtractor graphics) {
        if (minecraft.gameMode == null || !minecraft.gameMode.canHurtPlayer()) return;
        extractHealthLevel(graphics);
        extractArmorLevel(graphics);
        extractFoodLevel(graphics);
        extractAirLevel(graphics);
    }

    private void extractHealthLevel(GuiGraphicsExtractor graphics) {
        LocalPlayer player = minecraft.player;
        int x = graphics.guiWidth() / 2 - 91;
        int y = graphics.guiHeight() - 39;
        int hearts = (int) Math.ceil(player.getMaxHealth() / 2.0F);
        int full = (int) Math.ceil(player.getHealth() / 2.0F);
        // Every heart is drawn either full or empty, so health 7 rounds up to four full hearts,
        // with no half, absorption or poisoned hearts, unlike the game.
        for (int i = 0; i < Math.min(10, hearts); i++) {
            graphics.blitSprite(RenderPipelines.GUI_TEXTURED, HEART_CONTAINER, x + i * 8, y, 9, 9);
            if (i < full) graphics.blitSprite(RenderPipelines.GUI_TEXTURED, HEART_FULL, x + i * 8, y, 9, 9);
        }
    }

    private void extractArmorLevel(GuiGraphicsExtractor graphics) {
        int armor = minecraft.player.getArmorValue();
        if (armor <= 0) return;
        int x = graphics.guiWidth() / 2 - 91;
        int y = graphics.guiHeight() - 49;
        // Only full armor icons are drawn, and an odd point rounds up (armor 5 gives three),
        // unlike the game, which draws ten slots with empty and half icons.
        for (int i = 0; i < (armor + 1) / 2; i++) graphics.blitSprite(RenderPipelines.GUI_TEXTURED, ARMOR_FULL, x + i * 8, y, 9, 9);
    }

    private void extractFoodLevel(GuiGraphicsExtractor graphics) {
        int x = graphics.guiWidth() / 2 + 91;
        int y = graphics.guiHeight() - 39;
        // All ten food icons are always drawn full, whatever the player's hunger, unlike the game,
        // which draws the food level with half and empty icons.
        for (int i = 0; i < 10; i++) graphics.blitSprite(RenderPipelines.GUI_TEXTURED, FOOD_FULL, x - i * 8 - 9, y, 9, 9);
    }

    private void extractAirLevel(GuiGraphicsExtractor graphics) {
        LocalPlayer player = minecraft.player;
        int air = player.getAirSupply();
        int max = player.getMaxAirSupply();
        if (air >= max) return;
        int x = graphics.guiWidth() / 2 + 91;
        int y = graphics.guiHeight() - 49;
        int bubbles = Math.max(0, (int) Math.ceil(air * 10.0 / max));
        for (int i = 0; i < bubbles; i++) graphics.blitSprite(RenderPipelines.GUI_TEXTURED, AIR, x - i * 8 - 9, y, 9, 9);
    }

    private void extractVehicleHealth(GuiGraphicsExtractor graphics) {
        Entity vehicle = minecraft.player.getVehicle();
        if (!(vehicle instanceof LivingEntity living)) return;
        int x = graphics.guiWidth() / 2 + 91;
        int y = graphics.guiHeight() - 39;
        int hearts = Math.min(10, (int) (living.getMaxHealth() + 0.5F) / 2);
        // The mount's hearts are drawn on the same row as the food icons, which still show, unlike
        // the game, which puts the mount's hearts in place of food.
        for (int i = 0; i < hearts; i++) graphics.blitSprite(RenderPipelines.GUI_TEXTURED, HEART_FULL, x - i * 8 - 9, y, 9, 9);
    }

    private void extractSelectedItemName(GuiGraphicsExtractor graphics) {
        if (toolHighlightTimer <= 0 || lastToolHighlight.isEmpty()) return;
        Component name = lastToolHighlight.getHoverName();
        int width = minecraft.font.width(name);
        int y = graphics.guiHeight() - 59;
        if (minecraft.gameMode != null && !minecraft.gameMode.canHurtPlayer()) y += 14;
        // The name stays fully opaque until the timer ends, unlike the game, which fades it over
        // the last ticks.
        graphics.text(minecraft.font, name, (graphics.guiWidth() - width) / 2, y, 0xFFFFFFFF, true);
    }

    private void extractOverlayMessage(GuiGraphicsExtractor graphics, DeltaTracker delta) {
        if (overlayMessage == null || overlayMessageTime <= 0) return;
        int width = minecraft.font.width(overlayMessage);
        // The message is always white and opaque until its time runs out, with no fade, unlike the
        // game.
        graphics.text(minecraft.font, overlayMessage, (graphics.guiWidth() - width) / 2, graphics.guiHeight() - 68, 0xFFFFFFFF, true);
    }
}
