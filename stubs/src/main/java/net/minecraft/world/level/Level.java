// Stand-in for the game (Minecraft): a world: its entities and scoreboard (the stand-in world has no blocks).
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.Scoreboard;

public abstract class Level {
    private final boolean isClientSide;
    private final Scoreboard scoreboard;
    private final Map<Integer, Entity> entities = new LinkedHashMap<>();
    private long gameTime;

    protected Level(boolean isClientSide) {
        this(isClientSide, new Scoreboard());
    }

    protected Level(boolean isClientSide, Scoreboard scoreboard) {
        this.isClientSide = isClientSide;
        this.scoreboard = scoreboard;
    }

    public boolean isClientSide() { return isClientSide; }

    public Scoreboard getScoreboard() { return scoreboard; }

    public long getGameTime() { return gameTime; }

    /** Puts the entity into this level. */
    public boolean addFreshEntity(Entity entity) {
        entity.setLevel(this);
        // Always returns true, and an entity whose id is already present replaces the earlier one.
        // The game's server level instead refuses an entity whose UUID is already in the world.
        entities.put(entity.getId(), entity);
        return true;
    }

    /** Takes the entity out of this level. */
    public void removeEntity(Entity entity) {
        entities.remove(entity.getId(), entity);
    }

    public Entity getEntity(int id) { return entities.get(id); }

    public Collection<Entity> getAllEntities() { return List.copyOf(entities.values()); }

    public List<? extends Player> players() {
        List<Player> out = new ArrayList<>();
        for (Entity e : entities.values()) if (e instanceof Player p) out.add(p);
        return out;
    }

    public Player getPlayerByUUID(UUID id) {
        for (Player p : players()) if (p.getUUID().equals(id)) return p;
        return null;
    }

    /** A ray through the blocks: the stand-in world has none, so every ray misses at its end. */
    public BlockHitResult clip(ClipContext context) {
        Vec3 d = context.getTo().subtract(context.getFrom());
        return BlockHitResult.miss(context.getTo(), Direction.getApproximateNearest(d.x, d.y, d.z),
                BlockPos.containing(context.getTo()));
    }

    /** One game tick of the entities. */
    public void tickEntities() {
        gameTime++;
        for (Entity e : List.copyOf(entities.values())) if (!e.isRemoved()) e.tick();
    }
}
