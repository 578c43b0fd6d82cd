package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.Box;
import dev.jalvatia.minuit.MotionStyle;
import dev.jalvatia.minuit.draw.Draw;
import dev.jalvatia.minuit.draw.Shapes;
import dev.jalvatia.minuit.theme.Palette;
import dev.jalvatia.minuit.theme.Theme;

/**
 * A spinner: eight dots spaced on a ring, the leading dot brightest and the next three
 * fading behind it, so the lit dots trail like a comet. Seat 0 is at the top and the head
 * steps clockwise every {@link #STEP_MS} milliseconds.
 *
 * <p>With motion set to {@link MotionStyle#NONE} the head holds still at the top seat and
 * everything else is unchanged.
 */
public class SpinnerComponent extends BaseComponent {

  /** Eight compass seats, one per 45°. */
  public static final int DOTS = 8;

  /** Milliseconds the comet holds on each seat before stepping clockwise. */
  public static final long STEP_MS = 100;

  private static final float[] TRAIL = {1.0f, 0.6f, 0.3f, 0.12f};

  private int color;

  public SpinnerComponent(Box box) {
    super(box);
  }

  public SpinnerComponent color(int argb) {
    this.color = argb;
    return this;
  }

  public int color() {
    return color;
  }

  /**
   * Which seat leads at time {@code ms} — a pure function of the clock, so two spinners on
   * one screen turn together.
   */
  public static int head(long ms) {
    // The clock repeats every DOTS * STEP_MS = 800 ms, and floorMod keeps a negative clock in
    // 0..7. For example, 1250 ms gives 1250 mod 800 = 450, and 450 / 100 = seat 4.
    return (int) (Math.floorMod(ms, DOTS * STEP_MS) / STEP_MS);
  }

  /** The top-left corner of {@code dot}-sized seat {@code index} in a {@code size} ring. */
  public static int[] dotAt(int index, int size, int dot) {
    // The -90° start puts seat 0 at the top (cos 0, sin -1). Each further seat adds 45°.
    double angle = Math.toRadians(-90 + index * (360.0 / DOTS));
    // Radius and center are both (size - dot) / 2, so a dot's top-left corner stays within
    // 0..size-dot. With size 64 and dot 8, seat 0 is at (28, 0) and seat 2 is at (56, 28).
    double radius = (size - dot) / 2.0;
    double center = (size - dot) / 2.0;
    return new int[] {
      (int) Math.round(center + radius * Math.cos(angle)),
      (int) Math.round(center + radius * Math.sin(angle))
    };
  }

  @Override
  protected void render(Draw g, Theme theme, int mx, int my, boolean hover) {
    Palette p = theme.palette();
    int size = Math.min(w, h);
    // A dot is at least one pixel wide; a 64-pixel ring gets 8-pixel dots.
    int dot = Math.max(1, size / 8);
    int ox = x + (w - size) / 2;
    int oy = y + (h - size) / 2;
    int head = motion() == MotionStyle.NONE ? 0 : head(clock().getAsLong());
    // A color of 0 falls back to the palette accent.
    int lit = Ink.readable(p, color != 0 ? color : p.accent(), Ink.seen(p, p.surface()), 3.0);
    for (int i = 0; i < DOTS; i++) {
      // Counts how many seats the dot lags the head, wrapping around the ring. With head 1, dot 7
      // is 2 behind and gets 0.3.
      int behind = Math.floorMod(head - i, DOTS);
      // Dots four or more seats behind get weight 0, which is the plain well-edge color.
      float keep = behind < TRAIL.length ? TRAIL[behind] : 0f;
      int[] at = dotAt(i, size, dot);
      g.fill(ox + at[0], oy + at[1], ox + at[0] + dot, oy + at[1] + dot,
        Shapes.mix(p.wellEdge(), lit, keep));
    }
  }
}
