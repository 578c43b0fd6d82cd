// Stand-in for the game (client multiplayer): the client's connection: the player list and the server's channels.
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundContainerSetContentPacket;
import net.minecraft.network.protocol.game.ClientboundContainerSetDataPacket;
import net.minecraft.network.protocol.game.ClientboundOpenScreenPacket;
import net.minecraft.network.protocol.game.ClientboundResetScorePacket;
import net.minecraft.network.protocol.game.ClientboundSetDisplayObjectivePacket;
import net.minecraft.network.protocol.game.ClientboundSetObjectivePacket;
import net.minecraft.network.protocol.game.ClientboundSetScorePacket;
import net.minecraft.network.protocol.game.ClientboundTabListPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.scores.Objective;
import net.minecraft.world.scores.ScoreAccess;
import net.minecraft.world.scores.ScoreHolder;
import net.minecraft.world.scores.Scoreboard;
import net.minecraft.world.scores.criteria.ObjectiveCriteria;

/** The game packets the server sends land in the handlers below and change the client level's scoreboard and tab list. */
public class ClientPacketListener implements ClientGamePacketListener {
    private final Minecraft minecraft;
    private final GameProfile localGameProfile;
    private final Map<UUID, PlayerInfo> playerInfoMap = new LinkedHashMap<>();
    private final Set<PlayerInfo> listedPlayers = new LinkedHashSet<>();
    /** The payload channels the server announced (loader addition). */
    public final Set<Identifier> remoteChannels = new HashSet<>();

    public ClientPacketListener(Minecraft minecraft, GameProfile localGameProfile) {
        this.minecraft = minecraft;
        this.localGameProfile = localGameProfile;
    }

    public GameProfile getLocalGameProfile() { return localGameProfile; }

    /** A player joins the list (listed unless told otherwise). */
    public PlayerInfo addPlayer(GameProfile profile, boolean listed) {
        PlayerInfo info = playerInfoMap.computeIfAbsent(profile.id(), id -> new PlayerInfo(profile));
        if (listed) listedPlayers.add(info);
        else listedPlayers.remove(info);
        return info;
    }

    public void removePlayer(UUID id) {
        PlayerInfo info = playerInfoMap.remove(id);
        if (info != null) listedPlayers.remove(info);
    }

    public PlayerInfo getPlayerInfo(UUID id) { return playerInfoMap.get(id); }

    public PlayerInfo getPlayerInfo(String name) {
        for (PlayerInfo info : playerInfoMap.values()) if (info.getProfile().name().equals(name)) return info;
        return null;
    }

    public Collection<PlayerInfo> getOnlinePlayers() { return playerInfoMap.values(); }

    public Collection<PlayerInfo> getListedOnlinePlayers() { return listedPlayers; }

    public Collection<UUID> getOnlinePlayerIds() { return playerInfoMap.keySet(); }

    /** Whether the server announced this payload channel (loader addition). */
    public boolean hasChannel(CustomPacketPayload.Type<?> type) {
        return remoteChannels.contains(type.id());
    }

    public ClientLevel getLevel() { return minecraft.level; }

    // ---- packets ----

    // Menu packets run on the client's thread, as the game hands every packet over: queued with
    // execute, they run at the next tick in the order they came.

    /** The server opened a menu: its screen opens (through the menu type's registered screen). */
    @Override
    public void handleOpenScreen(ClientboundOpenScreenPacket packet) {
        minecraft.execute(() -> {
            if (minecraft.player != null) MenuScreens.create(packet.getType(), minecraft, packet.getContainerId(), packet.getTitle());
        });
    }

    /** A menu's whole content: container id 0 is the player's inventory, else their open menu with that id. */
    @Override
    public void handleContainerContent(ClientboundContainerSetContentPacket packet) {
        minecraft.execute(() -> {
            AbstractContainerMenu menu = menu(packet.getContainerId());
            if (menu != null) menu.initializeContents(packet.getStateId(), packet.getItems(), packet.getCarriedItem());
        });
    }

    @Override
    public void handleContainerSetData(ClientboundContainerSetDataPacket packet) {
        minecraft.execute(() -> {
            AbstractContainerMenu menu = menu(packet.getContainerId());
            if (menu != null) menu.setData(packet.getId(), packet.getValue());
        });
    }

    private AbstractContainerMenu menu(int containerId) {
        Player player = minecraft.player;
        if (player == null) return null;
        if (containerId == 0) return player.inventoryMenu;
        return player.containerMenu != null && player.containerMenu.containerId == containerId ? player.containerMenu : null;
    }

    /** The tab list's header and footer go to the HUD's player list. */
    @Override
    public void handleTabListCustomisation(ClientboundTabListPacket packet) {
        // This handler and the scoreboard handlers below are not queued with execute as the menu
        // packets are, while the game moves every packet onto the client thread before handling
        // it.
        minecraft.gui.hud.getTabList().setHeader(packet.header());
        minecraft.gui.hud.getTabList().setFooter(packet.footer());
    }

    private Scoreboard scoreboard() {
        return minecraft.level == null ? null : minecraft.level.getScoreboard();
    }

    @Override
    public void handleAddObjective(ClientboundSetObjectivePacket packet) {
        Scoreboard board = scoreboard();
        if (board == null) return;
        Objective objective = board.getObjective(packet.objectiveName());
        switch (packet.method()) {
            case ClientboundSetObjectivePacket.METHOD_ADD -> {
                if (objective == null) board.addObjective(packet.objectiveName(), ObjectiveCriteria.DUMMY, packet.displayName(),
                        packet.renderType(), false, packet.numberFormat().orElse(null));
            }
            case ClientboundSetObjectivePacket.METHOD_REMOVE -> {
                if (objective != null) board.removeObjective(objective);
            }
            case ClientboundSetObjectivePacket.METHOD_CHANGE -> {
                if (objective != null) {
                    objective.setDisplayName(packet.displayName());
                    objective.setRenderType(packet.renderType());
                    objective.setNumberFormat(packet.numberFormat().orElse(null));
                }
            }
            default -> { }
        }
    }

    @Override
    public void handleSetDisplayObjective(ClientboundSetDisplayObjectivePacket packet) {
        Scoreboard board = scoreboard();
        if (board != null) board.setDisplayObjective(packet.slot(), board.getObjective(packet.objectiveName()));
    }

    @Override
    public void handleSetScore(ClientboundSetScorePacket packet) {
        Scoreboard board = scoreboard();
        Objective objective = board == null ? null : board.getObjective(packet.objectiveName());
        if (objective == null) return;
        ScoreAccess score = board.getOrCreatePlayerScore(ScoreHolder.forNameOnly(packet.owner()), objective, true);
        score.set(packet.score());
        score.display(packet.display().orElse(null));
        score.numberFormatOverride(packet.numberFormat().orElse(null));
    }

    @Override
    public void handleResetScore(ClientboundResetScorePacket packet) {
        Scoreboard board = scoreboard();
        if (board == null) return;
        if (packet.objectiveName() == null) {
            board.resetAllPlayerScores(ScoreHolder.forNameOnly(packet.owner()));
        } else {
            Objective objective = board.getObjective(packet.objectiveName());
            if (objective != null) board.resetSinglePlayerScore(ScoreHolder.forNameOnly(packet.owner()), objective);
        }
    }
}
