package dev.jalvatia.minuit;

public record Insets(int top, int left, int right, int bottom) {
    public static final Insets NONE = new Insets(0, 0, 0, 0);

    /** The box around {@code box}, grown outward by each side's inset; the name is kept. */
    public Box around(Box box) {
        // x and y move out by left and top. Width and height grow by both opposite sides: left 2
        // and right 3 add 5.
        return new Box(box.name(), box.x() - left, box.y() - top, box.w() + left + right, box.h() + top + bottom);
    }
}
