// Stand-in for the game (Minecraft): objectives, scores by holder name, display slots and teams.
package net.minecraft.world.scores;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.numbers.NumberFormat;
import net.minecraft.world.scores.criteria.ObjectiveCriteria;

public class Scoreboard {
    private final Map<String, Objective> objectivesByName = new LinkedHashMap<>();
    private final Map<DisplaySlot, Objective> displayObjectives = new EnumMap<>(DisplaySlot.class);
    private final Map<String, Map<Objective, Score>> playerScores = new LinkedHashMap<>();
    private final Map<String, PlayerTeam> teamsByName = new LinkedHashMap<>();
    private final Map<String, PlayerTeam> teamsByPlayer = new LinkedHashMap<>();

    public Objective getObjective(String name) { return name == null ? null : objectivesByName.get(name); }

    public Collection<Objective> getObjectives() { return objectivesByName.values(); }

    public Collection<String> getObjectiveNames() { return objectivesByName.keySet(); }

    public Objective addObjective(String name, ObjectiveCriteria criteria, Component displayName,
                                  ObjectiveCriteria.RenderType renderType, boolean displayAutoUpdate, NumberFormat numberFormat) {
        if (objectivesByName.containsKey(name)) throw new IllegalArgumentException("An objective with the name '" + name + "' already exists!");
        Objective objective = new Objective(this, name, criteria, displayName, renderType, displayAutoUpdate, numberFormat);
        objectivesByName.put(name, objective);
        onObjectiveAdded(objective);
        return objective;
    }

    public void removeObjective(Objective objective) {
        objectivesByName.remove(objective.getName());
        for (DisplaySlot slot : DisplaySlot.values()) {
            if (getDisplayObjective(slot) == objective) setDisplayObjective(slot, null);
        }
        for (Map<Objective, Score> scores : playerScores.values()) scores.remove(objective);
        onObjectiveRemoved(objective);
    }

    public void setDisplayObjective(DisplaySlot slot, Objective objective) {
        if (objective == null) displayObjectives.remove(slot);
        else displayObjectives.put(slot, objective);
    }

    public Objective getDisplayObjective(DisplaySlot slot) { return displayObjectives.get(slot); }

    /** In how many display slots the objective shows. */
    public int getObjectiveDisplaySlotCount(Objective objective) {
        int n = 0;
        for (Objective o : displayObjectives.values()) if (o == objective) n++;
        return n;
    }

    public ScoreAccess getOrCreatePlayerScore(ScoreHolder holder, Objective objective) {
        return getOrCreatePlayerScore(holder, objective, false);
    }

    public ScoreAccess getOrCreatePlayerScore(ScoreHolder holder, Objective objective, boolean forceWritable) {
        boolean writable = forceWritable || !objective.getCriteria().isReadOnly();
        Map<Objective, Score> scores = playerScores.computeIfAbsent(holder.getScoreboardName(), k -> new LinkedHashMap<>());
        boolean[] created = {false};
        Score score = scores.computeIfAbsent(objective, k -> {
            created[0] = true;
            Score s = new Score();
            s.setLocked(!writable);
            return s;
        });
        if (created[0]) onScoreChanged(holder, objective, score);
        return new ScoreAccess() {
            @Override public int get() { return score.value(); }

            // Only the value is written here, and the score's display is left as it was. This
            // differs from the game: there, set also copies the holder's display name into the
            // score when the objective has display auto-update on.
            @Override public void set(int value) {
                if (!writable) throw new IllegalStateException("Cannot modify read-only score");
                if (score.value() != value) {
                    score.value(value);
                    onScoreChanged(holder, objective, score);
                }
            }

            @Override public boolean locked() { return score.isLocked(); }
            @Override public void unlock() { setLocked(false); }
            @Override public void lock() { setLocked(true); }

            private void setLocked(boolean locked) {
                score.setLocked(locked);
                onScoreChanged(holder, objective, score);
            }

            @Override public Component display() { return score.display(); }

            @Override public void display(Component display) {
                score.display(display);
                onScoreChanged(holder, objective, score);
            }

            @Override public void numberFormatOverride(NumberFormat format) {
                score.numberFormat(format);
                onScoreChanged(holder, objective, score);
            }
        };
    }

    /** The holder's score in the objective; null when it has none. */
    public ReadOnlyScoreInfo getPlayerScoreInfo(ScoreHolder holder, Objective objective) {
        Map<Objective, Score> scores = playerScores.get(holder.getScoreboardName());
        return scores == null ? null : scores.get(objective);
    }

    /** Every holder's score in the objective, in the order they were first scored. */
    public Collection<PlayerScoreEntry> listPlayerScores(Objective objective) {
        List<PlayerScoreEntry> out = new ArrayList<>();
        playerScores.forEach((owner, scores) -> {
            Score s = scores.get(objective);
            if (s != null) out.add(new PlayerScoreEntry(owner, s.value(), s.display(), s.numberFormat()));
        });
        return out;
    }

    public Collection<ScoreHolder> getTrackedPlayers() {
        return playerScores.keySet().stream().map(ScoreHolder::forNameOnly).toList();
    }

    public void resetSinglePlayerScore(ScoreHolder holder, Objective objective) {
        Map<Objective, Score> scores = playerScores.get(holder.getScoreboardName());
        if (scores != null && scores.remove(objective) != null) {
            if (scores.isEmpty()) playerScores.remove(holder.getScoreboardName());
            onPlayerScoreRemoved(holder, objective);
        }
    }

    public void resetAllPlayerScores(ScoreHolder holder) {
        if (playerScores.remove(holder.getScoreboardName()) != null) onPlayerRemoved(holder);
    }

    public PlayerTeam getPlayerTeam(String name) { return teamsByName.get(name); }

    public Collection<PlayerTeam> getPlayerTeams() { return teamsByName.values(); }

    public PlayerTeam addPlayerTeam(String name) {
        if (teamsByName.containsKey(name)) throw new IllegalArgumentException("A team with the name '" + name + "' already exists!");
        PlayerTeam team = new PlayerTeam(this, name);
        teamsByName.put(name, team);
        return team;
    }

    public void removePlayerTeam(PlayerTeam team) {
        teamsByName.remove(team.getName());
        for (String player : team.getPlayers()) teamsByPlayer.remove(player);
    }

    public boolean addPlayerToTeam(String player, PlayerTeam team) {
        PlayerTeam old = getPlayersTeam(player);
        if (old != null) removePlayerFromTeam(player, old);
        teamsByPlayer.put(player, team);
        return team.getPlayers().add(player);
    }

    public boolean removePlayerFromTeam(String player) {
        PlayerTeam team = getPlayersTeam(player);
        if (team == null) return false;
        removePlayerFromTeam(player, team);
        return true;
    }

    /**
     * This stub removes the player with no check that they are on this team. The game throws
     * IllegalStateException when the player is on another team or on no team.
     */
    public void removePlayerFromTeam(String player, PlayerTeam team) {
        teamsByPlayer.remove(player);
        team.getPlayers().remove(player);
    }

    public PlayerTeam getPlayersTeam(String player) { return teamsByPlayer.get(player); }

    protected void onObjectiveAdded(Objective objective) {}

    protected void onObjectiveChanged(Objective objective) {}

    protected void onObjectiveRemoved(Objective objective) {}

    protected void onScoreChanged(ScoreHolder holder, Objective objective, Score score) {}

    protected void onPlayerScoreRemoved(ScoreHolder holder, Objective objective) {}

    protected void onPlayerRemoved(ScoreHolder holder) {}
}
