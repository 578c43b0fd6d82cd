package dev.jalvatia.minuit.internal;

import dev.jalvatia.minuit.InputKey;

import java.util.ArrayList;
import java.util.List;

/**
 * A decoder from one frame's gamepad button/axis levels to {@link InputKey} presses.
 *
 * <ul>
 *   <li>A / Start → Enter</li>
 *   <li>B / Back → Escape</li>
 *   <li>D-pad + left stick → arrows; dpad beats stick; stick direction by the
 *       larger axis past {@link #DEAD_ZONE}; ties → left/right</li>
 *   <li>Held arrows auto-repeat: first after {@link #REPEAT_DELAY_MS}, then every
 *       {@link #REPEAT_INTERVAL_MS}</li>
 *   <li>Right bumper → Tab, left bumper → Tab with shift</li>
 * </ul>
 */
public final class GamepadInput {

    public static final int BUTTON_A = 0;
    public static final int BUTTON_B = 1;
    public static final int BUTTON_LEFT_BUMPER = 4;
    public static final int BUTTON_RIGHT_BUMPER = 5;
    public static final int BUTTON_BACK = 6;
    public static final int BUTTON_START = 7;
    public static final int BUTTON_DPAD_UP = 11;
    public static final int BUTTON_DPAD_RIGHT = 12;
    public static final int BUTTON_DPAD_DOWN = 13;
    public static final int BUTTON_DPAD_LEFT = 14;
    public static final int BUTTON_COUNT = 15;
    public static final int AXIS_LEFT_X = 0;
    public static final int AXIS_LEFT_Y = 1;

    public static final float DEAD_ZONE = 0.25f;
    public static final long REPEAT_DELAY_MS = 500;
    public static final long REPEAT_INTERVAL_MS = 50;

    /** One key press to inject; {@code shift} marks it as shifted. */
    public record Event(InputKey key, boolean shift) {}

    public GamepadInput() {
    }

    /** The press one button makes, or null for unmapped buttons. */
    public static Event button(int id) {
        switch (id) {
            case BUTTON_A, BUTTON_START:
                return new Event(InputKey.ENTER, false);
            case BUTTON_B, BUTTON_BACK:
                return new Event(InputKey.ESCAPE, false);
            case BUTTON_RIGHT_BUMPER:
                return new Event(InputKey.TAB, false);
            case BUTTON_LEFT_BUMPER:
                return new Event(InputKey.TAB, true);
            case BUTTON_DPAD_UP:
                return new Event(InputKey.UP, false);
            case BUTTON_DPAD_RIGHT:
                return new Event(InputKey.RIGHT, false);
            case BUTTON_DPAD_DOWN:
                return new Event(InputKey.DOWN, false);
            case BUTTON_DPAD_LEFT:
                return new Event(InputKey.LEFT, false);
            default:
                return null;
        }
    }

    /** The arrow one stick deflection names, or null inside the dead zone.
     *  Larger axis wins; ties go to right/left. */
    public static InputKey stick(float x, float y) {
        // Both axes must be under 0.25 to count as centred, so (0.2, −0.2) gives null.
        if (Math.abs(x) < DEAD_ZONE && Math.abs(y) < DEAD_ZONE) return null;
        // Ties go horizontal, so (0.5, −0.5) gives RIGHT.
        if (Math.abs(x) >= Math.abs(y)) return x > 0 ? InputKey.RIGHT : InputKey.LEFT;
        // Positive y maps to DOWN.
        return y > 0 ? InputKey.DOWN : InputKey.UP;
    }

    private static final InputKey[] ARROWS = {InputKey.UP, InputKey.RIGHT, InputKey.DOWN, InputKey.LEFT};

    private final boolean[] held = new boolean[BUTTON_COUNT];
    private InputKey arrow;
    private long nextRepeat;

    /** Decodes one frame: fresh non-dpad presses in slot order, then the dpad/stick
     *  arrow (emitted on change, first repeat at {@code nowMs + REPEAT_DELAY_MS},
     *  then one repeat per update once the deadline has passed). */
    public List<Event> update(long nowMs, boolean[] buttons, float[] axes) {
        var out = new ArrayList<Event>();
        for (int id = 0; id < BUTTON_COUNT; id++) {
            // Slots past the end of a short buttons array count as released.
            boolean down = id < buttons.length && buttons[id];
            // Only non-dpad buttons are edge-triggered here. Dpad ids from 11 upward are left to
            // the arrow logic below, so an arrow is never emitted twice.
            if (down && !held[id] && id < BUTTON_DPAD_UP) {
                Event e = button(id);
                if (e != null) out.add(e);
            }
            // Held state is stored for dpad buttons too, because the arrow scan reads it.
            held[id] = down;
        }
        InputKey now = null;
        // The first held dpad button wins in ARROWS order. ARROWS must stay aligned with ids 11 to
        // 14.
        for (int i = 0; i < ARROWS.length && now == null; i++) {
            if (held[BUTTON_DPAD_UP + i]) now = ARROWS[i];
        }
        // The stick is read only with no dpad held and both left-stick axes present.
        if (now == null && axes.length > AXIS_LEFT_Y) now = stick(axes[AXIS_LEFT_X], axes[AXIS_LEFT_Y]);
        // Releasing sets the arrow to null and emits nothing.
        if (now != arrow) {
            arrow = now;
            if (now != null) {
                out.add(new Event(now, false));
                nextRepeat = nowMs + REPEAT_DELAY_MS;
            }
        } else if (now != null && nowMs >= nextRepeat) {
            out.add(new Event(now, false));
            // The deadline never trails now by more than one interval. With nextRepeat 1000 and
            // now 1300 it becomes max(1050, 1251) = 1251, so a stalled update does not cause a
            // repeat on every following frame.
            nextRepeat = Math.max(nextRepeat + REPEAT_INTERVAL_MS, nowMs - REPEAT_INTERVAL_MS + 1);
        }
        return out;
    }
}
