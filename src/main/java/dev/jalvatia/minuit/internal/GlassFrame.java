/*
 * Wraps another FrameStyle and replaces its drawing parts with cached lists of solid boxes, so a
 * repeat paint of the same part skips the base style's shape code. Each drawing method fills the
 * calling thread's reusable key with a part name, a palette and its arguments, then asks hit for a
 * plan. On a miss, paint freezes the key, has the base style draw the part at origin 0,0 into a
 * Recorder, and stores what flatten makes of it in a bounded map shared by all threads. Plans are
 * in part-local coordinates, and draw adds the caller's x,y to each box. An empty plan marks a
 * part that can't be cached; it stays in the map so recording isn't repeated, and each paint of it
 * goes to the base style under a translation.
 */
package dev.jalvatia.minuit.internal;

import dev.jalvatia.minuit.Insets;
import dev.jalvatia.minuit.Internal;
import dev.jalvatia.minuit.draw.Draw;
import dev.jalvatia.minuit.draw.Shapes;
import dev.jalvatia.minuit.theme.FrameStyle;
import dev.jalvatia.minuit.theme.FrameStyles;
import dev.jalvatia.minuit.theme.Palette;
import dev.jalvatia.minuit.widget.ButtonComponent;
import dev.jalvatia.minuit.widget.CheckboxComponent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Caches any {@link FrameStyle}'s composed geometry. A part is decomposed once by feeding it a recording {@link Draw} that captures its fills as flat boxes; every
 * later paint walks that plan instead of asking the base style again. Parts that draw anything besides fills (text, blits, pose changes, scissors, tooltips) make the
 * plan opt out, leaving that part to the base style unchanged.
 *
 * <p>Keys carry a part name, a palette, geometry and the base style's interaction state. Plans are memoised in a bounded access-ordered map.
 */
@Internal
public final class GlassFrame implements FrameStyle {

  /**
   * Map size bound: once a put takes the map past 512 entries, removeEldestEntry drops the least
   * recently accessed plan.
   */
  private static final int PLANS = 512;
  /**
   * Largest bounding box, in cells, that flatten will composite: 1 << 20 = 1,048,576, e.g. 1024 ×
   * 1024; a bigger part gets an empty plan and is drawn by the base style on every call.
   */
  private static final int MAX_AREA = 1 << 20;

  private final FrameStyle base;
  @SuppressWarnings("serial")
  private final Map<Key, int[]> plans = new LinkedHashMap<>(64, 0.75f, true) {
    @Override
    protected boolean removeEldestEntry(Map.Entry<Key, int[]> eldest) {
      return size() > PLANS;
    }
  };
  /**
   * Count of plans flatten has produced and stored; bumped under the map lock in paint and not
   * lowered when entries are evicted.
   */
  int plansBuilt;

  /**
   * Each instance keeps its own plan map, so two wrappers around the same base style don't share
   * plans.
   */
  public GlassFrame(FrameStyle base) {
    this.base = base;
  }

  public FrameStyle base() {
    return this.base;
  }

  /**
   * Fast path that looks up with the caller's unfrozen probe, so a hit copies no key. Returns
   * false for a missing plan and for an opt-out (empty) plan alike; the caller then goes to paint,
   * which tells the two apart.
   */
  private boolean hit(Draw d, int x, int y, Key key) {
    int[] plan;
    synchronized (this.plans) {
      plan = this.plans.get(key);
    }
    if (plan == null || plan.length == 0) {
      return false;
    }
    draw(d, key, plan, x, y);
    return true;
  }

  /**
   * Plan layout: slot 0 is a zero header, then five ints per box, x0, y0, x1, y1, argb, relative
   * to the part's origin; e.g. {0, 0,0,10,3,c} drawn at x=5, y=7 fills 5,7 to 15,10. RasterCache
   * gets the first chance at the whole plan, and the boxes are filled one by one only when it
   * returns false.
   */
  private void draw(Draw d, Key key, int[] plan, int x, int y) {
    if (RasterCache.draw(d, this, key, plan, x, y)) {
      return;
    }
    for (int i = 1; i < plan.length; i += 5) {
      d.fill(x + plan[i], y + plan[i + 1], x + plan[i + 2], y + plan[i + 3], plan[i + 4]);
    }
  }

  private void paint(Draw d, Palette p, int x, int y, Key probe, Consumer<Draw> part) {
    // Frozen before anything else, so the stored key no longer shares the thread's probe, which
    // the next key call on this thread overwrites.
    Key key = probe.frozen();
    int[] plan;
    synchronized (this.plans) {
      plan = this.plans.get(key);
    }
    // A miss is recorded once and stored even when flatten returns an empty opt-out plan, so an
    // impure part isn't recorded again. Two threads missing the same key together may each flatten
    // it; the later put replaces the earlier, and both are counted.
    if (plan == null) {
      plan = flatten(part);
      synchronized (this.plans) {
        this.plans.put(key, plan);
        this.plansBuilt++;
      }
    }
    // Opt-out path: the part draws at 0,0, so translating the pose by x,y at scale 1 puts it where
    // the caller asked, and the pop restores the pose for whatever draws next.
    if (plan.length == 0) {
      d.push(x, y, 1f);
      part.accept(d);
      d.pop();
      return;
    }
    draw(d, key, plan, x, y);
  }

  // Records a part's fills in local space, composites them onto a grid and coalesces equal-colour runs across
  // rows into boxes. A part that draws anything other than fills flags itself impure and caches nothing.
  public static int[] flatten(Consumer<Draw> part) {
    // Recording is in part-local space because every caller's lambda hands 0,0 to the base style.
    Recorder rec = new Recorder();
    part.accept(rec);
    if (rec.impure) {
      return new int[0];
    }
    // A pure part that fills nothing gets a header-only plan of length 1: it counts as a hit and
    // draws no boxes.
    if (rec.rects.isEmpty()) {
      return new int[] { 0 };
    }
    int minX = Integer.MAX_VALUE;
    int minY = Integer.MAX_VALUE;
    int maxX = Integer.MIN_VALUE;
    int maxY = Integer.MIN_VALUE;
    for (int[] r : rec.rects) {
      minX = Math.min(minX, r[0]);
      minY = Math.min(minY, r[1]);
      maxX = Math.max(maxX, r[2]);
      maxY = Math.max(maxY, r[3]);
    }
    int w = maxX - minX;
    int h = maxY - minY;
    // The product is taken in long so a wide and tall box can't overflow int before the limit
    // check.
    if ((long) w * h > MAX_AREA) {
      return new int[0];
    }
    // Cells start at 0, a fully transparent colour, so over returns the first fill on a cell
    // unchanged.
    int[] grid = new int[w * h];
    for (int[] r : rec.rects) {
      for (int yy = r[1]; yy < r[3]; yy++) {
        // at is the row offset shifted back by minX, so at + xx addresses column xx - minX; fills
        // are composited in recording order, later ones on top.
        int at = (yy - minY) * w - minX;
        for (int xx = r[0]; xx < r[2]; xx++) {
          grid[at + xx] = over(r[4], grid[at + xx]);
        }
      }
    }
    List<int[]> done = new ArrayList<>();
    Map<Long, int[]> open = new LinkedHashMap<>();
    // Row-by-row merging: open holds boxes that reached the previous row, keyed by start column,
    // end column and colour. A run that exactly matches an open key extends that box one row down;
    // any other run starts a new box. Example: opaque fills (0,0,4,2,A) then (1,1,3,2,B) give one
    // A run on row 0 and A, B, A runs on row 1, none matching, so four boxes and a plan of length
    // 21.
    for (int row = 0; row < h; row++) {
      Map<Long, int[]> next = new LinkedHashMap<>();
      for (int col = 0; col < w; ) {
        int c = grid[row * w + col];
        int end = col + 1;
        while (end < w && grid[row * w + end] == c) {
          end++;
        }
        // Runs with alpha 0 are gaps and make no box.
        if (c >>> 24 != 0) {
          // The colour is masked to its unsigned 32 bits so a negative ARGB value doesn't set the
          // column bits above it.
          long run = ((long) col << 48) | ((long) end << 32) | (c & 0xffffffffL);
          int[] rect = open.remove(Long.valueOf(run));
          if (rect == null) {
            rect = new int[] { col + minX, row + minY, end + minX, 0, c };
          }
          // y1 is exclusive: one past the current row, in the part's own coordinates.
          rect[3] = row + minY + 1;
          next.put(run, rect);
        }
        col = end;
      }
      // Boxes still in open weren't matched on this row, so they end at the previous one.
      done.addAll(open.values());
      open = next;
    }
    // Boxes still open after the last row end at the bottom edge.
    done.addAll(open.values());
    // Each cell belongs to one run and each run to one box, so the boxes never overlap and the
    // order they are copied in doesn't change the picture.
    int[] plan = new int[1 + 5 * done.size()];
    int i = 1;
    for (int[] r : done) {
      System.arraycopy(r, 0, plan, i, 5);
      i += 5;
    }
    return plan;
  }

  // Source-over of two ARGB colours, alpha-weighted so a translucent fill blends with the layer below.
  static int over(int top, int under) {
    // Fast cases: an opaque top or a transparent base returns the top as is, and a transparent top
    // leaves the base.
    int ta = top >>> 24;
    if (ta == 255 || (under >>> 24) == 0) {
      return top;
    }
    if (ta == 0) {
      return under;
    }
    // a is the top's coverage, b the base's coverage still showing beneath it, out the combined
    // alpha; each channel is their coverage-weighted average. Example: red at alpha 128 over
    // opaque black gives a≈0.502, b≈0.498, out=1, red 128, alpha 255.
    float a = ta / 255f;
    float b = (under >>> 24) / 255f * (1f - a);
    float out = a + b;
    int rgb = 0;
    for (int shift = 16; shift >= 0; shift -= 8) {
      float c = (((top >> shift) & 0xff) * a + ((under >> shift) & 0xff) * b) / out;
      // out = a + b is at most 1, so the alpha fits eight bits; the min only guards channel
      // rounding.
      rgb |= Math.min(255, Math.round(c)) << shift;
    }
    return Math.round(out * 255f) << 24 | rgb;
  }

  // One reusable probe key per thread: the part name, its palette, then geometry and state appended in order
  // with no boxing.
  private static final ThreadLocal<Key> PROBE = ThreadLocal.withInitial(Key::new);

  /**
   * Resets the thread's probe for a new part; n = 0 discards earlier values without clearing the
   * array. The returned key is only valid until the next key call on the same thread.
   */
  private static Key key(String part, Palette palette) {
    Key k = PROBE.get();
    k.part = part;
    k.palette = palette;
    k.n = 0;
    return k;
  }

  /**
   * Equality needs the same part name, the same palette instance and the same sequence of appended
   * values.
   */
  static final class Key {

    private String part;
    private Palette palette;
    /**
     * Room for eight values; i throws past that, and the longest keys built here (grooveSpan,
     * button with sunk) append six.
     */
    private int[] state = new int[8];
    private int n;

    Key i(int v) {
      this.state[this.n++] = v;
      return this;
    }

    Key b(boolean v) {
      return i(v ? 1 : 0);
    }

    /**
     * Keys the raw float bits, so every distinct value, including -0.0 against 0.0, gets its own
     * plan.
     */
    Key f(float v) {
      return i(Float.floatToIntBits(v));
    }

    /**
     * Null maps to -1, which no ordinal can equal.
     */
    Key e(Enum<?> v) {
      return i(v == null ? -1 : v.ordinal());
    }

    // Stored keys must not share the mutable probe, so every entry is an immutable snapshot.
    Key frozen() {
      Key k = new Key();
      k.part = this.part;
      k.palette = this.palette;
      // copyOf trims to n, so the snapshot holds exactly the appended values.
      k.state = Arrays.copyOf(this.state, this.n);
      k.n = this.n;
      return k;
    }

    @Override
    public boolean equals(Object o) {
      // The palette is compared by reference, so an equal but separate palette object misses the
      // cache.
      if (!(o instanceof Key k) || k.palette != this.palette || k.n != this.n || !k.part.equals(this.part)) {
        return false;
      }
      for (int j = 0; j < this.n; j++) {
        if (k.state[j] != this.state[j]) {
          return false;
        }
      }
      return true;
    }

    @Override
    public int hashCode() {
      // identityHashCode matches the reference comparison of palettes in equals, keeping equal
      // keys on equal hashes.
      int h = 31 * (31 * this.part.hashCode() + System.identityHashCode(this.palette)) + this.n;
      for (int j = 0; j < this.n; j++) {
        h = 31 * h + this.state[j];
      }
      return h;
    }
  }

  /**
   * Draw that records instead of painting: fills land in rects, and text, blits, pose pushes,
   * scissors and tooltips set impure so flatten gives the part up.
   */
  private static final class Recorder extends Draw {

    final List<int[]> rects = new ArrayList<>();
    boolean impure;

    @Override
    protected void rect(int x0, int y0, int x1, int y1, int argb) {
      this.rects.add(new int[] { x0, y0, x1, y1, argb });
    }

    @Override
    protected void string(String text, int x, int y, int argb) {
      this.impure = true;
    }

    @Override
    public int width(String text) {
      // While recording, text measures zero wide and cut returns it untouched; any text actually
      // drawn sets impure anyway.
      return 0;
    }

    @Override
    public String cut(String text, int maxWidth) {
      return text;
    }

    @Override
    public void blit(String texture, int x, int y, int u, int v, int w, int h, int texW, int texH, float alpha) {
      this.impure = true;
    }

    @Override
    protected void pushPose(float x, float y, float scale) {
      this.impure = true;
    }

    /**
     * Nothing to flag: the matching pushPose has already set impure.
     */
    @Override
    protected void popPose() {
    }

    @Override
    public void scissor(int x0, int y0, int x1, int y1) {
      this.impure = true;
    }

    /**
     * Nothing to flag: the matching scissor has already set impure.
     */
    @Override
    public void endScissor() {
    }

    @Override
    public void tooltip(List<String> lines, int x, int y) {
      this.impure = true;
    }
  }

  // === FrameStyle conformance: delegate structure, cache geometry. ===

  @Override
  public Insets bleed() {
    return this.base.bleed();
  }
  @Override
  public int corner() {
    return this.base.corner();
  }

  @Override
  public void shadow(Draw d, Palette p, int x, int y, int w, int h, int color) {
    // x and y stay out of the key, so one plan serves every position; the colour is keyed, so each
    // colour gets its own plan.
    Key key = key("shadow", p).i(w).i(h).i(color);
    if (!hit(d, x, y, key)) {
      paint(d, p, x, y, key, r -> this.base.shadow(r, p, 0, 0, w, h, color));
    }
  }

  @Override
  public void dropShadow(Draw d, Palette p, int x, int y, int w, int h, int depth) {
    Key key = key("dropShadow", p).i(w).i(h).i(depth);
    if (!hit(d, x, y, key)) {
      paint(d, p, x, y, key, r -> this.base.dropShadow(r, p, 0, 0, w, h, depth));
    }
  }

  @Override
  public Insets panelInsets() {
    return this.base.panelInsets();
  }
  @Override
  public int panelShadow() {
    return this.base.panelShadow();
  }

  @Override
  public void panel(Draw d, Palette p, int x, int y, int w, int h) {
    Key key = key("panel", p).i(w).i(h);
    if (!hit(d, x, y, key)) {
      paint(d, p, x, y, key, r -> this.base.panel(r, p, 0, 0, w, h));
    }
  }

  @Override
  public void header(Draw d, Palette p, int x, int y, int w, int h) {
    Key key = key("header", p).i(w).i(h);
    if (!hit(d, x, y, key)) {
      paint(d, p, x, y, key, r -> this.base.header(r, p, 0, 0, w, h));
    }
  }

  @Override
  public void section(Draw d, Palette p, int x, int y, int w, int h) {
    Key key = key("section", p).i(w).i(h);
    if (!hit(d, x, y, key)) {
      paint(d, p, x, y, key, r -> this.base.section(r, p, 0, 0, w, h));
    }
  }

  @Override
  public void well(Draw d, Palette p, int x, int y, int w, int h, boolean focused) {
    // This overload appends three values and the two-flag well four, so their keys differ by
    // length despite the shared part name.
    Key key = key("well", p).i(w).i(h).b(focused);
    if (!hit(d, x, y, key)) {
      paint(d, p, x, y, key, r -> this.base.well(r, p, 0, 0, w, h, focused));
    }
  }

  @Override
  public void well(Draw d, Palette p, int x, int y, int w, int h, boolean focused, boolean lit) {
    Key key = key("well", p).i(w).i(h).b(focused).b(lit);
    if (!hit(d, x, y, key)) {
      paint(d, p, x, y, key, r -> this.base.well(r, p, 0, 0, w, h, focused, lit));
    }
  }

  @Override
  public void raised(Draw d, Palette p, int x, int y, int w, int h, int color, boolean highlight) {
    Key key = key("raised", p).i(w).i(h).i(color).b(highlight);
    if (!hit(d, x, y, key)) {
      paint(d, p, x, y, key, r -> this.base.raised(r, p, 0, 0, w, h, color, highlight));
    }
  }

  @Override
  public void raised(Draw d, Palette p, int x, int y, int w, int h, int color, Shapes.Relief relief) {
    // A separate part name keeps these entries apart from the boolean raised, which appends as
    // many values.
    Key key = key("raisedRelief", p).i(w).i(h).i(color).e(relief);
    if (!hit(d, x, y, key)) {
      paint(d, p, x, y, key, r -> this.base.raised(r, p, 0, 0, w, h, color, relief));
    }
  }

  @Override
  public void button(Draw d, Palette p, int x, int y, int w, int h, ButtonComponent.Role role, int color,
          Shapes.Relief relief) {
    Key key = key("button", p).i(w).i(h).e(role).i(color).e(relief);
    if (!hit(d, x, y, key)) {
      paint(d, p, x, y, key, r -> this.base.button(r, p, 0, 0, w, h, role, color, relief));
    }
  }

  @Override
  public int selectedFace(Palette p, float hover) {
    return this.base.selectedFace(p, hover);
  }
  @Override
  public void selectedMark(Draw d, Palette p, int x, int y, int w, int h, int color) {
    // Drawn straight through the base style, uncached.
    this.base.selectedMark(d, p, x, y, w, h, color);
  }
  @Override
  public Shapes.Relief selectedRelief() {
    return this.base.selectedRelief();
  }
  @Override
  public int pressTravel() {
    return this.base.pressTravel();
  }
  @Override
  public int buttonLip(int h) {
    return this.base.buttonLip(h);
  }
  @Override
  public int pressMs() {
    return this.base.pressMs();
  }

  @Override
  public void button(Draw d, Palette p, int x, int y, int w, int h, ButtonComponent.Role role, int color,
          Shapes.Relief relief, int sunk) {
    // The trailing sunk value makes this key one longer than the other button's, so the two
    // overloads never share a plan.
    Key key = key("button", p).i(w).i(h).e(role).i(color).e(relief).i(sunk);
    if (!hit(d, x, y, key)) {
      paint(d, p, x, y, key, r -> this.base.button(r, p, 0, 0, w, h, role, color, relief, sunk));
    }
  }
  @Override
  public int pressShiftX() {
    return this.base.pressShiftX();
  }
  @Override
  public int selectedTravel() {
    return this.base.selectedTravel();
  }

  @Override
  public void bar(Draw d, Palette p, int x, int y, int w, int h, float value, int color) {
    // Each distinct value keys a separate plan, so a bar moving through many values adds many
    // entries and can push older plans out of the 512-entry map.
    Key key = key("bar", p).i(w).i(h).f(value).i(color);
    if (!hit(d, x, y, key)) {
      paint(d, p, x, y, key, r -> this.base.bar(r, p, 0, 0, w, h, value, color));
    }
  }

  @Override
  public void knob(Draw d, Palette p, int x, int y, boolean lit) {
    // The knob takes no size, so only the palette and lit select its plan.
    Key key = key("knob", p).b(lit);
    if (!hit(d, x, y, key)) {
      paint(d, p, x, y, key, r -> this.base.knob(r, p, 0, 0, lit));
    }
  }

  @Override
  public void track(Draw d, Palette p, int x, int y, int w, int h, int color) {
    Key key = key("track", p).i(w).i(h).i(color);
    if (!hit(d, x, y, key)) {
      paint(d, p, x, y, key, r -> this.base.track(r, p, 0, 0, w, h, color));
    }
  }

  @Override
  public void trackEdge(Draw d, Palette p, int x, int y, int w, int h, int color) {
    // For a base that FrameStyles.isBedrock accepts, the edge skips the cache and goes straight to
    // Shapes.ring at the caller's position.
    if (FrameStyles.isBedrock(this.base)) {
      Shapes.ring(d, x, y, w, h, 0, color);
    } else {
      Key key = key("trackEdge", p).i(w).i(h).i(color);
      if (!hit(d, x, y, key)) {
        paint(d, p, x, y, key, r -> this.base.trackEdge(r, p, 0, 0, w, h, color));
      }
    }
  }
  // Keyed and painted with the marks palette derived from p rather than p itself.
  @Override
  public void toggleKnob(Draw d, Palette p, int x, int y, int face, boolean active) {
    Palette m = GlassPalette.marks(p);
    Key key = key("toggleKnob", m).i(face).b(active);
    if (!hit(d, x, y, key)) {
      paint(d, m, x, y, key, r -> this.base.toggleKnob(r, m, 0, 0, face, active));
    }
  }

  @Override
  public void groove(Draw d, Palette p, int x, int y, int w, int h, int filled, int steps, boolean active) {
    Key key = key("groove", p).i(w).i(h).i(filled).i(steps).b(active);
    if (!hit(d, x, y, key)) {
      paint(d, p, x, y, key, r -> this.base.groove(r, p, 0, 0, w, h, filled, steps, active));
    }
  }

  @Override
  public void grooveSpan(Draw d, Palette p, int x, int y, int w, int h, int from, int to, int steps, boolean active) {
    Key key = key("grooveSpan", p).i(w).i(h).i(from).i(to).i(steps).b(active);
    if (!hit(d, x, y, key)) {
      paint(d, p, x, y, key, r -> this.base.grooveSpan(r, p, 0, 0, w, h, from, to, steps, active));
    }
  }

  @Override
  public void toggleKnob(Draw d, Palette p, int x, int y, int face, boolean active, boolean lit) {
    Palette m = GlassPalette.marks(p);
    Key key = key("toggleKnob", m).i(face).b(active).b(lit);
    if (!hit(d, x, y, key)) {
      paint(d, m, x, y, key, r -> this.base.toggleKnob(r, m, 0, 0, face, active, lit));
    }
  }

  @Override
  public void slot(Draw d, Palette p, int x, int y, boolean hovered, boolean marked) {
    Key key = key("slot", p).b(hovered).b(marked);
    if (!hit(d, x, y, key)) {
      paint(d, p, x, y, key, r -> this.base.slot(r, p, 0, 0, hovered, marked));
    }
  }

  @Override
  public void field(Draw d, Palette p, int x, int y, int w, int h, boolean focused) {
    Key key = key("field", p).i(w).i(h).b(focused);
    if (!hit(d, x, y, key)) {
      paint(d, p, x, y, key, r -> this.base.field(r, p, 0, 0, w, h, focused));
    }
  }

  @Override
  public int fieldText(Palette p) {
    return this.base.fieldText(p);
  }
  @Override
  public int fieldHint(Palette p) {
    return this.base.fieldHint(p);
  }

  @Override
  public void hotbar(Draw d, Palette p, int x, int y) {
    // No size or state arguments, so there is one plan per palette.
    Key key = key("hotbar", p);
    if (!hit(d, x, y, key)) {
      paint(d, p, x, y, key, r -> this.base.hotbar(r, p, 0, 0));
    }
  }

  @Override
  public void hotbarSelection(Draw d, Palette p, int x, int y) {
    Key key = key("hotbarSelection", p);
    if (!hit(d, x, y, key)) {
      paint(d, p, x, y, key, r -> this.base.hotbarSelection(r, p, 0, 0));
    }
  }

  @Override
  public boolean gameWidgets() {
    return this.base.gameWidgets();
  }

  @Override
  public boolean smooth() {
    return this.base.smooth();
  }

  @Override
  public boolean selectedKeepsRelief() {
    return this.base.selectedKeepsRelief();
  }

  @Override
  public void chosenSegment(Draw d, Palette p, int x, int y, int w, int h, int face) {
    // Drawn straight through the base style, uncached.
    this.base.chosenSegment(d, p, x, y, w, h, face);
  }

  @Override
  public void checkbox(Draw d, Palette p, int x, int y, int side, boolean on, boolean lit, boolean active) {
    Key key = key("checkbox", p).i(side).b(on).b(lit).b(active);
    if (!hit(d, x, y, key)) {
      paint(d, p, x, y, key, r -> this.base.checkbox(r, p, 0, 0, side, on, lit, active));
    }
  }

  @Override
  public void sliderBar(Draw d, Palette p, int x, int y, int w, int h, boolean lit, boolean active) {
    Key key = key("sliderBar", p).i(w).i(h).b(lit).b(active);
    if (!hit(d, x, y, key)) {
      paint(d, p, x, y, key, r -> this.base.sliderBar(r, p, 0, 0, w, h, lit, active));
    }
  }

  @Override
  public void sliderHandle(Draw d, Palette p, int x, int y, int h, boolean lit) {
    Key key = key("sliderHandle", p).i(h).b(lit);
    if (!hit(d, x, y, key)) {
      paint(d, p, x, y, key, r -> this.base.sliderHandle(r, p, 0, 0, h, lit));
    }
  }

  @Override
  public void tab(Draw d, Palette p, int x, int y, int w, int h, boolean selected, boolean lit) {
    Key key = key("tab", p).i(w).i(h).b(selected).b(lit);
    if (!hit(d, x, y, key)) {
      paint(d, p, x, y, key, r -> this.base.tab(r, p, 0, 0, w, h, selected, lit));
    }
  }

  @Override
  public int buttonHeight() {
    return this.base.buttonHeight();
  }
  @Override
  public int tabHeight(int base) {
    return this.base.tabHeight(base);
  }
  @Override
  public int tabInset(int h, boolean selected) {
    return this.base.tabInset(h, selected);
  }

  @Override
  public void tabRule(Draw d, Palette p, int x, int y, int w, int h) {
    Key key = key("tabRule", p).i(w).i(h);
    if (!hit(d, x, y, key)) {
      paint(d, p, x, y, key, r -> this.base.tabRule(r, p, 0, 0, w, h));
    }
  }

  @Override
  public int tabGap() {
    return this.base.tabGap();
  }
  @Override
  public int tabText(Palette p, boolean selected, boolean active) {
    return this.base.tabText(p, selected, active);
  }

  @Override
  public int scrollerGap() {
    return this.base.scrollerGap();
  }

  @Override
  public void scroller(Draw d, Palette p, int x, int y, int h, int thumbY, int thumbH, boolean lit) {
    // The thumb position is made relative to the scroller's top, so moving the whole scroller
    // reuses the plan; e.g. y=40, thumbY=55 keys and paints the thumb at 15.
    int thumbAt = thumbY - y;
    Key key = key("scroller", p).i(h).i(thumbAt).i(thumbH).b(lit);
    if (!hit(d, x, y, key)) {
      paint(d, p, x, y, key, r -> this.base.scroller(r, p, 0, 0, h, thumbAt, thumbH, lit));
    }
  }

  @Override
  public void plate(Draw d, Palette p, int x, int y, int w, int h, int fill, int edge) {
    Key key = key("plate", p).i(w).i(h).i(fill).i(edge);
    if (!hit(d, x, y, key)) {
      paint(d, p, x, y, key, r -> this.base.plate(r, p, 0, 0, w, h, fill, edge));
    }
  }

  @Override
  public void ringAround(Draw d, Palette p, int x, int y, int w, int h, int outset, int color) {
    Key key = key("ringAround", p).i(w).i(h).i(outset).i(color);
    if (!hit(d, x, y, key)) {
      paint(d, p, x, y, key, r -> this.base.ringAround(r, p, 0, 0, w, h, outset, color));
    }
  }
  @Override
  public int buttonCorner() {
    return this.base.buttonCorner();
  }

  @Override
  public void panelEdge(Draw d, Palette p, int x, int y, int w, int h, int thickness, int color) {
    Key key = key("panelEdge", p).i(w).i(h).i(thickness).i(color);
    if (!hit(d, x, y, key)) {
      paint(d, p, x, y, key, r -> this.base.panelEdge(r, p, 0, 0, w, h, thickness, color));
    }
  }
  @Override
  public void plateEdge(Draw d, Palette p, int x, int y, int w, int h, int thickness, int color) {
    Key key = key("plateEdge", p).i(w).i(h).i(thickness).i(color);
    if (!hit(d, x, y, key)) {
      paint(d, p, x, y, key, r -> this.base.plateEdge(r, p, 0, 0, w, h, thickness, color));
    }
  }
  @Override
  public int plateCorner(int w, int h) {
    return this.base.plateCorner(w, h);
  }

  @Override
  public void dot(Draw d, Palette p, int x, int y, int side, int fill, int edge) {
    // side alone gives the size; fill and edge are keyed, so each colour pair gets its own plan.
    Key key = key("dot", p).i(side).i(fill).i(edge);
    if (!hit(d, x, y, key)) {
      paint(d, p, x, y, key, r -> this.base.dot(r, p, 0, 0, side, fill, edge));
    }
  }

  @Override
  public void row(Draw d, Palette p, int x, int y, int w, int h, int face) {
    Key key = key("row", p).i(w).i(h).i(face);
    if (!hit(d, x, y, key)) {
      paint(d, p, x, y, key, r -> this.base.row(r, p, 0, 0, w, h, face));
    }
  }
  @Override
  public void popup(Draw d, Palette p, int x, int y, int w, int h) {
    Key key = key("popup", p).i(w).i(h);
    if (!hit(d, x, y, key)) {
      paint(d, p, x, y, key, r -> this.base.popup(r, p, 0, 0, w, h));
    }
  }
  @Override
  public void checkbox(Draw d, Palette p, int x, int y, int side, CheckboxComponent.State state, boolean lit,
          boolean active) {
    Key key = key("checkbox", p).i(side).e(state).b(lit).b(active);
    if (!hit(d, x, y, key)) {
      paint(d, p, x, y, key, r -> this.base.checkbox(r, p, 0, 0, side, state, lit, active));
    }
  }

  @Override
  public void radio(Draw d, Palette p, int x, int y, int side, boolean on, boolean lit, boolean active) {
    // Like toggleKnob: keyed and painted with the marks palette derived from p.
    Palette q = GlassPalette.marks(p);
    Key key = key("radio", q).i(side).b(on).b(lit).b(active);
    if (!hit(d, x, y, key)) {
      paint(d, q, x, y, key, r -> this.base.radio(r, q, 0, 0, side, on, lit, active));
    }
  }

  @Override
  public void toast(Draw d, Palette p, int x, int y, int w, int h) {
    Key key = key("toast", p).i(w).i(h);
    if (!hit(d, x, y, key)) {
      paint(d, p, x, y, key, r -> this.base.toast(r, p, 0, 0, w, h));
    }
  }
}
