package dev.jalvatia.minuit.internal.port;

/**
 * The camera as the host reports it for a frame.
 *
 * @param fov        field of view
 * @param guiWidth   the scaled GUI width
 * @param guiHeight  the scaled GUI height
 */
public record CameraPose(double x, double y, double z,
                         float yaw, float pitch, float roll,
                         double fov,
                         int guiWidth, int guiHeight) {
}
