package dev.jalvatia.minuit.wire;

/** A record that cannot be encoded within limits, or decoded at all. */
public final class WireException extends RuntimeException {
    /**
     * Unchecked, so callers of encode and decode need not declare it.
     */
    public WireException(String message) {
        super(message);
    }
}
