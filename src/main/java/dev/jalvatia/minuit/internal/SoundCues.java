package dev.jalvatia.minuit.internal;

import dev.jalvatia.minuit.UiSound;
import dev.jalvatia.minuit.widget.ButtonComponent;

/**
 * The stock UI cues, composed over a single low-level player that plays a sound by its resource id.
 */
public final class SoundCues {
    private SoundCues() {}

    /** The button click. */
    public static final String CLICK = "minecraft:ui.button.click";
    /** The note block hat. */
    public static final String HAT = "minecraft:block.note_block.hat";
    /** The note block bell. */
    public static final String BELL = "minecraft:block.note_block.bell";
    /** The note block bass. */
    public static final String BASS = "minecraft:block.note_block.bass";

    /** Plays one sound by id at the given pitch and volume. */
    @FunctionalInterface
    public interface Player {
        void play(String soundId, float pitch, float volume);
    }

    /**
     * A {@link UiSound} that plays each event through {@code player}.
     */
    public static UiSound over(final Player player) {
        return new UiSound() {
            @Override public void click() { player.play(CLICK, 1.0f, 0.25f); }
            @Override public void press(final dev.jalvatia.minuit.widget.ButtonComponent.Role role) {
                // A null role sounds like a plain click.
                if (role == null) { click(); return; }
                switch (role) {
                    // Both sounds are started in the same call, so they play together.
                    case HERO -> { player.play(CLICK, 1.0f, 0.25f); player.play(BELL, 1.5f, 0.3f); } // click + bell
                    case PRIMARY -> click();                                                          // plain click
                    case SECONDARY -> player.play(CLICK, 1.2f, 0.2f);                                 // a light tick
                    case DESTRUCTIVE -> player.play(CLICK, 0.75f, 0.3f);                              // a muted thud
                    default -> {}                                                                     // other roles play nothing
                }
            }
            // Same sound and pitch as click at nearly twice the volume (0.45 against 0.25).
            @Override public void tap() { player.play(CLICK, 1.0f, 0.45f); }
            @Override public void tick(final float frac) {
                // Pitch runs from 0.8 to 1.7: frac 0 gives 0.8, 0.5 gives 1.25, 1 gives 1.7;
                // values outside 0..1 are clamped first.
                player.play(HAT, 0.8f + 0.9f * dev.jalvatia.minuit.internal.Maths.clamp(frac, 0f, 1f), 0.55f); // pitch rises with frac
            }
            // Pitch 2.0 sits above the highest tick pitch of 1.7.
            @Override public void land() { player.play(HAT, 2.0f, 0.55f); }
            @Override public void confirm() { player.play(BELL, 1.5f, 0.5f); }
            @Override public void deny() { player.play(CLICK, 0.75f, 0.2f); player.play(BASS, 0.6f, 0.5f); } // a refused action: low cue
        };
    }

}
