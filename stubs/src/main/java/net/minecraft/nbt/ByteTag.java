// Stand-in for the game (Minecraft): a byte (or boolean) in NBT.
package net.minecraft.nbt;

/**
 * The game's valueOf gives shared cached instances, while this stub makes a new record on each
 * call; equality still holds through the record's equals.
 */
public record ByteTag(byte value) implements NumericTag {
    public static ByteTag valueOf(byte value) { return new ByteTag(value); }

    public static ByteTag valueOf(boolean value) { return new ByteTag((byte) (value ? 1 : 0)); }

    @Override public Number box() { return value; }
}
