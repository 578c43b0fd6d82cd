package dev.jalvatia.minuit.port.mc;

import java.net.URI;

import net.minecraft.class_1291;
import net.minecraft.class_1293;
import net.minecraft.class_269;
import net.minecraft.class_407;
import net.minecraft.class_437;
import net.minecraft.class_8646;

/**
 * Single-call wrappers around game methods, so each mapped name is used in one place.
 */
final class GameCalls {
    private GameCalls() {}

    /**
     * Hands the URI to the game's open-link confirmation screen over {@code parent}.
     */
    static void confirmLink(String url, class_437 parent) {
        // URI.create throws IllegalArgumentException on a malformed url before any screen opens.
        class_407.method_61034(parent, URI.create(url), false);
    }

    /**
     * Whether an objective is shown in the sidebar slot.
     */
    static boolean sidebarShown(class_269 scoreboard) {
        // Null means no objective occupies the slot.
        return scoreboard.method_1189(class_8646.field_45157) != null;
    }

    /**
     * Whether the active effect's type is beneficial.
     */
    static boolean beneficial(class_1293 active) {
        return ((class_1291) active.method_5579().comp_349()).method_5573();
    }
}
