package dev.jalvatia.minuit;

/**
 * A physical input, identified the way a {@link KeyBinding} stores it.
 *
 * <ul>
 *   <li>{@link Kind#KEY} — {@code code} is the key id, {@code scancode} the physical key.</li>
 *   <li>{@link Kind#MOUSE} — {@code code} is the button; no scancode.</li>
 * </ul>
 *
 * {@code mods} is a bitmask of the modifiers held with that input: OR'd {@link Modifier#bit()}s
 * (0 = bare).
 */
public record KeyPress(Kind kind, int code, int scancode, int mods) {

    public enum Kind { KEY, MOUSE }

    /** The modifiers a press can be held with, in display/iteration order. {@code NONE} is the bare value. */
    public enum Modifier { NONE, CONTROL, SHIFT, ALT, META;
        /** This modifier's single {@code mods} bit: {@code 0} for {@code NONE}, else
         *  {@code 1 << (ordinal - 1)}. */
        public int bit() { return this == NONE ? 0 : 1 << (ordinal() - 1); }
    }

    /** The mask of the Control, Shift and Alt bits. */
    public static final int ONE_MODIFIER_HOSTS =
        (KeyPress.Modifier.CONTROL.bit() | KeyPress.Modifier.SHIFT.bit() | KeyPress.Modifier.ALT.bit());

    /** A bare press (no modifier). */
    public KeyPress(Kind kind, int code, int scancode) {
        this(kind, code, scancode, 0);
    }

    /** A press held with a single modifier. */
    public KeyPress(Kind kind, int code, int scancode, Modifier modified) {
        this(kind, code, scancode, modified.bit());
    }

    /** A bare key press (no modifier). */
    public static KeyPress key(int code, int scancode) {
        return new KeyPress(Kind.KEY, code, scancode);
    }

    /** A mouse-button press. */
    public static KeyPress mouse(int button) {
        // A mouse press always has scancode 0 and no modifiers.
        return new KeyPress(Kind.MOUSE, button, 0);
    }

    /** This press held with exactly the {@code held} modifier mask. */
    public KeyPress with(int held) {
        // This replaces the whole mask rather than adding to it.
        return new KeyPress(kind, code, scancode, held);
    }

    /** This press held with exactly the single {@code held} modifier. */
    public KeyPress with(Modifier held) {
        return with(held.bit());
    }

    /** Whether the {@code m} modifier is in this press's {@code mods} mask; never for {@code NONE}. */
    public boolean has(Modifier m) {
        // NONE has bit 0 and would never match anyway, but it is excluded explicitly.
        return m != Modifier.NONE && (mods & m.bit()) != 0;
    }

    /** The first held modifier in canonical order, else {@code NONE}. */
    public Modifier modifier() {
        // Order matters: Ctrl+Shift reports CONTROL. NONE never matches, so it is returned only
        // when nothing is held.
        for (Modifier m : Modifier.values()) if (has(m)) return m;
        return Modifier.NONE;
    }

    /** The name prefix a modifier mask prints: {@code ""} for bare, else e.g. {@code "Ctrl + Shift + "}. */
    public static String prefix(int mods) {
        StringBuilder sb = new StringBuilder();
        for (Modifier m : Modifier.values()) {
            // Bits above META are ignored. Mask 3 prints "Ctrl + Shift + ".
            if (m == Modifier.NONE || (mods & m.bit()) == 0) continue;
            String s;
            switch (m) {
                case CONTROL: s = "Ctrl"; break;
                case SHIFT: s = "Shift"; break;
                case ALT: s = "Alt"; break;
                // Only META reaches this, since NONE is skipped above.
                default: s = "Meta"; break;
            }
            sb.append(s).append(" + ");
        }
        return sb.toString();
    }
}
