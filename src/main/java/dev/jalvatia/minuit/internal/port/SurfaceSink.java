package dev.jalvatia.minuit.internal.port;

/**
 * Receives the quads and text that anchored drawing submits.
 */
@FunctionalInterface
public interface SurfaceSink {

    /**
     * This is the only abstract method, so a lambda gives a sink that silently drops text.
     */
    void quad(String texture, int argb, double[] vertices);

    /** Draws text at {@code origin} with the given orientation and scale; does nothing by default. */
    default void text(String text, int argb, double[] origin, float yaw, float pitch, float scale) {
    }
}
