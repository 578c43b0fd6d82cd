package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.draw.Draw;
import dev.jalvatia.minuit.draw.Shapes;
import dev.jalvatia.minuit.theme.Palette;

/**
 * The bar's paintable treatment: the track colour override and shade, and the locked
 * sub-range with its fill pattern. The visible value and its motion stay with
 * {@link BarTrail}. Inputs are clamped once, in the setters.
 */
final class BarLook {

  float lockFrom, lockTo;                     // locked sub-range, each clamped to 0..1
  FillPattern lockPattern = FillPattern.HATCH;
  int lockInk;                                // lock-pattern detail ink; 0 = FillPattern.ink of the palette
  int trackColor;                             // track colour override; 0 = use the palette's
  float trackShade;                           // 0..1 darkening of the palette track; 0 = unshaded
  private Palette from;                       // derive() cache key and memo: recomputed on any input change
  private int fromColor;
  private float fromShade;
  private Palette derived;

  /** Lock the sub-range {@code from..to}, both clamped to 0..1. */
  void locked(float from, float to) {
    lockFrom = Math.max(0f, Math.min(1f, from));
    lockTo = Math.max(0f, Math.min(1f, to));
  }

  /** The fill pattern painted on the locked sub-range; {@code null} reads as {@code NONE}. */
  void pattern(FillPattern pattern) {
    lockPattern = pattern == null ? FillPattern.NONE : pattern;
  }

  /** Shade the track toward black by {@code amount}, clamped to 0..1. */
  void shade(float amount) {
    trackShade = Math.max(0f, Math.min(1f, amount));
  }

  /** The palette the track draws from: a colour override wins over the shade. */
  Palette palette(Palette p) {
    // With no override and no shade the cache is bypassed; the negated test also reads a NaN shade
    // as unshaded.
    if (trackColor == 0 && !(trackShade > 0f)) return p;
    // The palette is matched by identity, so an equal but distinct palette still recomputes.
    if (p != from || trackColor != fromColor || trackShade != fromShade) {
      from = p; fromColor = trackColor; fromShade = trackShade;
      derived = derive(p);
    }
    return derived;
  }

  /** Applies the track colour override, or else darkens the track's colour toward black,
   *  keeping its alpha. */
  private Palette derive(Palette p) {
    if (trackColor != 0) return p.with(Palette.Role.TRACK, trackColor);
    if (trackShade > 0f) {
      int track = p.track();
      // Mixed opaque and masked to RGB, so only the colour darkens.
      int dark = Shapes.mix(track | 0xff000000, 0xff000000, trackShade) & 0xffffff;
      return p.with(Palette.Role.TRACK, (track & 0xff000000) | dark);  // the track's own alpha is kept
    }
    return p;
  }

  /** A value past the locked sub-range's start is held at that start. */
  float reach(float value) {
    // Anything past the start is held, even past the lock's end: with lock 0.6..0.9, both 0.8 and
    // 0.95 read 0.6.
    return lockTo > lockFrom && value > lockFrom ? lockFrom : value;
  }

  /**
   * The locked sub-range's pattern across one segment of the face ({@code (bx,by,bw,bh)} its
   * local bounds, {@code (part,parts)} the slice it shows, {@code (ox,oy)} its window origin).
   * The face is the interior inside a one-pixel border. The range is mapped to the segment's
   * slice of the whole bar.
   */
  void paint(Draw d, Palette p, int bx, int by, int bw, int bh,
             int part, int parts, int ox, int oy) {
    if (!(lockTo > lockFrom) || bw <= 2 || bh <= 2) return;   // plain, or no face to pattern
    // Segment part of parts spans part/parts..(part+1)/parts of the bar; with parts 3, part 1 and
    // lock 0.5..0.9, fl is 0.5 and fr clamps 1.7 to 1.
    float fl = Math.max(0f, Math.min(1f, lockFrom * parts - part));
    float fr = Math.max(0f, Math.min(1f, lockTo * parts - part));
    int fw = bw - 2, fx0 = bx + 1 + Math.round(fl * fw), fx1 = bx + 1 + Math.round(fr * fw);
    // Rounding, or a segment outside the range, can leave no width.
    if (fx1 <= fx0) return;
    lockPattern.paintFace(d, bx + 1, by + 1, fw, bh - 2, Math.max(0, Math.min(2, (bh - 2) / 2)),
        fx0, fx1, ox + 1, oy + 1, lockInk != 0 ? lockInk : FillPattern.ink(p));
  }
}
