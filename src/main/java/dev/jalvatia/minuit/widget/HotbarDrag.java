package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.Incubating;

/// The decisions of a hotbar drag: what a press and a release mean, given whether a stack is
/// carried and what the host's hit test found under the cursor. Carrying out the act is the
/// host's job.
@Incubating
public final class HotbarDrag {

    private HotbarDrag() {
    }

    /// What the host's hit test found under the cursor.
    public enum Under {
        /// A slot.
        SLOT,
        /// A drop target.
        TARGET,
        /// Nothing.
        NOTHING
    }

    /// What the host should do.
    public enum Act {
        /// Pick up the stack in the slot.
        PICK,
        /// Place the carried stack in the slot.
        PLACE,
        /// Drop the carried stack on the target.
        DROP,
        /// Put the carried stack back where it came from.
        RETURN,
        /// Keep carrying the stack.
        KEEP,
        /// Do nothing.
        NOTHING
    }

    /// A press: picks up from a filled slot when nothing is carried, otherwise settles the
    /// carried stack.
    public static Act press(boolean carrying, Under under, boolean slotFilled) {
        // With nothing carried, only a press on a filled slot picks up.
        if (!carrying) return under == Under.SLOT && slotFilled ? Act.PICK : Act.NOTHING;
        // A press while carrying settles at once, so click-to-pick and click-to-place both work.
        return settle(under);
    }

    /// A release: keeps carrying when released on the slot the drag started from, otherwise
    /// settles the carried stack.
    public static Act release(boolean carrying, Under under, boolean onOrigin) {
        if (!carrying) return Act.NOTHING;
        // Checked before what lies under the cursor: releasing where the drag began leaves the
        // stack carried, even over a slot.
        if (onOrigin) return Act.KEEP;
        return settle(under);
    }

    private static Act settle(Under under) {
        // The switch has no default, so a new Under constant won't compile until it is handled
        // here.
        return switch (under) {
            case SLOT -> Act.PLACE;
            case TARGET -> Act.DROP;
            case NOTHING -> Act.RETURN;
        };
    }
}
