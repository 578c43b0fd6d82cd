/*
 * Builds and caches 3D meshes for a player, a pig or a full-cube block from the opaque texels of
 * their textures, then renders one isometrically into a canvas rectangle. `draw` resolves the
 * type, fetches or builds the mesh, sizes it from its bounds and the pitch, configures a
 * per-thread camera and renderer, and emits the image at the rectangle's corner. `Builder` turns
 * every texel whose alpha reaches the cutout into one quad, laying boxes out in the 64px skin UV
 * layout under a pivot and an x rotation set by `part`. Built meshes go into a shared concurrent
 * map keyed by texture path, or by "block:" plus the id.
 */
package dev.jalvatia.minuit.draw;

import dev.jalvatia.minuit.internal.ImageSource.Pixels;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/// Draws a player, a pig or a full-cube block as a small 3D model built from the
/// opaque texels of its texture, rendered with [Renderer3D] into the canvas.
public final class EntitySketch {
    private static final String STEVE = "minecraft:textures/entity/player/wide/steve.png";
    private static final String PIG = "minecraft:textures/entity/pig/pig_temperate.png";
    /**
     * Texels with alpha below this are skipped; those at or above it are drawn fully opaque.
     */
    private static final int CUTOUT = 26;
    /**
     * The model fills at most 85% of the rectangle along its tighter axis.
     */
    private static final float FILL = .85f;

    /**
     * Only built meshes are stored; a lookup that yields null is retried on the next call.
     */
    private static final Map<String, Mesh3D> MESHES = new ConcurrentHashMap<>();
    /**
     * The renderer and camera are reconfigured on every draw, so each thread keeps its own.
     */
    private static final ThreadLocal<Renderer3D> RENDERER = ThreadLocal.withInitial(Renderer3D::new);
    private static final ThreadLocal<Camera3D> CAMERA = ThreadLocal.withInitial(Camera3D::new);

    private EntitySketch() {
    }

    static boolean draw(Draw d, EntityView view, int x0, int y0, int x1, int y1, float yaw, float pitch) {
        // Strips the 10-character "minecraft:" prefix, so "minecraft:pig" becomes "pig"; other
        // namespaces are kept whole.
        var t = view.type().startsWith("minecraft:") ? view.type().substring(10) : view.type();
        // The block flag wins over the player flag, players always get the wide skin, and any
        // other type yields null, so draw returns false.
        var mesh = view.isBlock() ? block(d, t)
                : view.isPlayer() || t.equals("player") ? mesh(d, STEVE, true)
                : t.equals("pig") ? mesh(d, PIG, false) : null;
        var w = x1 - x0;
        var h = y1 - y0;
        // Without a mesh, or in a rectangle under 4px either way, nothing is drawn and the caller
        // gets false.
        if (mesh == null || w < 4 || h < 4) {
            return false;
        }

        // `across` is the horizontal diagonal of the bounds, the widest the footprint can appear
        // at any yaw. A 16-wide cube gives rx = rz = 8 and across ≈ 22.6.
        var rx = (mesh.maxX() - mesh.minX()) / 2;
        var rz = (mesh.maxZ() - mesh.minZ()) / 2;
        var across = 2 * (float) Math.sqrt(rx * rx + rz * rz);
        var tilt = Math.toRadians(Math.abs(pitch));
        // Screen height at this pitch: the vertical extent shrinks by cos and the footprint adds
        // sin. For that cube at pitch 30: 16·0.866 + 22.6·0.5 ≈ 25.2.
        var tall = (float) ((mesh.maxY() - mesh.minY()) * Math.cos(tilt) + across * Math.sin(tilt));
        // Pixels per model unit, the tighter of the two fits; max(1, …) avoids dividing by zero on
        // a flat mesh. In a 64×64 rectangle: min(54.4/25.2, 54.4/22.6) ≈ 2.16.
        var scale = Math.min(h * FILL / Math.max(1, tall), w * FILL / Math.max(1, across));
        var camera = CAMERA.get();
        camera.projection(Camera3D.Projection.ISOMETRIC)
                .fov(20)
                .limits(.001f, 1_000_000)
                .target(mesh.centerX(), mesh.centerY(), mesh.centerZ());
        camera.orbit(180 + yaw, pitch);
        // Half the 20° field is 10°, so at this distance the half-view spans min(w, h) / (2·scale)
        // model units, mapping one unit to `scale` pixels.
        camera.distance(Math.min(w, h) / 2f / (scale * (float) Math.tan(Math.toRadians(10))));

        var r = RENDERER.get();
        r.smooth(1, 4).lineWidth(1);
        // The renderer draws into its own w×h buffer; begin, draw and end must run in this order
        // before emit copies it to (x0, y0).
        r.begin(camera, null, w, h);
        r.draw(mesh);
        r.end();
        r.emit(d, x0, y0, 1);
        return true;
    }

    private static Mesh3D mesh(Draw d, String texture, boolean player) {
        var made = MESHES.get(texture);
        if (made != null) {
            return made;
        }
        var skin = d.texels(texture);
        // The box UVs address up to 64 texels each way, so smaller skins are refused, and not
        // cached.
        if (skin == null || skin.w() < 64 || skin.h() < 64) {
            return null;
        }

        var mesh = new Mesh3D();
        var b = new Builder(mesh, skin);
        if (player) {
            player(b, false);
        } else {
            pig(b);
        }
        MESHES.put(texture, mesh);
        return mesh;
    }

    /// A full-cube block model from the block's textures, or null when the id names
    /// a non-cube shape or its textures are missing.
    private static Mesh3D block(Draw d, String id) {
        // The prefix keeps block keys apart from the texture-path keys used for entities.
        var key = "block:" + id;
        var made = MESHES.get(key);
        if (made != null) {
            return made;
        }

        // Suffix match: "oak_slab" ends in "_slab" and gets no mesh. Such ids are never cached, so
        // this runs on every call for them.
        for (var part : NOT_CUBE) {
            if (id.endsWith(part)) {
                return null;
            }
        }

        // Fallbacks: the side uses id_side, else id. The top uses id_top, then id_end, then id.
        // The bottom uses id_bottom, else the top. grass_block's bottom is the dirt texture.
        var plain = blockTexture(d, id);
        var side = or(blockTexture(d, id + "_side"), plain);
        var top = or(or(blockTexture(d, id + "_top"), blockTexture(d, id + "_end")), plain);
        var bottom = id.equals("grass_block") ? blockTexture(d, "dirt") : or(blockTexture(d, id + "_bottom"), top);
        // If any face lacks a texture, there is no mesh and nothing is cached.
        if (side == null || top == null || bottom == null) {
            return null;
        }

        // grass_block tints only its top; the listed leaves tint all three textures.
        if (id.equals("grass_block")) {
            top = tint(top, GRASS);
        } else if (id.equals("oak_leaves") || id.equals("jungle_leaves") || id.equals("acacia_leaves")
                || id.equals("dark_oak_leaves") || id.equals("mangrove_leaves")) {
            top = tint(top, FOLIAGE);
            side = tint(side, FOLIAGE);
            bottom = tint(bottom, FOLIAGE);
        }
        var mesh = new Mesh3D();
        // `part(0, 0, 0, 0)` sets a zero pivot and no rotation, and `cube` swaps the builder's
        // texture per face.
        new Builder(mesh, side).part(0, 0, 0, 0).cube(top, bottom, side);
        MESHES.put(key, mesh);
        return mesh;
    }

    /// Block id endings whose model is not a full cube.
    private static final String[] NOT_CUBE = {"_slab", "_stairs", "door", "_fence", "_fence_gate", "_wall", "_pane",
            "torch", "_button", "_pressure_plate", "_sign", "_carpet", "_bed", "_sapling", "rail", "chest", "_banner",
            "_head", "_skull", "lantern", "candle", "ladder", "vine", "lever", "_bars", "chain", "flower_pot", "cake",
            "lily_pad", "_coral", "_fan", "kelp", "grass", "fern", "bush", "_mushroom", "dandelion", "poppy", "_orchid",
            "allium", "azure_bluet", "_tulip", "_daisy", "cornflower", "lily_of_the_valley", "wither_rose",
            "sugar_cane", "cactus", "bamboo", "anvil", "hopper", "cauldron", "brewing_stand", "enchanting_table",
            "lectern", "bell", "campfire", "end_rod", "scaffolding", "shulker_box", "piston", "snow"};

    /// Grass and foliage tints applied to the untinted block textures.
    private static final int GRASS = 0x91BD59;
    private static final int FOLIAGE = 0x77AB2F;

    private static Pixels blockTexture(Draw d, String name) {
        var px = d.texels("minecraft:textures/block/" + name + ".png");
        // Anything under 16px either way counts as missing, since `cube` reads a 16×16 region.
        return px == null || px.w() < 16 || px.h() < 16 ? null : px;
    }

    private static Pixels or(Pixels a, Pixels b) {
        return a != null ? a : b;
    }

    /**
     * Multiplies each color channel by the tint channel over 255 and keeps alpha. A channel of 200
     * under 0x91 (145) becomes 200·145/255 = 113.
     */
    private static Pixels tint(Pixels src, int rgb) {
        var in = src.argb();
        var out = new int[in.length];
        var tr = rgb >> 16 & 255;
        var tg = rgb >> 8 & 255;
        var tb = rgb & 255;
        for (var i = 0; i < out.length; i++) {
            var c = in[i];
            out[i] = c & 0xFF000000 | (c >> 16 & 255) * tr / 255 << 16 | (c >> 8 & 255) * tg / 255 << 8 | (c & 255) * tb / 255;
        }
        return new Pixels(src.w(), src.h(), out);
    }

    private static void player(Builder b, boolean slim) {
        var w = slim ? 3 : 4;
        var x = slim ? 2.5f : 2f;
        // Each part pairs a base box with an overlay box from the second skin layer, grown by .5
        // on the head and .25 elsewhere so it wraps just outside.
        b.part(0, 0, 0, 0).box(0, 0, -4, -8, -4, 8, 8, 8, 0f).box(32, 0, -4, -8, -4, 8, 8, 8, .5f);
        b.part(0, 0, 0, 0).box(16, 16, -4, 0, -2, 8, 12, 4, 0f).box(16, 32, -4, 0, -2, 8, 12, 4, .25f);
        // Arms pivot at x ±5; a slim arm is 3 wide, with its pivot lowered to y 2.5.
        b.part(-5, x, 0, 0).box(40, 16, slim ? -2 : -3, -2, -2, w, 12, 4, 0f)
                .box(40, 32, slim ? -2 : -3, -2, -2, w, 12, 4, .25f);
        b.part(5, x, 0, 0).box(32, 48, -1, -2, -2, w, 12, 4, 0f).box(48, 48, -1, -2, -2, w, 12, 4, .25f);
        // Legs pivot at y 12 and extend 12 down in model y, which `corner` maps to mesh y 12…0, so
        // the feet rest on 0.
        b.part(-1.9f, 12, 0, 0).box(0, 16, -2, 0, -2, 4, 12, 4, 0f).box(0, 32, -2, 0, -2, 4, 12, 4, .25f);
        b.part(1.9f, 12, 0, 0).box(16, 48, -2, 0, -2, 4, 12, 4, 0f).box(0, 48, -2, 0, -2, 4, 12, 4, .25f);
    }

    private static void pig(Builder b) {
        b.part(0, 12, -6, 0).box(0, 0, -4, -4, -8, 8, 8, 8, 0f).box(16, 16, -2, 0, -9, 4, 3, 1, 0f);
        // The body is rotated 90° about x, so its 16-long y extent lies along z.
        b.part(0, 11, 2, 90).box(28, 8, -5, -10, -7, 10, 16, 8, 0f);
        b.part(-3, 18, 7, 0).box(0, 16, -2, 0, -2, 4, 6, 4, 0f);
        b.part(3, 18, 7, 0).box(0, 16, -2, 0, -2, 4, 6, 4, 0f);
        b.part(-3, 18, -5, 0).box(0, 16, -2, 0, -2, 4, 6, 4, 0f);
        b.part(3, 18, -5, 0).box(0, 16, -2, 0, -2, 4, 6, 4, 0f);
    }

    /**
     * The pivot and rotation from the last `part` apply to every following box and face; `p` holds
     * the four corners (12 floats) of the quad being emitted.
     */
    private static final class Builder {
        private final Mesh3D mesh;
        private Pixels tex;
        private float px, py, pz;
        private float cos = 1, sin;
        private final float[] p = new float[12];

        Builder(Mesh3D mesh, Pixels tex) {
            this.mesh = mesh;
            this.tex = tex;
        }

        Builder part(float px, float py, float pz, float xRotDegrees) {
            this.px = px;
            this.py = py;
            this.pz = pz;
            var a = Math.toRadians(xRotDegrees);
            cos = (float) Math.cos(a);
            sin = (float) Math.sin(a);
            return this;
        }

        /**
         * `grow` enlarges the geometry but not the UV rectangle, so an overlay samples the same
         * region size as the base. The y0 and y1 faces sit on the first UV row from u+d; the four
         * side faces run along the second row from v+d.
         */
        Builder box(int u, int v, float x, float y, float z, int w, int h, int d, float grow) {
            var x0 = x - grow;
            var y0 = y - grow;
            var z0 = z - grow;
            var x1 = x + w + grow;
            var y1 = y + h + grow;
            var z1 = z + d + grow;
            var sx = x1 - x0;
            var sy = y1 - y0;
            var sz = z1 - z0;
            var cx = (x0 + x1) / 2;
            var cy = (y0 + y1) / 2;
            var cz = (z0 + z1) / 2;
            face(u + d, v, w, d, x0, y0, z1, sx, 0, 0, 0, 0, -sz, cx, cy, cz);
            face(u + d + w, v, w, d, x0, y1, z1, sx, 0, 0, 0, 0, -sz, cx, cy, cz);
            face(u, v + d, d, h, x0, y0, z1, 0, 0, -sz, 0, sy, 0, cx, cy, cz);
            face(u + d, v + d, w, h, x0, y0, z0, sx, 0, 0, 0, sy, 0, cx, cy, cz);
            face(u + d + w, v + d, d, h, x1, y0, z0, 0, 0, sz, 0, sy, 0, cx, cy, cz);
            face(u + d + w + d, v + d, w, h, x1, y0, z1, -sx, 0, 0, 0, sy, 0, cx, cy, cz);
            return this;
        }

        /// A 16px block cube: top, bottom, then the four sides.
        Builder cube(Pixels top, Pixels bottom, Pixels side) {
            final var c = 16f;
            tex = top;
            // Spans x and z −8…8 and model y 8…24, which maps to mesh y 16…0; (0, 16, 0) is the
            // centre used for the normals.
            face(0, 0, 16, 16, -8, 8, 8, c, 0, 0, 0, 0, -c, 0, 16, 0);
            tex = bottom;
            face(0, 0, 16, 16, -8, 24, 8, c, 0, 0, 0, 0, -c, 0, 16, 0);
            tex = side;
            face(0, 0, 16, 16, -8, 8, 8, 0, 0, -c, 0, c, 0, 0, 16, 0);
            face(0, 0, 16, 16, -8, 8, -8, c, 0, 0, 0, c, 0, 0, 16, 0);
            face(0, 0, 16, 16, 8, 8, -8, 0, 0, c, 0, c, 0, 0, 16, 0);
            face(0, 0, 16, 16, 8, 8, 8, -c, 0, 0, 0, c, 0, 0, 16, 0);
            return this;
        }

        /// One face from corner `o` spanned by the edge vectors `u` and `v`: one quad
        /// per texel of the `tw` by `th` texture region at (`tu`, `tv`) whose alpha
        /// reaches the cutout. (`cx`, `cy`, `cz`) is the box centre, used for the
        /// outward normal.
        private void face(int tu, int tv, int tw, int th, float ox, float oy, float oz, float ux, float uy, float uz,
                          float vx, float vy, float vz, float cx, float cy, float cz) {
            // The face centre minus the box centre gives an outward normal that is never
            // normalized, since only its sign matters in `quad`.
            var nx = ox + (ux + vx) / 2 - cx;
            var ny = oy + (uy + vy) / 2 - cy;
            var nz = oz + (uz + vz) / 2 - cz;
            for (var j = 0; j < th; j++) {
                for (var i = 0; i < tw; i++) {
                    var argb = texel(tu + i, tv + j);
                    // Out-of-range texels read as 0, so they are skipped here too.
                    if (argb >>> 24 < CUTOUT) {
                        continue;
                    }

                    // Texel i of tw covers the fraction i/tw to (i+1)/tw of edge u; rows do
                    // likewise along v.
                    var a0 = (float) i / tw;
                    var a1 = (float) (i + 1) / tw;
                    var b0 = (float) j / th;
                    var b1 = (float) (j + 1) / th;
                    corner(0, ox + ux * a0 + vx * b0, oy + uy * a0 + vy * b0, oz + uz * a0 + vz * b0);
                    corner(3, ox + ux * a1 + vx * b0, oy + uy * a1 + vy * b0, oz + uz * a1 + vz * b0);
                    corner(6, ox + ux * a1 + vx * b1, oy + uy * a1 + vy * b1, oz + uz * a1 + vz * b1);
                    corner(9, ox + ux * a0 + vx * b1, oy + uy * a0 + vy * b1, oz + uz * a0 + vz * b1);
                    // Alpha is forced to full, so partly transparent texels that pass the cutout
                    // draw opaque.
                    quad(argb | 0xFF000000, nx, ny, nz);
                }
            }
        }

        private int texel(int u, int v) {
            return u < 0 || v < 0 || u >= tex.w() || v >= tex.h() ? 0 : tex.argb()[v * tex.w() + u];
        }

        /// Rotates a model corner about x by the part's angle, offsets it by the
        /// part's pivot and flips y and z into the mesh's frame, storing it at `at`.
        private void corner(int at, float x, float y, float z) {
            // Rotation about the x axis by the part's angle.
            var ry = y * cos - z * sin;
            var rz = y * sin + z * cos;
            p[at] = px + x;
            // Model y grows downward: y 0 maps to mesh 24 and y 24 to mesh 0.
            p[at + 1] = 24 - (py + ry);
            p[at + 2] = -(pz + rz);
        }

        /// Adds the four stored corners as a quad, wound so its front faces along
        /// the rotated outward normal.
        private void quad(int color, float nx, float ny, float nz) {
            // The normal gets the same rotation and axis flips as the corners, but no pivot
            // offset, since it is a direction.
            var ry = ny * cos - nz * sin;
            var rz = ny * sin + nz * cos;
            var ox = nx;
            var oy = -ry;
            var oz = -rz;
            var ax = p[3] - p[0];
            var ay = p[4] - p[1];
            var az = p[5] - p[2];
            var bx = p[6] - p[0];
            var by = p[7] - p[1];
            var bz = p[8] - p[2];
            // Dot product of (p1 − p0) × (p2 − p0) with the normal. When it is negative, corners 1
            // and 3 are swapped to reverse the winding.
            var dot = (ay * bz - az * by) * ox + (az * bx - ax * bz) * oy + (ax * by - ay * bx) * oz;
            if (dot >= 0) {
                mesh.quad(p[0], p[1], p[2], p[3], p[4], p[5], p[6], p[7], p[8], p[9], p[10], p[11], color);
            } else {
                mesh.quad(p[0], p[1], p[2], p[9], p[10], p[11], p[6], p[7], p[8], p[3], p[4], p[5], color);
            }
        }
    }
}
