package dev.jalvatia.minuit.client;

import dev.jalvatia.minuit.internal.Bundling;
import dev.jalvatia.minuit.internal.ContainerLogic;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiFunction;
import java.util.function.Predicate;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.client.gui.screens.inventory.MenuAccess;
import net.minecraft.world.inventory.AbstractContainerMenu;

public final class MinuitMenuScreens {

    /**
     * Factories are tried in the order they were added, and the first non-null screen wins. The
     * copy-on-write list lets a factory be added while swap is iterating.
     */
    private static final List<BiFunction<AbstractContainerMenu, Screen, Screen>> FACTORIES =
            new CopyOnWriteArrayList<>();
    /** A menu handed back; the next screen for it opens unwrapped, once. */
    private static AbstractContainerMenu handedBack;

    private MinuitMenuScreens() {
    }

    // ---- wrapping ----

    public static void over(BiFunction<AbstractContainerMenu, Screen, Screen> containerKit) {
        FACTORIES.add(containerKit);
    }

    /**
     * Hook this into the screen-open hook. Take its answer as the screen.
     *
     * @param next the screen about to open
     * @return the kit wearing it, or the same screen untouched
     */
    public static Screen swap(Screen next) {
        // This runs for every screen that opens, before any early return, including screens that
        // are never wrapped.
        Bundling.onScreen();
        // Kits are never wrapped a second time, creative inventories are left alone, and nothing
        // is wrapped until at least one factory exists.
        if (!(next instanceof MenuAccess<?> access)
                || next instanceof MinuitContainerScreen
                || next instanceof CreativeModeInventoryScreen
                || FACTORIES.isEmpty()) {
            return next;
        }
        AbstractContainerMenu menu = access.getMenu();
        // This is an identity match. It is cleared only when it matches, so a screen for another
        // menu leaves the hand-back waiting.
        if (menu == handedBack) {
            handedBack = null;
            return next;
        }
        for (BiFunction<AbstractContainerMenu, Screen, Screen> factory : FACTORIES) {
            Screen kit = factory.apply(menu, next);
            if (kit != null) {
                return kit;
            }
        }
        return next;
    }

    // ---- keys ----

    static ContainerLogic.OverKey overKey(Predicate<KeyMapping> pressed, boolean hasVanilla, boolean closesOnMovement) {
        Options options = Minecraft.getInstance().options;
        // Jump counts as movement alongside the four walking keys.
        boolean moves = pressed.test(options.keyUp)
                || pressed.test(options.keyDown)
                || pressed.test(options.keyLeft)
                || pressed.test(options.keyRight)
                || pressed.test(options.keyJump);
        return ContainerLogic.overKey(pressed.test(options.keyInventory), moves, hasVanilla, closesOnMovement);
    }

    // ---- menu hand-back and buttons ----

    /**
     * Lets the next screen opened for this menu through without wrapping it.
     *
     * @param menu the handed-back menu
     */
    static void handBack(AbstractContainerMenu menu) {
        handedBack = menu;
    }

    /**
     * Presses a menu button on the open menu and, if the menu accepts it, sends it to the server.
     *
     * @param id the button
     */
    static void button(int id) {
        Minecraft mc = Minecraft.getInstance();
        AbstractContainerMenu menu = mc.player == null ? null : mc.player.containerMenu;
        // The button is sent to the server only when the local menu accepts it. With no player,
        // nothing happens.
        if (menu != null && menu.clickMenuButton(mc.player, id)) {
            mc.gameMode.handleInventoryButtonClick(menu.containerId, id);
        }
    }
}
