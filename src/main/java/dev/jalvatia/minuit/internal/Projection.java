package dev.jalvatia.minuit.internal;

import dev.jalvatia.minuit.internal.port.CameraPose;

/**
 * Projects world points into normalised device coordinates for a camera pose. A point whose depth is at or
 * under the near depth is reported at depth two, off screen.
 */
public final class Projection {
    /** Nearest depth, in blocks, that still projects. */
    private static final double NEAR = 0.05;

    /**
     * Holds only static methods, so no instances are made.
     */
    private Projection() {}

    /**
     * The x, y and depth of a world point as seen from the camera, in a new array.
     */
    public static double[] ndc(CameraPose camera, double x, double y, double z) {
        double[] out = new double[3];
        ndc(camera, x, y, z, out);
        return out;
    }

    /**
     * The same projection written into a reused array.
     */
    public static void ndc(CameraPose camera, double x, double y, double z, double[] out) {
        // Offsets are taken from the pose position, so the camera's x, y and z are the eye.
        view(camera.yaw(), camera.pitch(), camera.roll(), x - camera.x(), y - camera.y(), z - camera.z(), out);
        double depth = out[0];
        double screenX = out[1], screenY = out[2];
        // Points behind the eye or closer than NEAR come back with depth two, beyond the one that
        // any visible point stays under.
        if (depth <= NEAR) {
            out[0] = 0;
            out[1] = 0;
            out[2] = 2;
            return;
        }
        double tanHalfFov = Math.tan(Math.toRadians(camera.fov()) / 2);
        // A zero or negative gui height falls back to a square aspect instead of dividing by zero.
        double aspect = camera.guiHeight() <= 0 ? 1 : (double) camera.guiWidth() / camera.guiHeight();
        // Dividing by the aspect makes -1 to 1 span the full width however wide the screen is.
        out[0] = screenX / depth / (tanHalfFov * aspect);
        out[1] = screenY / depth / tanHalfFov;
        // Depth runs from zero at NEAR towards one far away; depth 0.5 gives 1 - 0.05 / 0.5 = 0.9.
        out[2] = 1 - NEAR / depth;
    }

    /**
     * Rotates an offset from the eye into camera space: out[0] is the distance along the view axis, out[1] the
     * right component and out[2] the up component. Positive pitch looks down. Roll then rotates right and up.
     */
    public static void view(float yawDegrees, float pitchDegrees, float rollDegrees,
                            double dx, double dy, double dz, double[] out) {
        double yaw = Math.toRadians(yawDegrees), pitch = Math.toRadians(pitchDegrees);
        // At yaw 0 and pitch 0, forward is (0, 0, 1); positive pitch makes forwardY negative.
        double forwardX = -Math.sin(yaw) * Math.cos(pitch), forwardY = -Math.sin(pitch),
            forwardZ = Math.cos(yaw) * Math.cos(pitch);
        // Right stays horizontal whatever the pitch; at yaw 0 it is (-1, 0, 0).
        double rightX = -Math.cos(yaw), rightZ = -Math.sin(yaw);
        // Up is right crossed with forward, using rightY = 0; at yaw 0 and pitch 0 it is (0, 1,
        // 0).
        double upX = -rightZ * forwardY, upY = rightZ * forwardX - rightX * forwardZ,
            upZ = rightX * forwardY;

        out[0] = dx * forwardX + dy * forwardY + dz * forwardZ;
        out[1] = dx * rightX + dz * rightZ;
        double up = dx * upX + dy * upY + dz * upZ;
        // A roll of exactly zero skips the trigonometry.
        if(rollDegrees==0F){
            out[2] = up;
            return;
        }
        double right = out[1], roll = Math.toRadians(rollDegrees);
        double cosRoll = Math.cos(roll), sinRoll = Math.sin(roll);
        out[1] = right * cosRoll - up * sinRoll;
        out[2] = right * sinRoll + up * cosRoll;
    }
}
