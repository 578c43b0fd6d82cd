package dev.jalvatia.minuit.internal;

import dev.jalvatia.minuit.draw.Draw;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An item's icon as texels, read from the resource pack.
 *
 * <p>A flat {@code item/<id>.png} is its own pixels. Otherwise, when a block
 * texture exists, the icon is an isometric cube: the {@code _top} texture (or
 * {@code _end}, or the base) and the {@code _side} texture (or the base) are
 * folded onto a cube whose edge spans 10 of the icon's 16 units.
 *
 * <p>The cube is only built when the base texture is fully opaque; anything
 * translucent falls back to the flat base texture.
 */
public final class ItemIcon {
    private ItemIcon() {}

    /**
     * A cube edge in 16ths of the icon size.
     */
    private static final double EDGE = 10.0;

    /**
     * The icon texels for {@code itemId} at {@code n}x{@code n}, or {@code null}
     * when the resource pack offers neither an item nor a block texture for it
     * (or, for the shield, no shield texture). Baked icons are memoized.
     */
    public static ImageSource.Pixels of(Draw d, String itemId, int n) {
        // The limit of 2 keeps any further colons in the path, so "a:b:c" reads namespace "a" and
        // path "b:c".
        String[] p = itemId.split(":", 2);
        // An id without a namespace, such as "stone", is looked up under "minecraft".
        if (p.length < 2) p = new String[]{"minecraft", itemId};
        ImageSource.Pixels flat = d.texels(p[0] + ":textures/item/" + p[1] + ".png");
        if (flat != null) return flat;
        /* The shield has no flat sprite; it is rendered from its entity model. */
        if (itemId.equals("minecraft:shield") || itemId.equals("shield")) return shield(d, Math.max(1, n));
        String base = p[0] + ":textures/block/" + p[1];
        flat = d.texels(base + ".png");
        // Without an item or a block texture there is no icon at all, not even a blank one.
        if (flat == null) return null;
        // Math.max(1, n) keeps a zero or negative size from producing an empty pixel array.
        ImageSource.Pixels cube = cube(d, base, flat, Math.max(1, n));
        return cube != null ? cube : flat;
    }

    private static ImageSource.Pixels cube(Draw d, String base, ImageSource.Pixels flat, int n) {
        // A single texel with alpha below 0xFF rejects the cube, and the caller falls back to the
        // flat texture.
        for (int argb : flat.argb()) if (argb >>> 24 != 0xFF) return null;
        ImageSource.Pixels top = d.texels(base + "_top.png");
        if (top == null) top = d.texels(base + "_end.png");
        ImageSource.Pixels side = d.texels(base + "_side.png");
        // The top falls back from _top to _end to the base, in that order.
        if (top == null) top = flat;
        if (side == null) side = flat;
        String key = base + "@" + n;
        Object[] kept = CUBES.get(key);
        // Arrays are compared by reference, so a new texel array forces a rebuild even when its
        // contents are the same.
        if (kept != null && kept[0] == top.argb() && kept[1] == side.argb()) return (ImageSource.Pixels) kept[2];
        // At n = 16: edge 10, dx ≈ 7.07, dy ≈ 3.54 (a 2:1 diamond), dh ≈ 8.66 for the side height.
        double k = n / 16.0, edge = EDGE * k, dx = edge * Math.sqrt(0.5), dy = dx * 0.5, dh = edge * Math.sqrt(0.75);
        // ct is the diamond's centre, set so the whole cube (2*dy + dh high) is centred
        // vertically; at n = 16 it spans about 0.13 to 15.87.
        double cx = n / 2.0, ct = n / 2.0 - (2 * dy + dh) / 2 + dy;
        int[] out = new int[n * n];
        for (int py = 0; py < n; py++)
            for (int px = 0; px < n; px++) {
                // In these units the diamond's corners sit at rx = ±1 and c = ±1.
                double rx = (px + 0.5 - cx) / dx, c = (py + 0.5 - ct) / dy;
                /* Texture coordinates on the top's diamond, then the two side
                 * faces hanging below its lower-left and lower-right edges. */
                double u = (rx + c + 1) / 2, v = (c - rx + 1) / 2;
                // Pixels outside all three faces stay fully transparent.
                int argb = 0;
                if (u >= 0 && u < 1 && v >= 0 && v < 1) argb = texel(top, u, v, 0xFF);        // the top face, full light
                else if (rx >= -1 && rx < 0) {                                                // the left face, shaded
                    // The left face's top edge follows the diamond edge from (rx = -1, c = 0) down
                    // to (rx = 0, c = 1), and t runs down by dh from there.
                    double vs = rx + 1, t = (py + 0.5 - ct - dy * vs) / dh;
                    if (t >= 0 && t < 1) argb = texel(side, vs, t, 0xCC);
                } else if (rx >= 0 && rx < 1) {                                               // the right face, darker
                    // The right face's top edge rises from (rx = 0, c = 1) to (rx = 1, c = 0).
                    double t = (py + 0.5 - ct - dy + dy * rx) / dh;
                    if (t >= 0 && t < 1) argb = texel(side, rx, t, 0x99);
                }
                out[py * n + px] = argb;
            }
        ImageSource.Pixels cube = new ImageSource.Pixels(n, n, out);
        CUBES.put(key, new Object[]{top.argb(), side.argb(), cube});
        return cube;
    }

    /**
     * The shield's pattern-off base texture. The shield icon is rasterized from
     * the entity model's two boxes, the board and the handle, with a depth
     * buffer, and memoized per size until the texel array changes.
     */
    private static final String SHIELD = "minecraft:textures/entity/shield/shield_base_nopattern.png";

    private static ImageSource.Pixels shield(Draw d, int n) {
        ImageSource.Pixels tex = d.texels(SHIELD);
        if (tex == null) return null;
        String key = SHIELD + "@" + n;
        Object[] kept = CUBES.get(key);
        if (kept != null && kept[0] == tex.argb()) return (ImageSource.Pixels) kept[2];

        double[] rot = rotationXYZ(Math.toRadians(15), Math.toRadians(-25), Math.toRadians(-5));
        double[] depth = new double[n * n];
        // Larger z is nearer, so starting at negative infinity lets the first covering texel win.
        Arrays.fill(depth, Double.NEGATIVE_INFINITY);
        int[] out = new int[n * n];
        /* {x, y, z, sizeX, sizeY, sizeZ, uOffset, vOffset} for the board and the handle. */
        double[][] boxes = {{-6, -11, -2, 12, 22, 1, 0, 0}, {-1, -3, -1, 2, 6, 6, 26, 0}};
        for (double[] b : boxes) {
            double x0 = b[0], y0 = b[1], z0 = b[2], x1 = x0 + b[3], y1 = y0 + b[4], z1 = z0 + b[5];
            // The box sizes and offsets are whole numbers, so the casts lose nothing.
            int u = (int) b[6], v = (int) b[7], w = (int) b[3], h = (int) b[4], dd = (int) b[5];
            // The z0, z1, x0, x1, y0 and y1 faces: corner, u edge end, v edge end and texture rectangle.
            face(out, depth, n, rot, tex, new double[]{x0, y0, z0}, new double[]{x1, y0, z0}, new double[]{x0, y1, z0}, u + dd, v + dd, w, h);
            face(out, depth, n, rot, tex, new double[]{x1, y0, z1}, new double[]{x0, y0, z1}, new double[]{x1, y1, z1}, u + 2 * dd + w, v + dd, w, h);
            face(out, depth, n, rot, tex, new double[]{x0, y0, z1}, new double[]{x0, y0, z0}, new double[]{x0, y1, z1}, u, v + dd, dd, h);
            face(out, depth, n, rot, tex, new double[]{x1, y0, z0}, new double[]{x1, y0, z1}, new double[]{x1, y1, z0}, u + dd + w, v + dd, dd, h);
            face(out, depth, n, rot, tex, new double[]{x0, y0, z1}, new double[]{x1, y0, z1}, new double[]{x0, y0, z0}, u + dd, v, w, dd);
            face(out, depth, n, rot, tex, new double[]{x0, y1, z0}, new double[]{x1, y1, z0}, new double[]{x0, y1, z1}, u + dd + w, v, w, dd);
        }
        ImageSource.Pixels icon = new ImageSource.Pixels(n, n, out);
        // Shield entries use a key of their own in the same map, with no side array.
        CUBES.put(key, new Object[]{tex.argb(), null, icon});
        return icon;
    }

    /**
     * The {@code Rx(ax)*Ry(ay)*Rz(az)} rotation, row-major.
     */
    private static double[] rotationXYZ(double ax, double ay, double az) {
        double cx = Math.cos(ax), sx = Math.sin(ax), cy = Math.cos(ay), sy = Math.sin(ay), cz = Math.cos(az), sz = Math.sin(az);
        return new double[]{
                cy * cz, -cy * sz, sy,
                sx * sy * cz + cx * sz, -sx * sy * sz + cx * cz, -sx * cy,
                -cx * sy * cz + sx * sz, cx * sy * sz + sx * cz, cx * cy};
    }

    /**
     * A model point (in model pixels, y and z flipped) rotated, scaled by 0.65,
     * offset, and mapped into the icon's 16-unit space with y pointing down.
     */
    private static double[] gui(double[] rot, double[] p) {
        // Dividing by 16 turns model pixels into blocks, and subtracting 0.5 centres the box on
        // the origin before rotating.
        double x = p[0] / 16 - 0.5, y = -p[1] / 16 - 0.5, z = -p[2] / 16 - 0.5;
        final double s = 0.65;
        // The offsets of 0.125 and 0.1875 blocks are 2 and 3 icon units.
        double rx = s * (rot[0] * x + rot[1] * y + rot[2] * z) + 0.125;
        double ry = s * (rot[3] * x + rot[4] * y + rot[5] * z) + 0.1875;
        double rz = s * (rot[6] * x + rot[7] * y + rot[8] * z);
        return new double[]{8 + 16 * rx, 8 - 16 * ry, 16 * rz};
    }

    /**
     * A planar parallelogram face rasterized by inverse affine lookups into its
     * texture rectangle, the nearest depth winning, shaded by how directly it
     * faces the viewer.
     */
    private static void face(int[] out, double[] depth, int n, double[] rot, ImageSource.Pixels tex, double[] c, double[] eu, double[] ev, int tx, int ty, int tw, int th) {
        // An empty texture rectangle has no texels to sample.
        if (tw == 0 || th == 0) return;
        double[] c0 = gui(rot, c), c1 = gui(rot, eu), c2 = gui(rot, ev);
        double ux = c1[0] - c0[0], uy = c1[1] - c0[1], uz = c1[2] - c0[2];
        double vx = c2[0] - c0[0], vy = c2[1] - c0[1], vz = c2[2] - c0[2];
        double nx = uy * vz - uz * vy, ny = uz * vx - ux * vz, nz = ux * vy - uy * vx;
        double det = ux * vy - uy * vx, len = Math.sqrt(nx * nx + ny * ny + nz * nz);
        // A near-zero det means the face is seen edge-on, and this check also keeps the Cramer
        // solve below from dividing by zero.
        if (Math.abs(det) < 1e-9 || len < 1e-9) return;
        /* The unit normal's z sets the face's brightness. */
        int light = (int) Math.round(255 * Math.min(1.0, 0.45 + 0.6 * Math.abs(nz) / len));

        double k = n / 16.0;
        // The fourth corner is c1 + v, and the box is scaled into pixels and clamped to the icon.
        int x0 = Math.max(0, (int) Math.floor(Math.min(Math.min(c0[0], c1[0]), Math.min(c2[0], c1[0] + vx)) * k));
        int x1 = Math.min(n, (int) Math.ceil(Math.max(Math.max(c0[0], c1[0]), Math.max(c2[0], c1[0] + vx)) * k));
        int y0 = Math.max(0, (int) Math.floor(Math.min(Math.min(c0[1], c1[1]), Math.min(c2[1], c1[1] + vy)) * k));
        int y1 = Math.min(n, (int) Math.ceil(Math.max(Math.max(c0[1], c1[1]), Math.max(c2[1], c1[1] + vy)) * k));
        int tn = tex.w();
        // The box UVs assume a texture 64 wide, so a 128-wide texture doubles every offset.
        double texel = tn / 64.0;
        for (int py = y0; py < y1; py++)
            for (int px = x0; px < x1; px++) {
                double qx = (px + 0.5) / k - c0[0], qy = (py + 0.5) / k - c0[1];
                // This solves q = s*u + t*v by Cramer's rule.
                double s = (qx * vy - qy * vx) / det, t = (ux * qy - uy * qx) / det;
                /* Half-open edges, so adjoining faces don't both claim a seam pixel. */
                if (s < 0 || s >= 1 || t < 0 || t >= 1) continue;
                double z = c0[2] + s * uz + t * vz; // one plane, so one depth
                int index = py * n + px;
                if (z <= depth[index]) continue;
                // The 1e-6 margin keeps s = 1 from stepping into the next rectangle's texel.
                int px2 = (int) ((tx + Math.min(tw - 1e-6, s * tw)) * texel);
                int py2 = (int) ((ty + Math.min(th - 1e-6, t * th)) * texel);
                int argb = tex.argb()[Math.min(tex.h() - 1, py2) * tn + Math.min(tn - 1, px2)];
                // Skipped texels leave the depth unset, so the faces behind show through. Every
                // written pixel is opaque.
                if (argb >>> 24 < 0x1A) continue; // near-transparent texels are skipped
                depth[index] = z;
                int r = ((argb >> 16) & 0xFF) * light / 255, g = ((argb >> 8) & 0xFF) * light / 255, b = (argb & 0xFF) * light / 255;
                out[index] = 0xFF000000 | (r << 16) | (g << 8) | b;
            }
    }

    /**
     * One source texel at {@code (u, v)} in the top-left square of {@code s},
     * its color scaled by {@code light}/255 and its alpha kept.
     */
    private static int texel(ImageSource.Pixels s, double u, double v, int light) {
        // A texture taller than it is wide is read only in its top square.
        int tn = Math.min(s.w(), s.h());
        int argb = s.argb()[Math.min(tn - 1, (int) (v * tn)) * s.w() + Math.min(tn - 1, (int) (u * tn))];
        int r = ((argb >> 16) & 0xFF) * light / 255, g = ((argb >> 8) & 0xFF) * light / 255, b = (argb & 0xFF) * light / 255;
        return (argb & 0xFF000000) | (r << 16) | (g << 8) | b;
    }

    /** key@size -> {top argb, side argb (null for the shield), the icon}; a changed texel array recomputes. */
    private static final Map<String, Object[]> CUBES = new ConcurrentHashMap<>();
}
