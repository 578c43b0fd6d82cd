// Stand-in for the game (client multiplayer): the local player's game mode and its container actions.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.level.GameType;

/**
 * Container clicks and menu buttons are played on the client's menu and then handed to the server
 * side ({@link #serverSide}, which the host sets; the game sends them as packets).
 */
public class MultiPlayerGameMode {
    private final Minecraft minecraft;
    private final ClientPacketListener connection;
    private GameType localPlayerMode = GameType.SURVIVAL;
    /** Where container actions go after the client played them; null plays them on the client only. */
    public ServerSide serverSide;

    public MultiPlayerGameMode(Minecraft minecraft, ClientPacketListener connection) {
        this.minecraft = minecraft;
        this.connection = connection;
    }

    public GameType getPlayerMode() { return localPlayerMode; }

    public void setLocalMode(GameType mode) { localPlayerMode = mode; }

    /** Survival and adventure players can be hurt. */
    public boolean canHurtPlayer() {
        return localPlayerMode == GameType.SURVIVAL || localPlayerMode == GameType.ADVENTURE;
    }

    public boolean hasExperience() {
        return canHurtPlayer();
    }

    /** A click on a slot of the open menu. */
    public void handleContainerInput(int containerId, int slotId, int button, ContainerInput input, Player player) {
        AbstractContainerMenu menu = player.containerMenu;
        if (menu == null || menu.containerId != containerId) return;
        menu.clicked(slotId, button, input, player);
        if (serverSide != null) serverSide.containerInput(containerId, slotId, button, input);
    }

    /** A press of a menu button (already accepted by the client's menu). */
    public void handleInventoryButtonClick(int containerId, int buttonId) {
        // With serverSide unset the press goes nowhere, unlike the game, which always sends a
        // button-click packet on its connection.
        if (serverSide != null) serverSide.containerButton(containerId, buttonId);
    }

    /** The server's side of container actions. */
    public interface ServerSide {
        void containerInput(int containerId, int slotId, int button, ContainerInput input);

        void containerButton(int containerId, int buttonId);

        /** The client closed its open menu. */
        default void containerClosed(int containerId) {}
    }
}
