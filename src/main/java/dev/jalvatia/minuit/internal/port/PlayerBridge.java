package dev.jalvatia.minuit.internal.port;

import dev.jalvatia.minuit.widget.PlayerEntry;
import dev.jalvatia.minuit.widget.Span;

import java.util.List;

/**
 * The loader's player list. {@link #NONE} answers an empty list and no own entry.
 */
public interface PlayerBridge {
    PlayerBridge NONE = new PlayerBridge() {
        @Override
        public List<PlayerEntry> listed() {
            return List.of();
        }

        @Override
        public PlayerEntry self() {
            // NONE has no own entry, so callers of self() must accept null.
            return null;
        }
    };

    /** The listed players. */
    List<PlayerEntry> listed();

    /** The viewer's own entry, or {@code null} where there is none. */
    PlayerEntry self();

    /** Which objective the list's score column shows; {@link #LIST_NONE} by default. */
    default int listObjective() {
        // This answers LIST_NONE, which is 0.
        return LIST_NONE;
    }

    /** The entry's value under {@link #listObjective()}; {@code 0} by default. */
    default int listValue(PlayerEntry entry) {
        return 0;
    }

    /** The score column's spans for an entry; by default {@link #listValue(PlayerEntry)} in yellow. */
    default java.util.List<dev.jalvatia.minuit.widget.Span> listScore(PlayerEntry entry) {
        // The colour is the fixed RGB 0xFFFF55, so overriding listValue alone changes the number
        // but keeps the yellow.
        return java.util.List.of(dev.jalvatia.minuit.widget.Span.rgb(Integer.toString(listValue(entry)), 0xFFFF55));
    }

    /** {@link #listObjective()}'s values. */
    int LIST_NONE = 0, LIST_INTEGER = 1, LIST_HEARTS = 2;
}
