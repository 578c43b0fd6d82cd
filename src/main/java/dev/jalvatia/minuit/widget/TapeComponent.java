package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.Box;
import dev.jalvatia.minuit.Incubating;
import dev.jalvatia.minuit.draw.Draw;
import dev.jalvatia.minuit.draw.TextMeasure;
import dev.jalvatia.minuit.theme.FrameStyle;
import dev.jalvatia.minuit.theme.Palette;
import dev.jalvatia.minuit.theme.Theme;

import java.util.Arrays;
import java.util.function.DoubleFunction;

/**
 * A scale that slides under a fixed datum at the tape's centre, with a readout of the current value. The tape
 * runs horizontally when it is wider than tall, vertically otherwise. Up to {@value #MARK_SLOTS} running marks
 * can ride the scale.
 */
@Incubating
public class TapeComponent extends BaseComponent {

  /** How many running marks a tape carries. */
  @Incubating public static final int MARK_SLOTS = 8;

  // Tick lengths (px): minor tick, stroked step tick, labelled tick.
  private static final int TICK = 2;
  private static final int TICK_STEP = 3;
  private static final int TICK_LONG = 4;

  private static final int LINE_H = 9;  // readout line pitch
  private static final int LABEL_H = 8; // scale label height
  private static final int PAD = 2;
  private static final int NOTCH = 5;   // rows of the readout box's notch
  private static final int MAX_TICKS = 200; // cap against a degenerate step/span driving a huge tick loop

  private double span;
  private double step;
  private int labelEvery = 2; // every Nth step carries a label
  private int minorEvery = 1; // minor ticks per step

  /** The readout's two faces: a band across the tape, or a box. */
  @Incubating
  public enum Readout { BAND, BOX }

  private double value;
  private final double[] markValue = new double[MARK_SLOTS];
  private final Mark[] markKind = new Mark[MARK_SLOTS];
  private final int[] markColor = new int[MARK_SLOTS]; // 0 = the kind's role colour; else an argb override
  private String unit = "";
  private DoubleFunction<String> valueFormat; // null = default number format plus the unit
  private DoubleFunction<String> labelFormat = DataLook::number; // app-owned customization point for scale labels
  private Readout readoutStyle = Readout.BAND;
  private int readoutScale = 1;           // 2 doubles the readout glyphs
  private boolean unitBelow;              // read the unit on its own line below the digits, so they keep their size
  private SurfaceSide scaleSide = SurfaceSide.RIGHT;
  private boolean inverted;               // reverse the scale direction
  private boolean bare;                   // frameless: no well and no readout section
  private double wrap;            // 0 = linear; else the scale wraps at this period
  private String readout;         // cached readout text; null = stale
  private String readoutUnit = ""; // the unit's own (second) line while unitBelow rides, "" otherwise -- cached with the value
  private int boxLen = -1;        // text length the held box width answered for (-1: no reckoning yet)
  private int boxFont, boxW;      // the font generation and width it answered at
  private final Ticks ticks = new Ticks();

  /** A tape showing {@code span} around its value, labelled every {@code step}. */
  @Incubating
  public TapeComponent(Box box, double span, double step) {
    super(box);
    // NaN is the cleared-slot marker: render skips a slot whose value is NaN or whose kind is
    // null, so unset slots never draw.
    java.util.Arrays.fill(markValue, Double.NaN);
    scale(span, step);
  }

  /**
   * Sets the visible span and the step; an invalid span falls back to 1, an invalid step to a tenth of the span.
   */
  @Incubating
  public TapeComponent scale(double span, double step) {
    this.span = Double.isFinite(span) && span > 0 ? span : 1.0;
    // A bad step falls back to a tenth of the span; for example, span 0 becomes 1 and step -3
    // becomes 0.1.
    this.step = Double.isFinite(step) && step > 0 ? step : this.span / 10;
    // Labels held in ticks were made for the old spacing, so they are dropped and rebuilt on the
    // next draw.
    ticks.clear();
    return this;
  }

  /** Labels every {@code n}th step (default 2); negative values clamp to 0. */
  @Incubating
  public TapeComponent labelEvery(int n) { labelEvery = Math.max(0, n); return this; }

  /** Splits each step into {@code n} minor ticks (default 1). */
  @Incubating
  public TapeComponent minorEvery(int n) { minorEvery = Math.max(1, n); ticks.clear(); return this; }

  /** The unit suffixed onto the readout; a {@link #valueFormat} replaces the suffix. */
  @Incubating
  public TapeComponent unit(String unit) { this.unit = unit == null ? "" : unit; readout = null; boxLen = -1; return this; }

  /** Formats the readout value, replacing the default format and the unit suffix. */
  @Incubating
  public TapeComponent valueFormat(DoubleFunction<String> format) {
    valueFormat = format;
    readout = null;
    boxLen = -1;
    return this;
  }

  /** Formats scale labels; null restores the default. */
  @Incubating
  public TapeComponent labelFormat(DoubleFunction<String> format) {
    labelFormat = format == null ? DataLook::number : format;
    ticks.clear();
    return this;
  }

  /** The readout face: {@link Readout#BAND band} (default) or {@link Readout#BOX box}. */
  @Incubating
  public TapeComponent readout(Readout style) { readoutStyle = style == null ? Readout.BAND : style; return this; }

  /** The readout glyph scale: 2 for anything from 2 up, else 1. */
  @Incubating
  public TapeComponent readoutScale(int scale) {
    readoutScale = scale >= 2 ? 2 : 1;
    boxLen = -1; // the widest face measured at 1x is no bound at 2x
    return this;
  }

  /** Puts the unit on its own line below the value; inert when there is no unit. */
  @Incubating
  public TapeComponent unitBelow(boolean below) { unitBelow = below; readout = null; boxLen = -1; return this; }

  /** Which side of the tape carries the ticks (default {@link SurfaceSide#RIGHT}). */
  @Incubating
  public TapeComponent scaleSide(SurfaceSide side) { scaleSide = side == null ? SurfaceSide.RIGHT : side; return this; }

  /** Reverses the scale direction along the tape. */
  @Incubating
  public TapeComponent inverted(boolean inverted) { this.inverted = inverted; return this; }

  /** Frameless: no well and no readout section, with shadowed ink instead. */
  @Incubating
  public TapeComponent bare(boolean bare) { this.bare = bare; return this; }

  /** Wraps the scale and the readout at {@code period}; 0 or an invalid period turns wrapping off. */
  @Incubating
  public TapeComponent wrap(double period) {
    // Wrapping changes both the shown readout value and the label values, so both caches go stale.
    wrap = Double.isFinite(period) && period > 0 ? period : 0;
    readout = null;
    ticks.clear();
    return this;
  }

  /** Sets running mark {@code i} to {@code value} with the kind's default colour. */
  @Incubating
  public TapeComponent mark(int i, double value, Mark kind) { return mark(i, value, kind, 0); }

  /**
   * Sets running mark {@code i} to {@code value}; a non-zero {@code argb} overrides the kind's colour, a null kind
   * means {@link Mark#LINE}, and a NaN value hides the mark.
   *
   * @throws IllegalArgumentException if {@code i} is outside 0..{@value #MARK_SLOTS}-1
   */
  @Incubating
  public TapeComponent mark(int i, double value, Mark kind, int argb) {
    if (i < 0 || i >= MARK_SLOTS) {
      throw new IllegalArgumentException("mark slot " + i + " is outside 0.." + (MARK_SLOTS - 1));
    }
    markValue[i] = value;
    markKind[i] = kind == null ? Mark.LINE : kind;
    markColor[i] = argb;
    return this;
  }

  /** Sets the value under the datum; a change marks the readout stale. */
  @Incubating
  public void setValue(double value) {
    // Double.compare treats NaN as equal to NaN, so repeated NaN values keep the cache. It also
    // tells 0.0 from -0.0, so a sign flip re-formats the readout.
    if (Double.compare(value, this.value) != 0) { this.value = value; readout = null; }
  }

  /** The current value. */
  @Incubating
  public double value() { return value; }

  /** The distance between adjacent ticks. */
  private double unitStep() { return step / minorEvery; }

  private boolean horizontal() { return w > h; }

  /** True when the ticks hang from the far cross edge. */
  private boolean scaleAtEnd() {
    return scaleSide == SurfaceSide.RIGHT || scaleSide == SurfaceSide.BOTTOM;
  }

  /** Offset along the axis for {@code delta} past the datum. */
  private int along(double delta, int length) {
    boolean flip = horizontal() == inverted; // screen y grows downward, so a vertical tape flips unless inverted
    // Pixels scale linearly; for example, span 100 over 200 px puts delta 10 at 20 px from the
    // datum, negated when flipped.
    return (int) Math.round((flip ? -delta : delta) * length / span);
  }

  /** Values of the labelled ticks in view, in draw order. */
  double[] labelsInView() {
    // A non-finite value has no position on the scale, so there are no labels.
    if (!Double.isFinite(value)) {
      return new double[0];
    }
    double[] out = new double[MAX_TICKS];
    int n = 0;
    double u = unitStep();
    long last = Ticks.last(value + span / 2, u);
    long first = Ticks.first(value - span / 2, u);
    // Too many ticks in view: report none.
    if (((double) last - first) > MAX_TICKS) return new double[0];
    // The n bound keeps writes inside out even if the span check above lets MAX_TICKS + 1 ticks
    // through.
    for (long t = first; t <= last && n < MAX_TICKS; t += 1) {
      if (labelled(t)) {
        out[n++] = t * u;
      }
    }
    return java.util.Arrays.copyOf(out, n);
  }

  /** Whether tick {@code t} falls on a whole step. */
  private boolean stepTick(long t) { return Ticks.every(t, minorEvery); }

  private boolean labelled(long t) {
    // floorDiv rounds toward negative infinity, so minor ticks below zero count toward the step
    // below, not toward step 0.
    return stepTick(t) && Ticks.every(Math.floorDiv(t, (long) minorEvery), labelEvery);
  }

  /** Value text, formatted and cached once per change. */
  private String readout() {
    if (readout == null) {
      // The default format rounds to a tenth below 100 and to whole numbers from 100.
      double shown = Ticks.wrapped(value, wrap);
      if (valueFormat == null && Double.isFinite(shown)) {
        // For example, 12.34 shows as 12.3 and 123.6 as 124.
        double q = Math.abs(shown) >= 100 ? 1 : 10;
        // Rounding can land on the period itself, such as 359.96 rounding to 360 with wrap 360, so
        // the result wraps again.
        shown = Ticks.wrapped(Math.round(shown * q) / q, wrap);
      }
      // A NaN or infinite value reads as "-" without a unit, whatever the format.
      String number = !Double.isFinite(value) ? "-"
          : valueFormat != null ? valueFormat.apply(shown) : DataLook.number(shown);
      // A unit of only spaces counts as no unit, so it never forces a second line.
      boolean below = unitBelow && !unit.trim().isEmpty();
      readoutUnit = below ? unit.trim() : "";
      // A two-line readout already names its unit on the second line.
      readout = !below && valueFormat == null && Double.isFinite(value) ? number + unit : number;
    }
    return readout;
  }

  /** Fills a bar given in along/cross coordinates, shadowed when bare. */
  private void bar(Draw d, Palette p, int a0, int c0, int a1, int c1, int color) {
    boolean h = horizontal();
    int shadow = bare ? Ink.bareShadow(d, p) : 0;
    // The shadow is drawn first, 1 px down and right, so the ink covers it.
    if (shadow != 0) {
      if (h) d.fill(a0 + 1, c0 + 1, a1 + 1, c1 + 1, shadow);
      else d.fill(c0 + 1, a0 + 1, c1 + 1, a1 + 1, shadow);
    }
    if (h) d.fill(a0, c0, a1, c1, color);
    else d.fill(c0, a0, c1, a1, color);
  }

  /** Draws text, shadowed when bare. */
  private void text(Draw d, Palette p, String s, int x, int y, int ink) {
    int shadow = bare ? Ink.bareShadow(d, p) : 0;
    if (shadow != 0) d.text(s, x + 1, y + 1, shadow);
    d.text(s, x, y, ink);
  }

  @Override protected void render(Draw d, Theme theme, int mx, int my, boolean hovered) {
    boolean horiz = horizontal();
    int alongLen = horiz ? w : h;
    int crossLen = horiz ? h : w;
    // Below these sizes neither a label nor a tick-plus-label fits along the tape.
    if (crossLen < LABEL_H || alongLen < LABEL_H + 5) return; // too small to read at all
    Palette p = theme.palette();
    FrameStyle frame = theme.frame();
    if (!bare) {
      frame.well(d, p, x, y, w, h, false);
    }
    // A 1 px inset keeps ticks and marks inside the well's border.
    int inset = bare ? 0 : 1;
    int ix = x + inset, iy = y + inset, iw = w - 2 * inset, ih = h - 2 * inset;
    int aStart = horiz ? ix : iy, aLen = horiz ? iw : ih;
    int cStart = horiz ? iy : ix, cEnd = cStart + (horiz ? ih : iw);
    int mid = aStart + aLen / 2;
    boolean atEnd = scaleAtEnd();
    boolean on = active();
    int soft = bare ? Ink.bare(d, p, on) : on ? Ink.soft(p, p.well()) : p.disabledText();
    // Readout measured first: the scale labels keep clear of it.
    String rd = readout();
    int sc = readoutScale;
    int lines = readoutUnit.isEmpty() ? 1 : 2;
    // The wider of the two lines sets the readout width.
    int textW = Math.max(d.width(rd), readoutUnit.isEmpty() ? 0 : d.width(readoutUnit)) * sc;
    // For example, two lines at 2x give 2 * 9 * 2 + 2 = 38 px.
    int boxH = lines * LINE_H * sc + 2;
    boolean box = readoutStyle == Readout.BOX;
    // A vertical box gives up NOTCH + 1 px of the cross extent so its notch still fits inside the
    // tape.
    int boxW = heldWidth(textW + 4, rd.length(), horiz ? aLen : crossLen - NOTCH - 1);
    int readA = horiz ? (box ? boxW : textW + 4) : boxH; // the readout's extent along the scale
    // This is the half-extent around the datum where labels are suppressed. Vertical labels also
    // clear the long tick length.
    int clear = horiz ? readA / 2 + 1 : readA / 2 + TICK_LONG;
    if (Double.isFinite(value)) {
      // The scissor is opened and closed only inside this branch, so the pair always matches.
      d.scissor(ix, iy, ix + iw, iy + ih);
      double u = unitStep();
      long last = Ticks.last(value + span / 2, u);
      long first = Ticks.first(value - span / 2, u);
      // Too many ticks in view: draw none, the readout stays.
      if (((double) last - first) > MAX_TICKS) {
        // An empty range skips the tick loop while marks and the readout still draw.
        first = last + 1;
      }
      // This loop has no count cap of its own and relies on the MAX_TICKS check above.
      for (long t = first; t <= last; t += 1) {
        int pos = mid + along(t * u - value, aLen);
        boolean big = labelled(t);
        int len = big ? TICK_LONG : minorEvery > 1 && stepTick(t) ? TICK_STEP : TICK;
        int c0 = atEnd ? cEnd - len : cStart; // ticks hang from the scale side
        bar(d, p, pos, c0, pos + 1, c0 + len, soft);
        if (big) {
          String s = ticks.label(t, Ticks.wrapped(t * u, wrap), labelFormat);
          int sw = d.width(s);
          if (horiz) {
            // A horizontal label is centred on its tick, so half its width must also clear the
            // readout.
            if (Math.abs(pos - mid) >= clear + sw / 2) { // labels keep clear of the readout
              int ly = atEnd ? cEnd - TICK_LONG - 1 - LABEL_H : cStart + TICK_LONG + 1;
              text(d, p, s, pos - sw / 2, ly, soft);
            }
          } else if (Math.abs(pos - mid) >= clear) {
            int lx = atEnd ? cEnd - TICK_LONG - 1 - sw : cStart + TICK_LONG + 1;
            text(d, p, s, lx, pos - LABEL_H / 2, soft);
          }
        }
      }
      // Running marks within half a span of the value.
      for (int i = 0; i < MARK_SLOTS; i++) {
        if (Double.isNaN(markValue[i]) || markKind[i] == null) continue; // cleared slot
        // The delta is wrap-aware, so a mark across the wrap seam still lands near the datum.
        double delta = Ticks.delta(markValue[i], value, wrap);
        if (Math.abs(delta) <= span / 2) {
          drawMark(d, p, i, mid + along(delta, aLen), cStart, cEnd, atEnd, on);
        }
      }
      d.endScissor();
    }
    drawReadout(d, p, frame, rd, textW, boxW, boxH, mid, horiz, atEnd, on);
  }

  private void drawMark(Draw d, Palette p, int i, int pos, int cStart, int cEnd, boolean atEnd, boolean on) {
    boolean line = markKind[i] == Mark.LINE;
    int own = markColor[i];
    // Precedence runs disabled ink, then the slot's override, then the kind's role colour.
    int ink = !on ? p.disabledText() : own != 0 ? own : line ? p.warn() : p.accent();
    if (line) {
      bar(d, p, pos, cStart, pos + 1, cEnd, ink); // a one-px line across the band
      return;
    }
    // Otherwise a small triangle just past the labelled ticks.
    for (int k = 0; k < 3; k++) {
      // Rows are 5, 3 and 1 px wide, with the widest against the labelled ticks, so the triangle
      // points away from the scale edge.
      int c0 = atEnd ? cEnd - TICK_LONG - 1 - k : cStart + TICK_LONG + 1 + k;
      bar(d, p, pos - 2 + k, c0, pos + 3 - k, c0 + 1, ink);
    }
  }

  /**
   * The {@link Readout#BOX} width: holds the widest width seen for the same text length and font generation, so
   * the box grows but doesn't jitter back; capped by {@code room}.
   */
  private int heldWidth(int needed, int len, int room) {
    int font = TextMeasure.fontGeneration();
    // A new text length or font restarts the hold at the current need, so the width can shrink
    // only then.
    if (len != boxLen || font != boxFont) { boxLen = len; boxFont = font; boxW = needed; } // new face: re-answer
    else if (needed > boxW) boxW = needed;
    // The floor of 4 px wins over room, so a tiny room still yields a 4 px box.
    return Math.max(4, Math.min(boxW, room));
  }

  private void drawReadout(Draw d, Palette p, FrameStyle frame, String rd, int textW, int boxW, int boxH,
                           int mid, boolean horiz, boolean atEnd, boolean on) {
    // BAND spans the tape's cross extent at the datum; BOX is a held-width box with a notch toward the scale.
    boolean box = readoutStyle == Readout.BOX;
    int sc = readoutScale;
    int face = p.section();
    int ink = bare ? Ink.bare(d, p, on) : on ? Ink.on(p, face) : p.disabledText();
    int unitInk = bare ? Ink.bare(d, p, on) : on ? Ink.soft(p, face) : p.disabledText();
    int rw, rh, rx, ry;
    if (horiz) {
      rw = box ? boxW : textW + 4;
      rh = box ? boxH : h;
      rx = mid - rw / 2;
      // The box sits on the edge opposite the scale, and its notch points across toward the ticks.
      ry = box ? (atEnd ? y : y + h - boxH) : y;
    } else {
      rw = box ? boxW : w;
      rh = boxH;
      rx = box ? (atEnd ? x : x + w - boxW) : x;
      ry = mid - boxH / 2;
    }
    if (!bare) {
      frame.section(d, p, rx, ry, rw, rh);
      if (box) notch(d, horiz, atEnd, rx, ry, rw, rh, mid, face);
    }
    int block = (readoutUnit.isEmpty() ? 1 : 2) * LINE_H * sc;
    // For example, rh 20 with a one-line block of 9 starts the text 5 px down.
    int ty = ry + (rh - block) / 2; // center the line block in the plate
    drawLine(d, p, rd, rx + 2, ty, sc, ink);
    if (!readoutUnit.isEmpty()) drawLine(d, p, readoutUnit, rx + 2, ty + LINE_H * sc, sc, unitInk);
  }

  /** One readout line; a scaled line draws through a pushed transform. */
  private void drawLine(Draw d, Palette p, String s, int x, int y, int sc, int ink) {
    if (sc == 1) {
      // The 1 px drop matches the scaled path, where the same offset is given in scaled units.
      text(d, p, s, x, y + 1, ink);
      return;
    }
    d.push(x, y, sc);
    text(d, p, s, 0, 1, ink);
    d.pop();
  }

  /** A triangle off the readout box, pointing toward the scale side at the datum. */
  private void notch(Draw d, boolean horiz, boolean atEnd, int rx, int ry, int rw, int rh, int mid, int face) {
    for (int k = 0; k < NOTCH; k++) {
      // With NOTCH 5, the rows are 9, 7, 5, 3 and 1 px wide, with the widest flush against the
      // box.
      int half = NOTCH - 1 - k;
      if (horiz) {
        int y0 = atEnd ? ry + rh + k : ry - 1 - k;
        d.fill(mid - half, y0, mid + half + 1, y0 + 1, face);
      } else {
        int x0 = atEnd ? rx + rw + k : rx - 1 - k;
        d.fill(x0, mid - half, x0 + 1, mid + half + 1, face);
      }
    }
  }
}
