// Stand-in for the game (Minecraft): how to make an entity of a type: the reason, and whether it is only made (not placed in the level).
package net.minecraft.world.entity;

public record EntitySpawnRequest(EntitySpawnReason reason, boolean detached) {
}
