package dev.jalvatia.minuit.internal.port;

/**
 * One key press as plain data: the key code, the host's scancode, and whether control and
 * shift were held.
 */
public record KeyStroke(int code, int scancode, boolean control, boolean shift) {
}
