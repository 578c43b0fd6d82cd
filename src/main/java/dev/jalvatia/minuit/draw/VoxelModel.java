package dev.jalvatia.minuit.draw;

import dev.jalvatia.minuit.Incubating;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * A build in the third dimension: a small grid of coloured blocks that knows its own surface.
 *
 * <p>Solid + colour (0 = empty). Colour is flat per face. Opaque faces merge greedily into quads, so a large part
 * becomes a handful of quads rather than one per face.
 */
@Incubating
public final class VoxelModel {

    /** Largest side; bigger sizes are clamped to it. */
    public static final int MAX_SIDE = 128;

    /**
     * Sides are always 1..MAX_SIDE after clamping, so the cell array is never empty and every
     * plane fits the meshing mask.
     */
    private final int sizeX;
    private final int sizeY;
    private final int sizeZ;
    // Solid, plus which material it is: 0 is empty, otherwise materials.get(value - 1).
    private final int[] cells;
    /**
     * Material ids are 1-based indexes into this list, so 0 stays free to mean empty. Entries are
     * only ever appended.
     */
    private final List<int[]> materials = new ArrayList<>();
    private final Mesh3D mesh = new Mesh3D();
    private boolean dirty = true;
    private int solid;
    private int exposed;

    /**
     * A side of 0, a negative side or one over MAX_SIDE is clamped rather than refused. For
     * example (0, 200, 5) gives 1 x 128 x 5.
     */
    public VoxelModel(int sizeX, int sizeY, int sizeZ) {
        this.sizeX = clampSide(sizeX);
        this.sizeY = clampSide(sizeY);
        this.sizeZ = clampSide(sizeZ);
        this.cells = new int[this.sizeX * this.sizeY * this.sizeZ];
    }

    /**
     * Stacks of rows of characters into a build. The first layer is the bottom, each string is a row along Z,
     * each character a cell along X; a character the legend does not know is air.
     *
     * <pre>{@code
     * VoxelModel anvil = VoxelModel.ofLayers(legend,
     *     new String[]{"GGGGGG", "GGGGGG", " TTTT "},   // y=0, the base
     *     new String[]{" cccc ", " cccc ", " cccc "},   // y=1, the post
     *     new String[]{"bbbbbb", "bbbbbb", "bbbbbb"});  // y=2, the body
     * }</pre>
     *
     * @return the model, each side clamped to {@link #MAX_SIDE}
     */
    public static VoxelModel ofLayers(Map<Character, Integer> legend, String[]... layers) {
        // Start at 1 so that no layers, or only empty rows, still give a 1 x 1 x 1 model. Shorter
        // rows and layers leave the rest as air.
        int depth = 1;
        int width = 1;
        for (String[] layer : layers) {
            depth = Math.max(depth, layer.length);
            for (String row : layer) {
                width = Math.max(width, row.length());
            }
        }
        VoxelModel model = new VoxelModel(width, Math.max(1, layers.length), depth);
        for (int y = 0; y < layers.length; y++) {
            for (int z = 0; z < layers[y].length; z++) {
                String row = layers[y][z];
                for (int x = 0; x < row.length(); x++) {
                    // A legend value of 0 goes through set and clears the cell. Cells past
                    // MAX_SIDE fall outside the clamped model and are dropped by set.
                    Integer color = legend.get(row.charAt(x));
                    if (color != null) {
                        model.set(x, y, z, color);
                    }
                }
            }
        }
        return model;
    }

    private static int clampSide(int v) {
        return Math.max(1, Math.min(MAX_SIDE, v));
    }

    public int sizeX() {
        return sizeX;
    }

    public int sizeY() {
        return sizeY;
    }

    public int sizeZ() {
        return sizeZ;
    }

    private boolean inside(int x, int y, int z) {
        return x >= 0 && y >= 0 && z >= 0 && x < sizeX && y < sizeY && z < sizeZ;
    }

    private int index(int x, int y, int z) {
        // X varies fastest, then Z, then Y, so each Y layer is one contiguous block. For a 4 x 3 x
        // 5 model, (1, 2, 3) is 1 + 4 * (3 + 5 * 2) = 53.
        return x + sizeX * (z + sizeZ * y);
    }

    /** Fills a cell, every face the one colour; colour 0 empties it. Out-of-range cells are ignored. */
    public VoxelModel set(int x, int y, int z, int color) {
        if (color == 0) {
            return clear(x, y, z);
        }
        // Every cell of one colour shares one material id, which is what lets equal neighbours
        // merge.
        return setMaterial(x, y, z, material(color, color, color, color, color, color));
    }

    /** Fills a cell choosing the colour of each of its six faces: east, west, up, down, south, north. */
    public VoxelModel set(int x, int y, int z, int[] eastWestUpDownSouthNorth) {
        // The array must hold at least six entries. A face colour of 0 still leaves the cell
        // solid, so that face hides its neighbour but draws nothing.
        return setMaterial(x, y, z,
                material(eastWestUpDownSouthNorth[0], eastWestUpDownSouthNorth[1], eastWestUpDownSouthNorth[2],
                        eastWestUpDownSouthNorth[3], eastWestUpDownSouthNorth[4], eastWestUpDownSouthNorth[5]));
    }

    private VoxelModel setMaterial(int x, int y, int z, int material) {
        if (inside(x, y, z)) {
            int at = index(x, y, z);
            // Count only the empty to solid change, so repainting a solid cell leaves the count
            // alone.
            if (cells[at] == 0) {
                solid++;
            }
            cells[at] = material;
            dirty = true;
        }
        return this;
    }

    // Deduplicated by value, so a plane painted one colour merges into a single quad however it is built.
    private int material(int e, int w, int u, int d, int s, int n) {
        // A linear search, so this costs one pass over the distinct materials in use.
        for (int i = 0; i < materials.size(); i++) {
            int[] m = materials.get(i);
            if (m[0] == e && m[1] == w && m[2] == u && m[3] == d && m[4] == s && m[5] == n) {
                return i + 1;
            }
        }
        materials.add(new int[] {e, w, u, d, s, n});
        return materials.size();
    }

    /** Empties a cell. */
    public VoxelModel clear(int x, int y, int z) {
        // Clearing an empty or out-of-range cell does not touch the count or the dirty flag.
        if (inside(x, y, z) && cells[index(x, y, z)] != 0) {
            cells[index(x, y, z)] = 0;
            solid--;
            dirty = true;
        }
        return this;
    }

    /** Fills a whole box, inclusive, clipped to the model. */
    public VoxelModel fill(int x0, int y0, int z0, int x1, int y1, int z1, int color) {
        // Corners may come in any order. Each axis runs from the smaller to the larger value,
        // clipped to 0..size-1.
        for (int y = Math.max(0, Math.min(y0, y1)); y <= Math.min(sizeY - 1, Math.max(y0, y1)); y++) {
            for (int z = Math.max(0, Math.min(z0, z1)); z <= Math.min(sizeZ - 1, Math.max(z0, z1)); z++) {
                for (int x = Math.max(0, Math.min(x0, x1)); x <= Math.min(sizeX - 1, Math.max(x0, x1)); x++) {
                    set(x, y, z, color);
                }
            }
        }
        return this;
    }

    public boolean solid(int x, int y, int z) {
        return inside(x, y, z) && cells[index(x, y, z)] != 0;
    }

    /** Colour of one face, in the order east, west, up, down, south, north; 0 for an empty cell. */
    public int color(int x, int y, int z, int face) {
        if (!inside(x, y, z) || cells[index(x, y, z)] == 0) {
            return 0;
        }
        // The face must be 0..5, or the array lookup throws.
        return materials.get(cells[index(x, y, z)] - 1)[face];
    }

    public int solidCount() {
        return solid;
    }

    public boolean isEmpty() {
        return solid == 0;
    }

    /** Faces that meet air and have a colour, counted by the last mesh build. */
    public int exposedFaces() {
        // This builds the mesh if it is stale, so the count always matches the current cells.
        mesh();
        return exposed;
    }

    /** The surface as quad buffers, rebuilt only when a cell changed since the last call. */
    public Mesh3D mesh() {
        if (dirty) {
            // The flag is cleared before building, so any edit made afterwards marks the mesh
            // stale again.
            dirty = false;
            build();
        }
        return mesh;
    }

    private void build() {
        mesh.clear();
        exposed = 0;
        int[] size = {sizeX, sizeY, sizeZ};

        // Greedy meshing sweeps one axis at a time: every unit of air/solid transition along it is a face
        // plane, and runs of equal face colour within the plane collapse into a single quad.
        int longest = Math.max(sizeX, Math.max(sizeY, sizeZ));
        // One buffer sized for the largest face serves every axis. Each plane writes only its own
        // size[u] * size[v] entries, with u as the row stride.
        int[] mask = new int[longest * longest];
        int[] at = new int[3];
        for (int axis = 0; axis < 3; axis++) {
            int u = (axis + 1) % 3;
            int v = (axis + 2) % 3;
            // Faces pointing along +axis and -axis are swept separately.
            for (int sign = 1; sign >= -1; sign -= 2) {
                // +X is east, -X west, +Y up, -Y down, +Z south and -Z north, matching the order
                // used for face colours.
                int face = axis == 0 ? (sign > 0 ? 0 : 1) : (axis == 1 ? (sign > 0 ? 2 : 3) : (sign > 0 ? 4 : 5));
                for (int k = 0; k < size[axis]; k++) {
                    at[axis] = k;
                    for (int j = 0; j < size[v]; j++) {
                        at[v] = j;
                        for (int i = 0; i < size[u]; i++) {
                            at[u] = i;
                            mask[i + j * size[u]] = faceAt(at, axis, sign, face);
                        }
                    }
                    // merge zeroes every mask entry it consumes, so the buffer needs no clearing
                    // between planes.
                    merge(mask, size, axis, u, v, sign, k);
                }
            }
        }
    }

    private int faceAt(int[] at, int axis, int sign, int face) {
        int x = at[0];
        int y = at[1];
        int z = at[2];
        int material = cells[index(x, y, z)];
        if (material == 0) {
            return 0;
        }
        int nx = axis == 0 ? x + sign : x;
        int ny = axis == 1 ? y + sign : y;
        int nz = axis == 2 ? z + sign : z;
        // Neighbours off the grid count as air, so the outer shell always gets faces.
        if (solid(nx, ny, nz)) {
            return 0;
        }
        int color = materials.get(material - 1)[face];
        // Only coloured faces count as exposed. Faces of colour 0 are treated the same as no face
        // at all.
        if (color != 0) {
            exposed++;
        }
        return color;
    }

    private void merge(int[] mask, int[] size, int axis, int u, int v, int sign, int k) {
        int su = size[u];
        int sv = size[v];
        // Centres the model on the origin.
        float[] origin = {-sizeX / 2f, -sizeY / 2f, -sizeZ / 2f};
        // A +axis face sits on the far side of its cell. With sizeX 4 and k 3, an east face lies
        // at 3 + 1 - 2 = 1.
        float plane = k + (sign > 0 ? 1 : 0) + origin[axis];
        float[] a = new float[3];
        float[] b = new float[3];
        float[] c = new float[3];
        float[] d = new float[3];

        for (int j = 0; j < sv; j++) {
            for (int i = 0; i < su; ) {
                int color = mask[i + j * su];
                if (color == 0) {
                    i++;
                    continue;
                }
                int wide = 1;
                // First grow along u while the colour matches. Then add whole rows along v only
                // while every cell across that width matches.
                while (i + wide < su && mask[i + wide + j * su] == color) {
                    wide++;
                }
                int tall = 1;
                boolean same = true;
                while (j + tall < sv && same) {
                    for (int n = 0; n < wide && same; n++) {
                        same = mask[i + n + (j + tall) * su] == color;
                    }
                    if (same) {
                        tall++;
                    }
                }
                for (int r = 0; r < tall; r++) {
                    // Zero the merged area so no later scan of this plane emits those faces again.
                    Arrays.fill(mask, i + (j + r) * su, i + wide + (j + r) * su, 0);
                }

                float u0 = i + origin[u];
                float u1 = i + wide + origin[u];
                float v0 = j + origin[v];
                float v1 = j + tall + origin[v];
                a[axis] = plane;
                a[u] = u0;
                a[v] = v0;
                b[axis] = plane;
                b[u] = u1;
                b[v] = v0;
                c[axis] = plane;
                c[u] = u1;
                c[v] = v1;
                d[axis] = plane;
                d[u] = u0;
                d[v] = v1;
                // The -axis faces list their corners in reverse, so opposite sides of a plane wind
                // opposite ways.
                if (sign > 0) {
                    mesh.quad(a[0], a[1], a[2], b[0], b[1], b[2], c[0], c[1], c[2], d[0], d[1], d[2], color);
                } else {
                    mesh.quad(d[0], d[1], d[2], c[0], c[1], c[2], b[0], b[1], b[2], a[0], a[1], a[2], color);
                }
                i += wide;
            }
        }
    }
}
