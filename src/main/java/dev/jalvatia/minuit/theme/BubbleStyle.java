/*
 * Two drawing styles for a chat bubble; no other data is attached to either.
 */
package dev.jalvatia.minuit.theme;

/** How a chat bubble is drawn: the classic speech balloon, or a thought cloud. */
public enum BubbleStyle {
    CLASSIC,
    THOUGHT
}
