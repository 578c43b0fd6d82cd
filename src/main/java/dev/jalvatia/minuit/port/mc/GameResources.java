package dev.jalvatia.minuit.port.mc;

import java.io.IOException;
import java.io.InputStream;

import net.minecraft.class_2960;
import net.minecraft.class_310;

/**
 * Opens game resources through the client's resource manager.
 */
final class GameResources {
    private GameResources() {}

    /**
     * Opens the resource with the given id from the current client's resource manager, throwing if it is missing.
     */
    static InputStream resource(class_2960 id) throws IOException {
        // Needs the client instance to exist already; the caller must close the returned stream.
        return class_310.method_1551().method_1478().getResourceOrThrow(id).method_14482();
    }
}
