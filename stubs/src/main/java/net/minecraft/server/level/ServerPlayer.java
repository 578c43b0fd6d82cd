// Stand-in for the game (Minecraft): a player on the server, with the connection its packets go out on.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import java.util.List;
import java.util.OptionalInt;

import net.minecraft.network.protocol.game.ClientboundContainerSetContentPacket;
import net.minecraft.network.protocol.game.ClientboundContainerSetDataPacket;
import net.minecraft.network.protocol.game.ClientboundOpenScreenPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerSynchronizer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;

public class ServerPlayer extends Player {
    public final MinecraftServer server;
    /** Set when the player joins (the listener's constructor sets it). */
    public ServerGamePacketListenerImpl connection;
    private GameType gameMode = GameType.SURVIVAL;
    private int containerCounter;

    /** Sends a menu's state to this player's client. */
    private final ContainerSynchronizer containerSynchronizer = new ContainerSynchronizer() {
        @Override
        public void sendInitialData(AbstractContainerMenu menu, List<ItemStack> items, ItemStack carried, int[] data) {
            connection.send(new ClientboundContainerSetContentPacket(menu.containerId, menu.getStateId(), items, carried));
            for (int i = 0; i < data.length; i++) sendDataChange(menu, i, data[i]);
        }

        @Override
        public void sendDataChange(AbstractContainerMenu menu, int id, int value) {
            connection.send(new ClientboundContainerSetDataPacket(menu.containerId, id, value));
        }
    };

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, profile);
        this.server = server;
    }

    /** Opens the provider's menu: the open one closes, the client opens its screen and gets the menu's state. */
    public OptionalInt openMenu(MenuProvider provider) {
        if (provider == null) return OptionalInt.empty();
        // The old menu closes on the server only; the game's closeContainer also tells the client
        // to close its screen.
        if (containerMenu != inventoryMenu) doCloseContainer();
        containerCounter = containerCounter % 100 + 1;
        AbstractContainerMenu menu = provider.createMenu(containerCounter, getInventory(), this);
        if (menu == null) return OptionalInt.empty();
        connection.send(new ClientboundOpenScreenPacket(menu.containerId, menu.getType(), provider.getDisplayName()));
        initMenu(menu);
        containerMenu = menu;
        return OptionalInt.of(containerCounter);
    }

    /** A server tick of the player: the open menu's changes go to the client. */
    @Override public void tick() {
        super.tick();
        containerMenu.broadcastChanges();
    }

    /** The menu's changes go to this player's client, starting with its whole state. */
    public void initMenu(AbstractContainerMenu menu) {
        // The game also adds a slot listener to the menu here.
        menu.setSynchronizer(containerSynchronizer);
    }

    /** The open menu closes on the server (the client closed its screen, or another menu opens). */
    public void doCloseContainer() {
        // The game first moves this menu's state into the inventory menu (transferState); this
        // stub does not.
        containerMenu.removed(this);
        containerMenu = inventoryMenu;
    }

    public MinecraftServer getServer() { return server; }

    @Override public ServerLevel level() { return (ServerLevel) super.level(); }

    public GameType gameMode() { return gameMode; }

    public boolean setGameMode(GameType mode) {
        // Only abilities change here; the game also sends the new mode to clients.
        if (mode == gameMode) return false;
        gameMode = mode;
        getAbilities().instabuild = mode == GameType.CREATIVE;
        getAbilities().mayfly = mode == GameType.CREATIVE || mode == GameType.SPECTATOR;
        return true;
    }

    @Override public boolean isSpectator() { return gameMode == GameType.SPECTATOR; }
    @Override public boolean isCreative() { return gameMode == GameType.CREATIVE; }
}
