package dev.jalvatia.minuit.internal;

/** The label shadow's ink. */
public final class LabelShadow {
    /** A mutable static, not a constant, so a caller can retint without touching the draw path. */
    public static int ink;

    /**
     * A holder for a static field, so there are no instances.
     */
    private LabelShadow() {
    }
}
