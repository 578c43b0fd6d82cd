package dev.jalvatia.minuit.internal.port;

import dev.jalvatia.minuit.internal.Projection;

/**
 * The live world as the host reports it: camera, entities and projection.
 */
public interface WorldView {

    boolean inWorld();

    Speaker speaker(int entityId, float partialTick);

    CameraPose camera(float partialTick);

    /** Whether the camera is in first person. */
    boolean firstPerson();

    /** The GUI scale. */
    int guiScale();

    /** Projects a point and writes the three components into {@code out}. */
    default void project(double x, double y, double z, double[] out) {
        // The out array needs at least three elements. The default goes through the allocating
        // overload, so overriding only this one leaves project(x, y, z) unchanged.
        double[] ndc = project(x, y, z);
        out[0] = ndc[0];
        out[1] = ndc[1];
        out[2] = ndc[2];
    }

    /** Projects a point to normalized device coordinates through {@code camera(0)}. */
    default double[] project(double x, double y, double z) {
        // This projects against camera(0), the pose at partial tick 0, not the frame's actual
        // partial tick.
        return Projection.ndc(camera(0.0F), x, y, z);
    }

    /** Whether the segment between the two points is unobstructed; {@code true} by default. */
    default boolean clear(double eyeX, double eyeY, double eyeZ,
                          double toX, double toY, double toZ) {
        return true;
    }

    /** Distance to whatever is under the crosshair; infinity by default. */
    default double crosshairHitDistance() {
        // Infinity stands for nothing under the crosshair, so any finite distance compares as
        // nearer.
        return Double.POSITIVE_INFINITY;
    }

    /** Whether the local player is sneaking; {@code false} by default. */
    default boolean sneaking() {
        return false;
    }
}
