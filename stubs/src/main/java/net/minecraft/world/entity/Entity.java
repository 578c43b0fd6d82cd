// Stand-in for the game (Minecraft): anything in the world with an id, a place, a facing and a size.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.network.chat.Component;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraft.world.scores.ScoreHolder;

public class Entity implements ScoreHolder {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();

    private final EntityType<?> type;
    private Level level;
    private int id = ENTITY_COUNTER.incrementAndGet();
    private UUID uuid = UUID.randomUUID();
    public double xo, yo, zo;
    private double x, y, z;
    public float yRotO, xRotO;
    private float yRot, xRot;
    private Pose pose = Pose.STANDING;
    private boolean shiftKeyDown;
    private boolean removed;
    private Component customName;
    private boolean customNameVisible;
    private int airSupply = 300;
    private Entity vehicle;
    private final List<Entity> passengers = new ArrayList<>();
    public int tickCount;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
    }

    public EntityType<?> getType() { return type; }
    public Level level() { return level; }
    public void setLevel(Level level) { this.level = level; }

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public UUID getUUID() { return uuid; }
    public void setUUID(UUID uuid) { this.uuid = uuid; }
    public String getStringUUID() { return uuid.toString(); }

    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public Vec3 position() { return new Vec3(x, y, z); }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** Places the entity without a motion in between: the old position is the new one. */
    public void snapTo(double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z);
        xo = x;
        yo = y;
        zo = z;
        setYRot(yRot);
        setXRot(xRot);
        yRotO = yRot;
        xRotO = xRot;
    }

    /** Between last tick's place and this tick's. */
    public Vec3 getPosition(float partialTick) {
        return new Vec3(xo + (x - xo) * partialTick, yo + (y - yo) * partialTick, zo + (z - zo) * partialTick);
    }

    public float getYRot() { return yRot; }
    public void setYRot(float yRot) { this.yRot = yRot; }
    public float getXRot() { return xRot; }
    public void setXRot(float xRot) { this.xRot = xRot; }
    public float getViewYRot(float partialTick) { return partialTick == 1.0F ? yRot : yRotO + (yRot - yRotO) * partialTick; }
    public float getViewXRot(float partialTick) { return partialTick == 1.0F ? xRot : xRotO + (xRot - xRotO) * partialTick; }

    public float getBbWidth() { return type.getWidth(); }
    /**
     * Crouching scales height and eye height by 0.83 for every type; the game gives each pose its
     * own size, so a crouching player is 1.5 tall with eyes at 1.27, not 1.494 and about 1.345 as
     * here.
     */
    public float getBbHeight() { return pose == Pose.CROUCHING ? type.getHeight() * 0.83F : type.getHeight(); }
    public float getEyeHeight() { return pose == Pose.CROUCHING ? type.getEyeHeight() * 0.83F : type.getEyeHeight(); }
    public Vec3 getEyePosition() { return new Vec3(x, y + getEyeHeight(), z); }
    public Vec3 getEyePosition(float partialTick) { return getPosition(partialTick).add(0, getEyeHeight(), 0); }

    /** The unit vector the entity looks along. */
    public Vec3 getLookAngle() { return Vec3.directionFromRotation(xRot, yRot); }

    public Pose getPose() { return pose; }
    public void setPose(Pose pose) { this.pose = pose; }

    public boolean isShiftKeyDown() { return shiftKeyDown; }

    /**
     * Changes the pose here too; in the game this only sets the sneak flag, and the player's pose
     * is updated later on its own.
     */
    public void setShiftKeyDown(boolean down) {
        shiftKeyDown = down;
        if (pose == Pose.STANDING || pose == Pose.CROUCHING) pose = down ? Pose.CROUCHING : Pose.STANDING;
    }

    public boolean isAlive() { return !removed; }
    public boolean isRemoved() { return removed; }

    /** Takes the entity out of its level. */
    public void discard() {
        removed = true;
        stopRiding();
        if (level != null) level.removeEntity(this);
    }

    public Component getCustomName() { return customName; }
    public void setCustomName(Component name) { customName = name; }
    public boolean hasCustomName() { return customName != null; }
    public boolean isCustomNameVisible() { return customNameVisible; }
    public void setCustomNameVisible(boolean visible) { customNameVisible = visible; }

    /** Whether a name tag shows over the entity. */
    public boolean shouldShowName() { return isCustomNameVisible() && hasCustomName(); }

    public Component getName() { return customName != null ? customName : type.getDescription(); }
    public Component getDisplayName() { return PlayerTeam.formatNameForTeam(getTeam(), getName()); }

    @Override public String getScoreboardName() { return getStringUUID(); }

    /** The team of the entity in its level's scoreboard; null when none. */
    public PlayerTeam getTeam() { return level == null ? null : level.getScoreboard().getPlayersTeam(getScoreboardName()); }

    public double distanceToSqr(double px, double py, double pz) {
        double dx = x - px, dy = y - py, dz = z - pz;
        return dx * dx + dy * dy + dz * dz;
    }

    public double distanceToSqr(Vec3 v) { return distanceToSqr(v.x, v.y, v.z); }
    public double distanceToSqr(Entity e) { return distanceToSqr(e.x, e.y, e.z); }
    public float distanceTo(Entity e) { return (float) Math.sqrt(distanceToSqr(e)); }

    /**
     * Whether the eyes are in a fluid of the tag. The stand-in world has no blocks and no fluids, so
     * nothing is ever in one.
     */
    public boolean isEyeInFluid(TagKey<Fluid> tag) { return false; }

    public int getAirSupply() { return airSupply; }
    public void setAirSupply(int air) { airSupply = air; }
    public int getMaxAirSupply() { return 300; }

    public Entity getVehicle() { return vehicle; }
    public boolean isPassenger() { return vehicle != null; }
    public List<Entity> getPassengers() { return List.copyOf(passengers); }

    public boolean startRiding(Entity mount) {
        // Refuses only itself and null; the game also checks, among others, that the mount can
        // take another passenger.
        if (mount == this || mount == null) return false;
        stopRiding();
        vehicle = mount;
        mount.passengers.add(this);
        return true;
    }

    public void stopRiding() {
        if (vehicle != null) {
            vehicle.passengers.remove(this);
            vehicle = null;
        }
    }

    /** One game tick: the current place and facing become the old ones. */
    public void tick() {
        xo = x;
        yo = y;
        zo = z;
        yRotO = yRot;
        xRotO = xRot;
        tickCount++;
    }

    @Override public String toString() {
        return getClass().getSimpleName() + "['" + getName().getString() + "'/" + id + ", x=" + x + ", y=" + y + ", z=" + z + "]";
    }
}
