// Stand-in for the game (Minecraft): whatever holds scores (an entity, or a bare name).
package net.minecraft.world.scores;

public interface ScoreHolder {
    String getScoreboardName();

    static ScoreHolder forNameOnly(String name) { return () -> name; }
}
