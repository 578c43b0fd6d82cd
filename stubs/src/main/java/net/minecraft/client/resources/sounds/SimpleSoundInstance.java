// Stand-in for the game (client sounds): a sound played once, here a non-positional UI sound.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;

public class SimpleSoundInstance implements SoundInstance {
    private final Identifier location;
    private final float volume;
    private final float pitch;
    private final boolean relative;

    public SimpleSoundInstance(Identifier location, float volume, float pitch, boolean relative) {
        this.location = location;
        this.volume = volume;
        this.pitch = pitch;
        this.relative = relative;
    }

    /** A UI sound: heard the same wherever the player stands. */
    public static SimpleSoundInstance forUI(SoundEvent sound, float pitch, float volume) {
        return new SimpleSoundInstance(sound.location(), volume, pitch, true);
    }

    public static SimpleSoundInstance forUI(SoundEvent sound, float pitch) {
        return forUI(sound, pitch, 0.25F);
    }

    @Override public Identifier getIdentifier() { return location; }
    @Override public float getVolume() { return volume; }
    @Override public float getPitch() { return pitch; }
    @Override public boolean isRelative() { return relative; }

    @Override public String toString() { return location + " (pitch " + pitch + ", volume " + volume + ")"; }
}
