/*
 * A plain mutable float triple with in-place set, normalize and cross product. These operations
 * allocate nothing, so callers can reuse instances.
 */
package dev.jalvatia.minuit.draw;

/** A mutable 3D vector for the software 3D path; every setter returns this, so calls chain. */
public final class Vec3f {
    public float x, y, z;

    public Vec3f() {
    }

    public Vec3f(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Vec3f set(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
        return this;
    }

    public Vec3f set(Vec3f other) {
        return set(other.x, other.y, other.z);
    }

    /** Scales this to length 1; a zero vector stays zero. */
    public Vec3f normalize() {
        float length = (float) Math.sqrt(x * x + y * y + z * z);
        return length == 0 ? this : set(x / length, y / length, z / length);
    }

    /** Sets this to {@code a} x {@code b}; either may be this vector. */
    public Vec3f cross(Vec3f a, Vec3f b) {
        // All three components are computed from a and b before set writes any of them, which is
        // why a or b may be this.
        return set(a.y * b.z - a.z * b.y, a.z * b.x - a.x * b.z, a.x * b.y - a.y * b.x);
    }
}
