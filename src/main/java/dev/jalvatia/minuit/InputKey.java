package dev.jalvatia.minuit;

/** The keys an input-bearing component reacts to; anything else is {@link #OTHER}. */
public enum InputKey {
    LEFT, RIGHT, HOME, END, BACKSPACE, DELETE, ENTER, ESCAPE, TAB,
    /** Ctrl+A: select the whole value. */
    SELECT_ALL,
    /** Ctrl+C: copy to the clipboard. */
    COPY,
    /** Ctrl+X: copy to the clipboard and remove. */
    CUT,
    /** Ctrl+V: insert from the clipboard. */
    PASTE,
    /** Line up/down on a multi-line field. */
    UP, DOWN,
    /** The space key. */
    SPACE,
    /**
     * Every key not named above maps to this single value, so unhandled keys cannot be told apart.
     */
    OTHER
}
