/*
 * Adapts the client's online-player tab list and its LIST scoreboard objective into the engine's
 * PlayerEntry and Span types. listed and self read player records from the current connection and
 * pass each through entry, which takes the name span from a custom tab display name or, failing
 * that, from the team's formatting. The three score methods each look the objective up fresh
 * through listObjectiveOf, so a missing level or an empty slot gives 0 or null instead of failing.
 * lines turns a chat component into styled runs, each with a colour and a style bit mask, and
 * listScore renders its scores through it.
 */
package dev.jalvatia.minuit.port.mc;

import com.mojang.authlib.GameProfile;

import dev.jalvatia.minuit.client.PlayerSkins;
import dev.jalvatia.minuit.internal.port.PlayerBridge;
import dev.jalvatia.minuit.internal.port.StyledLines;
import dev.jalvatia.minuit.theme.Palette;
import dev.jalvatia.minuit.widget.PlayerEntry;
import dev.jalvatia.minuit.widget.Span;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.network.chat.numbers.NumberFormat;
import net.minecraft.network.chat.numbers.StyledFormat;
import net.minecraft.world.level.GameType;
import net.minecraft.world.scores.DisplaySlot;
import net.minecraft.world.scores.Objective;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraft.world.scores.ReadOnlyScoreInfo;
import net.minecraft.world.scores.ScoreHolder;
import net.minecraft.world.scores.criteria.ObjectiveCriteria;

/**
 * The game's online-player list, bridged into the engine's widget types.
 */
public final class GamePlayers implements PlayerBridge {

  @Override
  public List<PlayerEntry> listed() {
    ClientPacketListener connection = Minecraft.getInstance().getConnection();
    // Without a connection there is no world, so the result is an empty list rather than null.
    if (connection == null) return Collections.emptyList();
    Collection<PlayerInfo> infos = connection.getListedOnlinePlayers();
    // Sized to the listed count, and kept in the order the connection's collection iterates.
    List<PlayerEntry> out = new ArrayList<>(infos.size());
    for (PlayerInfo info : infos) out.add(entry(info));
    return out;
  }

  @Override
  public PlayerEntry self() {
    LocalPlayer player = Minecraft.getInstance().player;
    if (player == null) return null;
    // The local player's own record is found by UUID in the same tab list that listed reads.
    PlayerInfo info = player.connection.getPlayerInfo(player.getUUID());
    if (info != null) return entry(info);
    // No tab-list entry for the local player: build one from the player entity.
    String name = player.getScoreboardName();
    return PlayerEntry.of(player.getUUID(), name, PlayerSkins.of(player.getUUID(), name));
  }

  /** 0 with no list objective, 2 for a hearts objective, 1 for any other. */
  @Override
  public int listObjective() {
    // The objective is fetched on every call, so a change to the LIST slot shows up on the next
    // call.
    Objective objective = listObjectiveOf(Minecraft.getInstance());
    if (objective == null) return 0;
    return objective.getRenderType() == ObjectiveCriteria.RenderType.HEARTS ? 2 : 1;
  }

  @Override
  public int listValue(PlayerEntry player) {
    Objective objective = listObjectiveOf(Minecraft.getInstance());
    if (objective == null) return 0;
    // The score is found by the entry's name alone, and a player with no score for the objective
    // reads as 0.
    ReadOnlyScoreInfo info = objective.getScoreboard()
        .getPlayerScoreInfo(ScoreHolder.forNameOnly(player.name()), objective);
    return info == null ? 0 : info.value();
  }

  @Override
  public List<Span> listScore(PlayerEntry player) {
    Objective objective = listObjectiveOf(Minecraft.getInstance());
    if (objective == null) return null;
    ReadOnlyScoreInfo info = objective.getScoreboard()
        .getPlayerScoreInfo(ScoreHolder.forNameOnly(player.name()), objective);
    // A blank format leaves the score invisible rather than zero.
    NumberFormat format = objective.numberFormatOrDefault(StyledFormat.PLAYER_LIST_DEFAULT);
    // An unscored player is rendered as a formatted zero, so it still shows unless the format
    // renders blank.
    List<List<Span>> runs =
        lines(info == null ? format.format(0) : info.formatValue(format));
    List<Span> first = runs.isEmpty() ? List.of() : runs.get(0);
    // Null when there are no lines, the first line is empty, or its first run has empty text; only
    // the first line is returned.
    return first.isEmpty() || first.get(0).text().isEmpty() ? null : first;
  }

  private static Objective listObjectiveOf(Minecraft client) {
    // Null while no level is loaded, which the score methods treat as having no objective.
    return client.level == null ? null
        : client.level.getScoreboard().getDisplayObjective(DisplaySlot.LIST);
  }

  /** The game's own shown-or-not rule for the tab list. */
  public static boolean listShown(Minecraft client) {
    // The key must be held, and both a player and a level must exist.
    if (!(client.options.keyPlayerList.isDown() && client.player != null && client.level != null))
      return false;
    // On a remote server the list shows whenever the key is held; on the local server it shows
    // only with another listed player or a LIST objective, so a lone singleplayer player sees
    // nothing.
    return !client.isLocalServer()
        || client.player.connection.getListedOnlinePlayers().size() > 1
        || client.level.getScoreboard().getDisplayObjective(DisplaySlot.LIST) != null;
  }

  // --- internals ---

  private static PlayerEntry entry(PlayerInfo info) {
    GameProfile profile = info.getProfile();
    UUID id = profile.id();
    String name = profile.name();
    // Null unless the tab list carries a custom display name for this player.
    Component shown = info.getTabListDisplayName();
    // A custom display name keeps its own colour; otherwise the team colours the name.
    return new PlayerEntry(
        id,
        name,
        shown == null ? teamName(info.getTeam(), name) : span(shown),
        PlayerSkins.of(id, name),
        info.getLatency(),
        info.getGameMode() == GameType.SPECTATOR,
        info.getTeam() == null ? "" : info.getTeam().getName(),
        info.getTabListOrder());
  }

  /** The tab list colours a player name with their team colour. */
  private static Span teamName(PlayerTeam team, String name) {
    // With no team the span is null; otherwise the name gets the team's prefix, suffix and colour,
    // of which span keeps the full text and the root colour.
    return team == null
        ? null
        : span(PlayerTeam.formatNameForTeam(team, Component.literal(name)));
  }

  /**
   * A game chat component as styled lines: colour and style flags carried per run.
   */
  public static List<List<Span>> lines(Component text) {
    // A null component gives no lines, and listScore returns null for that.
    if (text == null) return Collections.emptyList();
    StyledLines out = new StyledLines();
    text.visit(
        (style, run) -> {
          TextColor color = style.getColor();
          // A run with no colour becomes opaque white.
          out.add(run, color == null ? 0xFFFFFFFF : color.getValue(), style(style));
          // Returning empty tells visit to go on to the next run, so every run is added.
          return Optional.empty();
        },
        Style.EMPTY);
    // StyledLines groups the added runs into lines.
    return out.lines();
  }

  private static int style(Style style) {
    return (style.isBold() ? 1 : 0)
        | (style.isItalic() ? 2 : 0)
        | (style.isUnderlined() ? 4 : 0)
        | (style.isStrikethrough() ? 8 : 0)
        | (style.isObfuscated() ? 16 : 0);
  }

  /** A game component as a span: its colour kept, or plain in the theme. */
  private static Span span(Component text) {
    TextColor color = text.getStyle().getColor();
    // getString flattens the whole component, children included, but only the root style's colour
    // is read; uncoloured text takes the theme's TEXT role.
    return color == null
        ? Span.of(text.getString(), Palette.Role.TEXT)
        : Span.rgb(text.getString(), color.getValue());
  }
}
