// Stand-in for the game (Minecraft): an int in NBT.
package net.minecraft.nbt;

public record IntTag(int value) implements NumericTag {
    public static IntTag valueOf(int value) { return new IntTag(value); }

    @Override public Number box() { return value; }
}
