package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.Box;
import dev.jalvatia.minuit.Incubating;
import dev.jalvatia.minuit.MotionStyle;
import dev.jalvatia.minuit.draw.Draw;
import dev.jalvatia.minuit.draw.Glyph;
import dev.jalvatia.minuit.draw.IconArt;
import dev.jalvatia.minuit.internal.Redraw;
import dev.jalvatia.minuit.theme.Theme;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Small sprite particles appearing over the component's box and fading out — rising sparks,
 * twinkles, or a crit-style burst.
 *
 * <p>Particles are released by {@link #burst} or emitted at a steady interval set with
 * {@link #every(long)}; the component asks for redraws while any are alive or emission is on.
 * Under {@link MotionStyle#NONE} nothing moves and live particles are dropped.</p>
 *
 * <p>One {@link IconArt sprite} pixel is one screen pixel; set the
 * {@link #frames(IconArt...) frames} a particle plays through over its life.</p>
 */
public class FloatingParticlesComponent extends BaseComponent {

  /**
   * Where particles appear.
   */
  @Incubating
  public enum Spawn {
    /**
     * Particles start at a random spot along the bottom edge.
     */
    BOTTOM,
    /**
     * Each particle appears at a random spot inside the box.
     */
    ANYWHERE,
    /**
     * Particles appear centred on the point set with {@link #at}.
     */
    POINT
  }

  /**
   * How a particle moves through its life.
   */
  @Incubating
  public enum Flight {
    /**
     * Floats upward, sways slightly and eases out, fading in and then out.
     */
    RISE,
    /**
     * Stays where it appears and steps through its frames as it swells and shrinks.
     */
    TWINKLE,
    /**
     * Flies out from its origin in a random direction with a drop shadow, fading out. Drawn
     * in a random light grey unless {@link #color} sets a tint.
     */
    CRIT
  }

  /**
   * dx and dy are offsets from the box origin. sway is the RISE wobble amplitude (2..4 px) and
   * start is the birth time in ms. vx and vy are the CRIT flight's final displacement, and grey is
   * the CRIT shade.
   */
  private record Particle(int dx, int dy, int sway, long start,
                          int vx, int vy, int grey) {
  }

  // Sparkle frames, drawn monochrome and tinted when painted.
  private static final Glyph SPARK_1 = new Glyph(
      ".....",
      ".....",
      "..X..",
      ".....",
      ".....");
  private static final Glyph SPARK_2 = new Glyph(
      ".....",
      "..X..",
      ".XXX.",
      "..X..",
      ".....");
  private static final Glyph SPARK_3 = new Glyph(
      "...X...",
      "...X...",
      "..XXX..",
      "XXXXXXX",
      "..XXX..",
      "...X...",
      "...X...");
  private static final Glyph SPARK_4 = new Glyph(
      "...X...",
      ".h.X.h.",
      "..XXX..",
      "XXXXXXX",
      "..XXX..",
      ".h.X.h.",
      "...X...");
  // A plus-shaped impact cross.
  private static final Glyph CRIT_1 = new Glyph(
      "..X..",
      "..X..",
      "XXXXX",
      "..X..",
      "..X..");
  /**
   * The crit sequence shrinks by reusing the small cross and the single dot of the sparkle set.
   */
  private static final Glyph CRIT_2 = SPARK_2;
  private static final Glyph CRIT_3 = SPARK_1;

  private IconArt[] frames; // played in order across each particle's life
  private int spriteW;
  private int spriteH;
  private final List<Particle> live = new ArrayList<>();
  private Random random = new Random();

  private int count = 6;
  private long lifeMs = 1_200;
  private int rise = -1; // negative = the full box height
  private int color; // 0 = theme accent
  private Spawn spawn = Spawn.BOTTOM;
  private Flight flight = Flight.RISE;
  private int pointX;   // POINT target, absolute — set by at
  private int pointY;
  private long everyMs; // auto-emission interval; 0 = off
  private long jitterMs; // each auto particle lands up to this early
  /**
   * A negative anchor means the emission grid has not started; pump sets it on its next call.
   */
  private long anchor = -1;
  private long slot;    // the grid slot owed next
  private long nextDue;
  private int emitted;  // auto particles emitted
  private boolean steady; // show a still frame when motion is off

  /**
   * A field over the given box, rendering {@code sprite}.
   */
  public FloatingParticlesComponent(Box area, IconArt sprite) {
    super(area);
    frames(sprite);
  }

  /**
   * A crit-style field over {@code target}'s box: particles appear anywhere inside it, fly
   * out with the {@link #crit()} frames and live 600 ms.
   */
  @Incubating
  public static FloatingParticlesComponent over(BaseComponent target) {
    return new FloatingParticlesComponent(target.box(), crit()[0])
        .frames(crit())
        .spawn(Spawn.ANYWHERE)
        .flight(Flight.CRIT)
        .lifeMs(600);
  }

  /** The crit frames, in order: the impact cross, a small cross, a single dot. */
  @Incubating
  public static IconArt[] crit() {
    return new IconArt[]{CRIT_1, CRIT_2, CRIT_3};
  }

  /** The sparkle frames, in order: a dot, a small cross, a star, a star with dim edges. */
  @Incubating
  public static IconArt[] sparkle() {
    return new IconArt[]{SPARK_1, SPARK_2, SPARK_3, SPARK_4};
  }

  // ---- configuration ----

  /**
   * The sprite frames of one particle's life, advanced across it in order; a single frame is
   * a steady pose. Frames of different sizes are centred in the largest one. An empty call is
   * ignored.
   */
  @Incubating
  public FloatingParticlesComponent frames(IconArt... frames) {
    if (frames.length == 0) {
      return this;
    }
    // The array is copied, so later changes to the caller's array don't alter playback. spriteW
    // and spriteH become the largest frame's bounds, which are used to centre every frame.
    this.frames = frames.clone();
    spriteW = 0;
    spriteH = 0;
    for (IconArt f : this.frames) {
      spriteW = Math.max(spriteW, f.width());
      spriteH = Math.max(spriteH, f.height());
    }
    return this;
  }

  public FloatingParticlesComponent count(int n) {
    count = Math.max(1, n);
    return this;
  }

  public FloatingParticlesComponent lifeMs(long ms) {
    // At least 100 ms, which also keeps lifeMs nonzero where it divides ages.
    lifeMs = Math.max(100, ms);
    return this;
  }

  /**
   * How far (px) a rising particle floats; a negative value rises the full box height.
   */
  public FloatingParticlesComponent rise(int px) {
    rise = px;
    return this;
  }

  /**
   * Tint the sprite frames with one colour; 0 uses the theme accent (grey for
   * {@link Flight#CRIT}).
   */
  public FloatingParticlesComponent color(int argb) {
    color = argb;
    return this;
  }

  /**
   * Seeds the random source, for repeatable particles.
   */
  public FloatingParticlesComponent seed(long seed) {
    random = new Random(seed);
    return this;
  }

  /**
   * Where the particles may appear; {@link Spawn#BOTTOM} until told otherwise.
   */
  @Incubating
  public FloatingParticlesComponent spawn(Spawn spawn) {
    this.spawn = spawn;
    return this;
  }

  /**
   * Spawns particles centred on the absolute point {@code (x, y)}.
   */
  @Incubating
  public FloatingParticlesComponent at(int x, int y) {
    pointX = x;
    pointY = y;
    spawn = Spawn.POINT;
    return this;
  }

  /**
   * The particles' movement; {@link Flight#RISE} until told otherwise.
   */
  @Incubating
  public FloatingParticlesComponent flight(Flight flight) {
    this.flight = flight;
    return this;
  }

  /**
   * Auto-emission: a particle every {@code ms}, each landing up to a quarter of the interval
   * early.
   *
   * @return this
   * @param ms interval
   */
  @Incubating
  public FloatingParticlesComponent every(long ms) {
    return every(ms, ms / 4);
  }

  /**
   * Auto-emission with per-particle jitter: each particle lands up to {@code jitterMs}
   * before its grid slot, while the grid itself advances at the base interval. An interval
   * of 0 turns emission off.
   *
   * @return this
   * @param ms interval
   * @param jitterMs lead variance, capped at ms / 2
   */
  @Incubating
  public FloatingParticlesComponent every(long ms, long jitterMs) {
    everyMs = Math.max(0, ms);
    // Jitter is capped at half the interval, so every(400, 300) gives 200. Resetting the anchor
    // restarts the grid on the next pump.
    this.jitterMs = Math.max(0, Math.min(jitterMs, everyMs / 2));
    anchor = -1;
    return this;
  }

  /**
   * Whether an auto-emitting field shows its last frame still while motion is off, instead
   * of nothing.
   */
  @Incubating
  public FloatingParticlesComponent steadyWhenStill(boolean on) {
    steady = on;
    return this;
  }

  // ---- particles ----

  /**
   * Releases a burst of {@link #count(int) count} particles. Does nothing under
   * {@link MotionStyle#NONE}.
   */
  public void burst() {
    burst(count);
  }

  /**
   * Releases {@code n} particles, their starts staggered across the first third of a life.
   * Does nothing under {@link MotionStyle#NONE}.
   *
   * @param n the number of particles to release
   */
  public void burst(int n) {
    if (motion() == MotionStyle.NONE) {
      return;
    }
    long now = clock().getAsLong();
    for (int i = 0; i < n; i++) {
      // Particle i starts i * life / (3n) after now. With n = 6 and a 1200 ms life, starts fall at
      // 0, 66, 133, 200, 266 and 333 ms, all inside the first third.
      emit(now + i * lifeMs / (3L * Math.max(1, n)));
    }
    Redraw.ask();
  }

  /**
   * Particles currently alive.
   */
  public int alive() {
    return live.size();
  }

  /**
   * Auto particles emitted so far.
   *
   * @return the running emission count
   */
  int emitted() {
    return emitted;
  }

  private void emit(long start) {
    int dx;
    int dy = 0;
    // POINT spawns ON the point (the sprite centred there); the others inside the box.
    if (spawn == Spawn.POINT) {
      dx = pointX - spriteW / 2 - x;
      dy = pointY - spriteH / 2 - y;
    } else {
      // The bound is at least 1, so a sprite wider than the box lands at dx 0. A 40 px box and a 7
      // px sprite give dx in 0..32.
      dx = random.nextInt(Math.max(1, w - spriteW));
      if (spawn == Spawn.ANYWHERE) {
        dy = random.nextInt(Math.max(1, h - spriteH));
      }
    }
    // Angle, reach and grey are drawn for every flight, so a seeded sequence does not depend on
    // the flight. reach is 3..6 px.
    double angle = random.nextDouble() * Math.PI * 2;
    double reach = 3 + random.nextInt(4);
    int grey = 176 + random.nextInt(80); // 176..255, a light grey for CRIT
    live.add(new Particle(dx, dy, 2 + random.nextInt(3), start,
        (int) Math.round(Math.cos(angle) * reach),
        (int) Math.round(Math.sin(angle) * reach),
        grey));
  }

  /**
   * Emits the owed auto slots: the grid advances by the base interval while each particle
   * lands by its jitter — see {@link #every(long, long)}. A slot whose whole life has already
   * elapsed is skipped rather than born dead, so catch-up after a long gap stays bounded.
   */
  void pump(long now) {
    if (everyMs <= 0) {
      return;
    }
    if (motion() == MotionStyle.NONE) {
      anchor = -1; // waking restarts the field at one slot, not a backlog of the gap
      return;
    }
    // The first slot is due one interval after the anchor, less its jitter.
    if (anchor < 0) {
      anchor = now;
      slot = 1;
      nextDue = due();
    }
    while (nextDue <= now) {
      if (now - nextDue < lifeMs) { // a particle born dead is never worth painting
        emit(nextDue);
        emitted++;
      }
      // After a gap, the slot jumps to the first one that may still be alive. With anchor 0,
      // interval 100, life 1200 and now 5000, it jumps to 38. About life / interval particles are
      // then emitted instead of fifty. The slot always advances, so the loop ends.
      slot = Math.max(slot + 1, (now - anchor - lifeMs) / everyMs);
      nextDue = due();
    }
  }

  private long due() {
    // early is drawn from 0..jitterMs inclusive. The Integer.MAX_VALUE - 1 cap keeps the +1 bound
    // from overflowing an int.
    long early = jitterMs > 0 ? random.nextInt((int) Math.min(Integer.MAX_VALUE - 1, jitterMs) + 1) : 0;
    return anchor + slot * everyMs - early;
  }

  // ---- rendering ----

  @Override
  public boolean isOver(double mx, double my) {
    return false; // pure decoration — clicks pass to whatever sits beneath
  }

  @Override
  protected void render(Draw d, Theme theme, int mx, int my, boolean hovered) {
    if (motion() == MotionStyle.NONE) {
      live.clear(); // turning motion off kills the field
      anchor = -1;
      if (steady && everyMs > 0) {
        drawStill(d, theme);
      }
      return;
    }
    long now = Redraw.quietClock();
    pump(now);
    // With nothing alive, a field that auto-emits keeps asking for frames so the next slot can be
    // pumped. A field without emission stops asking.
    if (live.isEmpty()) {
      if (everyMs > 0) {
        Redraw.ask(); // keep ticking so auto-emission continues
      }
      return;
    }
    int tint = color != 0 ? color : theme.palette().accent();
    int climb = rise >= 0 ? rise : h;
    // The row where a sprite's bottom edge rests on the box's bottom edge.
    int bottom = y + h - spriteH;

    // Backwards, so removing an entry does not skip the next one.
    for (int i = live.size() - 1; i >= 0; i--) {
      if (now - live.get(i).start() >= lifeMs) {
        live.remove(i);
      }
    }
    for (int i = 0; i < live.size(); i++) {
      Particle p = live.get(i);
      long age = now - p.start();
      if (age < 0) {
        continue; // staggered birth not reached yet
      }
      float t = (float) age / lifeMs; // one 0..1 life, drawn across the frames
      if (flight == Flight.CRIT) {
        drawCrit(d, p, t);
        continue;
      }
      if (flight == Flight.TWINKLE) {
        drawTwinkle(d, p, t, tint);
        continue;
      }
      float eased = 1 - (1 - t) * (1 - t); // ease out
      // One full sine wave across the life, swaying sway pixels each way.
      int px = x + p.dx() + Math.round((float) Math.sin(t * Math.PI * 2) * p.sway());
      int py = (spawn == Spawn.BOTTOM ? bottom : y + p.dy()) - Math.round(eased * climb);
      // Alpha reaches full at t = 0.125 and starts fading at t = 0.6.
      float alpha = Math.min(1f, Math.min(t * 8, (1 - t) * 2.5f)); // fade in, then out
      int n = frames.length;
      // With four frames, t = 0.5 shows frame 2; the min guards the last index.
      int frame = Math.min(n - 1, (int) (t * n)); // one trip through the frames
      drawFrame(d, frames[frame], px, py, tint, alpha);
    }
    Redraw.ask(); // keep animating while particles live
  }

  /**
   * Draws a particle flying out from its origin, with a drop shadow — see {@link Flight#CRIT}.
   */
  private void drawCrit(Draw d, Particle p, float t) {
    float out = 1 - (1 - t) * (1 - t); // ease out
    int px = x + p.dx() + Math.round(p.vx() * out);
    int py = y + p.dy() + Math.round(p.vy() * out);
    // Multiplying by 0x010101 copies the grey into red, green and blue, so 200 gives 0xFFC8C8C8.
    int tint = color != 0 ? color : 0xFF000000 | p.grey() * 0x010101; // the particle's grey
    float alpha = Math.min(1f, (1 - t) * 2.5f); // full until the last 40% of life, then fades
    IconArt f = frames[Math.min(frames.length - 1, (int) (t * frames.length))];
    drawFrame(d, f, px + 1, py + 1, 0, alpha * 0.4f); // a drop shadow, one pixel down and right
    drawFrame(d, f, px, py, tint, alpha);
  }

  /**
   * Draws a particle in place, stepping through its frames — see {@link Flight#TWINKLE}.
   */
  private void drawTwinkle(Draw d, Particle p, float t, int tint) {
    int px = x + p.dx();
    int py = spawn == Spawn.BOTTOM ? y + h - spriteH : y + p.dy(); // stays where it appeared
    // Swells over the first third of its life and shrinks over the last third.
    float swell = Math.min(1f, Math.min(t * 3, (1 - t) * 3));
    int n = frames.length;
    if (n == 1) {
      drawFrame(d, frames[0], px, py, tint, swell);
      return;
    }
    // Swell is 1 through the middle third, so the last frame shows there. With four frames, a
    // swell of 0.5 shows frame 2.
    drawFrame(d, frames[Math.min(n - 1, (int) (swell * n))], px, py, tint, 1f); // frame follows the swell
  }

  /**
   * The steady pose: the last frame, centred in the box (at a POINT spawn, on the point).
   */
  private void drawStill(Draw d, Theme theme) {
    int tint = color != 0 ? color : theme.palette().accent();
    // A POINT still pose sits on the absolute point, not inside the box.
    int px = spawn == Spawn.POINT ? pointX - spriteW / 2 : x + (w - spriteW) / 2;
    int py = spawn == Spawn.POINT ? pointY - spriteH / 2 : y + (h - spriteH) / 2;
    drawFrame(d, frames[frames.length - 1], px, py, tint, 1f);
  }

  private void drawFrame(Draw d, IconArt f, int px, int py, int tint, float alpha) {
    // Smaller frames are centred in the largest one: a 5 px frame in a 7 px field is shifted by 1.
    f.draw(d, px + (spriteW - f.width()) / 2, py + (spriteH - f.height()) / 2, tint, alpha);
  }
}
