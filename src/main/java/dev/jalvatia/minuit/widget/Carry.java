package dev.jalvatia.minuit.widget;

/**
 * Pure decision table for the <em>carry</em> pickup model. No components, no state:
 * given whether something is carried, what sits under the pointer, and the slot state,
 * the class produces the {@link Act} to perform.
 * <ul>
 *   <li>Press on a filled <b>slot</b> with nothing in hand picks it up.</li>
 *   <li>Press on a slot while carrying places the carry there.</li>
 *   <li>Press on a <b>target</b> while carrying drops the carry.</li>
 *   <li>Press on nothing while carrying returns the carry to its origin.</li>
 *   <li>Otherwise (empty-handed over an empty slot or nothing) nothing happens.</li>
 * </ul>
 *
 * <p>A release while carrying keeps the carry over its origin and otherwise settles it
 * like a press.
 */
public final class Carry {
    private Carry() {
    }

    /** What sits under the pointer at a press (or a release). */
    public enum Under {
        /** An ordinary grid slot; what it holds is {@code slotFilled}. */
        SLOT,
        /** A non-slot place that accepts a drop. */
        TARGET,
        /** Nothing carry-aware; empty air or a reference surface. */
        NOTHING
    }

    /** The single action a press or release resolves to; see the class contract. */
    public enum Act {
        /** Lift the slot's contents into hand. */
        PICK,
        /** Drop the whole carry onto the slot. */
        PLACE,
        /** Dispose of the carry on a target. */
        DROP,
        /** Return the carry to its origin slot. */
        RETURN,
        /** Released over the origin slot: the carry stays. */
        KEEP,
        /** No act. */
        NOTHING
    }

    /**
     * Press: the left-click. An empty-handed press on a filled slot picks it up; any
     * press while carrying <em>settles</em> the carry wherever it lands.
     */
    public static Act press(boolean carrying, Under under, boolean slotFilled) {
        if (!carrying) {
            // Empty-handed, only a filled slot reacts; a press on a target or on nothing does
            // nothing.
            return under == Under.SLOT && slotFilled ? Act.PICK : Act.NOTHING;
        }
        return settle(under);
    }

    /**
     * Release: while carrying, releasing over the origin keeps the carry; anywhere
     * else settles it exactly like a press.
     */
    public static Act release(boolean carrying, Under under, boolean onOrigin) {
        if (!carrying) {
            return Act.NOTHING;
        }
        // The origin check comes first, so a release over the origin slot keeps the carry even
        // though it is a slot. A press there places it.
        return onOrigin ? Act.KEEP : settle(under);
    }

    private static Act settle(Under under) {
        // The switch has no default, so a new Under constant fails to compile until it is handled.
        return switch (under) {
            case SLOT -> Act.PLACE;
            case TARGET -> Act.DROP;
            case NOTHING -> Act.RETURN;
        };
    }
}
