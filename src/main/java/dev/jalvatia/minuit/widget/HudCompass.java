package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.Incubating;
import dev.jalvatia.minuit.draw.Draw;
import dev.jalvatia.minuit.draw.Shapes;
import dev.jalvatia.minuit.theme.Palette;
import dev.jalvatia.minuit.theme.Theme;

import java.util.ArrayList;
import java.util.List;

/**
 * A horizontal compass strip — cardinals, degree ticks, and map {@link Marker}s — scrolling under a
 * fixed centre notch as the {@linkplain #heading heading} changes. Off-{@link #fov arc} markers pin
 * to the edge at half-alpha so an objective stays findable.
 */
@Incubating
public class HudCompass extends HudPart {
  private static final String[] WINDS = {"N", "NE", "E", "SE", "S", "SW", "W", "NW"};
  /**
   * PIP is the diamond's 7 rows above the strip; UNDER is unused here.
   */
  private static final int PAD = 4, PIP = 7, STRIP = 14, UNDER = 9;

  /** A plotted waypoint, bearing clockwise degrees from N. {@code id} keys updates in place. */
  public record Marker(String id, float bearing, float distance, int color) {}

  /**
   * markers and labels are parallel lists. Every add, set and remove touches both at the same
   * index, so the label stays paired with its marker.
   */
  private final List<Marker> markers = new ArrayList<>();
  private final List<String> labels = new ArrayList<>();
  private float heading;
  private float fov = 180;

  /** {@code width} is in screen pixels, minimum 40. */
  public HudCompass(String modId, String id, HudAnchor anchor, int width) {
    super(modId, id, anchor, Math.max(40, width), 32);
  }

  /** Clockwise degrees from N at the strip centre. */
  public HudCompass heading(float degrees) {
    heading = degrees;
    return this;
  }

  /** Horizontal arc shown across the strip, clamped to {@code [10, 360]}. Default 180. */
  public HudCompass fov(float degrees) {
    fov = Math.max(10, Math.min(360, degrees));
    return this;
  }

  /** Adds a marker, or updates the one sharing {@code id}. */
  public HudCompass marker(String id, float bearing, float distance, int color) {
    Marker m = new Marker(id, bearing, distance, color);
    for (int i = 0; i < markers.size(); i++) {
      if (markers.get(i).id().equals(id)) {
        // An identical marker keeps its cached label and skips the rebuild.
        if (!markers.get(i).equals(m)) {
          markers.set(i, m);
          labels.set(i, label(distance));
        }
        return this;
      }
    }
    markers.add(m);
    labels.add(label(distance));
    return this;
  }

  /** Removes the marker sharing {@code id}. */
  public HudCompass remove(String id) {
    for (int i = 0; i < markers.size(); i++) {
      if (markers.get(i).id().equals(id)) {
        markers.remove(i);
        labels.remove(i);
        return this;
      }
    }
    return this;
  }

  /** Removes every marker. */
  public HudCompass clearMarkers() {
    markers.clear();
    labels.clear();
    return this;
  }

  /** The rounded distance label, empty when the distance is negative. */
  private static String label(float distance) {
    return distance < 0 ? "" : Math.round(distance) + "m";
  }

  // ----- Math -----

  /** The strip heading for a yaw in vanilla's convention. */
  public static float headingOfYaw(float yaw) {
    // Vanilla yaw 0 maps to heading 180, which the strip labels "S"; yaw 90 maps to 270 ("W").
    return wrap360(yaw + 180);
  }

  /**
   * Clockwise bearing from {@code (fromX, fromZ)} to {@code (toX, toZ)} in the world plane:
   * {@code dx} runs east and {@code dz} runs south.
   */
  public static float bearing(double fromX, double fromZ, double toX, double toZ) {
    // atan2(dx, -dz) makes north 0 and east 90. A target 10 blocks north (dz -10) gives atan2(0,
    // 10) = 0°.
    return wrap360((float) Math.toDegrees(Math.atan2(toX - fromX, fromZ - toZ)));
  }

  /** The screen offset of {@code bearing} across a strip {@code width} wide, given {@code heading}. */
  public static float offset(float heading, float bearing, float fov, int width) {
    // Signed delta in [-180, 180): heading 350 and bearing 10 give 20°. At width 200 and fov 180
    // that is ≈22.2 px right.
    float delta = wrap360(bearing - heading + 180) - 180;
    return delta * width / fov;
  }

  private static float wrap360(float degrees) {
    // Java's % keeps the dividend's sign, so negative results are shifted up by 360.
    float r = degrees % 360;
    return r < 0 ? r + 360 : r;
  }

  // ----- Rendering -----

  @Override
  protected void draw(Draw d, Theme theme, int x, int y, float partial) {
    Palette p = theme.palette();
    int top = y + PIP + 1;
    theme.frame().panel(d, p, x, top, w, STRIP);

    int inner = w - PAD * 2;
    int mid = x + w / 2;
    int left = x + PAD, right = x + w - PAD;

    // Ticks every 15°, with a label instead of a tick every 45°.
    for (int deg = 0; deg < 360; deg += 15) {
      int px = mid + Math.round(offset(heading, deg, fov, inner));
      if (px < left || px >= right) {
        continue;
      }
      if (deg % 45 == 0) {
        String wind = WINDS[deg / 45];
        int tw = d.width(wind);
        int tx = px - tw / 2;
        // A cardinal label that would overhang the inner area is dropped rather than clipped.
        if (tx < left || tx + tw > right) {
          continue;
        }
        d.text(wind, tx, top + 3 + 1,
            deg == 0 ? p.bad() : deg % 90 == 0 ? p.text() : p.textSoft());
      } else {
        d.fill(px, top + STRIP - 6, px + 1, top + STRIP - 3, p.textFaint());
      }
    }

    // Fixed facing notch at the top of the strip, pointing down.
    for (int row = 0; row < 3; row++) {
      d.fill(mid - 2 + row, top + 1 + row, mid + 3 - row, top + 2 + row, p.accent());
    }

    // Markers over the strip; off-arc ones pin to an edge at half alpha.
    for (int i = 0; i < markers.size(); i++) {
      Marker m = markers.get(i);
      float off = offset(heading, m.bearing(), fov, inner);
      // A marker counts as off-arc 3 px inside the inner half-width. The clamp keeps the diamond
      // drawn inside the strip either way.
      boolean edge = Math.abs(off) > inner / 2f - 3;
      int px = mid + Math.round(Math.max(-inner / 2f + 3, Math.min(inner / 2f - 4, off)));
      int color = edge ? Shapes.alpha(m.color(), 128) : m.color();
      diamond(d, px, y, color, p.shadow());

      String label = labels.get(i);
      if (!edge && !label.isEmpty()) {
        int tw = d.width(label);
        int tx = Math.max(x, Math.min(x + w - tw, px - tw / 2));
        // Dark copy one pixel down-right first, then white on top, as a drop shadow.
        d.text(label, tx + 1, top + STRIP + 2, 0xFF3F3F3F);
        d.text(label, tx, top + STRIP + 1, 0xFFFFFFFF);
      }
    }
  }

  /** The diamond pip: a 7-row rhombus, {@code edge} rim then {@code color} core. */
  private static void diamond(Draw d, int cx, int y, int color, int edge) {
    for (int row = 0; row < 7; row++) {
      // Half-widths run 0,1,2,3,2,1,0. The rim is one pixel wider each side, and the tip rows
      // (half 0) show rim only.
      int half = row < 4 ? row : 6 - row;
      d.fill(cx - half - 1, y + row, cx + half + 2, y + row + 1, edge);
      if (half > 0) {
        d.fill(cx - half, y + row, cx + half + 1, y + row + 1, color);
      }
    }
  }
}
