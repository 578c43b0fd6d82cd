// Stand-in for the game (Minecraft): the two player body models.
package net.minecraft.world.entity.player;

public enum PlayerModelType { SLIM, WIDE }
