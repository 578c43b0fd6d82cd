// Stand-in for the game (client players): the player this client plays.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;

public class LocalPlayer extends AbstractClientPlayer {
    protected final Minecraft minecraft;
    public final ClientPacketListener connection;

    public LocalPlayer(Minecraft minecraft, ClientLevel level, ClientPacketListener connection) {
        super(level, connection.getLocalGameProfile());
        this.minecraft = minecraft;
        this.connection = connection;
    }

    /** Closes the open menu and tells the server side, as the game sends its close packet. */
    @Override
    public void closeContainer() {
        int containerId = containerMenu == null ? 0 : containerMenu.containerId;
        super.closeContainer();
        // The player's own inventory (id 0) is never reported, unlike the game, which sends a
        // close packet for it too.
        if (containerId != 0 && minecraft.gameMode != null && minecraft.gameMode.serverSide != null) {
            minecraft.gameMode.serverSide.containerClosed(containerId);
        }
    }

    public GameProfile profile() {
        return getGameProfile();
    }
}
