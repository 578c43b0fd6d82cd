// Stand-in for the game (Minecraft): the arm a player holds items in.
package net.minecraft.world.entity;

public enum HumanoidArm { LEFT, RIGHT }
