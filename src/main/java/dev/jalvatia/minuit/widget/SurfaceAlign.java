package dev.jalvatia.minuit.widget;

/**
 * Where a child sits along an axis when that axis has room to spare.
 */
public enum SurfaceAlign {

    /** Hugs the near edge. */
    START,
    /** Parked in the middle of the leftover space. */
    CENTER,
    /** Packed against the far edge. */
    END,
}
