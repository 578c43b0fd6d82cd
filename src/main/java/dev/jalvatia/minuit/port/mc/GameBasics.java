/*
 * Small reads from the running client: its game directory, localised text through I18n as Words,
 * and the current field-of-view option value.
 */
package dev.jalvatia.minuit.port.mc;

import dev.jalvatia.minuit.Words;

import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.language.I18n;

final class GameBasics {

    private GameBasics() {}

    static Path gameDir() {
        return Minecraft.getInstance().gameDirectory.toPath();
    }

    static Words words() {
        return I18n::get;
    }

    static double fov() {
        return Minecraft.getInstance().options.fov().get();
    }
}
