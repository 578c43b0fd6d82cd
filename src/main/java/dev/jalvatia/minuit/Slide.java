package dev.jalvatia.minuit;

import dev.jalvatia.minuit.internal.Maths;
import dev.jalvatia.minuit.widget.BaseComponent;

/**
 * The direction a panel slides in from when it arrives. {@code NONE} does not move.
 */
public enum Slide {
    LEFT(-1, 0),
    RIGHT(1, 0),
    UP(0, -1),
    DOWN(0, 1),
    NONE(0, 0);

    private final int dirX;
    private final int dirY;

    Slide(int dirX, int dirY) {
        this.dirX = dirX;
        this.dirY = dirY;
    }

    /** The x direction: negative for {@code LEFT}. */
    public int dirX() {
        return dirX;
    }

    public int dirY() {
        return dirY;
    }

    /**
     * The panel's draw offset {@code elapsedMs} into its arrival: up to a quarter of its size,
     * eased to zero over 170 ms. Always zero under reduced motion.
     */
    public int[] offset(long elapsedMs, int width, int height) {
        // 170 ms must match the divisor in remaining(), or the offset would snap before the ease
        // reaches zero.
        if (BaseComponent.reducedMotion() || elapsedMs >= 170L) return new int[]{0, 0};
        float left = remaining(elapsedMs);
        // RIGHT with width 200 at 0 ms shifts x by 200/4 = 50, falling to 0 by 170 ms.
        return new int[]{Math.round(dirX * left * width / 4f), Math.round(dirY * left * height / 4f)};
    }

    /** A pointer position {@code (mx, my)} translated into the sliding panel's coordinates. */
    public double[] toPanel(double mx, double my, long elapsedMs, int width, int height) {
        int[] off = offset(elapsedMs, width, height);
        // This subtracts the same offset drawing adds, so hits land on the drawn panel; it needs
        // the same elapsedMs.
        return new double[]{mx - off[0], my - off[1]};
    }

    /** The eased fraction of the travel still to cover after {@code elapsedMs}. */
    static float remaining(long elapsedMs) {
        // A negative elapsed time clamps to 0, giving the full remaining travel.
        return 1f - Glide.Easing.OUT_CUBIC.apply(Maths.clamp(elapsedMs / 170f, 0f, 1f));
    }
}
