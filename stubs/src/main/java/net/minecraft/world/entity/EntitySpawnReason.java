// Stand-in for the game (Minecraft): why an entity is made.
package net.minecraft.world.entity;

public enum EntitySpawnReason { NATURAL, CHUNK_GENERATION, SPAWNER, STRUCTURE, BREEDING, COMMAND, SPAWN_EGG, EVENT, CONVERSION, LOAD, TRIGGERED }
