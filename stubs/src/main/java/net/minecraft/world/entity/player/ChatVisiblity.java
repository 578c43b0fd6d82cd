// Stand-in for the game (Minecraft): the chat visibility option.
package net.minecraft.world.entity.player;

public enum ChatVisiblity { FULL, SYSTEM, HIDDEN }
