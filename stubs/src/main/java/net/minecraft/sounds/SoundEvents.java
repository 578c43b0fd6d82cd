// Stand-in for the game (Minecraft): the game's sounds that the stand-in registers.
package net.minecraft.sounds;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

public final class SoundEvents {
    public static final SoundEvent UI_BUTTON_CLICK = register("ui.button.click");
    public static final SoundEvent NOTE_BLOCK_BASS = register("block.note_block.bass");
    public static final SoundEvent NOTE_BLOCK_BELL = register("block.note_block.bell");
    public static final SoundEvent NOTE_BLOCK_HAT = register("block.note_block.hat");
    public static final SoundEvent UI_TOAST_IN = register("ui.toast.in");
    public static final SoundEvent UI_TOAST_OUT = register("ui.toast.out");

    private SoundEvents() {}

    private static SoundEvent register(String name) {
        Identifier id = Identifier.withDefaultNamespace(name);
        return Registry.register(BuiltInRegistries.SOUND_EVENT, id, SoundEvent.createVariableRangeEvent(id));
    }

    /** Registers the sounds (first touch of this class). */
    public static void bootstrap() {
    }
}
