package dev.jalvatia.minuit.wire;

import dev.jalvatia.minuit.form.CloseReason;

import java.util.Arrays;

/** Enum lookups by wire byte; a byte outside the accepted values is rejected. */
final class WireEnums {
    private WireEnums() {}

    /** The close reasons accepted from the wire: every reason before
     *  {@code UNSUPPORTED}. */
    static final CloseReason[] CLOSE_REASONS =
            Arrays.copyOf(CloseReason.values(), CloseReason.UNSUPPORTED.ordinal());

    /**
     * The wire byte is the array index, that is the ordinal, so reordering an enum's constants
     * changes its byte. With CLOSE_REASONS, UNSUPPORTED and every later reason are out of range.
     */
    static <E extends Enum<E>> E of(E[] values, int wire, String what) {
        if (wire < 0 || wire >= values.length) {
            throw new WireException(what + " byte " + wire);
        }
        return values[wire];
    }
}
