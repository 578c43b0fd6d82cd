package dev.jalvatia.minuit.form;

/** The kind of a screen, sent as its ordinal. */
public enum Kind {

    NOTICE,

    MENU,

    CUSTOM;

    /**
     * The wire number is the declaration position. Reordering or inserting constants changes what
     * is sent, so new constants go at the end.
     */
    public int wire() {
        return ordinal();
    }
}
