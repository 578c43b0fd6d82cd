package dev.jalvatia.minuit.theme;

import dev.jalvatia.minuit.Insets;
import dev.jalvatia.minuit.draw.Draw;
import dev.jalvatia.minuit.draw.Shapes;
import dev.jalvatia.minuit.internal.Accent;
import dev.jalvatia.minuit.internal.GlassPalette;
import dev.jalvatia.minuit.internal.GuiPart;
import dev.jalvatia.minuit.internal.ImageFamily;
import dev.jalvatia.minuit.internal.Maths;
import dev.jalvatia.minuit.widget.ButtonComponent;
import dev.jalvatia.minuit.widget.FormLook;
import dev.jalvatia.minuit.widget.TitleFont;

import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/** Built-in {@link FrameStyle} implementations. */
public final class FrameStyles {

  private FrameStyles() {}

  /**
   * How wide to paint a progress-bar fill so its pill stays whole: never
   * less than the value, and floored at the interior height (capped by the
   * interior width) so the ends can cap cleanly.
   */
  static int pillWidth(int w, int h, int filled) {
    // For w 40, h 8 and filled 2, max(2, min(38, 6)) gives 6. Since filled is at most w - 2, the
    // result never exceeds w - 2.
    return Math.max(filled, Math.min(w - 2, h - 2));
  }

  /** Looks up a built-in style by name, or null when the name is null or unknown. */
  public static FrameStyle byName(String name) {
    return name == null ? null : Holder.BY_NAME.get(name);
  }

  /** Pairs a style with a title font. */
  public static FrameStyle titled(FrameStyle base, TitleFont font) {
    return new TitledFrame(base, font);
  }

  /** The style under a {@link #titled} wrapper, or the style itself. */
  public static FrameStyle untitled(FrameStyle frame) {
    // Removes only one title wrapper.
    return frame instanceof TitledFrame wrapped ? wrapped.base() : frame;
  }

  /** Whether the style is {@link #BEDROCK}, looking through title and image wrappers. */
  public static boolean isBedrock(FrameStyle frame) {
    FrameStyle plain = untitled(frame);
    // An identity check: only the BEDROCK instance matches, and its icon tier, a separate Bedrock,
    // does not. It removes a title, then an image family, then a title again.
    return (plain instanceof ImageFamily images ? untitled(images.base()) : plain) == BEDROCK;
  }

  /** The names {@link #byName} knows, sorted. */
  public static Set<String> names() {
    // The copy sorts the keys; changing it does not touch the map.
    return new TreeSet<>(Holder.BY_NAME.keySet());
  }

  /** Built on first lookup, after every style field is set. */
  private static final class Holder {
    /**
     * Map.of rejects null values, so this map sits in a nested holder that is initialized only on
     * first use of BY_NAME, when every style field below has been assigned. As a field of
     * FrameStyles placed above them, it would see nulls. "leather" and "bubbly" both map to
     * BUBBLY.
     */
    static final Map<String, FrameStyle> BY_NAME = Map.of(
        "leather", BUBBLY, "slate", SLATE, "bedrock", BEDROCK,
        "soft", SOFT, "bubbly", BUBBLY, "vanilla", VANILLA,
        "orbit", ORBIT, "smooth", SMOOTH);
  }

  public static final FrameStyle SMOOTH = new SmoothFrame();

  public static final FrameStyle ORBIT = new OrbitFrame();

  /** The lean frame. */
  public static final FrameStyle SLATE = new FrameStyle() {
    @Override public int panelShadow() { return 2; }

    @Override
    public int corner() { return 3; }

    @Override
    public void panel(Draw d, Palette p, int x, int y, int w, int h) {
      Shapes.rounded(d, x + 1, y + 2, w, h, 3, p.shadow());        // deeper drop
      Shapes.rounded(d, x, y, w, h, 3, p.frameDark());             // bezel
      Shapes.rounded(d, x + 1, y + 1, w - 2, h - 2, 2, p.frame()); // rail
      d.fill(x + 3, y + 1, x + w - 3, y + 2, p.frameLight());      // top facet
      Shapes.rounded(d, x + 3, y + 3, w - 6, h - 6, 2, p.surface());
    }

    @Override
    public void header(Draw d, Palette p, int x, int y, int w, int h) {
      d.fill(x + 2, y + h - 1, x + w - 2, y + h, p.surfaceEdge());
    }

    @Override
    public void section(Draw d, Palette p, int x, int y, int w, int h) {
      Shapes.rounded(d, x, y + 1, w, h, 3, 0x33000000); // soft drop under the section
      Shapes.rounded(d, x, y, w, h, 3, p.section());
    }

    @Override
    public void well(Draw d, Palette p, int x, int y, int w, int h,
        boolean focused) {
      Shapes.rounded(d, x, y, w, h, 2, focused ? p.accent() : p.wellEdge());
      d.fill(x + 1, y + 1, x + w - 1, y + h - 1, p.well());
    }

    @Override
    public void bar(Draw d, Palette p, int x, int y, int w, int h,
        float value, int color) {
      // The radius is at most half the height; the track and fill use one less.
      int r = Math.min(3, h / 2);
      // The bezel leans in on the dark palette so the track keeps its edge.
      Shapes.rounded(d, x, y, w, h, r, Shapes.mix(p.track(),
          Accent.dark(p) ? Shapes.mix(p.wellEdge(), p.textFaint(), 0.5f)
              : p.frameDark(), 0.7f));
      Shapes.rounded(d, x + 1, y + 1, w - 2, h - 2, Math.max(0, r - 1), p.track());
      int filled = Math.round(Maths.clamp(value, 0f, 1f) * (w - 2));
      if (filled > 0) {
        int drawn = FrameStyles.pillWidth(w, h, filled);
        Shapes.rounded(d, x + 1, y + 1, drawn, h - 2, Math.max(0, r - 1), color);
        // Glossy top rim, only where the bar is tall enough to show it.
        if (h >= 5) d.fill(x + 2, y + 1, x + drawn - 1, y + 2, 0x40FFFFFF);
      }
    }
  };

  public static final FrameStyle BEDROCK = new Bedrock(true);

  /**
   * Hard-edged pixel chrome with thick lips. The text tier keeps a separate
   * icon tier with a thicker lip and deeper travel.
   */
  static final class Bedrock implements FrameStyle {

    /** Press travel for the text tier. */
    private static final int TRAVEL = 2;

    /** Press travel for the icon tier. */
    private static final int ICON_TRAVEL = 3;

    private final boolean text;

    /** The icon tier; equals this at icon tier. */
    private final Bedrock iconStyle;

    /** Outline of raised faces on dark palettes (0xFF242424). */
    private static final int DARK_OUTLINE = 0xFF242424;

    Bedrock(boolean text) {
      this.text = text;
      // Only the text tier builds a second instance; the icon tier points at itself, so
      // construction stops after one level.
      this.iconStyle = text ? new Bedrock(false) : this;
    }

    @Override public FrameStyle iconStyle() { return iconStyle; }

    @Override
    public Insets panelInsets() {
      return new Insets(2, 2, 2, 4);
    }

    /** Steps the three corner rows in when the box is big enough for them. */
    @Override
    public void shadow(Draw d, Palette p, int x, int y, int w, int h, int color) {
      // Below 8 wide or 9 tall, the three stepped rows at each end do not fit, and the shadow
      // falls back to a plain rectangle, as panel and panelEdge do. Row r skips 3 - r pixels per
      // side: 3, 2, 1.
      if (w < 8 || h < 9) {
        d.fill(x, y, x + w, y + h, color);
        return;
      }
      for (int r = 0; r < 3; r++) {
        int skip = 3 - r;
        d.fill(x + skip, y + r, x + w - skip, y + r + 1, color);
        d.fill(x + skip, y + h - 1 - r, x + w - skip, y + h - r, color);
      }
      d.fill(x, y + 3, x + w, y + h - 3, color);
    }

    @Override
    public void panel(Draw d, Palette p, int x, int y, int w, int h) {
      // Same size threshold as shadow and panelEdge; change them together.
      if (w < 8 || h < 9) {
        d.fill(x, y, x + w, y + h, p.frameDark());
        d.fill(x + 1, y + 1, x + w - 1, y + h - 1, p.surface());
        return;
      }
      int edge = p.frameDark(), lit = p.frameLight();
      int body = p.surface(), ledge = p.trim();

      int t = 3;                       // stepped corner rows
      // Skip 3 draws only the middle, leaving the three corner pixels on each side empty.
      row(d, x, y,         w, t, edge, edge, edge, edge);
      row(d, x, y + 1,     w, t - 1, edge, lit, lit, lit);
      row(d, x, y + 2,     w, t - 2, edge, lit, body, body);

      // Flat core and sides.
      d.fill(x, y + 3, x + 1, y + h - 5, edge);
      d.fill(x + w - 1, y + 3, x + w, y + h - 5, edge);
      d.fill(x + 1, y + 3, x + 2, y + h - 5, lit);
      d.fill(x + w - 2, y + 3, x + w - 1, y + h - 5, lit);
      d.fill(x + 2, y + 3, x + w - 2, y + h - 5, body);

      // Bottom rows: the trim ledge under the body, then the stepped corners.
      int b = y + h - t - 2;
      // b is y + h - 5, so these five rows end at y + h - 1. The side columns above stop at y + h
      // - 5, exactly where this block starts.
      row(d, x, b,     w, 0, edge, ledge, lit,   body);
      row(d, x, b + 1, w, 0, edge, ledge, ledge, lit);
      row(d, x, b + 2, w, 1, edge, ledge, ledge, ledge);
      row(d, x, b + 3, w, 2, edge, ledge, ledge, ledge);
      row(d, x, b + 4, w, t, edge, edge, edge, edge);
    }

    /** One panel row: up to three corner pixels per side, then the middle. */
    private static void row(Draw d, int x, int y, int w, int skip,
        int c0, int c1, int c2, int mid) {
      // i runs from skip to 2 and the color is chosen by i - skip, so c0 is always the outermost
      // pixel drawn. Skip 2 paints only x + 2 and its mirror, in c0.
      for (int i = skip; i < 3; i++) {
        int c = (i - skip) == 0 ? c0 : (i - skip) == 1 ? c1 : c2;
        d.fill(x + i, y, x + i + 1, y + 1, c);
        d.fill(x + w - 1 - i, y, x + w - i, y + 1, c);
      }
      d.fill(x + 3, y, x + w - 3, y + 1, mid);
    }

    /** The header edge is a double rule: trim, then light. */
    @Override
    public void header(Draw d, Palette p, int x, int y, int w, int h) {
      d.fill(x + 2, y + h - 2, x + w - 2, y + h - 1, p.trim());
      d.fill(x + 2, y + h - 1, x + w - 2, y + h, p.frameLight());
    }

    @Override
    public void section(Draw d, Palette p, int x, int y, int w, int h) {
      d.fill(x, y, x + w, y + h, p.section());
      d.fill(x, y, x + w, y + 1, p.trim());
      d.fill(x, y + 1, x + w, y + 2, p.frameLight());
    }

    @Override
    public void well(Draw d, Palette p, int x, int y, int w, int h, boolean focused) {
      well(d, p, x, y, w, h, focused, false);
    }

    /** Text fields draw in the field ink palette. */
    @Override
    public void field(Draw d, Palette p, int x, int y, int w, int h, boolean focused) {
      Palette ink = FieldInk.palette(p);
      d.fill(x, y, x + w, y + h, focused ? ink.text() : ink.wellEdge());
      d.fill(x + 1, y + 1, x + w - 1, y + h - 1, ink.well());
    }

    /** Lit wells shift one step toward white on dark palettes, toward black on light ones. */
    @Override
    public void well(Draw d, Palette p, int x, int y, int w, int h,
        boolean focused, boolean lit) {
      boolean dark = Accent.dark(p);
      int fill = !lit ? p.well() : Shapes.mix(p.well(),
          dark ? 0xFFFFFFFF : 0xFF000000, dark ? 0.07f : 0.08f);
      d.fill(x, y, x + w, y + h, focused ? p.text() : p.wellEdge());
      d.fill(x + 1, y + 1, x + w - 1, y + h - 1, fill);
      if (h >= 5) {
        // Two shade rows at 10 rows or more, one at 5 to 9, none below 5.
        int rows = h >= 10 ? 2 : 1;
        d.fill(x + 1, y + 1, x + w - 1, y + 1 + rows,
            Shapes.mix(fill, p.wellEdge(), 0.45f));        // inner top shade
        d.fill(x + 1, y + h - 1 - rows, x + w - 1, y + h - 1,
            Shapes.mix(fill, 0xFFFFFFFF, dark ? 0.12f : 0.25f));
      }
    }

    @Override
    public void raised(Draw d, Palette p, int x, int y, int w, int h, int color,
        Shapes.Relief relief) {
      // Knobs and other raised shapes size the lip by height alone, not by tier; pressed sinks the
      // full lip.
      int lip = knobLip(h);
      raised(d, p, x, y, w, h, color, relief,
          relief == Shapes.Relief.PRESSED ? lip : 0, lip);
    }

    /** Button lip thickness by tier and height. */
    private int lip(int h) { return !text ? 3 : h < 16 ? 1 : 2; }

    /** Lip thickness for knobs and other raised shapes. */
    private static int knobLip(int h) { return h < 12 ? 2 : 3; }

    /** A face over a darker lip; sinking moves the face down into the lip. */
    private void raised(Draw d, Palette p, int x, int y, int w, int h, int color,
        Shapes.Relief relief, int sunk, int lip) {
      boolean off = color == p.disabled();
      // Sinking is allowed only when at least 6 rows stay above the lip, and it is clamped to
      // 0..lip. A full sink darkens the face by 10%; lip 2 with k 1 scales it by 0.95.
      int k = h - lip >= 6 ? Math.max(0, Math.min(lip, sunk)) : 0;
      int top = y + k;
      int face = k > 0 ? scale(color, 1f - 0.1f * k / lip) : color;
      // Disabled is detected by equality with p.disabled(), so any color equal to it draws as
      // disabled.
      int edge = off ? p.track() : Accent.dark(p) ? DARK_OUTLINE : scale(face, 0.3f);
      d.fill(x, top, x + w, y + h, edge);
      // Too small for rims and lip: just a one-pixel outline around a flat face.
      if (w < 4 || (y + h - top) < 6) {
        d.fill(x + 1, top + 1, x + w - 1, y + h - 1, face);
        return;
      }
      // b ends the face, and lip - k rows of lip remain below it. For h 20, lip 2 and k 0, the
      // face runs to y + 17, the lip covers y + 17 and y + 18, and the outline is on y + 19. At k
      // = lip the face reaches y + 19 and no lip is drawn.
      int b = y + h - 1 - (lip - k);
      d.fill(x + 1, top + 1, x + w - 1, b, face);
      if (relief != Shapes.Relief.FLAT) {
        int lit = Shapes.mix(face, 0xFFFFFFFF, 0.47f);
        int soft = hardLight(face, 51);
        rims(d, x, top, w, b, lit, lit, soft, soft);
      }
      if (k < lip) {
        // 208 / 255 is about 0.82 of the face.
        d.fill(x + 1, b, x + w - 1, y + h - 1, scale(face, 208 / 255f)); // lip under the face
      }
    }

    @Override
    public void button(Draw d, Palette p, int x, int y, int w, int h,
        ButtonComponent.Role role, int color,
        Shapes.Relief relief) {
      int lip = lip(h);
      raised(d, p, x, y, w, h, color, relief,
          relief == Shapes.Relief.PRESSED ? lip : 0, lip);
    }

    /** Button sunk by the caller's own amount. */
    @Override
    public void button(Draw d, Palette p, int x, int y, int w, int h,
        ButtonComponent.Role role, int color,
        Shapes.Relief relief, int sunk) {
      raised(d, p, x, y, w, h, color, relief, sunk, lip(h));
    }

    @Override public int buttonCorner() { return 0; }

    /**
     * Reports the lip only when 6 rows of face remain above it, the same test raised uses before
     * letting the face sink.
     */
    @Override public int buttonLip(int h) { return h - lip(h) >= 6 ? lip(h) : 0; }

    @Override public int tabGap() { return -1; }

    @Override public int pressTravel() { return text ? TRAVEL : ICON_TRAVEL; }
    @Override public int pressShiftX() { return 0; }
    @Override public int pressMs() { return 100; }

    /**
     * The icon tier's 3 equals ICON_TRAVEL.
     */
    @Override public int selectedTravel() { return text ? TRAVEL : 3; }

    @Override
    public int tabText(Palette p, boolean selected, boolean active) {
      return !active ? p.disabledText()
          : selected ? p.primaryText() : Shapes.textFor(p, p.raisedText(), p.raised());
    }

    /** A short underline on primary-colored faces wider than 12 pixels. */
    @Override
    public void selectedMark(Draw d, Palette p, int x, int y, int w, int h, int color) {
      if (color != p.primary() && color != p.primaryHover()) return;
      if (w <= 12) return;
      // For w 30, u is 6, drawn from x + 12 to x + 18.
      int u = Math.max(4, w / 5);
      d.fill(x + (w - u) / 2, y + h - 2, x + (w - u) / 2 + u, y + h - 1,
          p.primaryText());
    }

    @Override
    public int selectedFace(Palette p, float hover) {
      // Hover snaps to the hover color at 0.5 rather than blending.
      return hover >= 0.5f ? p.primaryHover() : p.primary();
    }

    @Override
    public Shapes.Relief selectedRelief() { return Shapes.Relief.PRESSED; }

    @Override
    public void track(Draw d, Palette p, int x, int y, int w, int h, int color) {
      boolean off = color == p.disabled();
      int face = off ? p.disabled() : color;
      // Disabled tracks take the pale outline and skip the rims and foot row.
      d.fill(x, y, x + w, y + h, off ? paleEdge(p) : p.frameDark());
      d.fill(x + 1, y + 1, x + w - 1, y + h - 1, face);
      if (h >= 6 && !off) {
        // Rims and the foot row appear only at 6 rows or more.
        int b = y + h - 2;                                  // room for the foot row
        rims(d, x, y, w, b, face);
        d.fill(x + 1, b, x + w - 1, y + h - 1,
            Shapes.mix(face, 0xFF000000, 0.35f));
      }
    }

    /** The outline of disabled controls: the disabled face a third toward black. */
    int paleEdge(Palette p) {
      return Shapes.mix(p.disabled(), 0xFF000000, 0.33f);
    }

    /** The track already draws its own outline. */
    @Override
    public void trackEdge(Draw d, Palette p, int x, int y, int w, int h, int color) {}

    /** Bevel rims derived from one color. */
    void rims(Draw d, int x, int y, int w, int b, int color) {
      // Top rim 40% toward white, left 25%, right and bottom 12%.
      int rim = Shapes.mix(color, 0xFFFFFFFF, 0.12f);
      d.fill(x + 1, y + 1, x + w - 1, y + 2, Shapes.mix(color, 0xFFFFFFFF, 0.4f));
      d.fill(x + 1, y + 2, x + 2, b, Shapes.mix(color, 0xFFFFFFFF, 0.25f));
      d.fill(x + w - 2, y + 2, x + w - 1, b, rim);
      d.fill(x + 2, b - 1, x + w - 2, b, rim);
    }

    /** Bevel rims in four given colors: top, left, right and bottom. */
    void rims(Draw d, int x, int y, int w, int b, int top, int left,
        int right, int low) {
      d.fill(x + 1, y + 1, x + w - 1, y + 2, top);
      d.fill(x + 1, y + 2, x + 2, b, left);
      d.fill(x + w - 2, y + 2, x + w - 1, b, right);
      d.fill(x + 2, b - 1, x + w - 2, b, low);
    }

    /** Stepped tracks: one notched segment per step when they fit, else one. */
    @Override
    public void groove(Draw d, Palette p, int x, int y, int w, int h,
        int filled, int steps, boolean active) {
      // The frame spans from one row above y to one row below the box, h + 2 rows; segments fill y
      // to y + h.
      d.fill(x, y - 1, x + w, y - 1 + h + 2, p.frameDark());
      int inner = w - 2;
      // Notches need 2 to 16 steps, each at least 4 pixels of the w - 2 interior. Otherwise one
      // plain segment is drawn.
      boolean notched = steps > 1 && steps <= 16 && inner / steps >= 4;
      int n = notched ? steps : 1;
      // end counts from x, not from the interior start, and is kept within 1..w - 1.
      int end = x + Math.min(w - 1, Math.max(1, filled));
      for (int i = 0; i < n; i++) {
        int a = x + 1 + inner * i / n;
        // Integer division spreads the remainder, and every segment but the last gives up its
        // final pixel as a notch where the frame shows. For w 42 and 4 steps the segments are
        // [x+1, x+10), [x+11, x+20), [x+21, x+30) and [x+31, x+41). With filled 15, the second is
        // lit on [x+11, x+15) and track on [x+15, x+20).
        int b = x + 1 + inner * (i + 1) / n - ((notched && i + 1 < n) ? 1 : 0);
        if (end > a)
          segment(d, a, y, Math.min(b, end), y - 1 + h + 1,
              active ? p.primary() : p.disabledText());
        if (b > end)
          segment(d, Math.max(a, end), y, b, y - 1 + h + 1,
              active ? p.track() : p.disabled());
      }
    }

    private void segment(Draw d, int x0, int y0, int x1, int y1, int face) {
      d.fill(x0, y0, x1, y1, face);
      d.fill(x0, y0, x1, y0 + 1, Shapes.mix(face, 0xFFFFFFFF, 0.25f));
      d.fill(x0, y0 + 1, x0 + 1, y1, Shapes.mix(face, 0xFFFFFFFF, 0.25f));
      // The lower shade row is drawn only when the segment has 3 or more rows.
      if (y1 - y0 >= 3) d.fill(x0 + 1, y1 - 1, x1, y1, Shapes.mix(face, 0xFFFFFFFF, 0.1f));
    }

    @Override
    public void bar(Draw d, Palette p, int x, int y, int w, int h,
        float value, int color) {
      d.fill(x, y, x + w, y + h, p.frameDark());
      d.fill(x + 1, y + 1, x + w - 1, y + h - 1, p.track());
      int filled = Math.round(Maths.clamp(value, 0f, 1f) * (w - 2));
      if (filled > 0)
        d.fill(x + 1, y + 1, x + 1 + filled, y + h - 1, color);
    }

    @Override
    public void knob(Draw d, Palette p, int x, int y, boolean lit) {
      raised(d, p, x, y, 7, 8, lit ? p.raisedHover() : p.raised(), Shapes.Relief.RAISED);
    }

    @Override
    public void toggleKnob(Draw d, Palette p, int x, int y, int face, boolean active) {
      toggleKnob(d, p, x, y, face, active, false);
    }

    @Override
    public void toggleKnob(Draw d, Palette p, int x, int y, int face, boolean active,
        boolean lit) {
      if (lit) {
        // A white halo, ringed dark where white would not stand out.
        if (Shapes.contrast(0xFFFFFFFF, p.surface() | 0xFF000000) < 3)
          Shapes.ring(d, x - 3, y - 4, 14, 14, 0, p.frameDark());
        // The 12 by 12 halo is one pixel larger per side than the 10 by 10 knob, and the ring is
        // one pixel beyond the halo.
        d.fill(x - 2, y - 3, x + 10, y + 9, 0xFFFFFFFF);
      }
      raised(d, p, x - 1, y - 2, 10, 10, active ? p.raised() : p.disabled(),
          active ? Shapes.Relief.RAISED : Shapes.Relief.FLAT);
      // Disabled knobs get a pale outline.
      if (!active) Shapes.ring(d, x - 1, y - 2, 10, 10, 0, paleEdge(p));
    }

    @Override
    public void hotbar(Draw d, Palette p, int x, int y) {
      Shapes.ring(d, x, y, 182, 22, 0, p.frameDark());
      Shapes.ring(d, x + 1, y + 1, 180, 20, 0, p.frame());
      // The frameDark color at alpha 0x99.
      int cell = 0x99000000 | (p.frameDark() & 0x00FFFFFF);
      // Nine 18-pixel cells with 2-pixel dividers: the last cell ends at x + 2 + 8 * 20 + 18 = x +
      // 180, just inside the inner ring.
      for (int i = 0; i < 9; i++) {
        int cx = x + 2 + i * 20;
        d.fill(cx, y + 2, cx + 18, y + 20, cell);
        if (i < 8) d.fill(cx + 18, y + 2, cx + 20, y + 20, p.frame());
      }
    }

    @Override
    public void hotbarSelection(Draw d, Palette p, int x, int y) {
      Shapes.ring(d, x - 3, y - 3, 24, 24, 0, p.frameDark());
      Shapes.ring(d, x - 2, y - 2, 22, 22, 0, 0xFFF0F0F0);
      Shapes.ring(d, x - 1, y - 1, 20, 20, 0, 0xFFF0F0F0);
    }

    /** Inventory cells: a recessed lip ring over the palette's own slot face. */
    @Override
    public void slot(Draw d, Palette p, int x, int y,
        boolean hovered, boolean marked) {
      // Order matters. A dark square at x..x+17, then a light square shifted one pixel, then the
      // face over x+1..x+17, leave a dark top-left edge and a light bottom-right edge.
      d.fill(x, y, x + 17, y + 17, p.wellEdge());
      d.fill(x + 1, y + 1, x + 18, y + 18, p.frameLight());
      d.fill(x + 1, y + 1, x + 17, y + 17, p.slotFace());
      if (hovered) d.fill(x + 1, y + 1, x + 17, y + 17, 0x60FFFFFF);
      if (marked) Shapes.ring(d, x, y, 18, 18, 0, p.accent());
    }

    /** Scales each color channel by k, keeping alpha. */
    private static int scale(int c, float k) {
      int out = c & 0xFF000000;
      for (int sh = 0; sh <= 16; sh += 8) {
        // Callers pass k at most 1, so each channel stays within 0..255.
        out |= Math.round(((c >> sh) & 0xFF) * k) << sh;
      }
      return out;
    }

    /** Lightens each channel toward white by half of level/255, keeping alpha. */
    private static int hardLight(int c, int level) {
      int out = c & 0xFF000000;
      for (int sh = 0; sh <= 16; sh += 8) {
        int v = (c >> sh) & 0xFF;
        // Level 51 moves a channel a tenth of the way to white: v 100 gives 100 + 0.5 * 51 * 155 /
        // 255 = 115.5, rounded to 116.
        out |= Math.min(255, Math.round(v + 0.5f * level * (255 - v) / 255f)) << sh;
      }
      return out;
    }

    /** A thin rail with a raised thumb riding it. */
    @Override
    public void scroller(Draw d, Palette p, int x, int y, int h,
        int thumbY, int thumbH, boolean lit) {
      boolean dark = Accent.dark(p);
      int rail = dark ? scale(FormLook.solid(p.track()), 0.7f) : 0xFF3C3C3C;
      d.fill(x + 2, y, x + 4, y + h, rail);
      int face = dark ? FormLook.solid(
          lit ? p.text() : p.textSoft()) : (lit ? p.raisedHover() : p.raised());
      raised(d, p, x, thumbY, 6, thumbH, face, Shapes.Relief.RAISED);
    }

    @Override public int scrollerGap() { return 0; }

    /** Follows the panel's stepped corners, then restores the bottom corner interior. */
    @Override
    public void panelEdge(Draw d, Palette p, int x, int y, int w, int h,
        int thickness, int color) {
      // Below 8 by 9, panel draws a plain box, so the default outline applies.
      if (w < 8 || h < 9) {
        FrameStyle.super.panelEdge(d, p, x, y, w, h, thickness, color);
        return;
      }
      for (int r = 0; r < h; r++) {
        // The skip steps 3, 2, 1 over the top three rows and 1, 2, 3 over the bottom three,
        // matching shadow and panel. Rows within thickness of the top or bottom are filled across.
        int skip = r < 3 ? 3 - r : r >= h - 3 ? 3 - (h - 1 - r) : 0;
        boolean wall = r < thickness || r >= h - thickness;
        if (wall) { d.fill(x + skip, y + r, x + w - skip, y + r + 1, color); continue; }
        // Capped at w / 2, so the left and right bands meet instead of crossing. For example, w =
        // 10, thickness 6 and skip 0 give min(6, 5) = 5.
        int open = Math.min(skip + thickness, w / 2);
        d.fill(x + skip, y + r, x + open, y + r + 1, color);
        d.fill(x + w - open, y + r, x + w - skip, y + r + 1, color);
      }
      // This runs after the loop, so these surface pixels win over any edge band laid across the
      // bottom rows. b is the same row that starts panel's bottom block, y + h - 5.
      int b = y + h - 5;
      d.fill(x + 1, b, x + 2, b + 1, p.surface());
      d.fill(x + w - 2, b, x + w - 1, b + 1, p.surface());
      d.fill(x + 1, b + 1, x + 3, b + 2, p.surface());
      d.fill(x + w - 3, b + 1, x + w - 1, b + 2, p.surface());
      d.fill(x + 2, b + 2, x + w - 2, b + 3, p.surface());
      d.fill(x + 3, b + 3, x + w - 3, b + 4, p.surface());
    }
  }

  /**
   * The game's own GUI art, used on light palettes; other palettes and
   * missing art fall back to drawn shapes.
   */
  public static final FrameStyle VANILLA = new FrameStyle() {
    @Override
    public int corner() { return 2; }

    @Override
    public void panel(Draw d, Palette p, int x, int y, int w, int h) {
      // Art draws only on light palettes; dark palettes and failed art lookups fall through to the
      // drawn pixels.
      if (this.art(d, p, GuiPart.PANEL, x, y, w, h)) return;
      int dk = p.frameDark();
      d.fill(x + 2, y, x + w - 3, y + 1, dk);
      d.fill(x + 1, y + 1, x + 2, y + 2, dk);
      d.fill(x + w - 3, y + 1, x + w - 2, y + 2, dk);
      d.fill(x, y + 2, x + 1, y + h - 3, dk);
      d.fill(x + w - 2, y + 2, x + w - 1, y + 3, dk);
      d.fill(x + w - 1, y + 3, x + w, y + h - 2, dk);
      d.fill(x + 1, y + h - 3, x + 2, y + h - 2, dk);
      d.fill(x + w - 2, y + h - 2, x + w - 1, y + h - 1, dk);
      d.fill(x + 2, y + h - 2, x + 3, y + h - 1, dk);
      d.fill(x + 3, y + h - 1, x + w - 2, y + h, dk);
      d.fill(x + 3, y + 3, x + w - 3, y + h - 3, p.frame());
      d.fill(x + w - 3, y + 2, x + w - 2, y + 3, p.frame());
      d.fill(x + 2, y + h - 3, x + 3, y + h - 2, p.frame());
      d.fill(x + 2, y + 1, x + w - 3, y + 2, p.frameLight());
      d.fill(x + 1, y + 2, x + w - 3, y + 3, p.frameLight());
      d.fill(x + 1, y + 3, x + 3, y + h - 3, p.frameLight());
      d.fill(x + 3, y + 3, x + 4, y + 4, p.frameLight());
      d.fill(x + w - 3, y + 3, x + w - 1, y + h - 3, p.trim());
      d.fill(x + w - 4, y + h - 4, x + w - 3, y + h - 3, p.trim());
      d.fill(x + 3, y + h - 3, x + w - 1, y + h - 2, p.trim());
      d.fill(x + 3, y + h - 2, x + w - 2, y + h - 1, p.trim());
      d.fill(x + 4, y + 4, x + w - 4, y + h - 4, p.surface());
    }

    @Override
    public void shadow(Draw d, Palette p, int x, int y, int w, int h, int color) {
      d.fill(x + 2, y, x + w - 3, y + 1, color);
      d.fill(x + 1, y + 1, x + w - 2, y + 2, color);
      d.fill(x, y + 2, x + w - 1, y + 3, color);
      d.fill(x, y + 3, x + w, y + h - 3, color);
      d.fill(x + 1, y + h - 3, x + w, y + h - 2, color);
      d.fill(x + 2, y + h - 2, x + w - 1, y + h - 1, color);
      d.fill(x + 3, y + h - 1, x + w - 2, y + h, color);
    }

    /** A ring that follows the panel's notched silhouette outside and in. */
    @Override
    public void panelEdge(Draw d, Palette p, int x, int y, int w, int h,
        int thickness, int color) {
      int iw = w - 2 * thickness, ih = h - 2 * thickness;
      for (int row = 0; row < h; row++) {
        // The left cut is 2, 1, 0 over the top three rows and 1, 2, 3 over the bottom three; the
        // right cut is 3, 2, 1 and 0, 1, 2. These match the notches drawn by panel and shadow.
        int left = silhouetteLeft(row, h), right = silhouetteRight(row, h);
        int inner = row - thickness;
        // The hole is the inner box, w - 2t by h - 2t. When it is empty, every row is filled
        // whole.
        if (iw <= 0 || ih <= 0 || inner < 0 || inner >= ih) {
          // Top and bottom bands, or no hole at all: the whole row.
          d.fill(x + left, y + row, x + w - right, y + row + 1, color);
        } else {
          // The hole gets its own notched corners; max keeps each band at least as wide as the
          // outer cut.
          int openLeft = Math.max(left, thickness + silhouetteLeft(inner, ih));
          int openRight = Math.max(right, thickness + silhouetteRight(inner, ih));
          d.fill(x + left, y + row, x + openLeft, y + row + 1, color);
          d.fill(x + w - openRight, y + row, x + w - right, y + row + 1, color);
        }
      }
    }

    /** Pixels the panel's silhouette leaves out on the left of a row. */
    private static int silhouetteLeft(int row, int h) {
      int fromBottom = h - 1 - row;
      return row < 3 ? 2 - row : fromBottom < 3 ? 3 - fromBottom : 0;
    }

    /** Pixels the panel's silhouette leaves out on the right of a row. */
    private static int silhouetteRight(int row, int h) {
      int fromBottom = h - 1 - row;
      return row < 3 ? 3 - row : fromBottom < 3 ? 2 - fromBottom : 0;
    }

    @Override
    public int buttonCorner() { return 0; }

    @Override
    public void header(Draw d, Palette p, int x, int y, int w, int h) {
      d.fill(x + 2, y + h - 1, x + w - 2, y + h, p.surfaceEdge());
    }

    @Override
    public void section(Draw d, Palette p, int x, int y, int w, int h) {
      if (!this.art(d, p, GuiPart.SECTION, x, y, w, h))
        d.fill(x, y, x + w, y + h, p.section());
      d.fill(x, y, x + w, y + 1, p.surfaceEdge());
    }

    @Override
    public void well(Draw d, Palette p, int x, int y, int w, int h, boolean focused) {
      // The well art only fits near its native 18x18 size.
      if (Math.abs(w - 18) <= 2 && Math.abs(h - 18) <= 2
          && this.art(d, p, GuiPart.WELL, x, y, w, h)) {
        if (focused) Shapes.ring(d, x, y, w, h, 0, p.accent());
        return;
      }
      d.fill(x, y, x + w, y + h, focused ? p.accent() : p.wellEdge());
      d.fill(x + 1, y + 1, x + w, y + h, p.frameLight());
      d.fill(x + 1, y + 1, x + w - 1, y + h - 1, p.well());
      if (focused) Shapes.ring(d, x, y, w, h, 0, p.accent());
    }

    /**
     * Raised faces on the raised ramp use the button art; anything else, or
     * missing art, gets an outlined face whose outline lightens with hover.
     */
    @Override
    public void raised(Draw d, Palette p, int x, int y, int w, int h, int color,
        Shapes.Relief relief) {
      // A hover of -1, meaning the face lies on no ramp, counts as 0.
      float t = Math.max(0f, this.hover(p, color));
      if (relief == Shapes.Relief.RAISED) {
        // Only the disabled color and faces on the raised ramp use button art. Primary,
        // destructive and other faces get the outlined fallback.
        GuiPart part =
            color == p.disabled() ? GuiPart.BUTTON_DISABLED
                : this.alongAny(color, p.raised(), p.raisedHover()) < 0f ? null
                : t >= 0.5f ? GuiPart.BUTTON_HIGHLIGHTED
                : GuiPart.BUTTON;
        if (part != null && this.art(d, p, part, x, y, w, h)) return;
      }
      this.outlined(d, x, y, w, h, this.restFace(p, color),
          Shapes.mix(p.frameDark(), 0xFFFFFFFF,
              relief == Shapes.Relief.FLAT ? 0f : t), relief);
    }

    /** The hover position of a face on the raised, primary or destructive ramp, or -1. */
    private float hover(Palette p, int color) {
      float t = alongAny(color, p.raised(), p.raisedHover());
      if (t < 0f) t = alongAny(color, p.primary(), p.primaryHover());
      return t < 0f ? alongAny(color, p.destructive(), p.destructiveHover()) : t;
    }

    /** The resting color of the ramp a face lies on, or the face itself. */
    private int restFace(Palette p, int color) {
      if (alongAny(color, p.raised(), p.raisedHover()) >= 0f) return p.raised();
      if (alongAny(color, p.primary(), p.primaryHover()) >= 0f) return p.primary();
      return alongAny(color, p.destructive(), p.destructiveHover()) >= 0f
          ? p.destructive() : color;
    }

    /**
     * The position of color along the from-to ramp when it lies on it, else
     * -1. All three must share one alpha.
     */
    private float alongAny(int color, int from, int to) {
      // A face counts as on the ramp only when it shares the alpha of both ends.
      if ((color >>> 24) != (from >>> 24) || (from >>> 24) != (to >>> 24)) return -1f;
      // The channel that changes most carries the position; the others may
      // miss the ramp by up to 2 of 255.
      int ch = 0, dom = 0;
      // Ties keep the lower channel, blue first. The sign of dom is kept, so a falling ramp still
      // yields a positive t.
      for (int s = 0; s <= 16; s += 8) {
        int dv = ((to >> s) & 0xFF) - ((from >> s) & 0xFF);
        if (Math.abs(dv) > Math.abs(dom)) { dom = dv; ch = s; }
      }
      // Equal ends form no ramp: only the exact color matches, at position 0.
      if (dom == 0) return color == from ? 0f : -1f;
      // For example, from 0xFF606060 to 0xFF808080 dom is 32 in blue, and 0xFF707070 gives t = 16
      // / 32 = 0.5. A color past either end clamps to 0 or 1 and then fails the check below unless
      // it is within 2 of that end.
      float t = Maths.clamp(
          (float) (((color >> ch) & 0xFF) - ((from >> ch) & 0xFF)) / dom, 0f, 1f);
      int on = Shapes.mix(from, to, t);
      for (int s = 0; s <= 16; s += 8)
        if (Math.abs(((on >> s) & 0xFF) - ((color >> s) & 0xFF)) > 2) return -1f;
      return t;
    }

    @Override
    public void button(Draw d, Palette p, int x, int y, int w, int h,
        ButtonComponent.Role role, int color,
        Shapes.Relief relief) {
      // Hero buttons keep an accent outline that lightens with hover.
      if (role == ButtonComponent.Role.HERO) {
        float hover = Math.max(0f, this.hover(p, color));
        this.outlined(d, x, y, w, h, this.restFace(p, color),
            Shapes.mix(p.accent(), 0xFFFFFFFF, hover), relief);
        return;
      }
      raised(d, p, x, y, w, h, color, relief);
    }

    /** A face inside a one-pixel outline, bevelled unless flat; pressed swaps the bevel. */
    private void outlined(Draw d, int x, int y, int w, int h, int color,
        int outline, Shapes.Relief relief) {
      d.fill(x, y, x + w, y + h, outline);
      d.fill(x + 1, y + 1, x + w - 1, y + h - 1, color);
      // The bevel needs a face at least 4 wide and 5 tall.
      if (relief == Shapes.Relief.FLAT
          || w < 4 || h < 5) return;
      int lit = Shapes.mix(color, 0xFFFFFFFF, 0.40f);
      int shade = Shapes.mix(color, 0xFF000000, 0.22f);
      int top = relief == Shapes.Relief.PRESSED ? shade : lit;
      int bottom = relief == Shapes.Relief.PRESSED ? lit : shade;
      d.fill(x + 1, y + 1, x + w - 2, y + 2, top);
      d.fill(x + 1, y + 2, x + 2, y + h - 3, top);
      d.fill(x + 2, y + h - 3, x + w - 1, y + h - 1, bottom);
    }

    @Override public int selectedFace(Palette p, float hover) { return p.raisedHover(); }

    @Override public void field(Draw d, Palette p, int x, int y, int w, int h,
        boolean focused) {
      // Dark palettes draw fields as wells.
      if (!this.light(p)) { this.well(d, p, x, y, w, h, focused); return; }
      if (d.guiPart(focused ? GuiPart.TEXT_FIELD_HIGHLIGHTED : GuiPart.TEXT_FIELD,
          x, y, w, h, 1f)) return;
      d.fill(x, y, x + w, y + h, focused ? -1 : -6250336);
      d.fill(x + 1, y + 1, x + w - 1, y + h - 1, -16777216);
    }

    @Override public int fieldText(Palette p) {
      return this.light(p) ? 0xFFE0E0E0 : p.text();
    }

    @Override public int fieldHint(Palette p) {
      return this.light(p) ? 0xFF808080 : p.textFaint();
    }

    private boolean light(Palette p) {
      // Luminance above 0.3 counts as light; the art, field and hint colors all follow this test.
      return Shapes.luminance(p.surface()) > 0.3;
    }

    /** Draws the art part, only on light palettes; false when nothing was drawn. */
    private boolean art(Draw d, Palette p, GuiPart part,
        int x, int y, int w, int h) {
      return this.light(p) && d.guiPart(part, x, y, w, h, 1f);
    }

    @Override public boolean gameWidgets() { return true; }

    /** The check mark: '#' ink, '+' and '-' blends of ink into the box, '.' empty. */
    private static final String[] TICK = {
        "...........##", ".........###", "........##+",
        "#+.....##-",   ".##+..##-",     "..##+##+",
        "...###+",     "....##-",        ".....+"};

    /** Outline of form controls: frame dark, or text tones on glass palettes. */
    private int wellOutline(Palette p, boolean active) {
      if (!GlassPalette.isGlass(p))
        return p.frameDark();
      return active ? p.textFaint() : p.disabledText();
    }

    @Override
    public void checkbox(Draw d, Palette p, int x, int y, int side,
        boolean on, boolean lit, boolean active) {
      GuiPart part = on
          ? (lit ? GuiPart.CHECKBOX_SELECTED_HIGHLIGHTED
              : GuiPart.CHECKBOX_SELECTED)
          : (lit ? GuiPart.CHECKBOX_HIGHLIGHTED
              : GuiPart.CHECKBOX);
      if (active && this.art(d, p, part, x, y, side, side)) return;
      int back = active ? p.track() : p.disabled();
      d.fill(x, y, x + side, y + side, lit ? -1 : wellOutline(p, active));
      d.fill(x + 1, y + 1, x + side - 1, y + side - 1, back);
      if (!on) return;
      // The tick is laid out on a 20-unit grid scaled to the box.
      int ink = active ? p.raisedText() : p.disabledText();
      // The tick sits on a 20-unit grid, where cell (col, row) covers units 4 + col and 7 + row. A
      // side of 20 gives one pixel per cell. Smaller sides round down, and the max keeps every
      // cell at least one pixel, so cells may overlap.
      for (int row = 0; row < TICK.length; row++) {
        String line = TICK[row];
        for (int col = 0; col < line.length(); col++) {
          char c = line.charAt(col);
          if (c == '.') continue;
          int px0 = x + (4 + col) * side / 20, py0 = y + (7 + row) * side / 20;
          int px1 = Math.max(px0 + 1, x + (5 + col) * side / 20);
          int py1 = Math.max(py0 + 1, y + (8 + row) * side / 20);
          // '+' mixes 75% toward the ink and '-' 43%.
          d.fill(px0, py0, px1, py1, c == '#' ? ink
              : Shapes.mix(back, ink, c == '+' ? 0.75f : 0.43f));
        }
      }
    }

    /** Radio buttons from the {@link FormLook} pixel maps, scaled to the side. */
    @Override
    public void radio(Draw d, Palette p, int x, int y, int side,
        boolean on, boolean lit, boolean active) {
      // The cell is at least 1, so sides below 9 still draw; the dot is offset by 2 cells.
      int cell = Math.max(1, side / 9);
      FormLook.pixels(d, FormLook.RADIO_INSIDE, x, y, cell,
          !active ? p.disabled() : on ? p.track() : p.well());
      FormLook.pixels(d, FormLook.RADIO_RING, x, y, cell,
          lit && active ? -1 : wellOutline(p, active));
      if (on) FormLook.pixels(d, FormLook.RADIO_DOT,
          x + 2 * cell, y + 2 * cell, cell,
          active ? p.raisedText() : p.disabledText());
    }

    @Override
    public void sliderBar(Draw d, Palette p, int x, int y, int w, int h,
        boolean lit, boolean active) {
      if (active && this.art(d, p, lit ? GuiPart.SLIDER_HIGHLIGHTED
          : GuiPart.SLIDER, x, y, w, h)) return;
      d.fill(x, y, x + w, y + h, lit ? -1 : wellOutline(p, active));
      d.fill(x + 1, y + 1, x + w - 1, y + h - 1, active ? p.track() : p.disabled());
    }

    @Override
    public void sliderHandle(Draw d, Palette p, int x, int y, int h, boolean lit) {
      if (this.art(d, p, lit ? GuiPart.SLIDER_HANDLE_HIGHLIGHTED
          : GuiPart.SLIDER_HANDLE, x, y, 8, h)) return;
      this.outlined(d, x, y, 8, h, p.raised(), lit ? -1 : p.frameDark(), Shapes.Relief.RAISED);
    }

    /**
     * Selected tabs draw as an open outline; unselected tabs stand lower as
     * outlined bodies over the tab rule.
     */
    @Override
    public void tab(Draw d, Palette p, int x, int y, int w, int h,
        boolean selected, boolean lit) {
      GuiPart part = selected
          ? (lit ? GuiPart.TAB_SELECTED_HIGHLIGHTED
              : GuiPart.TAB_SELECTED)
          : (lit ? GuiPart.TAB_HIGHLIGHTED
              : GuiPart.TAB);
      if (this.art(d, p, part, x, y, w, h)) return;
      int edge = Shapes.alpha(p.frameDark(), 191), faint = Shapes.alpha(-1, 51);
      int rim = lit ? -1 : faint, r = x + w, b = y + h;
      if (selected) {
        d.fill(x, y, r, y + 1, edge);
        d.fill(x, y + 1, x + 1, b - 2, edge); d.fill(r - 1, y + 1, r, b - 2, edge);
        d.fill(x + 1, y + 1, r - 1, y + 2, rim);
        d.fill(x + 1, y + 2, x + 2, b - 1, rim); d.fill(r - 2, y + 2, r - 1, b - 1, rim);
        d.fill(x, b - 2, x + 1, b - 1, faint); d.fill(r - 1, b - 2, r, b - 1, faint);
        d.fill(x, b - 1, x + 2, b, edge); d.fill(r - 2, b - 1, r, b, edge);
        return;
      }
      // The unselected body runs from the inset top down to two rows above the bottom, where
      // tabRule draws.
      int top = y + tabInset(h, false);
      this.outlined(d, x, top, w, b - 2 - top, p.raised(),
          lit ? -1 : p.frameDark(), Shapes.Relief.RAISED);
      tabRule(d, p, x, y, w, h);
    }

    @Override public int tabHeight(int base) { return 24; }

    /** Unselected tabs stand lower than selected ones. */
    @Override public int tabInset(int h, boolean selected) {
      // h 24 gives 4, h 15 gives 2, and h 13 or less gives 0.
      return selected ? 0 : Maths.clamp(h - 13, 0, 4);
    }

    @Override public void tabRule(Draw d, Palette p, int x, int y, int w, int h) {
      d.fill(x, y + h - 2, x + w, y + h - 1, Shapes.alpha(-1, 51));
      d.fill(x, y + h - 1, x + w, y + h, Shapes.alpha(p.frameDark(), 191));
    }

    @Override
    public int tabText(Palette p, boolean selected, boolean active) {
      return !active ? p.disabledText() : selected ? p.text() : p.raisedText();
    }

    @Override public int scrollerGap() { return 0; }

    @Override
    public void scroller(Draw d, Palette p, int x, int y, int h,
        int thumbY, int thumbH, boolean lit) {
      if (this.art(d, p, GuiPart.SCROLLER_BACKGROUND, x, y, 6, h)) {
        d.guiPart(GuiPart.SCROLLER, x, thumbY, 6, thumbH, 1f);
        return;
      }
      d.fill(x, y, x + 6, y + h, p.frameDark());
      int lo = -8355712, mid = lit ? -2039584 : -4144960;
      d.fill(x, thumbY, x + 6, thumbY + thumbH, mid);
      d.fill(x, thumbY, x + 6, thumbY + 1, -1);
      d.fill(x, thumbY + 1, x + 1, thumbY + thumbH, -1);
      d.fill(x + 5, thumbY + 1, x + 6, thumbY + thumbH, lo);
      d.fill(x + 1, thumbY + thumbH - 1, x + 6, thumbY + thumbH, lo);
    }

    @Override
    public void hotbar(Draw d, Palette p, int x, int y) {
      if (this.art(d, p, GuiPart.HOTBAR, x, y, 182, 22)) return;
      FrameStyle.super.hotbar(d, p, x, y);
    }

    @Override
    public void hotbarSelection(Draw d, Palette p, int x, int y) {
      if (this.art(d, p, GuiPart.HOTBAR_SELECTION, x - 3, y - 3, 24, 23)) return;
      // Drawn fallback: four nested rings around the cell.
      Shapes.ring(d, x - 3, y - 3, 24, 24, 0, -16777216);
      Shapes.ring(d, x - 2, y - 2, 22, 22, 0, -525833);
      Shapes.ring(d, x - 1, y - 1, 20, 20, 0, -6180195);
      Shapes.ring(d, x, y, 18, 18, 0, -10523300);
    }

    @Override
    public void slot(Draw d, Palette p, int x, int y, boolean hovered, boolean marked) {
      if (!this.art(d, p, GuiPart.SLOT, x, y, 18, 18)) {
        // Drawn cell: slot face, dark top-left edge, light bottom-right edge.
        d.fill(x, y, x + 18, y + 18, p.slotFace());
        d.fill(x, y, x + 17, y + 1, p.wellEdge());
        d.fill(x, y + 1, x + 1, y + 17, p.wellEdge());
        d.fill(x + 1, y + 17, x + 18, y + 18, p.frameLight());
        d.fill(x + 17, y + 1, x + 18, y + 17, p.frameLight());
      }
      // The hover and mark overlays draw over the art as well.
      if (hovered) d.fill(x + 1, y + 1, x + 17, y + 17, 0x60FFFFFF);
      if (marked) Shapes.ring(d, x, y, 18, 18, 0, p.accent());
    }
  };

  /** Rounded chrome with lit and shaded rims tuned for contrast. */
  public static final FrameStyle SOFT = new FrameStyle() {
    /** Contrast ratios of the well's shade, lit and rim steps. */
    private static final double SHADE_STEP = 1.25;
    private static final double LIT_STEP = 1.15;
    private static final double RIM_STEP = 1.12;

    @Override
    public void selectedMark(Draw d, Palette p, int x, int y, int w, int h, int color) {
      // Only faces at hover 0 or 1 get the mark, not mid-hover blends, and only above 12 by 8.
      if ((color == selectedFace(p, 0f) || color == selectedFace(p, 1f)) && w > 12 && h > 8) {
        int u = Math.max(4, w / 5);
        d.fill(x + (w - u) / 2, y + h - 3, x + (w - u) / 2 + u, y + h - 2,
            Shapes.textOn(p, color));
      }
    }

    @Override
    public Insets panelInsets() {
      return new Insets(2, 2, 2, 2);
    }

    @Override public int panelShadow() { return 2; }

    @Override
    public int selectedFace(Palette p, float hover) {
      // Both ends are forced opaque before mixing.
      return Shapes.mix(p.primary() | 0xFF000000, p.primaryHover() | 0xFF000000, hover);
    }

    @Override
    public Shapes.Relief selectedRelief() { return Shapes.Relief.PRESSED; }

    @Override public int corner() { return 5; }

    /** Two rims offset by t, lit and dark (swapped when sunk), under an inset face. */
    private static void rims(Draw d, Palette p, int x, int y, int w, int h, int r,
        int face, boolean raised, int t) {
      int lit = lit(p);
      Shapes.rounded(d, x, y, w - t, h - t, r, raised ? lit : p.frameDark());
      Shapes.rounded(d, x + t, y + t, w - t, h - t, r, raised ? p.frameDark() : lit);
      Shapes.rounded(d, x + 1, y + 1, w - 2, h - 2, Math.max(0, r - 1), face);
    }

    /** The first mix of c toward white (up) or black reaching the contrast ratio. */
    private static int step(int c, double ratio, boolean up) {
      int end = up ? 0xFFFFFFFF : 0xFF000000;
      // 64 steps of 1/64. Returns the end color when no mix reaches the ratio, as when stepping up
      // from white.
      for (int i = 1; i <= 64; i++) {
        int m = Shapes.mix(c, end, i / 64f);
        if (Shapes.contrast(m, c) >= ratio) return m;
      }
      return end;
    }

    /** The last computed well steps; slot 0 holds the well color they belong to. */
    private static volatile int[] lastWellSteps = {0};

    /**
     * Well color, face, lit, shade, deep and glow tones. The face moves off
     * white or black when there is no room for a lit or shaded step.
     */
    private static int[] wellSteps(int well) {
      // The cache is one volatile array that is swapped whole, so a reader sees either the old six
      // steps or the new ones, never a mix. The length check rejects the one-slot placeholder, so
      // a well of 0 still gets computed. Only the latest well is kept, so alternating wells
      // recompute on every call. Two threads may both compute; the result depends only on the
      // well, so either write serves.
      int[] known = lastWellSteps;
      if (known.length == 6 && known[0] == well) return known;
      int face = well;
      int lit = step(face, LIT_STEP, true);
      // Near white, lit cannot reach the ratio, so the face moves down from lit to leave room for
      // a lit step.
      if (Shapes.contrast(lit, face) < LIT_STEP) face = step(lit, LIT_STEP, false);
      int shade = step(face, SHADE_STEP, false);
      // Near black the same happens for shade: the face moves up and lit is recomputed from the
      // new face.
      if (Shapes.contrast(shade, face) < SHADE_STEP) {
        face = step(shade, SHADE_STEP, true);
        lit = step(face, LIT_STEP, true);
      }
      // Deep and glow push shade and lit one RIM_STEP further.
      int[] made = {well, face, lit, shade,
          step(shade, RIM_STEP, false), step(lit, RIM_STEP, true)};
      lastWellSteps = made;
      return made;
    }

    /** The lit rim color: frame light, or the surface edge when that barely shows. */
    private static int lit(Palette p) {
      // Switches to the surface edge when frame light and surface differ by a contrast ratio below
      // 1.1.
      return Shapes.contrast(p.frameLight(), p.surface()) < 1.1 ? p.surfaceEdge() : p.frameLight();
    }

    /** A face inside a one-pixel line, for palettes that set one. */
    private static void lined(Draw d, int line, int x, int y, int w, int h, int r,
        int face) {
      Shapes.rounded(d, x, y, w, h, r, line);
      Shapes.rounded(d, x + 1, y + 1, w - 2, h - 2, Math.max(0, r - 1), face);
    }

    @Override
    public void panel(Draw d, Palette p, int x, int y, int w, int h) {
      Shapes.rounded(d, x + 1, y + 2, w, h, 5, p.shadow());
      if (p.line() != 0) { lined(d, p.line(), x, y, w, h, 5, p.surface()); return; }
      // Light palettes with room, at least 12 by 12, get an extra surface-edge outline, with the
      // rims inset one pixel.
      if (!Accent.dark(p) && w >= 12 && h >= 12) {
        Shapes.rounded(d, x, y, w, h, 5, p.surfaceEdge());
        rims(d, p, x + 1, y + 1, w - 2, h - 2, 4, p.surface(), true, 2);
        return;
      }
      rims(d, p, x, y, w, h, 5, p.surface(), true, 2);
    }

    @Override
    public void header(Draw d, Palette p, int x, int y, int w, int h) {
      if (p.line() != 0) {
        d.fill(x + 3, y + h - 1, x + w - 3, y + h, p.line());
        return;
      }
      // The light rule lands at y + h, one row below the given box.
      d.fill(x + 3, y + h - 1, x + w - 3, y + h, p.frameDark());
      d.fill(x + 3, y + h, x + w - 3, y + h + 1, p.frameLight());
    }

    @Override
    public void section(Draw d, Palette p, int x, int y, int w, int h) {
      if (p.line() != 0) { lined(d, p.line(), x, y, w, h, 3, p.section()); return; }
      rims(d, p, x, y, w, h, 3, p.section(), true, 1);
    }

    @Override
    public void well(Draw d, Palette p, int x, int y, int w, int h, boolean focused) {
      if (p.line() != 0) {
        lined(d, focused ? p.accent() : p.line(), x, y, w, h, 3, p.well());
        return;
      }
      // Alpha is forced opaque so both the contrast math and the cache key ignore it.
      int[] steps = wellSteps(p.well() | 0xFF000000);
      int face = steps[1];
      int lit = steps[2];
      int shade = steps[3];
      int deep = steps[4];
      int glow = steps[5];
      Shapes.rounded(d, x, y, w - 1, h - 1, 3, deep);
      Shapes.rounded(d, x + 1, y + 1, w - 1, h - 1, 3, glow);
      Shapes.rounded(d, x + 1, y + 1, w - 2, h - 2, 2, face);
      // The inner shade and lit lines appear only at 8 by 8 or more.
      if (w >= 8 && h >= 8) {
        d.fill(x + 2, y + 1, x + w - 2, y + 2, shade);
        d.fill(x + 1, y + 2, x + 2, y + h - 2, shade);
        d.fill(x + 2, y + h - 2, x + w - 2, y + h - 1, lit);
        d.fill(x + w - 2, y + 2, x + w - 1, y + h - 2, lit);
      }
      if (focused) d.fill(x + 3, y + h - 1, x + w - 3, y + h, p.accent());
    }

    @Override
    public void raised(Draw d, Palette p, int x, int y, int w, int h, int color,
        Shapes.Relief relief) {
      if (relief == Shapes.Relief.FLAT) {
        Shapes.rounded(d, x, y, w, h, 3, color);
      } else if (p.line() != 0) {
        lined(d, p.line(), x, y, w, h, 3, color);
      } else {
        rims(d, p, x, y, w, h, 3, color, relief != Shapes.Relief.PRESSED, 1);
      }
    }

    @Override
    public void button(Draw d, Palette p, int x, int y, int w, int h,
        ButtonComponent.Role role, int color, Shapes.Relief relief) {
      if (role == ButtonComponent.Role.SECONDARY && p.line() != 0) {
        lined(d, p.line(), x, y, w, h, 3,
            relief == Shapes.Relief.PRESSED ? p.raisedHover() : color);
        return;
      }
      if (role == ButtonComponent.Role.SECONDARY) {
        // A flat tint of the surface, toward black on light surfaces and
        // white on dark ones, deeper the further the color sits toward hover.
        int surface = p.surface();
        // Luminance in 0..255 using 299/587/114 weights; 128 or more tints toward black.
        int lum = (((surface >> 16) & 0xFF) * 299 + ((surface >> 8) & 0xFF) * 587
            + (surface & 0xFF) * 114) / 1000;
        int toward = lum >= 128 ? 0xFF000000 : 0xFFFFFFFF;
        int span = Math.abs((p.raisedHover() & 0xFF) - (p.raised() & 0xFF))
            + Math.abs(((p.raisedHover() >> 8) & 0xFF) - ((p.raised() >> 8) & 0xFF))
            + Math.abs(((p.raisedHover() >> 16) & 0xFF) - ((p.raised() >> 16) & 0xFF));
        int moved = Math.abs((color & 0xFF) - (p.raised() & 0xFF))
            + Math.abs(((color >> 8) & 0xFF) - ((p.raised() >> 8) & 0xFF))
            + Math.abs(((color >> 16) & 0xFF) - ((p.raised() >> 16) & 0xFF));
        // Hover is the summed channel distance of color from raised, over the distance from raised
        // to raisedHover, capped at 1; a span of 0 gives 0. For span 30 and moved 15, hover is 0.5
        // and step is 0.085. Pressed uses step 0, the plain surface.
        float hover = span == 0 ? 0f : Math.min(1f, (float) moved / span);
        float step = relief == Shapes.Relief.PRESSED ? 0f : 0.06f + 0.05f * hover;
        Shapes.rounded(d, x, y, w, h, 3, Shapes.mix(surface | 0xFF000000, toward, step));
        return;
      }
      if (role != ButtonComponent.Role.HERO) {
        FrameStyle.super.button(d, p, x, y, w, h, role, color, relief);
        return;
      }
      boolean raised = relief != Shapes.Relief.PRESSED;
      int light = Shapes.mix(color, 0xFFFFFFFF, 0.4f);
      int dark = Shapes.mix(color, 0xFF000000, 0.3f);
      Shapes.rounded(d, x, y, w - 1, h - 1, 3, raised ? light : dark);
      Shapes.rounded(d, x + 1, y + 1, w - 1, h - 1, 3, raised ? dark : light);
      Shapes.rounded(d, x + 1, y + 1, w - 2, h - 2, 2, color);
    }

    @Override
    public void bar(Draw d, Palette p, int x, int y, int w, int h, float value, int color) {
      if (p.line() != 0) {
        lined(d, p.line(), x, y, w, h, Math.min(3, h / 2), p.track());
      } else {
        rims(d, p, x, y, w, h, Math.min(3, h / 2), p.track(), false, 1);
      }
      int filled = Math.round(Maths.clamp(value, 0f, 1f) * (w - 2));
      if (filled > 0) {
        Shapes.rounded(d, x + 1, y + 1, FrameStyles.pillWidth(w, h, filled), h - 2,
            Math.min(2, h / 2 - 1), color);
      }
    }

    @Override
    public void knob(Draw d, Palette p, int x, int y, boolean lit) {
      rims(d, p, x, y, 7, 8, 3, lit ? p.primaryHover() : p.primary(), true, 1);
    }

    @Override
    public void track(Draw d, Palette p, int x, int y, int w, int h, int color) {
      if (p.line() != 0) { lined(d, p.line(), x, y, w, h, h / 2, color); return; }
      rims(d, p, x, y, w, h, h / 2, color, false, 1);
    }

    @Override
    public void toggleKnob(Draw d, Palette p, int x, int y, int face, boolean active) {
      if (active) {
        rims(d, p, x, y, 8, 8, 4, p.raised(), true, 1);
      } else {
        Shapes.rounded(d, x, y, 8, 8, 4, face);
      }
    }
  };

  /**
   * Clay-like chrome: raised faces with soft lit and shaded bands, drawn
   * through {@link FillFold}. Colors in the geometries below are indexes
   * into the color array handed to {@link FillFold#draw}.
   */
  public static final FrameStyle BUBBLY = new FrameStyle() {
    @Override
    public Insets panelInsets() {
      return new Insets(3, 3, 3, 4);
    }

    @Override public int panelShadow() { return 2; }

    @Override public int corner() { return 4; }

    @Override
    public boolean selectedKeepsRelief() { return true; }

    /** A raised face over a drop shadow and a plate, for chosen segments. */
    private static final FillFold.Geometry CHOSEN_SHAPE = (d, w, h, state) -> {
      // Index 0 is the drop shadow, 6 the plate, 1 the face, and 2 to 5 the bands; chosenSegment
      // fills these seven colors.
      Shapes.rounded(d, 1, 1, w, h, 3, 0);
      Shapes.rounded(d, 0, 0, w, h, 3, 6);
      if (w < 4 || h < 4) return;
      int mx = Shapes.left(1), mw = w - Shapes.right(1) - mx;
      Shapes.rounded(d, mx, 1, mw, h - 2, 2, 1);
      edge(d, mx, 1, mw, h - 2, 2, -1, 1, 2);
      edge(d, mx, 1, mw, h - 2, 2, 1, 1, 3);
      if (h >= 10) {
        edge(d, mx, 1, mw, h - 2, 2, -1, 2, 4);
        edge(d, mx, 1, mw, h - 2, 2, 1, 2, 5);
      }
    };

    /** How far raised faces mix toward white for their lit band. */
    private static final float LIT = 0.55f;
    private static final float SUNK_SHADE = 0.14f;
    private static final float TRACK_LIT = 0.03f;
    private static final float TRACK_SHADE = 0.07f;

    /** Fold kinds, one per geometry. */
    private static final int RAISED = 0, PANEL = 1, WELL = 2, BAR = 3,
        TRACK = 4, TOGGLE = 5, PLATE = 6, DOT = 7, CHOSEN = 8;

    @Override
    public void chosenSegment(Draw d, Palette p, int x, int y, int w, int h, int face) {
      // On dark surfaces lit scales by min(1, 0.8 + 0.4 * lum). A face of lum 0.25 gives 0.9, so
      // lit is 0.495; lum 0.5 or more keeps 0.55.
      float lit = luminance(p.surface()) < 0.5f
          ? LIT * Math.min(1f, 0.8f + 0.4f * luminance(face)) : LIT;
      int[] c = FillFold.colors();
      clayColors(c, 0, face, Shapes.alpha(p.frameDark(), 96), 1, lit);
      c[6] = p.raised();
      FillFold.draw(d, CHOSEN, CHOSEN_SHAPE, x, y, w, h, 0, c, 7);
    }

    /** Row inset of a rounded shape of radius r: 0 in the flat middle. */
    private static int inset(int h, int r, int row) {
      // Horizontal inset of a row in a shape h rows tall with corner radius r, measured at the
      // pixel centre. For r = 3, row 0 gives round(3 - sqrt(9 - 2.5²)) = 1, and rows 1 and 2 give
      // 0.
      if (row >= r && row < h - r) return 0;
      double dy = r - (row < r ? row : h - 1 - row) - 0.5;
      return (int) Math.round(r - Math.sqrt(Math.max(0.0, r * r - dy * dy)));
    }

    private static int radius(int w, int h, int r) {
      // Capped at half the smaller side and never negative.
      return Math.max(0, Math.min(r, Math.min(w, h) / 2));
    }

    /**
     * The band of a rounded shape that is uncovered when the shape shifts by
     * depth rows in direction dy: a lit or shaded edge of that thickness.
     */
    private static void edge(Draw d, int x, int y, int w, int h, int r, int dy, int depth,
        int color) {
      r = radius(w, h, r);
      // A pixel joins the band of a given depth when it lies in its own row and in the row depth -
      // 1 away, but not in the row depth away. So the depth-2 band sits just past the depth-1 band
      // and never overlaps it.
      for (int row = 0; row < h; row++) {
        int lo = Shapes.left(inset(h, r, row));
        int hi = w - Shapes.right(inset(h, r, row));
        if (depth > 1) {
          int near = row + dy * (depth - 1);
          // For depth 2, the first or last row has no row one step away; that row belongs wholly
          // to the depth-1 band.
          if (near < 0 || near >= h) continue;
          int in = inset(h, r, near);
          lo = Math.max(lo, Shapes.left(in));
          hi = Math.min(hi, w - Shapes.right(in));
        }
        if (lo < hi) {
          int far = row + dy * depth;
          boolean inside = far >= 0 && far < h;
          int farLo = inside ? Shapes.left(inset(h, r, far)) : w;
          int farHi = inside ? w - Shapes.right(inset(h, r, far)) : 0;
          // When the far row is empty or outside the shape, the whole span is uncovered. Otherwise
          // only the pieces left of its start and right of its end are, which are the curved
          // corners.
          if (farLo >= farHi) {
            d.fill(x + lo, y + row, x + hi, y + row + 1, color);
          } else {
            d.fill(x + lo, y + row, x + Math.min(hi, farLo), y + row + 1, color);
            d.fill(x + Math.max(lo, farHi), y + row, x + hi, y + row + 1, color);
          }
        }
      }
    }

    /**
     * A clay plane in colors c..c+5: shadow, face, then the inner and outer
     * bands on each side. Relief above 0 is raised, below 0 sunk, 0 flat.
     */
    private static void clay(Draw d, int x, int y, int w, int h, int r,
        boolean shadow, int relief, int c) {
      // Only raised planes cast the shadow.
      if (relief > 0 && shadow)
        Shapes.rounded(d, x + 1, y + 1, w, h, r, c);
      Shapes.rounded(d, x, y, w, h, r, c + 1);
      // Flat planes, or planes under 4 by 4, get the face only.
      if (relief == 0 || w < 4 || h < 4) return;
      int mx = x + Shapes.left(1), mw = x + w - Shapes.right(1) - mx;
      int mh = h - 2, mr = Math.max(0, r - 1);
      // Raised planes put the lit band c + 2 on top and the shade c + 3 below; sunk planes swap
      // the sides.
      int up = relief > 0 ? -1 : 1;
      edge(d, mx, y + 1, mw, mh, mr, up, 1, c + 2);
      edge(d, mx, y + 1, mw, mh, mr, -up, 1, c + 3);
      // The second band pair appears only at 10 rows or more.
      if (h >= 10) {
        edge(d, mx, y + 1, mw, mh, mr, up, 2, c + 4);
        edge(d, mx, y + 1, mw, mh, mr, -up, 2, c + 5);
      }
    }

    private static void clayColors(int[] c, int at, int face, int shadow, int relief,
        float lit) {
      clayColors(c, at, face, shadow, relief, lit, 0.4f, SUNK_SHADE);
    }

    /** Fills the six colors {@link #clay} reads, starting at index at. */
    private static void clayColors(int[] c, int at, int face, int shadow, int relief,
        float lit, float sunkLit, float sunkShade) {
      c[at] = shadow;
      c[at + 1] = face;
      c[at + 2] = Shapes.mix(face, 0xFFFFFFFF, relief > 0 ? lit : sunkLit);
      c[at + 3] = Shapes.mix(face, 0xFF000000, relief > 0 ? 0.12f : sunkShade);
      // The outer bands take a tenth of the lit mix and half the shade: lit 0.55 gives 0.055, and
      // raised shade 0.12 gives 0.06.
      c[at + 4] = Shapes.mix(face, 0xFFFFFFFF, (relief > 0 ? lit : sunkLit) / 10f);
      c[at + 5] = Shapes.mix(face, 0xFF000000, relief > 0 ? 0.06f : sunkShade / 2f);
    }

    /** A rounded fill in color c with lit and shaded bands in c+1..c+4. */
    private static void pill(Draw d, int x, int y, int w, int h, int r, int c) {
      int mr = radius(w, h, r);
      for (int row = 0; row < h; row++) {
        int in = inset(h, mr, row);
        d.fill(x + in, y + row, x + w - in, y + row + 1, c);
      }
      edge(d, x, y, w, h, r, -1, 1, c + 1);
      edge(d, x, y, w, h, r, 1, 1, c + 2);
      if (h >= 10) {
        edge(d, x, y, w, h, r, -1, 2, c + 3);
        edge(d, x, y, w, h, r, 1, 2, c + 4);
      }
    }

    /** Relative luminance of a color, 0 to 1. */
    private static float luminance(int c) {
      return (0.2126f * ((c >> 16) & 0xFF) + 0.7152f * ((c >> 8) & 0xFF)
          + 0.0722f * (c & 0xFF)) / 255f;
    }

    /** State is relief + 1. */
    private static final FillFold.Geometry RAISED_SHAPE =
        (d, w, h, state) -> clay(d, 0, 0, w, h, 3, true, state - 1, 0);
    /** State is nonzero when the frame casts a shadow. */
    private static final FillFold.Geometry PANEL_SHAPE = (d, w, h, state) -> {
      // Index 0 is the half-alpha shadow at offset (1, 2). The frame clay uses 1 to 6, with its
      // own shadow at 1 when state is set. The sunk surface uses 7 to 12, inset 3 at each side and
      // 4 at the bottom, which is where h - 7 comes from.
      Shapes.rounded(d, 1, 2, w, h, 4, 0);
      clay(d, 0, 0, w, h, 4, state != 0, 1, 1);
      clay(d, 3, 3, w - 6, h - 7, 3, false, -1, 7);
    };
    private static final FillFold.Geometry WELL_SHAPE = (d, w, h, state) -> {
      Shapes.rounded(d, 0, 0, w, h, 3, 0);
      clay(d, 1, 1, w - 2, h - 2, 2, false, -1, 1);
    };
    /** State is the fill width. */
    private static final FillFold.Geometry BAR_SHAPE = (d, w, h, state) -> {
      Shapes.rounded(d, 0, 0, w, h, 3, 0);
      clay(d, 1, 1, w - 2, h - 2, 2, false, -1, 1);
      if (state > 0) {
        pill(d, 1, 1, state, h - 2, Math.max(0, Math.min(3, h / 2) - 1), 7);
      }
    };
    private static final FillFold.Geometry TRACK_SHAPE =
        (d, w, h, state) -> clay(d, 0, 0, w, h, h / 2, false, -1, 0);
    // Here state is the relief itself: 1 raised, 0 flat.
    private static final FillFold.Geometry TOGGLE_SHAPE =
        (d, w, h, state) -> clay(d, 0, 0, w, h, 4, true, state, 0);
    /** State is the radius shifted left by two, bit 0 for fill, bit 1 for edge. */
    private static final FillFold.Geometry PLATE_SHAPE = (d, w, h, state) -> {
      // For example, radius 4 with fill and edge packs as 4 << 2 | 3 = 19.
      int r = state >> 2;
      if ((state & 1) != 0) {
        Shapes.rounded(d, 0, 0, w, h, r, 0);
      }
      if ((state & 2) != 0) {
        Shapes.ring(d, 0, 0, w, h,
            (state & 1) == 0 && r > 0 ? Math.min(r + 1, Math.min(w, h) / 2) : r, 1);
      }
    };
    /** State bit 0 for fill, bit 1 for edge. */
    private static final FillFold.Geometry DOT_SHAPE = (d, w, h, state) -> {
      if ((state & 1) != 0) {
        Shapes.rounded(d, 0, 0, w, w, w / 2, 0);
      }
      if ((state & 2) != 0) {
        Shapes.ring(d, 0, 0, w, w, w / 2, 1);
      }
    };

    @Override
    public void panel(Draw d, Palette p, int x, int y, int w, int h) {
      int[] c = FillFold.colors();
      c[0] = Shapes.alpha(p.shadow(), (p.shadow() >>> 24) / 2);
      clayColors(c, 1, p.frame(), p.shadow(), 1, LIT);
      clayColors(c, 7, p.surface(), 0, -1, LIT, 0f, SUNK_SHADE);
      // State 0 when the shadow color is 0, so no drop is cast; 13 colors are filled.
      FillFold.draw(d, PANEL, PANEL_SHAPE, x, y, w, h, p.shadow() != 0 ? 1 : 0, c, 13);
    }

    @Override
    public void header(Draw d, Palette p, int x, int y, int w, int h) {
      section(d, p, x, y, w, h);
    }

    @Override
    public void section(Draw d, Palette p, int x, int y, int w, int h) {
      int[] c = FillFold.colors();
      clayColors(c, 0, p.section(), Shapes.alpha(p.frameDark(), 64), 1, LIT);
      FillFold.draw(d, RAISED, RAISED_SHAPE, x, y, w, h, 2, c, 6);
    }

    @Override
    public void well(Draw d, Palette p, int x, int y, int w, int h, boolean focused) {
      int[] c = FillFold.colors();
      c[0] = focused ? p.accent() : p.wellEdge();
      clayColors(c, 1, p.well(), 0, -1, LIT, 0f, SUNK_SHADE);
      FillFold.draw(d, WELL, WELL_SHAPE, x, y, w, h, 0, c, 7);
    }

    @Override
    public void raised(Draw d, Palette p, int x, int y, int w, int h, int color,
        Shapes.Relief relief) {
      int k = relief == Shapes.Relief.FLAT ? 0 : relief == Shapes.Relief.PRESSED ? -1 : 1;
      // On dark surfaces, dark faces get a weaker lit band.
      float lit = luminance(p.surface()) < 0.5f
          ? LIT * Math.min(1f, 0.8f + 0.4f * luminance(color)) : LIT;
      int[] c = FillFold.colors();
      clayColors(c, 0, color, Shapes.alpha(p.frameDark(), 96), k, lit);
      // State is k + 1: 0 for pressed, 1 for flat, 2 for raised. RAISED_SHAPE subtracts the 1.
      FillFold.draw(d, RAISED, RAISED_SHAPE, x, y, w, h, k + 1, c, 6);
    }

    @Override
    public void bar(Draw d, Palette p, int x, int y, int w, int h, float value, int color) {
      int[] c = FillFold.colors();
      c[0] = p.wellEdge();
      clayColors(c, 1, p.well(), 0, -1, LIT, TRACK_LIT, TRACK_SHADE);
      int filled = Math.round(Maths.clamp(value, 0f, 1f) * (w - 2));
      // State 0 skips the pill.
      if (filled <= 0) {
        FillFold.draw(d, BAR, BAR_SHAPE, x, y, w, h, 0, c, 7);
        return;
      }
      // The fill's lit band is half that of a raised face.
      float lit = (luminance(p.surface()) < 0.5f
          ? LIT * Math.min(1f, 0.8f + 0.4f * luminance(color)) : LIT) * 0.5f;
      c[7] = color;
      c[8] = Shapes.mix(color, 0xFFFFFFFF, lit);
      c[9] = Shapes.mix(color, 0xFF000000, 0.12f);
      c[10] = Shapes.mix(color, 0xFFFFFFFF, lit / 10f);
      c[11] = Shapes.mix(color, 0xFF000000, 0.06f);
      // State carries the pill width; colors 7 to 11 are the fill and its bands.
      FillFold.draw(d, BAR, BAR_SHAPE, x, y, w, h, FrameStyles.pillWidth(w, h, filled), c, 12);
    }

    @Override
    public void knob(Draw d, Palette p, int x, int y, boolean lit) {
      int[] c = FillFold.colors();
      clayColors(c, 0, lit ? p.primaryHover() : p.primary(),
          Shapes.alpha(p.frameDark(), 112), 1, LIT);
      FillFold.draw(d, RAISED, RAISED_SHAPE, x, y, 7, 8, 2, c, 6);
    }

    @Override
    public void track(Draw d, Palette p, int x, int y, int w, int h, int color) {
      int[] c = FillFold.colors();
      clayColors(c, 0, color, 0, -1, LIT, TRACK_LIT, TRACK_SHADE);
      FillFold.draw(d, TRACK, TRACK_SHAPE, x, y, w, h, 0, c, 6);
    }

    @Override
    public void toggleKnob(Draw d, Palette p, int x, int y, int face, boolean active) {
      int[] c = FillFold.colors();
      clayColors(c, 0, face, Shapes.alpha(p.frameDark(), 112), active ? 1 : 0, LIT);
      FillFold.draw(d, TOGGLE, TOGGLE_SHAPE, x, y, 8, 8, active ? 1 : 0, c, 6);
    }

    @Override
    public void plate(Draw d, Palette p, int x, int y, int w, int h, int fill, int edge) {
      int r = plateCorner(w, h);
      int parts = (fill != 0 ? 1 : 0) | (edge != 0 ? 2 : 0);
      // The radius must fit the bits left in the fold state.
      if (parts != 0 && r >= 0 && r <= 1023) {
        int[] c = FillFold.colors();
        c[0] = fill;
        c[1] = edge;
        FillFold.draw(d, PLATE, PLATE_SHAPE, x, y, w, h, r << 2 | parts, c, 2);
        return;
      }
      // Reached when there is nothing to draw or the radius is out of range.
      FrameStyle.super.plate(d, p, x, y, w, h, fill, edge);
    }

    @Override
    public void dot(Draw d, Palette p, int x, int y, int side, int fill, int edge) {
      int[] c = FillFold.colors();
      c[0] = fill;
      c[1] = edge;
      // Only w is used, so the dot is always square.
      FillFold.draw(d, DOT, DOT_SHAPE, x, y, side, side,
          (fill != 0 ? 1 : 0) | (edge != 0 ? 2 : 0), c, 2);
    }
  };

}
