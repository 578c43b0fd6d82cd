/*
 * Why a form ended, numbered by declaration order: PLAYER 0, SERVER 1, REPLACED 2, INVALID 3,
 * UNSUPPORTED 4. Reordering the constants changes the numbers sent.
 */
package dev.jalvatia.minuit.form;

/** Why a form went away, sent as its wire number. */
public enum CloseReason {
    /** The player closed it. */
    PLAYER,
    /** The server closed it. */
    SERVER,
    /** Another form took its place. */
    REPLACED,
    /** Its messages broke the rules. */
    INVALID,
    /**
     * The player's client cannot show forms. Told to the handler only, never sent: it stays the
     * last constant, since the wire accepts only the reasons before it.
     */
    UNSUPPORTED;

    /**
     * The wire number is the declaration position, so new constants go before
     * {@link #UNSUPPORTED}, never between the others.
     */
    public int wire() {
        return ordinal();
    }
}
