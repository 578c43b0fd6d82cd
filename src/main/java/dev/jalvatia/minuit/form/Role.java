package dev.jalvatia.minuit.form;

/**
 * The role of a button, sent as its wire number.
 */
public enum Role {
    /**
     * Wire numbers are fixed here, independent of declaration order. A constant's number must not
     * change.
     */
    PRIMARY(0),
    SECONDARY(1),
    DESTRUCTIVE(2),
    HERO(3);

    private final int wire;

    Role(int wire) {
        this.wire = wire;
    }

    public int wire() {
        return wire;
    }
}
