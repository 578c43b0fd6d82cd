package dev.jalvatia.minuit.internal;

/**
 * The polar geometry behind a radial menu.
 *
 * <p>Sectors run clockwise starting at the top, centred on straight up.
 */
public final class RadialMath {
    public static final int OUTSIDE = -1;
    public static final int FACE = 0;
    public static final int EDGE = 1;
    public static final int SHADOW = 2;

    /**
     * Holds only static methods, so no instances are made.
     */
    private RadialMath() {}

    /**
     * The sector under the offset dx and dy from the ring centre, y down as on screen, or -1 when there are
     * none. Sector zero is centred on straight up and each sector spans half a step either side of its centre.
     */
    public static int sector(double dx, double dy, int count) {
        if (count <= 0) return -1;
        // With y down, straight up is atan2 = -90 degrees, so adding 90 puts it at zero and angles
        // grow clockwise. Java's % keeps the sign, hence the wrap below.
        double angle = (Math.toDegrees(Math.atan2(dy, dx)) + 90) % 360;
        if (angle < 0) angle += 360;
        // Rounding centres each sector on its step: with 4 sectors 44 degrees gives 0 and 46 gives
        // 1, while 350 rounds to 4 and wraps to sector 0.
        int step = (int) Math.round(angle / (360.0 / count));
        return step % count;
    }

    /**
     * Whether the offset lies inside the given fraction of the radius around the centre.
     */
    public static boolean inDeadZone(double dx, double dy, double radius, double deadZone) {
        // Strict comparison: a point exactly on the dead-zone radius is outside it.
        return Math.hypot(dx, dy) < radius * deadZone;
    }

    /**
     * The page after a scroll: a positive scroll goes back a page, a negative one forward, wrapping around.
     * With no scroll or no pages the page is kept.
     */
    public static int pageStep(int page, double scroll, int count) {
        if (count <= 0 || scroll == 0) {
            return page;
        }
        int delta = scroll > 0 ? -1 : 1;
        // floorMod keeps the page in 0 to count - 1 even going back from page 0: floorMod(-1, 5)
        // is 4.
        return Math.floorMod(page + delta, count);
    }

    /**
     * Quadratic ease-out progress from zero to one of a transition started at openedAt; one once it has run
     * out or when the duration is not positive.
     */
    public static float slide(long openedAt, long nowMillis, long transitionTime) {
        if (transitionTime <= 0 || nowMillis - openedAt >= transitionTime) {
            return 1;
        }
        // A clock earlier than openedAt gives zero progress; halfway through, raw 0.5 eases to
        // 0.75.
        float raw = (float) Math.max(0, nowMillis - openedAt) / transitionTime;
        return 1 - (1 - raw) * (1 - raw);
    }

    /**
     * The part of the ring under the offset, as {@code sector * 4 + FACE, EDGE or SHADOW}, or {@link #OUTSIDE}.
     * Sectors are separated by gaps of the given width, and the lifted sector is moved outwards by the lift.
     */
    public static int ring(double dx, double dy, int count, double inner, double outer, double gap, int swellSector, double swellDepth) {
        if (count <= 0) return -1;
        double outRadius = Math.hypot(dx, dy);
        // The upper bound includes the swell because the lifted sector is not known yet; other
        // sectors are cut at outer further down.
        if (outRadius < inner || outRadius >= outer + swellDepth) {
            return -1;
        }
        int s = sector(dx, dy, count);
        double step = 360.0 / count;
        double angle = ((Math.toDegrees(Math.atan2(dy, dx)) + 90) % 360 + 360) % 360;
        // Angular distance in degrees from the sector centre, folded into 0 to 180: angle 350 in
        // sector 0 gives 10.
        double offset = Math.abs(((angle - s * step) % 360 + 540) % 360 - 180);
        // distance from the sector's border, measured along the arc
        double border = count == 1 ? Double.MAX_VALUE : Math.toRadians(step / 2 - offset) * outRadius;
        // Half the gap lies on each side of a border, so points inside it belong to no sector.
        if (border < gap / 2) {
            return -1;
        }
        boolean lifted = s == swellSector;
        double paintedInner = lifted ? inner + swellDepth : inner;
        double paintedOuter = lifted ? outer + swellDepth : outer;
        if (outRadius >= paintedOuter) {
            return -1;
        }
        // Only the lifted sector can be under paintedInner here, so SHADOW is the band between
        // inner and inner + swellDepth. EDGE is the one-pixel rim along either radius or a gap.
        return outRadius < paintedInner
                ? s * 4 + 2
                : s * 4 + (outRadius < paintedInner + 1 || outRadius >= paintedOuter - 1 || border < gap / 2 + 1 ? 1 : 0);
    }
}
