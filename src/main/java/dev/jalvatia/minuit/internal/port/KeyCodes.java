package dev.jalvatia.minuit.internal.port;

import dev.jalvatia.minuit.KeyPress;

/**
 * The integer codes a loader names each key and mouse button by. A loader declares its codes
 * here once, and the input bridges compare against them.
 *
 * <p>{@link #GLFW} is the GLFW code table.
 */
public record KeyCodes(
        int escape, int tab, int enter, int numpadEnter, int backspace, int delete,
        int home, int end, int left, int right, int up, int down, int space,
        int a, int c, int x, int v,
        int mouseLeft, int mouseRight, int mouseMiddle,
        int leftShift, int rightShift, int leftControl, int rightControl,
        int leftAlt, int rightAlt) {

    /** The LWJGL/GLFW codes. */
    public static final KeyCodes GLFW = new KeyCodes(
            256, 258, 257, 335, 259, 261, 268, 269, 263, 262, 265, 264, 32,
            65, 67, 88, 86,
            0, 1, 2,
            340, 344, 341, 345, 342, 346);

    /** The modifier a key code stands for; the super keys always use the GLFW codes. */
    public KeyPress.Modifier modifier(int keyCode) {
        // The checks run in the order control, shift, alt, super, so a code that two fields share
        // answers the first match.
        if (keyCode == leftControl || keyCode == rightControl) return KeyPress.Modifier.CONTROL;
        if (keyCode == leftShift || keyCode == rightShift) return KeyPress.Modifier.SHIFT;
        if (keyCode == leftAlt || keyCode == rightAlt) return KeyPress.Modifier.ALT;
        // The super keys are compared with the fixed GLFW codes, not a record field, so a loader
        // whose super codes differ gets NONE for them.
        if (keyCode == GLFW_LEFT_SUPER || keyCode == GLFW_RIGHT_SUPER) return KeyPress.Modifier.META;
        return KeyPress.Modifier.NONE;
    }

    /**
     * These are not record components, so no loader can override them.
     */
    private static final int GLFW_LEFT_SUPER = 343;
    private static final int GLFW_RIGHT_SUPER = 347;
}
