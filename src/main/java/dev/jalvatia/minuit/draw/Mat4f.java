package dev.jalvatia.minuit.draw;

/**
 * A minimal 3D affine transform: rotate, scale and translate, composed in call order.
 */
final class Mat4f {

    // Row-major [r0c0..r0c3, r1c0..r1c3, r2c0..r2c3]; the affine row 3 (0,0,0,1) stays implicit.
    private final float[] m = new float[12];

    public Mat4f() {
        identity();
    }

    public Mat4f identity() {
        for (int i = 0; i < m.length; i++) {
            // In the 12-float array these are indices 0, 5 and 10.
            m[i] = i % 5 == 0 ? 1f : 0f;   // diagonal of a 3x4 affine block is 1
        }
        return this;
    }

    public Mat4f set(Mat4f o) {
        // Copies the values, so later changes to either matrix leave the other as it is. Passing
        // this is harmless.
        System.arraycopy(o.m, 0, m, 0, m.length);
        return this;
    }

    public Mat4f translate(float x, float y, float z) {
        for (int row = 0; row < 3; row++) {
            int r = row * 4;
            // The offset goes through the current linear part, so it acts in the local frame of
            // earlier calls. For example, scale(2) then translate(1,0,0) moves points 2 units in
            // x.
            m[r + 3] += m[r] * x + m[r + 1] * y + m[r + 2] * z;
        }
        return this;
    }

    public Mat4f scale(float by) {
        return scale(by, by, by);
    }

    public Mat4f scale(float x, float y, float z) {
        for (int row = 0; row < 3; row++) {
            int r = row * 4;
            // Scales the columns, so points are scaled before the earlier steps; the translation
            // column is untouched.
            m[r] *= x;
            m[r + 1] *= y;
            m[r + 2] *= z;
        }
        return this;
    }

    public Mat4f rotateX(float degrees) {
        return rotate(1, 2, degrees);
    }

    public Mat4f rotateY(float degrees) {
        // The (2,0) order keeps positive angles turning the same way as in rotateX and rotateZ.
        return rotate(2, 0, degrees);
    }

    public Mat4f rotateZ(float degrees) {
        return rotate(0, 1, degrees);
    }

    /** Rotates within the plane of columns a and b (0=x, 1=y, 2=z). */
    private Mat4f rotate(int a, int b, float degrees) {
        float rad = (float) Math.toRadians(degrees);
        float c = (float) Math.cos(rad);
        float s = (float) Math.sin(rad);
        for (int row = 0; row < 3; row++) {
            int r = row * 4;
            // Both old values are read before either is written, since each new value needs the
            // old pair.
            float ma = m[r + a];
            float mb = m[r + b];
            m[r + a] = ma * c + mb * s;
            m[r + b] = mb * c - ma * s;
        }
        return this;
    }

    /** Applies the affine transform (point with w=1). */
    public float applyX(float x, float y, float z) {
        return m[0] * x + m[1] * y + m[2] * z + m[3];
    }

    public float applyY(float x, float y, float z) {
        return m[4] * x + m[5] * y + m[6] * z + m[7];
    }

    public float applyZ(float x, float y, float z) {
        return m[8] * x + m[9] * y + m[10] * z + m[11];
    }

    /** Transforms {@code point} into {@code out} (a point, w=1) and returns {@code out}. */
    public Vec3f apply(Vec3f point, Vec3f out) {
        // All three arguments are evaluated before out.set, so out may be point itself.
        return out.set(applyX(point.x, point.y, point.z),
                applyY(point.x, point.y, point.z),
                applyZ(point.x, point.y, point.z));
    }
}
