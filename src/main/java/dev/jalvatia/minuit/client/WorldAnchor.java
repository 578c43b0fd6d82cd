package dev.jalvatia.minuit.client;

import dev.jalvatia.minuit.Incubating;
import dev.jalvatia.minuit.internal.port.Speaker;
import dev.jalvatia.minuit.internal.port.WorldView;

/**
 * Where a world window lives: a face on a block, a free world point, or tracked on a speaker entity.
 * {@link #at} slides a face anchor across the face (0..1 per axis, 0.5 is the centre) and {@link #lift}
 * sets how far it sits out from the face along its normal.
 */
@Incubating
public final class WorldAnchor {

  /** A block face, axis-aligned. */
  @Incubating
  public enum Face {
    /**
     * Each row holds the normal, then the u and v axes, all unit vectors. u and v lie on the face
     * plane.
     */
    DOWN(0, -1, 0,  1, 0, 0,   0, 0, 1),
    UP  (0,  1, 0,  1, 0, 0,   0, 0,-1),
    NORTH(0, 0,-1, -1, 0, 0,   0, 1, 0),
    SOUTH(0, 0, 1,  1, 0, 0,   0, 1, 0),
    WEST (-1,0, 0,  0, 0, 1,   0, 1, 0),
    EAST ( 1,0, 0,  0, 0,-1,   0, 1, 0);

    /** normal + u/v basis across the face: the seen-side test uses the normal, the slide uses u/v. */
    final int nx, ny, nz, ux, uy, uz, vx, vy, vz;
    Face(int nx, int ny, int nz, int ux, int uy, int uz, int vx, int vy, int vz) {
      this.nx = nx; this.ny = ny; this.nz = nz;
      this.ux = ux; this.uy = uy; this.uz = uz;
      this.vx = vx; this.vy = vy; this.vz = vz;
    }
  }

  enum Kind { FACE, POINT, ENTITY }

  final Kind kind;
  final double x, y, z;      // face: block coords, point: world coords, entity: y is the height over its head
  final Face face;           // face anchors only
  final double u, v;         // position across the face plane, 0..1 per axis
  final double lift;         // offset out from the face along its normal
  final int entityId;        // entity anchors only

  private WorldAnchor(Kind kind, double x, double y, double z, Face face, double u, double v,
                      double lift, int entityId) {
    this.kind = kind; this.x = x; this.y = y; this.z = z; this.face = face;
    this.u = u; this.v = v; this.lift = lift; this.entityId = entityId;
  }

  /** Anchor on a block face; it is not seen from behind that face. */
  @Incubating
  public static WorldAnchor face(int bx, int by, int bz, Face face) {
    // Defaults: centred at (0.5, 0.5), 0.05 blocks out from the face.
    return new WorldAnchor(Kind.FACE, bx, by, bz, face, 0.5, 0.5, 0.05, 0);
  }

  /** Slide the anchor across the face plane, 0..1 per local axis. */
  @Incubating
  public WorldAnchor at(double u, double v) {
    requireFace();
    // Copies keep every field but the one set; entityId stays 0 for faces.
    return new WorldAnchor(kind, x, y, z, face, u, v, lift, 0);
  }

  /** Set the anchor's distance out from the face (blocks). */
  @Incubating
  public WorldAnchor lift(double blocks) {
    requireFace();
    return new WorldAnchor(kind, x, y, z, face, u, v, blocks, 0);
  }

  /** Anchor at a free world point; always seen (there is no plane to hide behind). */
  @Incubating
  public static WorldAnchor point(double wx, double wy, double wz) {
    return new WorldAnchor(Kind.POINT, wx, wy, wz, null, 0, 0, 0, 0);
  }

  /** Anchor tracked on a speaker entity, {@code over} blocks above its head. */
  @Incubating
  public static WorldAnchor entity(int networkId, double over) {
    // over is stored in y; x and z are unused for entity anchors.
    return new WorldAnchor(Kind.ENTITY, 0, over, 0, null, 0, 0, 0, networkId);
  }

  /** The anchored face, or null for point and entity anchors. */
  @Incubating
  public Face face() { return face; }

  private void requireFace() {
    // Throws for point and entity anchors.
    if (kind != Kind.FACE) throw new IllegalStateException("at and lift apply to face anchors only");
  }

  /** World position into the caller's array; false when the tracked entity is missing or dead. */
  boolean resolve(WorldView view, float partial, double[] out) {
    switch (kind) {
      case FACE -> {
        Face f = face;
        // 0.5 reaches from the block centre to the face, plus lift. For the UP face of block
        // (0,64,0) with defaults, y is 64.5 + 0.55 = 65.05 and x and z are 0.5.
        double reach = 0.5 + lift;
        out[0] = x + 0.5 + f.nx * reach + f.ux * (u - 0.5) + f.vx * (v - 0.5);
        out[1] = y + 0.5 + f.ny * reach + f.uy * (u - 0.5) + f.vy * (v - 0.5);
        out[2] = z + 0.5 + f.nz * reach + f.uz * (u - 0.5) + f.vz * (v - 0.5);
        return true;
      }
      case POINT -> { out[0] = x; out[1] = y; out[2] = z; return true; }
      default -> {
        Speaker s = view.speaker(entityId, partial);
        if (s == null || !s.alive()) return false;
        // The anchor sits at the feet height plus bbHeight plus over.
        out[0] = s.x(); out[1] = s.y() + s.bbHeight() + y; out[2] = s.z();
        return true;
      }
    }
  }

  /** False when a face anchor's face points away from {@code (ex, ey, ez)}; other anchors are always seen. */
  boolean seenFrom(double ex, double ey, double ez) {
    if (kind != Kind.FACE) return true;
    Face f = face;
    // The face centre is the block centre moved half a block along the normal.
    double px = x + 0.5 + f.nx * 0.5, py = y + 0.5 + f.ny * 0.5, pz = z + 0.5 + f.nz * 0.5;
    // The eye must be strictly on the normal side, so an eye exactly on the face plane does not
    // see it.
    return (ex - px) * f.nx + (ey - py) * f.ny + (ez - pz) * f.nz > 0;
  }
}
