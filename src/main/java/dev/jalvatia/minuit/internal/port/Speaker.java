package dev.jalvatia.minuit.internal.port;

/**
 * An entity's position and state as the host reports it.
 */
public record Speaker(double x, double y, double z,
                      double eyeHeight, double bbHeight,
                      boolean alive, boolean showsName, boolean player, boolean camera) {
}
