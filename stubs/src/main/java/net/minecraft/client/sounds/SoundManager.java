// Stand-in for the game (client sounds): plays sounds; this host has no audio, so it keeps the ones played.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.resources.sounds.SoundInstance;

public class SoundManager {
    private final List<SoundInstance> played = new ArrayList<>();

    public void play(SoundInstance sound) {
        played.add(sound);
    }

    /** The sounds played since the last call, oldest first. */
    public List<SoundInstance> takePlayed() {
        List<SoundInstance> out = List.copyOf(played);
        played.clear();
        return out;
    }

    public void stop() {
        played.clear();
    }
}
