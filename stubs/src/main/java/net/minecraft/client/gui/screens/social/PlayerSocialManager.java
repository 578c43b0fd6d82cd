// Stand-in for the game (client): the players the local player has hidden from chat.
package net.minecraft.client.gui.screens.social;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class PlayerSocialManager {
    private final Set<UUID> hiddenPlayers = new HashSet<>();

    public void hidePlayer(UUID id) { hiddenPlayers.add(id); }

    public void showPlayer(UUID id) { hiddenPlayers.remove(id); }

    public boolean isHidden(UUID id) { return hiddenPlayers.contains(id); }

    /**
     * Ignores blocked players, which the game also hides.
     */
    public boolean shouldHideMessageFrom(UUID id) { return isHidden(id); }
}
