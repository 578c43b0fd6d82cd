package dev.jalvatia.minuit.form;

/**
 * The picture a node shows.
 */
public sealed interface Image {

    /** An item's picture, by its id. */
    record Item(String id) implements Image {}

    /** A sprite, by identifier, with its width and height. */
    record Sprite(String id, int w, int h) implements Image {}
}
