// Stand-in for the game (client GUI): which screen shows each menu type the server opens.
package net.minecraft.client.gui.screens;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.ContainerScreen;
import net.minecraft.client.gui.screens.inventory.MenuAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;

import org.slf4j.LoggerFactory;

/** Menu type to screen factory; the chest types are the game's own. Mods register theirs. */
public final class MenuScreens {
    private static final Map<MenuType<?>, ScreenConstructor<?, ?>> SCREENS = new HashMap<>();

    static {
        register(MenuType.GENERIC_9x3, ContainerScreen::new);
        register(MenuType.GENERIC_9x6, ContainerScreen::new);
    }

    private MenuScreens() {}

    /** The screen for a menu type; a type registered twice throws. */
    public static <M extends AbstractContainerMenu, U extends Screen & MenuAccess<M>> void register(
            MenuType<? extends M> type, ScreenConstructor<M, U> factory) {
        if (SCREENS.putIfAbsent(type, factory) != null) {
            throw new IllegalStateException("Duplicate attempt to register a screen factory for " + type);
        }
    }

    /**
     * Opens the screen for a menu the server opened: the menu is made for the local player, made
     * their open menu, and its screen set. A type with no screen is logged and nothing opens.
     */
    @SuppressWarnings("unchecked")
    public static <T extends AbstractContainerMenu> void create(MenuType<T> type, Minecraft minecraft, int containerId, Component title) {
        ScreenConstructor<T, ?> factory = (ScreenConstructor<T, ?>) SCREENS.get(type);
        if (factory == null) {
            LoggerFactory.getLogger("minecraft").warn("Failed to create screen for menu type: {}", type);
            return;
        }
        factory.fromPacket(title, type, minecraft, containerId);
    }

    /** Makes a menu's screen from the menu, the player's inventory and the title. */
    @FunctionalInterface
    public interface ScreenConstructor<T extends AbstractContainerMenu, U extends Screen & MenuAccess<T>> {
        U create(T menu, Inventory inventory, Component title);

        default void fromPacket(Component title, MenuType<T> type, Minecraft minecraft, int containerId) {
            T menu = type.create(containerId, minecraft.player.getInventory());
            minecraft.player.containerMenu = menu;
            minecraft.setScreen(create(menu, minecraft.player.getInventory(), title));
        }
    }
}
