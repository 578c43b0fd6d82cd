/*
 * Creates a resource pack profile that reads its files from the given directory, identified as
 * minuit_whole_game.
 */
package dev.jalvatia.minuit.port.mc;

import java.nio.file.Path;
import java.util.Optional;

import net.minecraft.class_2561;
import net.minecraft.class_3259;
import net.minecraft.class_3264;
import net.minecraft.class_3288;
import net.minecraft.class_5352;
import net.minecraft.class_9224;
import net.minecraft.class_9225;

/**
 * Builds the built-in whole-game resource pack profile over a directory.
 */
final class WholeGamePack {
    private WholeGamePack() {}

    static class_3288 create(Path dir) {
        // The display name pairs the translation key minuit.picker.whole_game with the literal
        // fallback text shown here.
        class_9224 info = new class_9224("minuit_whole_game",
                class_2561.method_48321("minuit.picker.whole_game", "Theme the whole game"), class_5352.field_25348, Optional.empty());
        return class_3288.method_45275(info, new class_3259.class_8619(dir), class_3264.field_14188,
                new class_9225(true, class_3288.class_3289.field_14280, false));
    }
}
