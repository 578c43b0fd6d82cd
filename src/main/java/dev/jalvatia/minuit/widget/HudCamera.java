package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.Incubating;
import dev.jalvatia.minuit.internal.Projection;
import dev.jalvatia.minuit.internal.port.CameraPose;
import dev.jalvatia.minuit.internal.port.CameraRoll;

import java.util.function.DoubleSupplier;

/**
 * Snapshot of one camera that projects world points into a buffer of any size. project and
 * projectDirection return false until set (or ready(true)) runs. All projections share the scratch
 * array view, so two threads must not project through the same instance at once.
 */
@Incubating
public final class HudCamera {
  /**
   * Points whose forward component is at or below this count as behind, which keeps the
   * perspective divide well away from zero.
   */
  static final double NEAR = .05;
  private boolean ready;
  private double x, y, z;
  private float yaw, pitch, roll;
  private float fov = 70;
  private final double[] view = new double[3];

  /**
   * The whole camera, copied from a {@link CameraPose}: eye, yaw, pitch and vertical FOV, plus the
   * screen-shake roll.
   */
  public HudCamera set(CameraPose pose) {
    set(pose.x(), pose.y(), pose.z(), pose.yaw(), pose.pitch(), (float) pose.fov());
    // Assigned after the six-argument set because that call resets roll to 0; swapping the two
    // lines would drop the pose's roll.
    this.roll = pose.roll();
    return this;
  }

  /** Drops the camera so {@link #project} fails until the next {@link #set}. */
  public void clear() {
    ready = false;
  }

  /** Sets the camera and resets its roll. {@code yawDegrees} follows the vanilla convention. */
  public HudCamera set(
      double eyeX,
      double eyeY,
      double eyeZ,
      float yawDegrees,
      float pitchDegrees,
      float fovDegrees) {
    this.x = eyeX;
    this.y = eyeY;
    this.z = eyeZ;
    this.yaw = yawDegrees;
    this.pitch = pitchDegrees;
    this.fov = fovDegrees;
    // A plain set clears any roll left from an earlier pose.
    this.roll = 0;
    ready = true;
    return this;
  }

  /**
   * Projects world {@code (px, py, pz)} to buffer coordinates; marker size is the caller's.
   *
   * @param out filled in place to avoid allocation
   * @return {@code false} when the camera is unset or the buffer has no area
   */
  public boolean project(
      double px, double py, double pz, float width, float height, Point out) {
    if (!ready || width <= 0 || height <= 0) {
      return false;
    }
    // The offset is measured from the eye. Distance uses this raw offset, while place may rescale
    // nothing, so distance is the true world distance.
    double dx = px - x, dy = py - y, dz = pz - z;
    place(dx, dy, dz, width, height, out);
    out.distance = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
    return true;
  }

  /**
   * Projects a world-space direction from the camera, ignoring distance; the reported distance is
   * {@code 0}.
   *
   * @return {@code false} when the camera is unset, the buffer has no area or the direction is
   *     zero
   */
  public boolean projectDirection(
      double dx, double dy, double dz, float width, float height, Point out) {
    // A zero direction is rejected because normalising it would divide by zero and fill the point
    // with NaN.
    double len = Math.sqrt(dx * dx + dy * dy + dz * dz);
    if (!ready || width <= 0 || height <= 0 || len < 1.0E-12) {
      return false;
    }
    // Normalised so the NEAR test compares against the cosine of the angle from the view axis. A
    // unit direction with forward component 0.05 or less reports behind.
    place(dx / len, dy / len, dz / len, width, height, out);
    out.distance = 0;
    return true;
  }

  /** Composes the view direction (non-unit allowed) into {@code out}. */
  private void place(double dx, double dy, double dz, float width, float height, Point out) {
    double[] v = view;
    // Projection.view fills v, read back here as forward, right and up components in the camera
    // frame.
    Projection.view(yaw, pitch, roll, dx, dy, dz, v);
    double fwd = v[0], right = v[1], up = v[2];
    // Bearing along the arrow in buffer space: +x right, +y down. Always defined.
    double len = Math.sqrt(right * right + up * up);
    // A target on the view axis, in front or behind, has no sideways component, so the bearing
    // falls back to straight down.
    if (len < 1.0E-9) {
      out.dirX = 0;
      out.dirY = 1; // straight down on screen — no genuine bearing
    } else {
      out.dirX = (float) (right / len);
      // Up is negated because buffer y grows downward.
      out.dirY = (float) (-up / len);
    }
    if (fwd <= NEAR) {
      // Behind the eye or inside the near plane.
      out.behind = true;
      out.onScreen = false;
      // No perspective scale past the near plane; centre and let the caller edge-clamp.
      out.x = width / 2f;
      out.y = height / 2f;
    } else {
      // FOV is clamped to [1, 179] so the half-angle tangent stays finite and positive; the
      // default 70 gives tan 35° ≈ 0.700.
      double tan = Math.tan(Math.toRadians(Math.max(1f, Math.min(179f, fov))) / 2.0);
      double ndcY = up / (fwd * tan);
      // FOV is vertical, so the horizontal divide also carries the aspect ratio, e.g. 1920/1080 ≈
      // 1.778.
      double ndcX = right / (fwd * tan * ((double) width / height));
      out.behind = false;
      // NDC -1..1 maps to 0..width: ndcX 0.5 on a width of 1920 gives 1440.
      out.x = (float) (width / 2.0 * (1.0 + ndcX));
      out.y = (float) (height / 2.0 * (1.0 - ndcY));
      // Bounds are inclusive, so a point exactly on the border counts as on screen.
      out.onScreen = out.x >= 0 && out.x <= width && out.y >= 0 && out.y <= height;
    }
  }

  /**
   * The centre-to-edge walk: the buffer point where a ray from the screen centre towards
   * {@code (dirX, dirY)} exits the viewport inset by {@code margin}. The edge position used when a
   * marker is off-screen.
   *
   * @param xy receives {@code (x, y)}
   */
  public static void edge(
      float dirX, float dirY, float width, float height, float margin, float[] xy) {
    // The ray leaves the inset rectangle at the nearer of its two edge crossings.
    float hw = Math.max(0f, width / 2f - margin);
    float hh = Math.max(0f, height / 2f - margin);
    // A near-zero component gets MAX_VALUE so the other axis always decides the crossing.
    float tx = Math.abs(dirX) < 1.0E-6f ? Float.MAX_VALUE : hw / Math.abs(dirX);
    float ty = Math.abs(dirY) < 1.0E-6f ? Float.MAX_VALUE : hh / Math.abs(dirY);
    float t = Math.min(tx, ty);
    xy[0] = width / 2f + dirX * t;
    xy[1] = height / 2f + dirY * t;
  }

  // ----- Accessors -----

  /** Whether a camera is set; {@link #project} fails until it is. */
  @Incubating
  public boolean ready() {
    return ready;
  }

  @Incubating
  public HudCamera ready(boolean ready) {
    this.ready = ready;
    return this;
  }

  /** Eye X in world space. */
  @Incubating
  public double x() {
    return x;
  }

  @Incubating
  public HudCamera x(double x) {
    this.x = x;
    return this;
  }

  /** Eye Y in world space. */
  @Incubating
  public double y() {
    return y;
  }

  @Incubating
  public HudCamera y(double y) {
    this.y = y;
    return this;
  }

  /** Eye Z in world space. */
  @Incubating
  public double z() {
    return z;
  }

  @Incubating
  public HudCamera z(double z) {
    this.z = z;
    return this;
  }

  /** Camera yaw, vanilla convention. */
  @Incubating
  public float yaw() {
    return yaw;
  }

  @Incubating
  public HudCamera yaw(float yaw) {
    this.yaw = yaw;
    return this;
  }

  /** Camera pitch. */
  @Incubating
  public float pitch() {
    return pitch;
  }

  @Incubating
  public HudCamera pitch(float pitch) {
    this.pitch = pitch;
    return this;
  }

  /** Camera roll (screen-shake), degrees. */
  @Incubating
  public float roll() {
    return roll;
  }

  /** Installs the process-wide camera-roll source (degrees). */
  @Incubating
  public static void rollSource(DoubleSupplier source) {
    CameraRoll.source(source);
  }

  @Incubating
  public HudCamera roll(float roll) {
    this.roll = roll;
    return this;
  }

  /** Vertical field of view in degrees. */
  @Incubating
  public float fov() {
    return fov;
  }

  @Incubating
  public HudCamera fov(float fov) {
    this.fov = fov;
    return this;
  }

  /**
   * A world point projected into a place's buffer: where it is, how far, and a unit bearing along
   * the centre-to-point ray (+x right, +y down) for edge-clamped indicators. Allocate once and reuse
   * for every {@link HudCamera#project}.
   */
  public static final class Point {
    /**
     * Written only by project/projectDirection; the setters let callers build or adjust a point by
     * hand.
     */
    private float x, y;
    // Behind-ness is reported separately from on-screen.
    private boolean onScreen, behind;
    private float dirX, dirY;
    private float distance;

    /** Horizontal position in screen pixels. */
    @Incubating
    public float x() {
      return x;
    }

    @Incubating
    public Point x(float x) {
      this.x = x;
      return this;
    }

    /** Vertical position in screen pixels. */
    @Incubating
    public float y() {
      return y;
    }

    @Incubating
    public Point y(float y) {
      this.y = y;
      return this;
    }

    /** Whether the projected point is inside the viewport. */
    @Incubating
    public boolean onScreen() {
      return onScreen;
    }

    @Incubating
    public Point onScreen(boolean onScreen) {
      this.onScreen = onScreen;
      return this;
    }

    /**
     * Whether the point is behind the camera's near plane; its {@link #x}/{@link #y} are then the
     * screen centre.
     */
    @Incubating
    public boolean behind() {
      return behind;
    }

    @Incubating
    public Point behind(boolean behind) {
      this.behind = behind;
      return this;
    }

    /** Horizontal component of the unit bearing (+x = screen right). */
    @Incubating
    public float dirX() {
      return dirX;
    }

    @Incubating
    public Point dirX(float dirX) {
      this.dirX = dirX;
      return this;
    }

    /** Vertical component of the unit bearing (+y = screen down). */
    @Incubating
    public float dirY() {
      return dirY;
    }

    @Incubating
    public Point dirY(float dirY) {
      this.dirY = dirY;
      return this;
    }

    /** Distance from the camera; 0 when projected as a direction. */
    @Incubating
    public float distance() {
      return distance;
    }

    @Incubating
    public Point distance(float distance) {
      this.distance = distance;
      return this;
    }
  }
}
