package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.Incubating;
import dev.jalvatia.minuit.draw.Draw;
import dev.jalvatia.minuit.draw.Shapes;
import dev.jalvatia.minuit.theme.Palette;

import java.util.Arrays;

/**
 * A mechanical texture painted into a face: diagonal hatching, a cross-hatch lattice, dots or
 * a checker board. Patterns are {@link Incubating incubating}: a handful of fixed geometries
 * and nothing more.
 *
 * <p>Every pattern is a function of the pixel's offset from a phase origin
 * ({@code Math.floorMod} of the offset over the spacing, or {@code Math.floorDiv} for the
 * checker), so pieces of one face painted separately with the same origin line up without a
 * seam.</p>
 *
 * <p>Ink is coalesced into one rectangle per run per row and handed to
 * {@link Draw#fills} in a single batch. {@link #ink(Palette)} gives a suggested ink colour
 * derived from the palette's track.</p>
 */
@Incubating
public final class FillPattern {

  /**
   * The pattern's geometry.
   */
  public enum Kind {
    /**
     * Paints nothing; {@link #NONE} is the identity pattern.
     */
    NONE,
    /**
     * One family of parallel diagonal bands; the {@code rising} flag steers its slope.
     */
    HATCH,
    /**
     * Two hatch families at once, forming a lattice of squares.
     */
    CROSS_HATCH,
    /**
     * Square blocks at the stride's lattice points, {@code width} pixels on a side.
     */
    DOTS,
    /**
     * Alternating filled cells on a {@code spacing} board.
     */
    CHECKER
  }

  /** The pattern that paints nothing — the identity. */
  public static final FillPattern NONE = new FillPattern(Kind.NONE, 1, 1, true);
  /** A standard rising-diagonal hatch: 4px stride, 1px bands. */
  public static final FillPattern HATCH = hatch(4, 1, true);
  /** A criss-cross lattice: 4px stride, 1px lines. */
  public static final FillPattern CROSS_HATCH = crossHatch(4, 1);
  /** Dotted stipple: 3px stride, 1px dots. */
  public static final FillPattern DOTS = dots(3, 1);
  /** A checker board with 2px cells. */
  public static final FillPattern CHECKER = checker(2);

  private final Kind kind;
  private final int spacing;
  private final int width;
  private final boolean rising;

  /**
   * How far the ink is mixed from the track toward white (or black).
   */
  static final float INK_STEP = 0.22f;

  private FillPattern(Kind kind, int spacing, int width, boolean rising) {
    this.kind = kind;
    // Spacing is at least 1, so the floorMod and floorDiv in on() never divide by zero. Width is
    // then held to 1..spacing, and a width equal to the spacing inks every pixel of a hatch.
    this.spacing = Math.max(1, spacing);
    this.width = Math.max(1, Math.min(width, this.spacing));
    this.rising = rising;
  }

  /** A diagonal hatch of {@code width}px bands at {@code spacing} stride. */
  public static FillPattern hatch(int spacing, int width, boolean rising) {
    return new FillPattern(Kind.HATCH, spacing, width, rising);
  }

  /** A criss-cross lattice of {@code width}px lines at {@code spacing} stride. */
  public static FillPattern crossHatch(int spacing, int width) {
    return new FillPattern(Kind.CROSS_HATCH, spacing, width, true);
  }

  /** Square blocks, {@code size} pixels a side, at {@code spacing} stride. */
  public static FillPattern dots(int spacing, int size) {
    return new FillPattern(Kind.DOTS, spacing, size, true);
  }

  /** A chequer; {@code cell} is the side of one cell in pixels. */
  public static FillPattern checker(int cell) {
    return new FillPattern(Kind.CHECKER, cell, cell, true);
  }

  /** The pattern's geometry. */
  public Kind kind() {
    return kind;
  }

  /** The stride, in pixels (the cell size for {@link Kind#CHECKER}). */
  public int spacing() {
    return spacing;
  }

  /** The ink's thickness, in pixels. */
  public int width() {
    return width;
  }

  /** Whether diagonal bands rise to the right (hatch kinds). */
  public boolean rising() {
    return rising;
  }

  /**
   * The suggested ink for a fill over {@code p}'s track: the opaque track stepped toward white
   * (or toward black over a bright track) by {@link #INK_STEP}.
   */
  public static int ink(Palette p) {
    int track = p.track() | 0xFF000000;
    // The track is made opaque first. A track with luminance below 0.18 is stepped 22% toward
    // white; any other track is stepped 22% toward black.
    return Shapes.mix(track, Shapes.luminance(track) < 0.18 ? 0xFFFFFFFF : 0xFF000000, INK_STEP);
  }

  /**
   * Whether the pattern inks the pixel at offset {@code (dx, dy)} from the phase origin.
   */
  boolean on(int dx, int dy) {
    switch (kind) {
      case HATCH:
        // Screen y grows downward, so dx + dy stays constant along a line that climbs to the
        // right. With the stock HATCH (stride 4, width 1), a pixel is inked when (dx + dy) mod 4
        // is 0, which is one pixel in four per row.
        return Math.floorMod(rising ? dx + dy : dx - dy, spacing) < width;
      case CROSS_HATCH:
        return Math.floorMod(dx + dy, spacing) < width || Math.floorMod(dx - dy, spacing) < width;
      case DOTS:
        // Both axes must fall in the first width pixels of their stride. With stride 3 and width
        // 1, dots sit at (0,0), (3,0), (0,3) and so on.
        return Math.floorMod(dx, spacing) < width && Math.floorMod(dy, spacing) < width;
      case CHECKER:
        // floorDiv counts whole cells, so the board stays continuous across zero on both axes.
        return ((Math.floorDiv(dx, spacing) + Math.floorDiv(dy, spacing)) & 1) == 0;
      default:
        return false;
    }
  }

  /**
   * Paints the pattern over the screen rows {@code [y0,y1)} crossed with columns
   * {@code [x0,x1)} on {@code d}, inked with {@code ink}, phase-locked to origin
   * {@code (ox, oy)}. Ink is coalesced a run per row into one {@code fills} batch; nothing is
   * painted for {@link Kind#NONE}.
   */
  public void paint(Draw d, int x0, int y0, int x1, int y1, int ox, int oy, int ink) {
    // Zero face arguments with rounded set to 0 skip the corner inset entirely.
    paint(d, x0, y0, x1, y1, 0, 0, 0, 0, 0, ox, oy, ink);
  }

  /**
   * Paints the pattern into the face {@code (fx, fy, fw, fh)} with corner radius {@code r},
   * clipped to the columns {@code [x0, x1)}, phase-locked to origin {@code (ox, oy)}. Each
   * row is narrowed by the face's {@link Shapes#rowInset rowInset} so the ink stays inside
   * the rounded corners.
   */
  public void paintFace(Draw d, int fx, int fy, int fw, int fh, int r,
                        int x0, int x1, int ox, int oy, int ink) {
    // Radius clamped to half the face's shorter side.
    paint(d, Math.max(x0, fx), fy, Math.min(x1, fx + fw), fy + fh,
        fx, fw, Math.max(0, Math.min(r, Math.min(fw, fh) / 2)), fh,
        1, ox, oy, ink);
  }

  /**
   * Scratch for coalesced ink runs: {@code (x0,y0,x1,y1,argb)} quintuples, reused across
   * calls so painting allocates nothing once warm. Grow-only.
   */
  private static int[] scratch = new int[320];

  private void paint(Draw d, int x0, int y0, int x1, int y1,
                     int fx, int fw, int r, int fh, int rounded, int ox, int oy, int ink) {
    // An empty span or a NONE pattern returns before the shared scratch is touched.
    if (kind == Kind.NONE || x1 <= x0 || y1 <= y0) {
      return;
    }
    // scratch is static, so every pattern shares one buffer. Growth below writes the new array
    // back to it.
    int[] rects = scratch;
    int n = 0;
    for (int y = y0; y < y1; y++) {
      int a = x0;
      int b = x1;
      if (rounded != 0 && r > 0) {
        // Narrow the row to the face's rounded corners.
        int inset = Shapes.rowInset(r, fh, y - y0);
        a = Math.max(a, fx + Shapes.left(inset));
        b = Math.min(b, fx + fw - Shapes.right(inset));
      }
      int run = Integer.MIN_VALUE; // run start, or sentinel for "no open run"
      // The loop runs one step past the row, to x == b, where paintable is false. That step closes
      // and records a run still open at the row's end. If the inset leaves b below a, the row
      // paints nothing.
      for (int x = a; x <= b; x++) {
        boolean paintable = x < b && on(x - ox, y - oy);
        if (paintable && run == Integer.MIN_VALUE) {
          run = x;
        } else if (!paintable && run != Integer.MIN_VALUE) {
          // Room is checked for one more quintuple. Doubling keeps growth rare, and the bigger
          // array stays for later calls.
          if (n * 5 + 5 > rects.length) {
            rects = scratch = Arrays.copyOf(rects, rects.length * 2);
          }
          int i = n++ * 5;
          rects[i] = run;
          rects[i + 1] = y;
          rects[i + 2] = x;
          rects[i + 3] = y + 1;
          rects[i + 4] = ink;
          run = Integer.MIN_VALUE;
        }
      }
    }
    if (n > 0) {
      // Only the first n quintuples belong to this call; the rest of the array holds leftovers.
      d.fills(rects, n);
    }
  }
}
