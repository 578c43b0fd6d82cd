package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.Incubating;
import dev.jalvatia.minuit.draw.Draw;
import dev.jalvatia.minuit.draw.Shapes;
import dev.jalvatia.minuit.theme.Palette;
import dev.jalvatia.minuit.theme.Theme;

import java.util.Objects;

/**
 * A standalone urgency-tinted countdown (ability cooldowns, respawn timers); reuses
 * {@link CountdownComponent#format} for the digits. Plain panel chrome. {@link #flash} blinks a
 * message over the timer for a fixed span; {@link #text} replaces the timer outright.
 */
public class HudCountdown extends HudPart {
  private static final int PAD = 3;
  private static final long BLINK_MS = 250;

  private String label = "";
  /**
   * Negative remaining means hidden. Warn tint applies under 10 s by default.
   */
  private long remaining = -1, warnUnder = 10_000;

  private String text = "";
  private long shownSecond = Long.MIN_VALUE;
  private boolean measure = true;

  private String flashText = "";
  private long flashStart = Long.MIN_VALUE, flashMs;
  private boolean wasFlashing;

  private String steady; // text(...) override

  public HudCountdown(String modId, String id, HudAnchor anchor) {
    super(modId, id, anchor, 7, 14);
    visible = () -> remaining >= 0 || steady != null || flashing();
  }

  /** Words drawn before the digits; blank shows the digits alone. */
  public HudCountdown label(String words) {
    label = words == null ? "" : words;
    measure = true;
    return this;
  }

  /**
   * Updates the remaining time; negative hides. Re-measures once per displayed second. Wakes when
   * the timer appears and on every update within {@link #warnUnder}.
   */
  public HudCountdown remaining(long ms) {
    // Wakes when the timer first appears and on every update inside the warn span; warnUnder <= 0
    // disables the latter.
    if (ms >= 0 && (remaining < 0 || warnUnder > 0 && ms <= warnUnder)) {
      wake();
    }
    remaining = ms;
    return this;
  }

  /** Below this many remaining milliseconds the timer draws warn-tinted; {@code <= 0} never warns. */
  public HudCountdown warnUnder(long ms) {
    warnUnder = ms;
    return this;
  }

  /** Blinks {@code words} over the timer for {@code ms}. Each call wakes. */
  public HudCountdown flash(String words, long ms) {
    flashText = words == null ? "" : words;
    flashMs = Math.max(0, ms);
    flashStart = BaseComponent.clock().getAsLong();
    measure = true;
    wake();
    return this;
  }

  /**
   * Shows a caller-owned string instead of the timer. {@code null} or empty clears it; a new
   * non-empty string wakes.
   */
  @Incubating
  public HudCountdown text(String words) {
    // An empty string is treated as null, so the visibility test and text precedence both see it
    // as cleared.
    String now = words == null || words.isEmpty() ? null : words;
    if (now != null && !now.equals(steady)) {
      wake();
    }
    if (!Objects.equals(now, steady)) {
      measure = true;
    }
    steady = now;
    return this;
  }

  /** Whether a flash is mid-span. */
  public boolean flashing() {
    return flashStart != Long.MIN_VALUE && BaseComponent.clock().getAsLong() - flashStart < flashMs;
  }

  @Override
  protected void update(Draw d, float partial) {
    if (fontChanged()) {
      measure = true;
    }

    boolean flash = flashing();
    if (flash != wasFlashing) { // the span starting or lapsing changes the shown string
      wasFlashing = flash;
      measure = true;
    }

    // Rounds up to whole seconds: 1500 → 2, 1000 → 1, negatives → 0. Text is rebuilt only when
    // this changes or a re-measure is pending.
    long second = (Math.max(0, remaining) + 999) / 1000;
    if (second == shownSecond && !measure) {
      return;
    }
    shownSecond = second;
    measure = false;
    String time = CountdownComponent.format(remaining);
    // A flash beats the steady override, which beats label plus time.
    text = flash ? flashText : steady != null ? steady
        : label.isEmpty() ? time : label + " " + time;
    size(PAD * 2 + d.width(text) + 1, h); // +1: the text shadow
  }

  @Override
  protected void draw(Draw d, Theme theme, int x, int y, float partial) {
    Palette p = theme.palette();
    theme.frame().panel(d, p, x, y, w, h);
    boolean flash = flashing();
    if (flash && !BaseComponent.reducedMotion()
        && (BaseComponent.clock().getAsLong() - flashStart) / BLINK_MS % 2 == 1) {
      return; // the blink's off phase: panel only
    }
    // Flash text is always warn-tinted; steady text never is.
    boolean warn = flash || steady == null && warnUnder > 0 && remaining <= warnUnder;
    int ink = warn ? Shapes.readable(p.warn(), p.surface()) : Shapes.textFor(p, p.text(), p.surface());
    // Centres 8 px text: h 14 gives y + 4.
    d.text(text, x + PAD, y + (h - 8) / 2 + 1, ink);
  }
}
