package dev.jalvatia.minuit.internal;

/**
 * The fit behind every pose of a living model: scale it to fill the window
 * without leaving it, tilt it by the pitch, and pivot it about its centre.
 *
 * {@code tilt} is the rotation about x in radians; {@code pivotX},
 * {@code pivotY} and {@code pivotZ} are the point the model is centred on.
 */
public record EntityPose(float size, float tilt, float pivotX, float pivotY, float pivotZ) {

    /** The largest tilt, in degrees, the fit allows for when sizing the silhouette. */
    public static final float MAX_PITCH = 30f;

    /** Fraction of the window the fitted footprint may fill. */
    public static final float FILL = 0.90f;

    /** Whether the fit holds one zoom while the model turns. */
    public static final boolean FIXED_WHILE_TURNING = true;

    /** Margin added above the hitbox height. */
    private static final float HEAD_ROOM = 0.25f;

    /** Factor applied to the hitbox width for the horizontal fit. */
    private static final float REACH = 1.7f;

    /**
     * Fits a measured model into the window. {@code bounds} holds the
     * model's half height and radius, so the fit sizes the silhouette from
     * its measured extent.
     */
    public static EntityPose of(int x0, int y0, int x1, int y1, ModelBounds model, float yaw, float pitch) {
        float tilt = (float) Math.toRadians(-pitch);

        // Vertical extent of the silhouette tilted by t is h cos t + r sin t;
        // the tilt is capped at MAX_PITCH and at the angle where that extent peaks.
        float h = model.halfHeight(), r = model.radius();
        // The extent peaks where tan t equals r over h, so atan2(r, h) is the worst tilt. With h =
        // r = 1 that is 45 degrees, which is capped to 30, giving a half height of 0.866 + 0.5 =
        // 1.366.
        float worst = (float) Math.min(Math.atan2(r, h), Math.toRadians(MAX_PITCH));
        // Tilting about x leaves the horizontal extent unchanged, so the radius alone bounds it.
        float halfWidth  = r;
        float halfHeight = (float) (h * Math.cos(worst) + r * Math.sin(worst));

        // The 0.01 floor keeps a flat or zero-size model from dividing by zero.
        float size = Math.min(FILL * (x1 - x0) / (2f * Math.max(0.01f, halfWidth)),
                       FILL * (y1 - y0) / (2f * Math.max(0.01f, halfHeight)));

        // Pivot at the model's centre.
        return new EntityPose(size, tilt, model.centreX(), model.centreY(), model.centreZ());
    }

    /**
     * A creature whose model cannot be measured: fit to its hitbox. Used
     * when a measured {@link #of reading} is not available.
     */
    public static EntityPose ofHitbox(int x0, int y0, int x1, int y1, float boxWidth, float boxHeight, float pitch) {
        float irish = Math.max(0.1f, boxHeight) + HEAD_ROOM;
        float shoulder = Math.max(0.1f, boxWidth) * REACH;
        // Height fills 80 percent and width 90. A 0.6 by 1.8 box in a 100 square gives irish 2.05
        // and shoulder 1.02, so size is min(39.0, 88.2) = 39.0.
        float size = Math.min((y1 - y0) * 0.8f / irish, (x1 - x0) * 0.9f / shoulder);
        return new EntityPose(size, (float) Math.toRadians(-pitch), 0f, irish / 2f, 0f);
    }
}
