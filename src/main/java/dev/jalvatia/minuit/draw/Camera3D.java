/*
 * Orbit camera state behind picture-space rays. Every setter clamps its input, then calls
 * changed(), which bumps revision and marks the basis dirty. Basis getters and ray() call
 * update(), which rebuilds forward, right, up and eye from yaw, pitch, distance and target only
 * when dirty. The four Vec3f fields are reused and handed out directly, so a held reference shows
 * new values after the next update.
 */
package dev.jalvatia.minuit.draw;

/**
 * Orbit camera: yaw/pitch (degrees) around a target at a distance, perspective or isometric,
 * with the derived basis vectors and picture-pixel rays. Perspective rays diverge from one
 * eye; isometric rays are parallel.
 */
public final class Camera3D {
    public enum Projection {PERSPECTIVE, ISOMETRIC}

    public static final float ISO_PITCH = 35.264F;
    public static final float ISO_YAW = 45;
    public static final float MAX_PITCH = 89;
    private static final float DEFAULT_FOV = 40;
    /**
     * MIN_ZOOM and MAX_ZOOM scale the fitted distance into zoom limits in fit(); NEAR_SHARE is the
     * fraction of distance that near() returns.
     */
    private static final float MIN_ZOOM = .35f, MAX_ZOOM = 3, NEAR_SHARE = .02f;

    private Projection projection = Projection.PERSPECTIVE;
    private float yaw, pitch, distance = 3, minDistance = .01f, maxDistance = 1000, fov = DEFAULT_FOV;
    private float targetX, targetY, targetZ;
    private long revision;
    private boolean dirty = true;
    private final Vec3f right = new Vec3f(), up = new Vec3f(), forward = new Vec3f(), eye = new Vec3f();

    public Camera3D orbit(float yawDegrees, float pitchDegrees) {
        yaw = wrap(yawDegrees);
        // Pitch is clamped to plus or minus MAX_PITCH, while yaw is wrapped into [0, 360).
        pitch = Math.max(-MAX_PITCH, Math.min(MAX_PITCH, pitchDegrees));
        changed();
        return this;
    }

    public Camera3D orbitBy(float yawDegrees, float pitchDegrees) {
        return orbit(yaw + yawDegrees, pitch + pitchDegrees);
    }

    public Camera3D distance(float distance) {
        this.distance = Math.max(minDistance, Math.min(maxDistance, distance));
        changed();
        return this;
    }

    public Camera3D limits(float minDistance, float maxDistance) {
        this.minDistance = Math.max(.001f, minDistance);
        this.maxDistance = Math.max(this.minDistance, maxDistance);
        // Re-clamps the current distance into the new limits; this call is what marks the camera
        // changed.
        return distance(distance);
    }

    public boolean zoomBy(float factor) {
        float before = distance;
        distance(distance * factor);
        // False when a limit absorbed the zoom, e.g. already at maxDistance with factor 2.
        return before != distance;
    }

    public Camera3D target(float x, float y, float z) {
        targetX = x;
        targetY = y;
        targetZ = z;
        changed();
        return this;
    }

    public Camera3D projection(Projection projection) {
        this.projection = projection == null ? Projection.PERSPECTIVE : projection;
        changed();
        return this;
    }

    public Camera3D isometric() {
        projection(Projection.ISOMETRIC);
        // Sets the projection first; orbit then snaps the angles, and each step bumps revision.
        return orbit(ISO_YAW, ISO_PITCH);
    }

    public Camera3D fov(float degrees) {
        fov = Math.max(10, Math.min(120, degrees));
        changed();
        return this;
    }

    /** Frames a sphere and sets zoom limits around it; this does not touch yaw/pitch. */
    public Camera3D fit(float cx, float cy, float cz, float radius) {
        float r = Math.max(.001f, radius);
        float half = (float) Math.toRadians(fov / 2);
        // Perspective: r / sin(half) puts the view cone tangent to the sphere. Fov 40 and r 1 give
        // about 2.92, so the limits become about 1.02 to 8.77. Isometric: r / tan(half) makes
        // focal() map r world units to half the shorter picture side.
        float fitted = projection == Projection.PERSPECTIVE ? r / (float) Math.sin(half) : r / (float) Math.tan(half);
        minDistance = fitted * MIN_ZOOM;
        maxDistance = fitted * MAX_ZOOM;
        // Assigned without clamping, since the limits were just derived from it; target() then
        // marks the change.
        distance = fitted;
        return target(cx, cy, cz);
    }

    public Camera3D fit(Mesh3D mesh) {
        return fit(mesh.centerX(), mesh.centerY(), mesh.centerZ(), mesh.radius());
    }

    public Camera3D set(Camera3D o) {
        projection = o.projection;
        yaw = o.yaw;
        pitch = o.pitch;
        distance = o.distance;
        minDistance = o.minDistance;
        maxDistance = o.maxDistance;
        fov = o.fov;
        targetX = o.targetX;
        targetY = o.targetY;
        targetZ = o.targetZ;
        // Copies settings only, not revision; this camera's basis is recomputed lazily.
        changed();
        return this;
    }

    private void changed() {
        revision++;
        dirty = true;
    }

    public static float wrap(float degrees) {
        float out = degrees % 360;
        // Java's % keeps the dividend's sign, so -30 gives -30, then 330.
        return out < 0 ? out + 360 : out;
    }

    public Projection projection() {
        return projection;
    }

    public float yaw() {
        return yaw;
    }

    public float pitch() {
        return pitch;
    }

    public float distance() {
        return distance;
    }

    public float minDistance() {
        return minDistance;
    }

    public float maxDistance() {
        return maxDistance;
    }

    public float fov() {
        return fov;
    }

    public long revision() {
        return revision;
    }

    /** Near-plane distance in front of the eye; isometric has no near limit. */
    public float near() {
        // Isometric rays start on a plane through the eye, so no depth is cut. For perspective,
        // distance 3 gives 0.06.
        return projection == Projection.PERSPECTIVE ? distance * NEAR_SHARE : -Float.MAX_VALUE;
    }

    /** Lazy so callers may mutate in bulk; every vector getter ensures it. */
    public void update() {
        if (!dirty) return;
        dirty = false;
        double y = Math.toRadians(yaw), p = Math.toRadians(pitch);
        float sy = (float) Math.sin(y), cy = (float) Math.cos(y), sp = (float) Math.sin(p), cp = (float) Math.cos(p);
        // At yaw 0 and pitch 0, forward is (0, 0, -1), right is (1, 0, 0) and up is (0, 1, 0).
        // Positive pitch tilts forward downward.
        forward.set(-sy * cp, -sp, -cy * cp);
        right.set(cy, 0, -sy);
        up.cross(right, forward);
        // The eye sits distance units behind the target along forward.
        eye.set(targetX - forward.x * distance, targetY - forward.y * distance, targetZ - forward.z * distance);
    }

    public Vec3f right() {
        update();
        return right;
    }

    public Vec3f up() {
        update();
        return up;
    }

    public Vec3f forward() {
        update();
        return forward;
    }

    public Vec3f eye() {
        update();
        return eye;
    }

    public float focal(int pictureW, int pictureH) {
        float half = Math.min(pictureW, pictureH) / 2f;
        float tan = (float) Math.tan(Math.toRadians(fov / 2));
        // Perspective gives pixels per unit at depth 1. Isometric gives pixels per world unit,
        // shrinking as distance grows. For 200x100 at fov 40, that is about 137.4, or about 45.8
        // at distance 3.
        return projection == Projection.PERSPECTIVE ? half / tan : half / (distance * tan);
    }

    /**
     * One picture pixel as world ray; perspective spreads from the eye, isometric shares the
     * forward direction from an offset origin.
     */
    public void ray(float px, float py, int pictureW, int pictureH, Vec3f origin, Vec3f direction) {
        update();
        float f = focal(pictureW, pictureH);
        float sx = (px - pictureW / 2f) / f;
        // Picture y grows downward, so it is flipped to point along up.
        float sy = (pictureH / 2f - py) / f;
        if (projection == Projection.PERSPECTIVE) {
            origin.set(eye);
            direction.set(forward.x + right.x * sx + up.x * sy,
                    forward.y + right.y * sx + up.y * sy,
                    forward.z + right.z * sx + up.z * sy).normalize();
        } else {
            origin.set(eye.x + right.x * sx + up.x * sy,
                    eye.y + right.y * sx + up.y * sy,
                    eye.z + right.z * sx + up.z * sy);
            // Forward is already unit length, so only the perspective direction needs normalizing.
            direction.set(forward);
        }
    }
}
