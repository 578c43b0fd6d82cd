package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.Incubating;

/**
 * The kind of mark drawn along an indent.
 */
@Incubating
public enum Mark {
    /** A connecting line. */
    LINE,
    /** A trail of dots. */
    BUG
}
