package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.Incubating;
import dev.jalvatia.minuit.draw.Draw;
import dev.jalvatia.minuit.draw.Shapes;
import dev.jalvatia.minuit.theme.Palette;
import dev.jalvatia.minuit.theme.Theme;

import java.util.Arrays;
import java.util.Locale;

/**
 * Hit-combo tracker: a large running total with its hit count and recent-delta tickers. Each
 * {@link #hit} extends a combo while hits keep coming within {@link #window}; the whole stack fades
 * out once the combo lapses.
 */
@Incubating
public class HudCombo extends HudPart {
  static final long WINDOW_MS = 3000;
  private static final long FADE_MS = 500;
  private static final long DELTA_MS = 1500;
  private static final long POP_MS = 150;
  private static final int DELTAS = 4;
  private static final int PAD = 4;
  private static final int GAP = 6;

  private String label = "Damage";
  private long windowMs = WINDOW_MS;
  private float total;
  private int count;
  /**
   * MIN_VALUE marks "no combo". Every use tests it before subtracting, since now - Long.MIN_VALUE
   * would overflow.
   */
  private long lastMs = Long.MIN_VALUE;
  private String totalText = "", countText = "";
  private final String[] deltas = new String[DELTAS];
  private final long[] deltaBorn = new long[DELTAS];

  private boolean measure = true;
  private int leftWidth, rightWidth;

  public HudCombo(String modId, String id, HudAnchor anchor) {
    super(modId, id, anchor, 1, 44);
    visible = this::active;
  }

  /** The title above the total. Default {@code "Damage"}. */
  public HudCombo label(String text) {
    label = text == null ? "" : text;
    measure = true;
    return this;
  }

  /** Fixed window: the combo lapses this long after the last hit. Default 3s, ≥ 100ms. */
  public HudCombo window(long ms) {
    windowMs = Math.max(100, ms);
    return this;
  }

  /** Records a hit worth {@code amount}, extending (or starting) the combo. */
  public HudCombo hit(float amount) {
    long now = BaseComponent.clock().getAsLong();
    // A lapsed or first hit starts from zero. deltaBorn is left as is because null delta slots are
    // skipped when drawing.
    if (lastMs == Long.MIN_VALUE || now - lastMs > windowMs) {
      total = 0;
      count = 0;
      Arrays.fill(deltas, null);
    }
    total += amount;
    count++;
    lastMs = now;

    // Shifts history one slot so index 0 is the newest; the fourth-oldest entry falls off.
    System.arraycopy(deltas, 0, deltas, 1, deltas.length - 1);
    System.arraycopy(deltaBorn, 0, deltaBorn, 1, deltaBorn.length - 1);
    deltas[0] = "+" + oneDecimal(amount);
    deltaBorn[0] = now;

    totalText = oneDecimal(total);
    countText = count + "x Combo";
    measure = true;
    wake();
    return this;
  }

  /** Clears the combo and hides the widget immediately. */
  public HudCombo clear() {
    // Only the sentinel changes. total() and count() then read 0, visibility ends, and the next
    // hit resets the rest.
    lastMs = Long.MIN_VALUE;
    return this;
  }

  /** The combo's running total; 0 once it has lapsed. */
  public float total() {
    return running() ? total : 0;
  }

  /** Hits in the current combo; 0 once it has lapsed. */
  public int count() {
    return running() ? count : 0;
  }

  private boolean running() {
    return lastMs != Long.MIN_VALUE && BaseComponent.clock().getAsLong() - lastMs <= windowMs;
  }

  /** Whether the combo is on or still fading out — the same condition {@link #visible} reads. */
  public boolean active() {
    // Stays visible FADE_MS past the window, e.g. 3000 + 500 ms, while running() ends at the
    // window itself.
    return lastMs != Long.MIN_VALUE && BaseComponent.clock().getAsLong() - lastMs < windowMs + FADE_MS;
  }

  private static String oneDecimal(float v) {
    // ROOT keeps the decimal separator a dot in every locale.
    return String.format(Locale.ROOT, "%.1f", v);
  }

  @Override
  protected void update(Draw d, float partial) {
    if (fontChanged()) {
      measure = true;
    }
    if (!measure) {
      return;
    }
    measure = false;
    leftWidth = Math.max(d.width(label),
        Math.max((int) Math.ceil(d.width(totalText) * 2.25f), d.width(countText)));
    // The "+00.0" width is the floor for the delta column.
    int right = d.width("+00.0");
    for (String s : deltas) {
      if (s != null) {
        right = Math.max(right, d.width(s));
      }
    }
    rightWidth = Math.max(rightWidth, right); // latched so the delta column never shrinks
    size(PAD + Math.max(leftWidth, 40) + GAP + rightWidth + PAD, h);
  }

  @Override
  protected void draw(Draw d, Theme theme, int x, int y, float partial) {
    long now = BaseComponent.clock().getAsLong();
    long since = now - lastMs;
    // Linear fade after the window lapses: since 3250 with a 3000 window gives 0.5. Under reduced
    // motion it stays opaque until active() hides it.
    float fade = since > windowMs && !BaseComponent.reducedMotion() ? 1f - (since - windowMs) / (float) FADE_MS : 1f;
    if (fade <= .03f) {
      return;
    }
    Palette p = theme.palette();
    d.pushAlpha(fade);
    try {
      theme.frame().panel(d, p, x, y, w, h);

      int left = x + PAD, top = y + PAD;
      d.text(label, left, top, p.textSoft());

      float scale = 2f;
      if (!BaseComponent.reducedMotion() && since < POP_MS) {
        scale += .25f * (1f - since / (float) POP_MS);
      }
      // Lifts the text 4 px per unit of extra scale, so the 2.25 peak starts 1 px higher.
      d.push(left, Math.round(top + 10 - (scale - 2f) * 4), scale);
      d.text(totalText, 0, 0, p.text());
      d.pop();
      d.text(countText, left, top + 10 + 18, p.textSoft());

      int rx = x + w - PAD - rightWidth;
      int ry = top + 1;
      for (int i = 0; i < DELTAS; i++) {
        String s = deltas[i];
        if (s == null) {
          continue;
        }
        long age = now - deltaBorn[i];
        if (age >= DELTA_MS && !BaseComponent.reducedMotion()) {
          continue;
        }
        // Full alpha for the first 750 ms, then linear to 0 at 1500 ms; entries under alpha 8 are
        // skipped.
        float a = BaseComponent.reducedMotion() || age < DELTA_MS / 2 ? 1f : 1f - (age - DELTA_MS / 2) / (float) (DELTA_MS / 2);
        int alpha = Math.round(a * 255);
        if (alpha >= 8) {
          d.text(s, rx, ry + i * 9, Shapes.alpha(p.good(), alpha));
        }
      }
    } finally {
      d.popAlpha();
    }
  }
}
