package dev.jalvatia.minuit;

/**
 * A critically damped spring in three dimensions, stepped by {@link #update}.
 */
public final class Spring3 {
    private double x, y, z;

    /** Jumps to the given position with velocity cleared. */
    public void snap(double px, double py, double pz) {
        x = px;
        y = py;
        z = pz;
        vx = 0;
        vy = 0;
        vz = 0;
    }

    public double x() {
        return x;
    }

    public double y() {
        return y;
    }

    public double z() {
        return z;
    }

    /** The current speed. */
    public double speed() {
        return Math.sqrt(vx * vx + vy * vy + vz * vz);
    }

    /**
     * Velocity starts at zero, so a fresh spring at the origin is at rest.
     */
    private double vx, vy, vz;

    /**
     * One step of {@code dt} seconds toward ({@code tx, ty, tz}) with angular frequency
     * {@code omega} (rad/s), which sets the settle speed.
     */
    public void update(double tx, double ty, double tz, double omega, double dt) {
        // This is the closed-form critically damped solution, exact for any dt, so a long frame
        // cannot overshoot or blow up. dt = 0 gives e = 1 and k = 0, leaving state unchanged.
        double e = Math.exp(-omega * dt);

        double dx = x - tx, kx = (vx + omega * dx) * dt;
        // kx is computed from the old velocity before vx is overwritten; the position line uses
        // kx, not the new vx.
        vx = (vx - omega * kx) * e;
        x = tx + (dx + kx) * e;

        double dy = y - ty, ky = (vy + omega * dy) * dt;
        vy = (vy - omega * ky) * e;
        y = ty + (dy + ky) * e;

        double dz = z - tz, kz = (vz + omega * dz) * dt;
        vz = (vz - omega * kz) * e;
        z = tz + (dz + kz) * e;
    }
}
