// Stand-in for the game (Minecraft): a vehicle the rider can make jump (shows the jump bar).
package net.minecraft.world.entity;

public interface PlayerRideableJumping {
    boolean canJump();
}
