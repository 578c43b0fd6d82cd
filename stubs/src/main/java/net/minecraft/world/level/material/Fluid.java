// Stand-in for the game (Minecraft): a fluid kind.
package net.minecraft.world.level.material;

/**
 * Has no behaviour at all, unlike the game's fluid type.
 */
public class Fluid {
}
