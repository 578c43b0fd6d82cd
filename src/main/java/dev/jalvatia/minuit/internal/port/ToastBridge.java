package dev.jalvatia.minuit.internal.port;

import dev.jalvatia.minuit.widget.ToastSpec;

/**
 * Shows toasts on the loader's own surface.
 */
public interface ToastBridge {

    /** Discards every toast. */
    ToastBridge NONE = (modId, spec) -> { };

    /** Shows {@code spec} for {@code modId}. */
    void show(String modId, ToastSpec spec);
}
