package dev.jalvatia.minuit.internal;

/**
 * Where images are read from and where their textures get baked — the seam a picture store reads and
 * writes through, so the store itself needs no game classes.
 */
public interface ImageSource {

    /** The pixels of a source image: {@code w} wide, {@code h} tall, as {@code argb} colors. */
    record Pixels(int w, int h, int[] argb) {}

    /** The ARGB pixels of the image at path {@code p}. */
    Pixels read(String p);

    /** Make a baked texture for {@code px} under {@code id} and return the id to draw it through. */
    String bake(String id, Pixels px);

    /** Free the baked texture behind {@code id}. No-op by default. */
    default void drop(String id) {
    }

    /** Hook for when baked textures need rebuilding. No-op by default. */
    default void reload() {
    }
}
