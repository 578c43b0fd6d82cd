/*
 * Three sizes whose wire form is their ordinal: NARROW 0, WIDE 2.
 */
package dev.jalvatia.minuit.form;

public enum Size {
    NARROW,
    NORMAL,
    WIDE;

    public int wire() {
        return ordinal();
    }
}
