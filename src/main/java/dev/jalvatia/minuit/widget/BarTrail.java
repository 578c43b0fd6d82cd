package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.MotionStyle;
import dev.jalvatia.minuit.draw.Shapes;
import dev.jalvatia.minuit.theme.Palette;

/**
 * The lagging trail behind a bar's fill: the trail holds where the fill was when it last
 * retreated, stays there for {@link #DELAY_MS}, then drains to the new value over
 * {@link #DRAIN_MS}. No clock of its own: every transition is handed an
 * {@code anchorMillis} instant.
 */
final class BarTrail {

  static final long DELAY_MS = 400;
  static final long DRAIN_MS = 500;

  private static final long NEVER = Long.MIN_VALUE;   // no retreat pending — shows the value

  /** The trail colour: {@code color} blended halfway to the palette's track. */
  static int shade(Palette p, int color) { return Shapes.mix(color, p.track(), 0.5f); }

  private float value;
  private float from;   // the trail's pinned level: its origin while a drain runs, the value otherwise
  private long lostAt = NEVER;

  BarTrail(float value) {
    this.value = value;
    from = value;
  }

  float value() { return value; }

  /**
   * Move to {@code next}. Without motion, or when {@code next} is at or above the shown
   * level, it lands at once and cancels a pending retreat. Otherwise a retreat pins the
   * trail at the shown level, unless a trail is already held above the value.
   */
  void set(float next, long anchorMillis, MotionStyle motion) {
    // An unchanged value returns before touching the pin, so a running drain carries on.
    if (next == value) return;
    float shown = at(anchorMillis, motion);
    // Compared with the shown level, not the value: rising to or past the trail cancels it.
    boolean gained = next >= shown;
    if (motion == MotionStyle.NONE || gained) { value = next; from = next; lostAt = NEVER; return; }
    // With a trail already above the value, later drops keep the first pin and clock: 0.8 to 0.5
    // pins 0.8, then 0.3 mid-delay still drains from 0.8.
    if (next < value && shown <= value) { from = shown; lostAt = anchorMillis; }   // one gesture's retreats pin once
    value = next;
  }

  /**
   * The trail's level at {@code anchorMillis} under {@code motion}: the pinned level during
   * the delay, then a linear drain to the value — or the value itself when no retreat is
   * pending or there is no motion.
   */
  float at(long anchorMillis, MotionStyle motion) {
    if (motion == MotionStyle.NONE || lostAt == NEVER) return value;
    long elapsed = anchorMillis - lostAt;
    if (elapsed < DELAY_MS) return from;
    // With from 0.8, value 0.3 and 650 ms since the pin, f is 0.5 and the level 0.55.
    float f = (elapsed - DELAY_MS) / (float) DRAIN_MS;
    return f >= 1f ? value : from + (value - from) * f;
  }
}
