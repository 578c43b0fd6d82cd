package dev.jalvatia.minuit.client;

/**
 * The geometry of a flat surface anchored to a block face: its size, its
 * corners, where a ray meets it, how it faces, where a pixel of it lands in
 * the world, and the direction a yaw and pitch point.
 */
final class SurfaceGeometry {
  private SurfaceGeometry() {}

  /** The surface's width in blocks: its set world width, or 16 pixels to a block. */
  static double width(final WorldTag tag) {
    // A set world width wins; otherwise the pixel width sets it at 16 pixels a block, so a
    // 128-pixel tag with no set width is 8 blocks wide.
    return tag.worldWidth > 0 ? tag.worldWidth : tag.width() / 16.0;
  }

  /** The surface's height in blocks, by the same proportions as its width. */
  static double height(final WorldTag tag) {
    // This keeps the pixel aspect ratio: a 128x72 tag 8 blocks wide is 4.5 blocks high. The
    // Math.max guards against a zero pixel width, and the double width keeps this out of integer
    // division.
    return width(tag) * tag.height() / Math.max(1, tag.width());
  }

  /**
   * Where the four corners of the surface land, three numbers each, in the
   * order (-u, -v), (+u, -v), (+u, +v), (-u, +v).
   */
  static void corners(final WorldAnchor anchor, final double width, final double height,
                      final double[] out) {
    final WorldAnchor.Face face = anchor.face;
    // The 0.5 reaches from the block's centre to its face, and lift stands the surface further out
    // along the normal.
    final double offset = 0.5 + anchor.lift;
    // u and v run 0-1 across the face, so subtracting 0.5 measures from the face's middle.
    final double centreX = anchor.x + 0.5 + face.nx * offset + face.ux * (anchor.u - 0.5)
                           + face.vx * (anchor.v - 0.5);
    final double centreY = anchor.y + 0.5 + face.ny * offset + face.uy * (anchor.u - 0.5)
                           + face.vy * (anchor.v - 0.5);
    final double centreZ = anchor.z + 0.5 + face.nz * offset + face.uz * (anchor.u - 0.5)
                           + face.vz * (anchor.v - 0.5);
    final double halfWidth = width / 2.0;
    final double halfHeight = height / 2.0;
    // The out array needs 12 slots, filled in this winding order.
    corner(out, 0, centreX, centreY, centreZ, face, -halfWidth, -halfHeight);
    corner(out, 3, centreX, centreY, centreZ, face, halfWidth, -halfHeight);
    corner(out, 6, centreX, centreY, centreZ, face, halfWidth, halfHeight);
    corner(out, 9, centreX, centreY, centreZ, face, -halfWidth, halfHeight);
  }

  private static void corner(final double[] out, final int at, final double centreX,
                             final double centreY, final double centreZ,
                             final WorldAnchor.Face face, final double acrossU,
                             final double acrossV) {
    out[at] = centreX + face.ux * acrossU + face.vx * acrossV;
    out[at + 1] = centreY + face.uy * acrossU + face.vy * acrossV;
    out[at + 2] = centreZ + face.uz * acrossU + face.vz * acrossV;
  }

  /**
   * Where a ray meets the surface, and the position's own 0-1 coordinates on
   * it — or a negative number for a miss.
   *
   * <p>The returned distance is measured in lengths of the direction vector.
   * A ray that does not point against the face's normal is a miss.</p>
   */
  static double hit(final WorldAnchor anchor, final double width, final double height,
                    final double fromX, final double fromY, final double fromZ,
                    final double dirX, final double dirY, final double dirZ,
                    final double[] uv) {
    final WorldAnchor.Face face = anchor.face;
    final double facing = dirX * face.nx + dirY * face.ny + dirZ * face.nz;
    // Rays parallel to the face or coming from behind it miss. The small margin also keeps the
    // division below away from zero.
    if (facing >= -1.0e-9) {
      return -1.0;
    }
    final double offset = 0.5 + anchor.lift;
    final double centreX = anchor.x + 0.5 + face.nx * offset + face.ux * (anchor.u - 0.5)
                           + face.vx * (anchor.v - 0.5);
    final double centreY = anchor.y + 0.5 + face.ny * offset + face.uy * (anchor.u - 0.5)
                           + face.vy * (anchor.v - 0.5);
    final double centreZ = anchor.z + 0.5 + face.nz * offset + face.uz * (anchor.u - 0.5)
                           + face.vz * (anchor.v - 0.5);
    // This is how far along the ray the surface's plane lies, in lengths of the direction vector.
    final double t = ((centreX - fromX) * face.nx + (centreY - fromY) * face.ny
                      + (centreZ - fromZ) * face.nz) / facing;
    // A plane at or behind the ray's start counts as a miss.
    if (t <= 0.0) {
      return -1.0;
    }
    final double towardX = fromX + t * dirX - centreX;
    final double towardY = fromY + t * dirY - centreY;
    final double towardZ = fromZ + t * dirZ - centreZ;
    final double acrossU = towardX * face.ux + towardY * face.uy + towardZ * face.uz;
    final double acrossV = towardX * face.vx + towardY * face.vy + towardZ * face.vz;
    // A hit exactly on an edge still counts.
    if (Math.abs(acrossU) > width / 2.0 || Math.abs(acrossV) > height / 2.0) {
      return -1.0;
    }
    // uv needs two slots. v is flipped so 0 is the +v edge: acrossV = +height/2 gives uv[1] = 0.
    uv[0] = acrossU / width + 0.5;
    uv[1] = 0.5 - acrossV / height;
    return t;
  }

  /**
   * The yaw and pitch, in degrees, of a surface facing this way: the pitch
   * from the normal's height, the yaw from the normal on walls and from the
   * face's v axis on floors and roofs.
   */
  static void frame(final WorldAnchor.Face face, final float[] out) {
    // The clamp keeps asin defined when rounding pushes a component just past ±1. A floor face (ny
    // = 1) gives a pitch of -90.
    final double pitch = Math.toDegrees(Math.asin(Math.max(-1, Math.min(1, -face.ny))));
    final double yaw;
    // A normal more level than upright counts as a wall.
    if (Math.abs(face.ny) < 0.5) {
      // A wall: it looks the way the face looks.
      yaw = Math.toDegrees(Math.atan2(face.nx, face.nz));
    } else if (face.ny > 0) {
      // The floor: it looks along -v.
      yaw = Math.toDegrees(Math.atan2(-face.vx, -face.vz));
    } else {
      // The roof: it looks along +v.
      yaw = Math.toDegrees(Math.atan2(face.vx, face.vz));
    }
    out[0] = (float) yaw;
    out[1] = (float) pitch;
  }

  /**
   * Where a pixel of the surface lands in the world, in block coordinates,
   * raised {@code above} further out along the face's normal.
   */
  static void point(final WorldAnchor anchor, final double width, final double height,
                    final int videoWidth, final int videoHeight, final double pixelX,
                    final double pixelY, final double above, final double[] out) {
    final WorldAnchor.Face face = anchor.face;
    // above is added to the lift, so 0 puts the point on the surface itself.
    final double offset = 0.5 + anchor.lift + above;
    // Pixel 64 of 128 lands at the centre (acrossU 0). Math.max guards against a zero video size.
    final double acrossU = pixelX / Math.max(1, videoWidth) * width - width / 2.0;
    // Pixel rows count downward, so row 0 lands on the +v edge.
    final double acrossV = height / 2.0 - pixelY / Math.max(1, videoHeight) * height;
    out[0] = anchor.x + 0.5 + face.nx * offset + face.ux * (anchor.u - 0.5 + acrossU)
             + face.vx * (anchor.v - 0.5 + acrossV);
    out[1] = anchor.y + 0.5 + face.ny * offset + face.uy * (anchor.u - 0.5 + acrossU)
             + face.vy * (anchor.v - 0.5 + acrossV);
    out[2] = anchor.z + 0.5 + face.nz * offset + face.uz * (anchor.u - 0.5 + acrossU)
             + face.vz * (anchor.v - 0.5 + acrossV);
  }

  /** The unit direction a yaw and pitch, in degrees, point. */
  static void look(final float yaw, final float pitch, final double[] out) {
    final double yawRadians = Math.toRadians(yaw);
    final double pitchRadians = Math.toRadians(pitch);
    // Yaw 0, pitch 0 gives (0, 0, 1), and a positive pitch points down. The result has unit length
    // because x² + z² = cos² pitch.
    out[0] = -Math.sin(yawRadians) * Math.cos(pitchRadians);
    out[1] = -Math.sin(pitchRadians);
    out[2] = Math.cos(yawRadians) * Math.cos(pitchRadians);
  }
}
