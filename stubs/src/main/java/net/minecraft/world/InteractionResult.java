// Stand-in for the game (Minecraft): the answer to an interaction (done, refused, or not handled).
package net.minecraft.world;

public enum InteractionResult {
    SUCCESS, CONSUME, FAIL, PASS;

    public boolean consumesAction() { return this == SUCCESS || this == CONSUME; }
}
