package dev.jalvatia.minuit.draw;

import dev.jalvatia.minuit.Incubating;

import java.util.Arrays;

// a model: polygons with flat normals and one color each, plus plain lines and markers.
// everything given to it is transformed into world space by the placement set on it (move/turnX/...).
@Incubating
public final class Mesh3D {

  /**
   * These are indices into the array given to box(..., int[] faces), in the order boxFaces reads
   * them; FACES is the length that array needs.
   */
  public static final int EAST = 0;
  public static final int WEST = 1;
  public static final int UP = 2;
  public static final int DOWN = 3;
  public static final int SOUTH = 4;
  public static final int NORTH = 5;
  public static final int FACES = 6;

  /**
   * This is the base tolerance for how far a quad's fourth corner may sit off the plane of the
   * first three.
   */
  private static final float PLANAR = 0.0001f;

  // a named tone, as a color value: top byte 0 and the low bits the tone's ordinal plus one,
  // so it stands in for a themed color rather than literal rgb.
  public enum Tone { PRIMARY, ACCENT, GOOD, WARN, BAD, RAISED, TEXT, TRACK, GRID }

  /**
   * Plus one so that no tone is 0, which box reads as an open face. PRIMARY is 1 and GRID is 9.
   */
  public static int tone(Tone t) { return t.ordinal() + 1; }

  // is this color a tone rather than literal rgb
  static boolean isTone(int color) {
    // A color with top byte 0 and low bits from 1 to 9 reads as a tone, even when it was meant as
    // rgb.
    return (color >>> 24) == 0 && (color & 0xffffff) <= Tone.values().length && (color & 0xffffff) != 0;
  }

  // a series color from the categorical cycle: which of eight hues a bar, wedge, or line takes, by order
  @Incubating
  public static int series(int order) {
    // Top byte 1 means a series color never passes isTone. floorMod keeps negative orders in
    // range: series(9) is 0x01000101 and series(-1) is 0x01000107.
    return 0x01000100 | Math.floorMod(order, 8);
  }

  // is this a categorical-cycle color rather than literal rgb
  static boolean isSeries(int color) { return (color & 0xffffff00) == 0x01000100; }

  /**
   * Vertices are world-space xyz triples. Every shape appends new ones and none are shared. The
   * array starts with room for 16 vertices and doubles when full.
   */
  float[] vertices = new float[16 * 3];
  int vertexCount;
  /**
   * Each polygon takes four vertex indices, the fourth being -1 for a triangle. colors.length is
   * the polygon capacity.
   */
  int[] corners = new int[8 * 4];
  float[] normals = new float[8 * 3];
  int[] colors = new int[8];
  int polygonCount;
  /**
   * A quad counts as two triangles.
   */
  int triangleCount;
  int[] lineEnds = new int[8 * 2];
  int[] lineColors = new int[8];
  int lineCount;

  // an optional texture: argb pixels, with a (u, v) per vertex once anything textured is drawn
  float[] uvs;
  /**
   * uvs holds two floats per vertex slot, but only vertices made by uvVertex get real values.
   */
  boolean[] textured;
  int[] texture;
  int textureW, textureH;

  // points: world positions with a size and a color, kept apart from the lines
  int[] markerAt = new int[0];
  int[] markerColors = new int[0];
  int[] markerSizes = new int[0];
  int markerCount;

  private long version;
  /**
   * Null means identity. The placement is applied when a vertex is added, so changing it later
   * leaves content already in the mesh where it is.
   */
  private Mat4f transform;
  /**
   * The bounds start inverted so the first vertex sets both ends.
   */
  private float minX = Float.MAX_VALUE;
  private float minY = Float.MAX_VALUE;
  private float minZ = Float.MAX_VALUE;
  private float maxX = -Float.MAX_VALUE;
  private float maxY = -Float.MAX_VALUE;
  private float maxZ = -Float.MAX_VALUE;

  /**
   * Keeps the given matrix object itself, and later move/turn calls go to that same object.
   */
  Mesh3D transform(Mat4f placement) { // internal: callers place meshes with move/turnX/…, not a Mat4f
    transform = placement;
    return this;
  }

  /**
   * Placement calls build on the placement already set and affect only content added afterwards.
   */
  public Mesh3D move(float x, float y, float z) {
    placement().translate(x, y, z);
    return this;
  }

  public Mesh3D turnX(float degrees) {
    placement().rotateX(degrees);
    return this;
  }

  public Mesh3D turnY(float degrees) {
    placement().rotateY(degrees);
    return this;
  }

  public Mesh3D turnZ(float degrees) {
    placement().rotateZ(degrees);
    return this;
  }

  public Mesh3D scale(float by) {
    placement().scale(by);
    return this;
  }

  // undo every move/turnX/... back to the mesh's own coordinates
  public Mesh3D unmoved() {
    // Content already added keeps its placed positions.
    transform = null;
    return this;
  }

  private Mat4f placement() {
    if (transform == null) transform = new Mat4f();
    return transform;
  }

  public Mesh3D clear() {
    // Array capacity, the texture and the placement are kept; only the counts and the bounds
    // reset.
    vertexCount = 0;
    polygonCount = 0;
    triangleCount = 0;
    lineCount = 0;
    markerCount = 0;
    sphereCount = 0;
    minX = minY = minZ = Float.MAX_VALUE;
    maxX = maxY = maxZ = -Float.MAX_VALUE;
    version++;
    return this;
  }

  /**
   * Vertices alone don't count. A degenerate triangle still adds its vertices and moves the
   * bounds, yet leaves the mesh empty.
   */
  public boolean isEmpty() { return polygonCount == 0 && lineCount == 0 && markerCount == 0; }

  public int vertexCount() { return vertexCount; }

  public int polygonCount() { return polygonCount; }

  public int triangleCount() { return triangleCount; }

  public int lineCount() { return lineCount; }

  @Incubating
  public int markerCount() { return markerCount; }

  // bumped whenever the content changes
  public long version() { return version; }

  /**
   * The bounds cover every vertex added since the last clear, including those of lines, markers
   * and dropped degenerate polygons. They read 0 while there are no vertices.
   */
  public float minX() { return vertexCount == 0 ? 0f : minX; }

  public float minY() { return vertexCount == 0 ? 0f : minY; }

  public float minZ() { return vertexCount == 0 ? 0f : minZ; }

  public float maxX() { return vertexCount == 0 ? 0f : maxX; }

  public float maxY() { return vertexCount == 0 ? 0f : maxY; }

  public float maxZ() { return vertexCount == 0 ? 0f : maxZ; }

  public float centerX() { return (minX() + maxX()) / 2f; }

  public float centerY() { return (minY() + maxY()) / 2f; }

  public float centerZ() { return (minZ() + maxZ()) / 2f; }

  // half the bounding box diagonal, for fitting a camera to the model
  public float radius() {
    float dx = maxX() - minX();
    float dy = maxY() - minY();
    float dz = maxZ() - minZ();
    // Example: a box from (0,0,0) to (2,2,2) gives √12 / 2 ≈ 1.73.
    return (float) Math.sqrt(dx * dx + dy * dy + dz * dz) / 2f;
  }

  private int vertex(float x, float y, float z) {
    float wx = x;
    float wy = y;
    float wz = z;
    if (transform != null) {
      wx = transform.applyX(x, y, z);
      wy = transform.applyY(x, y, z);
      wz = transform.applyZ(x, y, z);
    }
    if (vertexCount * 3 == vertices.length) vertices = Arrays.copyOf(vertices, vertices.length * 2);
    int at = vertexCount * 3;
    vertices[at] = wx;
    vertices[at + 1] = wy;
    vertices[at + 2] = wz;
    minX = Math.min(minX, wx);
    minY = Math.min(minY, wy);
    minZ = Math.min(minZ, wz);
    maxX = Math.max(maxX, wx);
    maxY = Math.max(maxY, wy);
    maxZ = Math.max(maxZ, wz);
    return vertexCount++;
  }

  private void polygon(int a, int b, int c, int d, int color) {
    polygon(a, b, c, d, color, false);
  }

  private void polygon(int a, int b, int c, int d, int color, boolean fromTexture) {
    // colors, corners and normals grow together so they stay at 1, 4 and 3 slots per polygon.
    if (polygonCount == colors.length) {
      colors = Arrays.copyOf(colors, polygonCount * 2);
      corners = Arrays.copyOf(corners, polygonCount * 8);
      normals = Arrays.copyOf(normals, polygonCount * 6);
    }
    // textured is created lazily at full capacity and then kept as long as colors. Polygons added
    // before it existed read false.
    if (fromTexture && textured == null) textured = new boolean[colors.length];
    if (textured != null && textured.length < colors.length) {
      textured = Arrays.copyOf(textured, colors.length);
    }
    int at = polygonCount * 4;
    corners[at] = a;
    corners[at + 1] = b;
    corners[at + 2] = c;
    corners[at + 3] = d;
    float ux = vertices[b * 3] - vertices[a * 3];
    float uy = vertices[b * 3 + 1] - vertices[a * 3 + 1];
    float uz = vertices[b * 3 + 2] - vertices[a * 3 + 2];
    float vx = vertices[c * 3] - vertices[a * 3];
    float vy = vertices[c * 3 + 1] - vertices[a * 3 + 1];
    float vz = vertices[c * 3 + 2] - vertices[a * 3 + 2];
    // The normal is (b − a) × (c − a), so corner order decides which way the polygon faces:
    // counterclockwise as seen from the front.
    float nx = uy * vz - uz * vy;
    float ny = uz * vx - ux * vz;
    float nz = ux * vy - uy * vx;
    float length = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
    // A degenerate polygon is not stored and the version is not bumped, but its vertices stay in
    // the mesh.
    if (length < 1e-12f) {
      return; // collinear corners
    }
    normals[polygonCount * 3] = nx / length;
    normals[polygonCount * 3 + 1] = ny / length;
    normals[polygonCount * 3 + 2] = nz / length;
    colors[polygonCount] = color;
    if (textured != null) textured[polygonCount] = fromTexture;
    polygonCount++;
    triangleCount += d < 0 ? 1 : 2;
    version++;
  }

  public Mesh3D triangle(
      float ax, float ay, float az, float bx, float by, float bz, float cx, float cy, float cz, int color) {
    polygon(vertex(ax, ay, az), vertex(bx, by, bz), vertex(cx, cy, cz), -1, color);
    return this;
  }

  // four corners in order around the perimeter; a planar quad is kept as one polygon,
  // a bent one is split into two triangles
  public Mesh3D quad(
      float ax, float ay, float az,
      float bx, float by, float bz,
      float cx, float cy, float cz,
      float dx, float dy, float dz,
      int color) {
    // A planar quad takes its normal from a, b and c. A bent one is split along a–c.
    int a = vertex(ax, ay, az);
    int b = vertex(bx, by, bz);
    int c = vertex(cx, cy, cz);
    int d = vertex(dx, dy, dz);
    if (planar(a, b, c, d)) {
      polygon(a, b, c, d, color);
    } else {
      polygon(a, b, c, -1, color);
      polygon(a, c, d, -1, color);
    }
    return this;
  }

  private boolean planar(int a, int b, int c, int d) {
    float[] v = vertices;
    float ux = v[b * 3] - v[a * 3];
    float uy = v[b * 3 + 1] - v[a * 3 + 1];
    float uz = v[b * 3 + 2] - v[a * 3 + 2];
    float wx = v[c * 3] - v[a * 3];
    float wy = v[c * 3 + 1] - v[a * 3 + 1];
    float wz = v[c * 3 + 2] - v[a * 3 + 2];
    float nx = uy * wz - uz * wy;
    float ny = uz * wx - ux * wz;
    float nz = ux * wy - uy * wx;
    float length = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
    // Collinear a, b, c count as bent, so the quad is split. The (a,b,c) half is then dropped as
    // degenerate, while (a,c,d) can still be kept.
    if (length < 1e-12f) return false;
    float off = nx * (v[d * 3] - v[a * 3]) + ny * (v[d * 3 + 1] - v[a * 3 + 1]) + nz * (v[d * 3 + 2] - v[a * 3 + 2]);
    // |n| is twice the triangle's area, so √|n| grows with edge length and the tolerance grows
    // with it. A unit square has |n| = 1 and allows 0.0002 off the plane. A 10-unit square has |n|
    // = 100 and allows 0.0011.
    return Math.abs(off) / length <= PLANAR * (1f + (float) Math.sqrt(length));
  }

  public Mesh3D line(float ax, float ay, float az, float bx, float by, float bz, int color) {
    int a = vertex(ax, ay, az);
    int b = vertex(bx, by, bz);
    if (lineCount == lineColors.length) {
      lineColors = Arrays.copyOf(lineColors, lineCount * 2);
      lineEnds = Arrays.copyOf(lineEnds, lineCount * 4);
    }
    lineEnds[lineCount * 2] = a;
    lineEnds[lineCount * 2 + 1] = b;
    lineColors[lineCount] = color;
    lineCount++;
    version++;
    return this;
  }

  // the six faces of a box between two opposite corners, one color (0 leaves a face open)
  public Mesh3D box(float x0, float y0, float z0, float x1, float y1, float z1, int color) {
    boxFaces(x0, y0, z0, x1, y1, z1, color, color, color, color, color, color);
    return this;
  }

  // the six faces of a box in this order: East (+x), West (-x), Up (+y), Down (-y), South (+z), North (-z)
  public Mesh3D box(float x0, float y0, float z0, float x1, float y1, float z1, int[] faces) {
    boxFaces(x0, y0, z0, x1, y1, z1,
        faces[0], faces[1], faces[2], faces[3], faces[4], faces[5]);
    return this;
  }

  private void boxFaces(float ax, float ay, float az, float bx, float by, float bz,
      int e, int w, int u, int d, int s, int n) {
    // Either corner order works. Each face lists its corners so that its normal points out of the
    // box. A face with zero extent is dropped as degenerate.
    float x0 = Math.min(ax, bx);
    float y0 = Math.min(ay, by);
    float z0 = Math.min(az, bz);
    float x1 = Math.max(ax, bx);
    float y1 = Math.max(ay, by);
    float z1 = Math.max(az, bz);
    if (e != 0) quad(x1, y0, z1, x1, y0, z0, x1, y1, z0, x1, y1, z1, e);
    if (w != 0) quad(x0, y0, z0, x0, y0, z1, x0, y1, z1, x0, y1, z0, w);
    if (u != 0) quad(x0, y1, z1, x1, y1, z1, x1, y1, z0, x0, y1, z0, u);
    if (d != 0) quad(x0, y0, z0, x1, y0, z0, x1, y0, z1, x0, y0, z1, d);
    if (s != 0) quad(x0, y0, z1, x1, y0, z1, x1, y1, z1, x0, y1, z1, s);
    if (n != 0) quad(x1, y0, z0, x0, y0, z0, x0, y1, z0, x1, y1, z0, n);
  }

  // the twelve edges of a box between two opposite corners
  public Mesh3D boxEdges(float x0, float y0, float z0, float x1, float y1, float z1, int color) {
    line(x0, y0, z0, x1, y0, z0, color);
    line(x0, y1, z0, x1, y1, z0, color);
    line(x0, y0, z1, x1, y0, z1, color);
    line(x0, y1, z1, x1, y1, z1, color);
    line(x0, y0, z0, x0, y1, z0, color);
    line(x1, y0, z0, x1, y1, z0, color);
    line(x0, y0, z1, x0, y1, z1, color);
    line(x1, y0, z1, x1, y1, z1, color);
    line(x0, y0, z0, x0, y0, z1, color);
    line(x1, y0, z0, x1, y0, z1, color);
    line(x0, y1, z0, x0, y1, z1, color);
    line(x1, y1, z0, x1, y1, z1, color);
    return this;
  }

  // a square grid in the plane y, from -extent to +extent on x and z
  public Mesh3D grid(float y, float extent, int cells, int color) {
    return gridAt(0f, y, 0f, extent, cells, color);
  }

  // a square grid centered over (cx,cz) in the plane y, extending extent to each side
  public Mesh3D gridAt(float cx, float y, float cz, float extent, int cells, int color) {
    // There is at least one cell, and n cells draw n + 1 lines each way. Example: extent 2 with 4
    // cells puts lines at -2, -1, 0, 1 and 2.
    int n = Math.max(1, cells);
    for (int i = 0; i <= n; i++) {
      float at = -extent + 2f * extent * i / n;
      line(cx + at, y, cz - extent, cx + at, y, cz + extent, color);
      line(cx - extent, y, cz + at, cx + extent, y, cz + at, color);
    }
    return this;
  }

  // a flat disc centered at (cx,y,cz) in the plane y: one triangle fan
  public Mesh3D disc(float cx, float y, float cz, float radius, int sides, int color) {
    // There are at least three sides, and the fan is wound so the disc faces +y.
    int n = Math.max(3, sides);
    for (int i = 0; i < n; i++) {
      double a0 = 2 * Math.PI * i / n;
      double a1 = 2 * Math.PI * (i + 1) / n;
      triangle(
          cx, y, cz,
          cx + radius * (float) Math.sin(a0), y, cz + radius * (float) Math.cos(a0),
          cx + radius * (float) Math.sin(a1), y, cz + radius * (float) Math.cos(a1),
          color);
    }
    return this;
  }

  // the mesh's image: width x height argb pixels, shown by the textured polygons
  @Incubating
  public Mesh3D texture(int[] argb, int width, int height) {
    if (argb == null || width <= 0 || height <= 0 || argb.length < width * height) {
      throw new IllegalArgumentException("texture needs width x height pixels");
    }
    // Stores the caller's array itself, so later edits to it need textureChanged.
    texture = argb;
    textureW = width;
    textureH = height;
    version++;
    return this;
  }

  // the caller edited the same texture array in place
  @Incubating
  public Mesh3D textureChanged() { version++; return this; }

  @Incubating
  public boolean hasTexture() { return texture != null; }

  private int uvVertex(float x, float y, float z, float u, float v) {
    int index = vertex(x, y, z);
    // uvs follows the vertex capacity, two floats per slot, so every vertex index has a place for
    // its (u, v).
    int need = (vertices.length / 3) * 2;
    if (uvs == null || uvs.length < need) uvs = uvs == null ? new float[need] : Arrays.copyOf(uvs, need);
    uvs[index * 2] = u;
    uvs[index * 2 + 1] = v;
    return index;
  }

  // one textured triangle: each corner is a world point with its (u, v) on the texture
  @Incubating
  public Mesh3D texturedTriangle(float ax, float ay, float az, float au, float av,
      float bx, float by, float bz, float bu, float bv, float cx, float cy, float cz, float cu, float cv) {
    // A textured polygon carries color 0 and the textured flag in place of a color.
    polygon(uvVertex(ax, ay, az, au, av), uvVertex(bx, by, bz, bu, bv),
        uvVertex(cx, cy, cz, cu, cv), -1, 0, true);
    return this;
  }

  // one textured quad, split into two triangles along a-c (corners listed in order around it)
  @Incubating
  public Mesh3D texturedQuad(float ax, float ay, float az, float au, float av,
      float bx, float by, float bz, float bu, float bv,
      float cx, float cy, float cz, float cu, float cv,
      float dx, float dy, float dz, float du, float dv) {
    texturedTriangle(ax, ay, az, au, av, bx, by, bz, bu, bv, cx, cy, cz, cu, cv);
    return texturedTriangle(ax, ay, az, au, av, cx, cy, cz, cu, cv, dx, dy, dz, du, dv);
  }

  // a solid sphere in your paint: color, tone, or categorical series all work like any other shape
  @Incubating
  public Mesh3D sphere(float cx, float cy, float cz, float radius, int color) {
    return sphere(cx, cy, cz, radius, 24, 12, color);
  }

  // the same, with the tessellation stated
  @Incubating
  public Mesh3D sphere(float cx, float cy, float cz, float radius, int slices, int stacks, int color) {
    return sphereFaces(cx, cy, cz, radius, slices, stacks, color, false);
  }

  // a uv sphere textured by equirectangular uv: u from west to east, v from the north pole (0)
  // to the south pole (1)
  @Incubating
  public Mesh3D texturedSphere(float cx, float cy, float cz, float radius) { return texturedSphere(cx, cy, cz, radius, 36, 18); }

  @Incubating
  public Mesh3D texturedSphere(float cx, float cy, float cz, float radius, int slices, int stacks) {
    return sphereFaces(cx, cy, cz, radius, slices, stacks, 0, true);
  }

  // spheres kept as themselves: center, north axis and front axis (9 floats each), plus the range
  // of polygons that tessellate them and whether they're textured (3 ints each), so a ray can hit
  // the true curved surface instead of the facets
  float[] spheres = new float[0];
  int[] sphereRanges = new int[0];
  int sphereCount;

  private void recordSphere(float cx, float cy, float cz,
      float nx, float ny, float nz, float fx, float fy, float fz, int first, int end, boolean tex) {
    if (sphereCount * 9 == spheres.length) {
      // The first growth from empty makes room for one sphere; after that the arrays double.
      spheres = Arrays.copyOf(spheres, Math.max(9, spheres.length * 2));
      sphereRanges = Arrays.copyOf(sphereRanges, Math.max(3, sphereRanges.length * 2));
    }
    float[] s = spheres;
    int at = sphereCount * 9;
    s[at] = cx; s[at + 1] = cy; s[at + 2] = cz;
    s[at + 3] = nx; s[at + 4] = ny; s[at + 5] = nz;
    s[at + 6] = fx; s[at + 7] = fy; s[at + 8] = fz;
    sphereRanges[sphereCount * 3] = first;
    sphereRanges[sphereCount * 3 + 1] = end;
    sphereRanges[sphereCount * 3 + 2] = tex ? 1 : 0;
    sphereCount++;
  }

  private float placedX(float x, float y, float z) { return transform == null ? x : transform.applyX(x, y, z); }

  private float placedY(float x, float y, float z) { return transform == null ? y : transform.applyY(x, y, z); }

  private float placedZ(float x, float y, float z) { return transform == null ? z : transform.applyZ(x, y, z); }

  private Mesh3D sphereFaces(float cx, float cy, float cz, float r, int slices, int stacks, int color, boolean tex) {
    // Polygons from first up to polygonCount are this sphere's facets. intersect skips them and
    // tests the recorded sphere instead.
    int first = polygonCount;
    sphereFacesOnly(cx, cy, cz, r, slices, stacks, color, tex);
    float ox = placedX(cx, cy, cz), oy = placedY(cx, cy, cz), oz = placedZ(cx, cy, cz);
    // The axes are the placed images of center + r·y and center + r·z, minus the placed center.
    // They carry the placement's rotation and scale, and their length is the placed radius.
    recordSphere(ox, oy, oz,
        placedX(cx, cy + r, cz) - ox, placedY(cx, cy + r, cz) - oy, placedZ(cx, cy + r, cz) - oz,
        placedX(cx, cy, cz + r) - ox, placedY(cx, cy, cz + r) - oy, placedZ(cx, cy, cz + r) - oz,
        first, polygonCount, tex);
    return this;
  }

  private void sphereFacesOnly(float cx, float cy, float cz, float r, int slices, int stacks, int color, boolean tex) {
    int n = Math.max(3, slices);
    // There are at least 3 slices and 2 stacks. With 2 stacks only the two caps are drawn.
    int m = Math.max(2, stacks);
    for (int j = 0; j < m; j++) {
      // Latitude runs from +90° at j = 0 downward, so v = j/m is 0 at the north pole.
      double top = Math.PI / 2 - Math.PI * j / m;
      double bottom = Math.PI / 2 - Math.PI * (j + 1) / m;
      float v0 = (float) j / m, v1 = (float) (j + 1) / m;
      float topY = cy + r * (float) Math.sin(top);
      float bottomY = cy + r * (float) Math.sin(bottom);
      for (int i = 0; i < n; i++) {
        // Longitude starts at −180°. x follows sin and z follows cos, so u = 0.5 faces +z and u =
        // 0.75 faces +x.
        double west = -Math.PI + 2 * Math.PI * i / n;
        double east = -Math.PI + 2 * Math.PI * (i + 1) / n;
        float u0 = (float) i / n, u1 = (float) (i + 1) / n;
        float blX = cx + r * (float) (Math.cos(bottom) * Math.sin(west));
        float blZ = cz + r * (float) (Math.cos(bottom) * Math.cos(west));
        float brX = cx + r * (float) (Math.cos(bottom) * Math.sin(east));
        float brZ = cz + r * (float) (Math.cos(bottom) * Math.cos(east));
        float trX = cx + r * (float) (Math.cos(top) * Math.sin(east));
        float trZ = cz + r * (float) (Math.cos(top) * Math.cos(east));
        float tlX = cx + r * (float) (Math.cos(top) * Math.sin(west));
        float tlZ = cz + r * (float) (Math.cos(top) * Math.cos(west));
        // A pole vertex takes the middle u of its slice. Corner orders keep every normal pointing
        // outward.
        float mid = (u0 + u1) / 2;
        if (j == 0) { // the north cap: one triangle per slice up to the pole
          if (tex) texturedTriangle(blX, bottomY, blZ, u0, v1, brX, bottomY, brZ, u1, v1, cx, cy + r, cz, mid, 0);
          else triangle(blX, bottomY, blZ, brX, bottomY, brZ, cx, cy + r, cz, color);
        } else if (j == m - 1) { // the south cap: one triangle per slice down to the pole
          if (tex) texturedTriangle(cx, cy - r, cz, mid, 1, trX, topY, trZ, u1, v0, tlX, topY, tlZ, u0, v0);
          else triangle(cx, cy - r, cz, trX, topY, trZ, tlX, topY, tlZ, color);
        } else {
          if (tex) texturedQuad(blX, bottomY, blZ, u0, v1, brX, bottomY, brZ, u1, v1,
            trX, topY, trZ, u1, v0, tlX, topY, tlZ, u0, v0);
          else quad(blX, bottomY, blZ, brX, bottomY, brZ, trX, topY, trZ, tlX, topY, tlZ, color);
        }
      }
    }
  }

  // a chain of segments through the points (x,y,z triples), one color
  @Incubating
  public Mesh3D polyline(float[] xyz, boolean closed, int color) {
    // Values past the last full triple are ignored. Fewer than two points draw nothing, and
    // closing needs at least three.
    int points = xyz.length / 3;
    for (int i = 0; i + 1 < points; i++) {
      line(xyz[i * 3], xyz[i * 3 + 1], xyz[i * 3 + 2],
        xyz[i * 3 + 3], xyz[i * 3 + 4], xyz[i * 3 + 5], color);
    }
    if (closed && points > 2) {
      int last = (points - 1) * 3;
      line(xyz[last], xyz[last + 1], xyz[last + 2], xyz[0], xyz[1], xyz[2], color);
    }
    return this;
  }

  @Incubating
  public Mesh3D circle(float cx, float cy, float cz, float radius, float nx, float ny, float nz, int segments, int color) {
    float length = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
    // A zero normal falls back to +y.
    if (length < 1e-12f) {
      nx = 0f; ny = 1f; nz = 0f;
    } else {
      nx /= length; ny /= length; nz /= length;
    }
    // The reference axis is x, or y when the normal is within about 25° of x. It is never parallel
    // to the normal, so ul is never 0.
    float ax = Math.abs(nx) < 0.9f ? 1f : 0f;
    float ay = Math.abs(nx) < 0.9f ? 0f : 1f;
    // u = normalize(ref × n)
    float ux = ay * nz;
    float uy = -ax * nz;
    float uz = ax * ny - ay * nx;
    float ul = (float) Math.sqrt(ux * ux + uy * uy + uz * uz);
    ux /= ul; uy /= ul; uz /= ul;
    // v = n × u
    float vx = ny * uz - nz * uy;
    float vy = nz * ux - nx * uz;
    float vz = nx * uy - ny * ux;
    int n = Math.max(3, segments);
    float px = cx + radius * ux;
    float py = cy + radius * uy;
    float pz = cz + radius * uz;
    // i runs up to n so the last segment ends back at the start and the ring closes.
    for (int i = 1; i <= n; i++) {
      double a = 2 * Math.PI * i / n;
      float c = (float) Math.cos(a);
      float s = (float) Math.sin(a);
      float qx = cx + radius * (c * ux + s * vx);
      float qy = cy + radius * (c * uy + s * vy);
      float qz = cz + radius * (c * uz + s * vz);
      line(px, py, pz, qx, qy, qz, color);
      px = qx; py = qy; pz = qz;
    }
    return this;
  }

  // latitude and longitude lines over a sphere, poles on y
  @Incubating
  public Mesh3D graticule(float cx, float cy, float cz, float radius, float stepDegrees, int color) {
    float r = radius * 1.006f; // a hair above the surface so the lines never lose the depth test
    // Example: a step of 30 gives rings at −60, −30, 0, 30 and 60, and twelve meridians from −180
    // to 150.
    float step = Math.max(1f, stepDegrees);
    int segments = 48;
    for (float lat = -90f + step; lat < 90f - 0.001f; lat += step) { // the poles are single points, not rings
      double a = Math.toRadians(lat);
      circle(cx, cy + r * (float) Math.sin(a), cz, r * (float) Math.cos(a), 0, 1, 0, segments, color);
    }
    for (float lon = -180f; lon < 180f - 0.001f; lon += step) {
      double l = Math.toRadians(lon);
      float sl = (float) Math.sin(l);
      float cl = (float) Math.cos(l);
      float px = cx, py = cy + r, pz = cz;
      // Each meridian runs pole to pole in 24 segments, using the same longitude convention as
      // sphereFacesOnly.
      for (int i = 1; i <= segments / 2; i++) {
        double a = Math.PI / 2 - Math.PI * i / (double) (segments / 2);
        float ca = (float) Math.cos(a);
        float qx = cx + r * ca * sl;
        float qy = cy + r * (float) Math.sin(a);
        float qz = cz + r * ca * cl;
        line(px, py, pz, qx, qy, qz, color);
        px = qx; py = qy; pz = qz;
      }
    }
    return this;
  }

  // one point with a size (at least 1) and a color
  @Incubating
  public Mesh3D marker(float x, float y, float z, int size, int color) {
    int at = vertex(x, y, z);
    if (markerCount == markerAt.length) {
      int grown = Math.max(4, markerCount * 2);
      markerAt = Arrays.copyOf(markerAt, grown);
      markerColors = Arrays.copyOf(markerColors, grown);
      markerSizes = Arrays.copyOf(markerSizes, grown);
    }
    markerAt[markerCount] = at;
    markerColors[markerCount] = color;
    markerSizes[markerCount] = Math.max(1, size);
    markerCount++;
    version++;
    return this;
  }

  // the same point given by latitude and longitude on a sphere of this center and radius
  @Incubating
  public Mesh3D marker(float cx, float cy, float cz, float radius, float latitude, float longitude,
        int size, int color) {
    // Latitude 0, longitude 0 lies on +z, and longitude 90 on +x, matching the sphere's u. Unlike
    // graticule, the point is not lifted above the surface.
    double a = Math.toRadians(latitude);
    double l = Math.toRadians(longitude);
    return marker(cx + radius * (float) (Math.cos(a) * Math.sin(l)), cy + radius * (float) Math.sin(a),
        cz + radius * (float) (Math.cos(a) * Math.cos(l)), size, color);
  }

  private final double[] rayScratch = new double[2];

  // nearest hit of a world-space ray (origin + unit direction) against the mesh —
  // for picking what the pointer points at. fills hit = {t, polygon index, texture u, texture v
  // (NaN when untextured), surface u, surface v}, returns false on a miss.
  public boolean intersect(double ox, double oy, double oz, double dx, double dy, double dz, double[] hit) {
    // Spheres are tested first, and a polygon replaces a hit only when it is strictly nearer. The
    // direction must be unit length, because sphereHit solves t² + 2bt + c = 0 with no |d|² term.
    double best = Double.MAX_VALUE;
    for (int s = 0; s < sphereCount; s++) { // recorded spheres are hit on their true surface
      double t = sphereHit(s, ox, oy, oz, dx, dy, dz);
      if (t > 0 && t < best) {
        best = t;
        hit[0] = t;
        // A sphere hit reports the first polygon of its tessellation as the polygon index.
        hit[1] = sphereRanges[s * 3];
        sphereMap(s, ox + dx * t, oy + dy * t, oz + dz * t, hit);
      }
    }
    // range is a cursor over the sphere ranges, which are appended in rising polygon order without
    // overlap. The inner loop moves it past ranges ending at or before i, so a polygon is skipped
    // only while it lies inside the current range.
    int range = 0;
    for (int i = 0; i < polygonCount; i++) {
      while (range < sphereCount && sphereRanges[range * 3 + 1] <= i) range++;
      if (range < sphereCount && sphereRanges[range * 3] <= i) continue; // a sphere's own facets are skipped
      int at = i * 4;
      int count = corners[at + 3] < 0 ? 3 : 4;
      // A quad is tested as the fan (a,b,c), (a,c,d). w1 weighs b, w2 weighs c, and a gets the
      // rest.
      for (int k = 2; k < count; k++) {
        int a = corners[at];
        int b = corners[at + k - 1];
        int c = corners[at + k];
        double t = triangleHit(a, b, c, ox, oy, oz, dx, dy, dz);
        if (t > 0 && t < best) {
          best = t;
          hit[0] = t;
          hit[1] = i;
          boolean tex = textured != null && textured[i] && uvs != null;
          // The weights in rayScratch belong to this triangle, because triangleHit writes them on
          // every hit inside the triangle and this branch runs only on such a hit.
          double w1 = rayScratch[0], w2 = rayScratch[1];
          hit[2] = tex ? (1 - w1 - w2) * uvs[a * 2] + w1 * uvs[b * 2] + w2 * uvs[c * 2] : Double.NaN;
          hit[3] = tex ? (1 - w1 - w2) * uvs[a * 2 + 1] + w1 * uvs[b * 2 + 1] + w2 * uvs[c * 2 + 1] : Double.NaN;
          // For polygons the surface (u, v) is the texture (u, v), so an untextured polygon gives
          // NaN in all four slots.
          hit[4] = hit[2];
          hit[5] = hit[3];
        }
      }
    }
    return best != Double.MAX_VALUE;
  }

  private double sphereHit(int s, double ox, double oy, double oz, double dx, double dy, double dz) {
    float[] p = spheres;
    int at = s * 9;
    // The north axis was stored as placed(center + r·y) minus the placed center, so its squared
    // length is the placed radius squared.
    double r2 = (double) p[at + 3] * p[at + 3] + (double) p[at + 4] * p[at + 4] + (double) p[at + 5] * p[at + 5];
    double qx = ox - p[at], qy = oy - p[at + 1], qz = oz - p[at + 2];
    double b = qx * dx + qy * dy + qz * dz;
    double c = qx * qx + qy * qy + qz * qz - r2;
    double disc = b * b - c;
    if (disc < 0) return -1;
    double root = Math.sqrt(disc);
    // The nearer root is taken first. If it lies behind the origin, the origin is inside the
    // sphere and the far root is the exit point. When both roots are negative the result is
    // negative and the caller drops it.
    double t = -b - root;
    return t > 0 ? t : -b + root;
  }

  // the sphere's frame: north, front, and east axes; uv from latitude and longitude
  private void sphereMap(int s, double x, double y, double z, double[] hit) {
    float[] p = spheres;
    int at = s * 9;
    double nx = p[at + 3], ny = p[at + 4], nz = p[at + 5];
    double fx = p[at + 6], fy = p[at + 7], fz = p[at + 8];
    // east = north × front. Both axes have length r, so east has length r², and its dot product
    // carries an extra factor r. Dividing by radius puts all three projections on the same r²
    // scale. Example: an unplaced unit sphere hit at (1,0,0) gives latitude 0 and longitude π/2,
    // so u = 0.75 and v = 0.5.
    double ex = ny * fz - nz * fy, ey = nz * fx - nx * fz, ez = nx * fy - ny * fx;
    double qx = x - p[at], qy = y - p[at + 1], qz = z - p[at + 2];
    double north = qx * nx + qy * ny + qz * nz;
    double front = qx * fx + qy * fy + qz * fz;
    double east = qx * ex + qy * ey + qz * ez;
    double radius = Math.sqrt(nx * nx + ny * ny + nz * nz);
    double latitude = Math.atan2(north, Math.hypot(front, east / radius));
    double longitude = Math.atan2(east / radius, front);
    hit[4] = (longitude + Math.PI) / (2 * Math.PI);
    hit[5] = (Math.PI / 2 - latitude) / Math.PI;
    boolean tex = sphereRanges[s * 3 + 2] != 0;
    hit[2] = tex ? hit[4] : Double.NaN;
    hit[3] = tex ? hit[5] : Double.NaN;
  }

  // Möller–Trumbore: the distance to the triangle, or -1 on a miss; the barycentric weights
  // land in rayScratch so a textured hit can interpolate (u,v) from its corners
  private double triangleHit(int a, int b, int c, double ox, double oy, double oz, double dx, double dy, double dz) {
    float[] v = vertices;
    double ax = v[a * 3], ay = v[a * 3 + 1], az = v[a * 3 + 2];
    double e1x = v[b * 3] - ax, e1y = v[b * 3 + 1] - ay, e1z = v[b * 3 + 2] - az;
    double e2x = v[c * 3] - ax, e2y = v[c * 3 + 1] - ay, e2z = v[c * 3 + 2] - az;
    double px = dy * e2z - dz * e2y, py = dz * e2x - dx * e2z, pz = dx * e2y - dy * e2x;
    double det = e1x * px + e1y * py + e1z * pz;
    if (Math.abs(det) < 1e-12) return -1; // parallel to the triangle
    double inv = 1 / det;
    double tx = ox - ax, ty = oy - ay, tz = oz - az;
    double w1 = (tx * px + ty * py + tz * pz) * inv;
    double margin = 1e-6; // a little slack so a ray along a shared edge doesn't slip through
    if (w1 < -margin || w1 > 1 + margin) return -1;
    double qx = ty * e1z - tz * e1y, qy = tz * e1x - tx * e1z, qz = tx * e1y - ty * e1x;
    double w2 = (dx * qx + dy * qy + dz * qz) * inv;
    if (w2 < -margin || w1 + w2 > 1 + margin) return -1;
    rayScratch[0] = w1;
    rayScratch[1] = w2;
    // t can be zero or negative when the triangle is behind the origin; intersect keeps only t >
    // 0.
    return (e2x * qx + e2y * qy + e2z * qz) * inv;
  }

  // copy another mesh's spheres, polygons, markers, and lines into this one, placed by this
  // mesh's placement
  public Mesh3D add(Mesh3D other) {
    // A mesh keeps one texture. If this mesh already has one, the other's is not taken, and the
    // copied (u, v) then refer to this mesh's texture.
    if (texture == null && other.texture != null) { // adopt the other's texture if this mesh has none
      texture = other.texture;
      textureW = other.textureW;
      textureH = other.textureH;
    }
    // Sphere ranges are shifted by the polygon count taken before the copy. That holds only while
    // each of the other's polygons is appended once, in order.
    int offset = polygonCount;
    for (int s = 0; s < other.sphereCount; s++) { // re-place each recorded sphere and shift its polygon range
      float[] p = other.spheres;
      int at = s * 9;
      float ox = placedX(p[at], p[at + 1], p[at + 2]), oy = placedY(p[at], p[at + 1], p[at + 2]);
      float oz = placedZ(p[at], p[at + 1], p[at + 2]);
      // The axis ends are rebuilt as points, placed, and then turned back into axes from the
      // placed center.
      float nx = p[at] + p[at + 3], ny = p[at + 1] + p[at + 4], nz = p[at + 2] + p[at + 5];
      float fx = p[at] + p[at + 6], fy = p[at + 1] + p[at + 7], fz = p[at + 2] + p[at + 8];
      recordSphere(ox, oy, oz,
          placedX(nx, ny, nz) - ox, placedY(nx, ny, nz) - oy, placedZ(nx, ny, nz) - oz,
          placedX(fx, fy, fz) - ox, placedY(fx, fy, fz) - oy, placedZ(fx, fy, fz) - oz,
          offset + other.sphereRanges[s * 3], offset + other.sphereRanges[s * 3 + 1],
          other.sphereRanges[s * 3 + 2] != 0);
    }
    // The other's vertices are already placed by its own placement, and this mesh's placement
    // applies on top. Every copied vertex is new.
    for (int i = 0; i < other.polygonCount; i++) {
      int at = i * 4;
      int[] c = other.corners;
      float[] v = other.vertices;
      // Textured polygons are always triangles, so three corners are enough.
      if (other.textured != null && other.textured[i]) {
        float[] uv = other.uvs;
        int a = uvVertex(v[c[at] * 3], v[c[at] * 3 + 1], v[c[at] * 3 + 2], uv[c[at] * 2], uv[c[at] * 2 + 1]);
        int b = uvVertex(v[c[at + 1] * 3], v[c[at + 1] * 3 + 1], v[c[at + 1] * 3 + 2],
            uv[c[at + 1] * 2], uv[c[at + 1] * 2 + 1]);
        int t = uvVertex(v[c[at + 2] * 3], v[c[at + 2] * 3 + 1], v[c[at + 2] * 3 + 2],
            uv[c[at + 2] * 2], uv[c[at + 2] * 2 + 1]);
        polygon(a, b, t, -1, 0, true);
      } else {
        int a = vertex(v[c[at] * 3], v[c[at] * 3 + 1], v[c[at] * 3 + 2]);
        int b = vertex(v[c[at + 1] * 3], v[c[at + 1] * 3 + 1], v[c[at + 1] * 3 + 2]);
        int t = vertex(v[c[at + 2] * 3], v[c[at + 2] * 3 + 1], v[c[at + 2] * 3 + 2]);
        int d = c[at + 3] < 0 ? -1 : vertex(v[c[at + 3] * 3], v[c[at + 3] * 3 + 1], v[c[at + 3] * 3 + 2]);
        polygon(a, b, t, d, other.colors[i]);
      }
    }
    for (int i = 0; i < other.markerCount; i++) {
      float[] v = other.vertices;
      int p = other.markerAt[i] * 3;
      marker(v[p], v[p + 1], v[p + 2], other.markerSizes[i], other.markerColors[i]);
    }
    for (int i = 0; i < other.lineCount; i++) {
      float[] v = other.vertices;
      int a = other.lineEnds[i * 2] * 3;
      int b = other.lineEnds[i * 2 + 1] * 3;
      line(v[a], v[a + 1], v[a + 2], v[b], v[b + 1], v[b + 2], other.lineColors[i]);
    }
    return this;
  }

}
