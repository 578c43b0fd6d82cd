package dev.jalvatia.minuit.form;

import dev.jalvatia.minuit.wire.FootprintWire;

/** Callbacks for the input of a form session. */
public interface FormHandler {

    /** A new value of one input. */
    default void changed(FormSession session, String id, Value value) {
    }

    /** A move on a {@code footprints} node. */
    default void moved(FormSession session, String id, FootprintWire.Move move) {
    }

    /** The player pressed a button. */
    default void pressed(FormSession session, String id) {
    }

    /** A press with a confirmed value; by default handled as a plain press. */
    default void pressed(FormSession session, String id, long confirmed) {
        // A handler that overrides only the two-argument pressed still sees confirmed presses,
        // without the confirmed value.
        pressed(session, id);
    }

    default void closed(FormSession session, CloseReason why) {
    }
}
