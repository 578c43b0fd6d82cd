package dev.jalvatia.minuit.draw;

import dev.jalvatia.minuit.theme.Palette;
import dev.jalvatia.minuit.theme.SeriesPalette;
import dev.jalvatia.minuit.widget.SeriesColors;

import java.util.Arrays;

/**
 * A software Z-buffer rasteriser for {@link Mesh3D}. Polygons, lines and markers are scan-converted
 * and depth-tested per (optionally supersampled) cell into one colour grid, which is then emitted as
 * merged rectangle fills or copied out as raw cells.
 */
public final class Renderer3D {

    /** Slack for the cell-centre coverage tests at polygon edges. */
    private static final float COVER_EPS = 0.001f;

    /** Margin a face must clear the stored depth by to overwrite it, so coplanar faces don't interleave. */
    private static final float DEPTH_EPS = 3e-4f;

    /** Lines and markers are pulled this fraction toward the eye so they win over the faces they lie on. */
    private static final float LINE_BIAS = 0.004f;

    /** Twice the screen area below which a polygon is skipped as degenerate. */
    private static final float MIN_AREA = 0.02f;

    private static final float DARK_AMBIENT = 0.42f;
    private static final float LIGHT_AMBIENT = 0.5f;
    /** Surface luminance below which the theme counts as dark. */
    private static final float DARK_THEME_LUMINANCE = 0.3f;

    private int cellsW, cellsH;
    private int samples = 1, levels = 4, lineWidth = 1;
    private int outW, outH;
    private int[] out = new int[0];                             // resolved output, grown on demand
    /**
     * -1 never matches a real setting, so the first stale() check reports a change.
     */
    private int madeSamples = -1, madeLevels = -1, madeLineWidth = -1;
    private int[] color = new int[0];
    private float[] depth = new float[0];

    /* The last picture's cells, merged into rectangles: one rectangle is one fill op. */
    private int[] runs = new int[320];                          // x0,y0,x1,y1,ink per rectangle
    private int runCount;

    /** {@link #runs} entries per rectangle. */
    private static final int RUN = 5;

    private int[] prevRow = new int[0], curRow = new int[0]; // run indices of the previous and current row

    /* ── per-draw scratch ── */

    private float[] viewX = new float[0], viewY = new float[0], viewZ = new float[0];
    private float[] screenX = new float[0], screenY = new float[0], screenD = new float[0];
    private final float[] polyX = new float[6], polyY = new float[6], polyZ = new float[6];
    private final double[] outX = new double[6], outY = new double[6], outD = new double[6];
    /** The current polygon's texture coordinates. */
    private final double[] outU = new double[6], outV = new double[6];
    // Texture coordinates carried through the near-plane clip.
    private final float[] polyU = new float[6], polyV = new float[6];
    /** Resolved colour per encoded {@link Mesh3D.Tone}. */
    private final int[] tones = new int[Mesh3D.Tone.values().length + 1];
    /** Resolved {@link SeriesPalette} colours for the current theme. */
    private final int[] series = new int[8];
    // Scratch for axes(): the forward components, consumed one per pass.
    private final float[] axisOrder = new float[3];

    private final Vec3f light = new Vec3f(0.34f, 0.82f, 0.46f).normalize();
    private long lightRevision;             // bumped whenever the lighting changes; checked by stale()
    // Sun mode: the brightness of faces turned away from the light, 0..1. Negative selects the soft light.
    private float night = -1f;

    /** At most this many extra lights are kept. */
    private static final int MAX_EXTRA_LIGHTS = 4;
    private final float[] extraLights = new float[MAX_EXTRA_LIGHTS * 4]; // dx,dy,dz,strength
    private int extraLightCount;

    /** Supersampling: samples per cell along each axis, and the number of coverage alpha levels. */
    public Renderer3D smooth(int samples, int levels) {
        this.samples = Math.max(1, samples);
        this.levels = Math.max(1, levels);
        return this;
    }

    /** Line and marker width in cells; scaled by the sample count when supersampling. */
    public Renderer3D lineWidth(int px) {
        this.lineWidth = Math.max(1, px);
        return this;
    }

    /** The key light's direction (any magnitude); stale()-tracked. */
    public Renderer3D light(float x, float y, float z) {
        light.set(x, y, z).normalize();
        // Every lighting change bumps the revision, so stale() notices it.
        lightRevision++;
        return this;
    }

    /** Sets the light direction and switches to sun lighting, where {@code night} is the floor brightness. */
    public Renderer3D sun(float x, float y, float z, float night) {
        light(x, y, z);
        // night is clamped to 0..1, because negative values select the soft light.
        this.night = Math.max(0, Math.min(1, night));
        return this;
    }

    /** Returns to the soft two-sided light. */
    public Renderer3D softLight() {
        night = -1f;
        lightRevision++;
        return this;
    }

    /**
     * Adds an extra light: a direction (any magnitude) and a strength. It only brightens faces turned
     * toward it. Beyond {@value #MAX_EXTRA_LIGHTS} lights, or for a zero-length direction, nothing is added.
     */
    public Renderer3D addLight(float dx, float dy, float dz, float strength) {
        if (extraLightCount >= MAX_EXTRA_LIGHTS) return this;
        float n = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        // This also rejects a NaN length.
        if (!(n > 1e-12f)) return this;
        int at = extraLightCount * 4;
        extraLights[at] = dx / n;
        extraLights[at + 1] = dy / n;
        extraLights[at + 2] = dz / n;
        extraLights[at + 3] = strength;
        extraLightCount++;
        lightRevision++;
        return this;
    }

    public Renderer3D clearLights() {
        extraLightCount = 0;
        lightRevision++;
        return this;
    }

    /** Brightness steps a textured polygon's shade is rounded to. */
    private static final float TEXTURE_SHADE_STEPS = 16;
    /** The mesh whose texture is being filled, or null. */
    private Mesh3D texturing;
    /** Brightness of the textured polygon being filled. */
    private float texShade;

    /** Brightness for a unit normal: the base light plus each extra light facing it. */
    private float lit(float nx, float ny, float nz) {
        float s;
        // The soft light maps the facing dot product from -1..1 onto ambient..1. With ambient 0.5,
        // a face toward the light gets 1, an edge-on face 0.75, and a face turned away 0.5.
        if (night < 0)
            s = ambient + (1f - ambient) * (0.5f + 0.5f * (nx * light.x + ny * light.y + nz * light.z));
        else
            // sun alone: faces turned away get only the night floor
            s = night + (1f - night) * Math.max(0, nx * light.x + ny * light.y + nz * light.z);
        for (int i = 0; i < extraLightCount; i++) {
            int k = i * 4;
            float d = nx * extraLights[k] + ny * extraLights[k + 1] + nz * extraLights[k + 2];
            if (d > 0) s += extraLights[k + 3] * d;
        }
        // Extra lights may push past full brightness, so cap it then.
        return extraLightCount > 0 ? Math.min(1, s) : s;
    }

    /** Resolves an encoded ink and shades it by {@link #lit}, mixing toward the theme's shadow colour. */
    private int shade(int ink, float nx, float ny, float nz) {
        ink = solid(ink);
        float s = lit(nx, ny, nz);
        float t = 1f - s;
        // s = 1 keeps the ink, and s = 0 gives the theme's shadow colour.
        int r = (int) (((ink >> 16) & 0xff) * s + shadowR * t);
        int g = (int) (((ink >> 8) & 0xff) * s + shadowG * t);
        int b = (int) ((ink & 0xff) * s + shadowB * t);
        return 0xff000000 | (r << 16) | (g << 8) | b;
    }

    private long madeCamera = -1, madeContent = -1, madeLight = -1;
    private Palette madePalette;
    private Camera3D madeCam;
    private int madeCorner = -1;

    private Camera3D camera;
    private float cx, cy, focal, near, distance, shadowR, shadowG, shadowB, ambient;
    /** Triangles submitted this picture, and those the backface cull discarded. */
    private int submitted, culled;
    private int linesDrawn;
    private long cellsWritten;
    private long startedAt, lastNanos, rasterCount;

    /** Records the inputs the current picture was made from, for {@link #stale}. */
    public void made(Camera3D camera, long content, Palette s, int corner) {
        this.madeCam = camera;
        this.madeCamera = camera.revision();
        this.madeContent = content;
        this.madePalette = s;
        this.madeLight = lightRevision;
        this.madeCorner = corner;
        this.madeSamples = samples;
        this.madeLevels = levels;
        this.madeLineWidth = lineWidth;
    }

    /** Forces the next {@link #stale} check to report a change. */
    public void invalidate() {
        madeCam = null;
    }

    /** Whether any of these inputs, the lighting or the sampling differs from what the last picture was made from. */
    public boolean stale(Camera3D camera, long content, Palette palette, int w, int h, int corner) {
        // After invalidate() madeCam is null, so any camera counts as changed. w and h are
        // compared with the sizes from the last begin().
        return camera != madeCam || camera.revision() != madeCamera
                || content != madeContent || palette != madePalette || lightRevision != madeLight
                || w != outW || h != outH || corner != madeCorner
                || samples != madeSamples || levels != madeLevels || lineWidth != madeLineWidth;
    }

    public void begin(Camera3D camera, Palette p, int w, int h) {
        startedAt = System.nanoTime();
        // The output is w by h cells; the colour grid is that times the samples.
        outW = Math.max(0, w);
        outH = Math.max(0, h);
        w *= samples;
        h *= samples;
        int n = Math.max(0, w) * Math.max(0, h);
        if (color.length < n) {
            color = new int[n];
            depth = new float[n];
        }
        // Row buffers hold one run index per column plus one. end() reads them at output width,
        // which never exceeds the sample width.
        if (prevRow.length < w + 1) {
            prevRow = new int[w + 1];
            curRow = new int[w + 1];
        }
        this.cellsW = Math.max(0, w);
        this.cellsH = Math.max(0, h);
        // Empty cells are 0; depth starts below any finite value, so any face wins an empty cell.
        Arrays.fill(color, 0, n, 0);
        // Depth grows toward the eye.
        Arrays.fill(depth, 0, n, -3.4028235E38f);
        submitted = 0;
        culled = 0;
        linesDrawn = 0;
        cellsWritten = 0;
        runCount = 0;
        this.camera = camera;
        camera.update();
        cx = cellsW / 2f;
        cy = cellsH / 2f;
        // The focal length is taken from a grid of at least 1×1.
        focal = camera.focal(Math.max(1, cellsW), Math.max(1, cellsH));
        perspective = camera.projection() == Camera3D.Projection.PERSPECTIVE;
        near = camera.near();
        distance = camera.distance();
        resolveTheme(p);
    }

    private boolean perspective;

    // Composites a possibly translucent colour over an opaque one.
    private static int over(int bg, int fg) {
        // The foreground's alpha is the mix weight, and the result is opaque.
        return Shapes.mix(bg, fg | 0xff000000, (fg >>> 24) / 255f);
    }

    private void resolveTheme(Palette p) {
        for (int i = 0; i < series.length; i++) {
            // Without a palette the contrast series is used opaque. With one, each series colour
            // is composited over the surface.
            series[i] = p == null ? SeriesColors.color(null, SeriesPalette.CONTRAST, i) | 0xff000000
                    : over(p.surface() | 0xff000000, SeriesColors.color(p, i));
        }
        if (p == null) {
            ambient = 0.5f;
            shadowR = shadowG = shadowB = 0;
            return;
        }
        int surf = p.surface() | 0xff000000;
        boolean darkTheme = Shapes.luminance(surf) < DARK_THEME_LUMINANCE;
        ambient = darkTheme ? DARK_AMBIENT : LIGHT_AMBIENT;
        int shadow = darkTheme
                ? Shapes.mix(0xFF000000, surf, 0.25f)          // toward black
                : Shapes.mix(0xFF20242C, surf, 0.15f);         // toward a dark slate
        shadowR = (shadow >> 16) & 0xff;
        shadowG = (shadow >> 8) & 0xff;
        shadowB = shadow & 0xff;
        // Track and grid tones are mixed against the well rather than the surface.
        int surfI = over(surf, p.well());

        tones[Mesh3D.tone(Mesh3D.Tone.PRIMARY)] = over(surf, p.primary());
        tones[Mesh3D.tone(Mesh3D.Tone.ACCENT)] = over(surf, p.accent());
        tones[Mesh3D.tone(Mesh3D.Tone.GOOD)] = over(surf, p.good());
        tones[Mesh3D.tone(Mesh3D.Tone.WARN)] = over(surf, p.warn());
        tones[Mesh3D.tone(Mesh3D.Tone.BAD)] = over(surf, p.bad());
        tones[Mesh3D.tone(Mesh3D.Tone.RAISED)] = over(surf, p.raised());
        tones[Mesh3D.tone(Mesh3D.Tone.TEXT)] = over(surf, p.text());
        tones[Mesh3D.tone(Mesh3D.Tone.TRACK)] = Shapes.mix(surfI, over(surf, p.text()), darkTheme ? 0.16f : 0.14f);
        tones[Mesh3D.tone(Mesh3D.Tone.GRID)] = Shapes.mix(surfI, over(surf, p.text()), 0.3f);
    }

    /** Plots the mesh into the depth buffer. */
    public void draw(Mesh3D mesh) {
        int n = mesh.vertexCount;
        if (viewX.length < n) {
            // The arrays grow at least twofold so repeated small growth stays cheap.
            int cap = Math.max(n, viewX.length * 2);
            viewX = new float[cap];
            viewY = new float[cap];
            viewZ = new float[cap];
            screenX = new float[cap];
            screenY = new float[cap];
            screenD = new float[cap];
        }
        // transform() must run first, because the other three read the view and screen arrays it
        // fills.
        transform(mesh);
        drawPolygons(mesh);
        drawLines(mesh);
        drawMarkers(mesh);
    }

    /** Resolves an encoded ink to RGB. Tones come from the current theme; series inks index the
     * resolved series colours; anything else is returned as is. */
    private int solid(int ink) {
        if (Mesh3D.isTone(ink)) return tones[ink];
        // A series ink indexes by its low byte, wrapping over the 8 resolved colours.
        return Mesh3D.isSeries(ink) ? series[(ink & 0xff) % series.length] : ink;
    }

    /** Stamps square markers of {@code markerSizes} cells, biased toward the eye like lines. */
    private void drawMarkers(Mesh3D mesh) {
        for (int n = 0; n < mesh.markerCount; n++) {
            int i = mesh.markerAt[n];
            // Only perspective skips markers behind the near plane.
            if (perspective && viewZ[i] <= near) continue;
            int col = solid(mesh.markerColors[n]) | 0xff000000;
            // The size is in sample cells, so supersampling keeps a marker's size on screen.
            int size = mesh.markerSizes[n] * lineWidth * samples;
            float d = screenD[i];
            // Scaling by 1 + LINE_BIAS moves d toward the eye only while d is positive. For
            // example, 0.5 becomes 0.502.
            d += d * LINE_BIAS;

            // size 3 at screenX 10.2 covers columns 9..11.
            int x0 = (int) Math.floor(screenX[i] - size / 2f + 0.5f);
            int y0 = (int) Math.floor(screenY[i] - size / 2f + 0.5f);
            for (int py = Math.max(0, y0); py < Math.min(cellsH, y0 + size); py++)
                for (int px = Math.max(0, x0); px < Math.min(cellsW, x0 + size); px++) {
                    stamp(px, py, d, col);
                }
        }
    }

    /** Projects every vertex into view space and onto the cell grid. */
    private void transform(Mesh3D mesh) {
        var eye = camera.eye();
        var r = camera.right();
        var u = camera.up();
        var f = camera.forward();
        float[] v = mesh.vertices;
        for (int i = 0; i < mesh.vertexCount; i++) {
            float vx = v[i * 3] - eye.x;
            float vy = v[i * 3 + 1] - eye.y;
            float vz = v[i * 3 + 2] - eye.z;
            float px = r.x * vx + r.y * vy + r.z * vz;
            float py = u.x * vx + u.y * vy + u.z * vz;
            float pz = f.x * vx + f.y * vy + f.z * vz;
            viewX[i] = px;
            viewY[i] = py;
            viewZ[i] = pz;
            if (perspective) {
                // A vertex at or behind the near plane is not projected; polygons and lines
                // touching it are clipped in view space instead.
                if (pz > near) {
                    float s = focal / pz;
                    screenX[i] = cx + px * s;
                    screenY[i] = cy - py * s;
                    // Depth grows toward the eye, and every test keeps the larger value. With
                    // distance 10, z = 5 gives 2 and z = 20 gives 0.5.
                    screenD[i] = distance / pz;
                }
            } else {
                screenX[i] = cx + px * focal;
                screenY[i] = cy - py * focal;
                // Orthographic depth also grows toward the eye: z = distance gives 1, and z = 0
                // gives 2.
                screenD[i] = 2f - pz / distance;
            }
        }
    }

    /** Backface-culls each polygon, then fills it flat-shaded or textured. */
    private void drawPolygons(Mesh3D mesh) {
        var eye = camera.eye();
        var f = camera.forward();
        int[] corners = mesh.corners;
        float[] normals = mesh.normals;
        float[] v = mesh.vertices;
        for (int i = 0; i < mesh.polygonCount; i++) {
            int o = i * 4;
            // Corners are stored four per polygon. A negative fourth corner marks a triangle, and
            // a quad counts as two triangles.
            int sides = corners[o + 3] < 0 ? 3 : 4;
            submitted += sides - 2;
            float nx = normals[i * 3], ny = normals[i * 3 + 1], nz = normals[i * 3 + 2];
            // Front-facing when the normal points back toward the eye (perspective) or against
            // the view direction (orthographic).
            float d = perspective
                    ? nx * (v[corners[o] * 3] - eye.x) + ny * (v[corners[o] * 3 + 1] - eye.y) + nz * (v[corners[o] * 3 + 2] - eye.z)
                    : nx * f.x + ny * f.y + nz * f.z;
            // Edge-on faces (d == 0) are culled too.
            if (d >= 0) {
                culled += sides - 2;
                continue;
            }
            // A textured polygon left with fewer than 3 corners after clipping is skipped, not
            // drawn flat.
            if (mesh.textured != null && mesh.textured[i] && mesh.texture != null) {
                int k = gather(corners, o, sides, mesh.uvs);
                if (k >= 3) {
                    // One brightness per polygon, rounded to TEXTURE_SHADE_STEPS levels.
                    texturing = mesh;
                    // A lit value of 0.73 becomes round(11.68) / 16 = 0.75. Equal rounded shades
                    // give equal inks, which end() merges into fewer rectangles.
                    texShade = Math.round(lit(nx, ny, nz) * TEXTURE_SHADE_STEPS) / TEXTURE_SHADE_STEPS;
                    // The texel cache is keyed on the texel alone, but the shade changes per
                    // polygon, so it must be reset before every textured fill.
                    lastTexel = 0;
                    lastTexelInk = 0;
                    fillPolygon(k, 0);
                    texturing = null;
                }
                continue;
            }

            int k = gather(corners, o, sides);
            if (k >= 3) fillPolygon(k, shade(mesh.colors[i], nx, ny, nz));
        }
    }

    /**
     * Fills the convex polygon in {@code outX/outY/outD}. Depth (and, when texturing, the texture
     * coordinates) are fitted as planes through the fan triangle with the largest area; depth is
     * clamped to the corners' range. Each row's span is found from the edges it crosses.
     */
    private void fillPolygon(int count, int ink) {
        double ax = outX[0], ay = outY[0], ad = outD[0];
        double best = 0;
        // badX and badY hold the second and third corners of the chosen fan triangle, whose first
        // corner is 0.
        int badX = 1, badY = 2;
        for (int i = 2; i < count; i++) {
            double d01x = outX[i - 1] - ax, d01y = outY[i - 1] - ay;
            double d02x = outX[i] - ax, d02y = outY[i] - ay;
            double det = d01x * d02y - d01y * d02x;
            // The plane is fitted through the largest fan triangle, so a thin sliver left by
            // clipping or by near-collinear corners cannot skew the gradients.
            if (Math.abs(det) > Math.abs(best)) {
                best = det;
                badX = i - 1;
                badY = i;
            }
        }
        // best is twice the signed area and keeps its sign, which the gradient formulas below rely
        // on. A polygon covering under 0.01 cells is dropped.
        if (Math.abs(best) < MIN_AREA) return;

        double e1x = outX[badX] - ax, e1y = outY[badX] - ay;
        double e2x = outX[badY] - ax, e2y = outY[badY] - ay;
        double g1 = outD[badX] - ad, g2 = outD[badY] - ad;
        // Cramer's rule on the two edges e1 and e2 and their depth differences g1 and g2, divided
        // by the signed doubled area.
        double dU = (g1 * e2y - g2 * e1y) / best;            // ∂depth/∂x
        double dV = (g2 * e1x - g1 * e2x) / best;            // ∂depth/∂y
        double dBase = ad - dU * ax - dV * ay;

        // Texture planes over the same two edges. In perspective u·d and v·d are affine in
        // screen space, so those are fitted and divided by depth per cell.
        double uDx = 0, uDy = 0, uBase = 0, vDx = 0, vDy = 0, vBase = 0;
        if (texturing != null) {
            // screenD is distance / z, a multiple of 1/z, and u/z is affine in screen space. So
            // u·d is fitted here, and dividing by the cell's depth recovers a perspective-correct
            // u.
            double pu0 = perspective ? outU[0] * outD[0] : outU[0];
            double h1 = (perspective ? outU[badX] * outD[badX] : outU[badX]) - pu0;
            double h2 = (perspective ? outU[badY] * outD[badY] : outU[badY]) - pu0;
            uDx = (h1 * e2y - h2 * e1y) / best;
            uDy = (h2 * e1x - h1 * e2x) / best;
            uBase = pu0 - uDx * ax - uDy * ay;
            double pv0 = perspective ? outV[0] * outD[0] : outV[0];
            double k1 = (perspective ? outV[badX] * outD[badX] : outV[badX]) - pv0;
            double k2 = (perspective ? outV[badY] * outD[badY] : outV[badY]) - pv0;
            vDx = (k1 * e2y - k2 * e1y) / best;
            vDy = (k2 * e1x - k1 * e2x) / best;
            vBase = pv0 - vDx * ax - vDy * ay;
        }

        double bodyMinY = outY[0], bodyMaxY = outY[0];
        double bodyMinD = outD[0], bodyMaxD = outD[0];
        for (int i = 1; i < count; i++) {
            bodyMinY = Math.min(bodyMinY, outY[i]);
            bodyMaxY = Math.max(bodyMaxY, outY[i]);
            bodyMinD = Math.min(bodyMinD, outD[i]);
            bodyMaxD = Math.max(bodyMaxD, outD[i]);
        }

        // Only rows whose centre lies inside the polygon's vertical extent are scanned. bodyMinY =
        // 2.3 gives row 2 (centre 2.5), and 2.6 gives row 3.
        int minY = Math.max(0, (int) Math.ceil(bodyMinY - 0.5 - COVER_EPS));
        int maxY = Math.min(cellsH - 1, (int) Math.floor(bodyMaxY - 0.5 + COVER_EPS));
        for (int py = minY; py <= maxY; py++) {
            double scan = py + 0.5;
            double leftMin = Double.MAX_VALUE, rightMax = -Double.MAX_VALUE;
            // j is the corner after i, wrapping to 0, so the last edge closes the polygon.
            for (int i = 0, j = i + 1 == count ? 0 : i + 1; i < count; j = ++i + 1 == count ? 0 : i + 1) {
                double yi = outY[i], yj = outY[j];
                // skip edges wholly above or below this row's centre
                if (scan < yi - COVER_EPS && scan < yj - COVER_EPS || scan > yi + COVER_EPS && scan > yj + COVER_EPS) continue;
                double xi = outX[i], xj = outX[j];
                // A horizontal edge on the scan line contributes both of its ends.
                if (Math.abs(yj - yi) < 1e-9) {
                    leftMin = Math.min(leftMin, Math.min(xi, xj));
                    rightMax = Math.max(rightMax, Math.max(xi, xj));
                } else {
                    // The COVER_EPS slack lets the scan line sit slightly past an edge's end.
                    // Clamping keeps the crossing point on the edge itself.
                    double tt = Math.max(0, Math.min(1, (scan - yi) / (yj - yi)));
                    double sx = xi + (xj - xi) * tt;
                    leftMin = Math.min(leftMin, sx);
                    rightMax = Math.max(rightMax, sx);
                }
            }
            // No edge was crossed, so the row holds no span.
            if (leftMin > rightMax) continue;

            int x0 = Math.max(0, (int) Math.ceil(leftMin - 0.5 - COVER_EPS));
            int x1 = Math.min(cellsW - 1, (int) Math.floor(rightMax - 0.5 + COVER_EPS));
            int idx = py * cellsW + x0;
            // The row's share of the depth plane, computed once per row.
            double shared = dBase + dV * scan;
            for (int px = x0; px <= x1; px++) {
                double v = shared + dU * (px + 0.5);
                // Keep the plane's depth within the corners' range.
                if (v < bodyMinD) v = bodyMinD;
                else if (v > bodyMaxD) v = bodyMaxD;
                // Faces must beat the stored depth by DEPTH_EPS, so on a tie the face drawn first
                // keeps the cell. stamp() uses a plain greater-than instead.
                if (v > depth[idx] + DEPTH_EPS) {
                    int ik = ink;
                    if (texturing != null) {
                        double cx2 = px + 0.5;
                        double tu = uBase + uDy * scan + uDx * cx2;
                        double tv = vBase + vDy * scan + vDx * cx2;
                        if (perspective) {
                            tu /= v;
                            tv /= v;
                        }
                        ik = texel(tu, tv);
                        // A transparent texel writes neither colour nor depth, so whatever lies
                        // behind it still shows and can still be drawn later.
                        if (ik != 0) {
                            depth[idx] = (float) v;
                            color[idx] = ik;
                            cellsWritten++;
                        }
                    } else {
                        depth[idx] = (float) v;
                        color[idx] = ik;
                        cellsWritten++;
                    }
                }
                idx++;
            }
        }
    }

    /** Single-entry cache of the last texel and its shaded ink. */
    private int lastTexel, lastTexelInk;

    /** Samples the texture at clamped coordinates and shades it by {@link #texShade}. Texels below half
     * alpha are transparent and give 0. */
    private int texel(double u, double v) {
        Mesh3D m = texturing;
        // Casting truncates toward zero, and the result is then clamped to the texture. With
        // textureW 64, u = 0.5 reads column 32.
        int tx = (int) (u * m.textureW), ty = (int) (v * m.textureH);
        if (tx < 0) tx = 0;
        else if (tx >= m.textureW) tx = m.textureW - 1;
        if (ty < 0) ty = 0;
        else if (ty >= m.textureH) ty = m.textureH - 1;
        int argb = m.texture[ty * m.textureW + tx];
        // Texels with alpha below 0x80 are transparent.
        if (argb >>> 24 < 0x80) return 0;
        if (argb == lastTexel && lastTexelInk != 0) return lastTexelInk;
        float s = texShade;
        float t = 1f - s;
        int r = (int) (((argb >> 16) & 0xff) * s + shadowR * t);
        int g = (int) (((argb >> 8) & 0xff) * s + shadowG * t);
        int b = (int) ((argb & 0xff) * s + shadowB * t);
        lastTexel = argb;
        return lastTexelInk = 0xff000000 | (r << 16) | (g << 8) | b;
    }

    /**
     * Copies a polygon's projected corners into {@code outX/Y/D} (and {@code outU/V} when uvs are
     * given). In perspective, a polygon with a corner at or behind the near plane is first clipped to
     * {viewZ > near} in view space and then projected.
     *
     * @return the number of corners written (0 when wholly behind the near plane)
     */
    private int gather(int[] corners, int o, int sides) {
        return gather(corners, o, sides, null);
    }

    private int gather(int[] corners, int o, int sides, float[] uvs) {
        boolean clip = false;
        if (perspective) {
            // Clipping happens only in perspective. Orthographic corners are always copied as
            // projected.
            for (int s = 0; s < sides; s++) clip |= viewZ[corners[o + s]] <= near;
        }
        if (!clip) {
            for (int s = 0; s < sides; s++) {
                int k = corners[o + s];
                outX[s] = screenX[k];
                outY[s] = screenY[k];
                outD[s] = screenD[k];
                if (uvs != null) {
                    outU[s] = uvs[k * 2];
                    outV[s] = uvs[k * 2 + 1];
                }
            }
            return sides;
        }
        int m = 0;
        for (int s = 0; s < sides; s++) {
            int k = corners[o + s];
            int k2 = corners[o + (s + 1) % sides];
            float z1 = viewZ[k], z2 = viewZ[k2];
            if (z1 > near) {
                polyX[m] = viewX[k];
                polyY[m] = viewY[k];
                polyZ[m] = z1;
                if (uvs != null) {
                    polyU[m] = uvs[k * 2];
                    polyV[m] = uvs[k * 2 + 1];
                }
                m++;
            }
            // Where an edge crosses the near plane, the crossing point is added. A quad can
            // therefore grow to 5 corners, which still fits the 6-slot scratch arrays.
            if ((z1 > near) != (z2 > near)) {    // this edge crosses the plane
                // z1 and z2 lie on opposite sides of near here, so the divisor is non-zero and tt
                // falls in [0, 1].
                float tt = (near - z1) / (z2 - z1);
                polyX[m] = viewX[k] + (viewX[k2] - viewX[k]) * tt;
                polyY[m] = viewY[k] + (viewY[k2] - viewY[k]) * tt;
                polyZ[m] = near;
                if (uvs != null) {
                    polyU[m] = uvs[k * 2] + (uvs[k2 * 2] - uvs[k * 2]) * tt;
                    polyV[m] = uvs[k * 2 + 1] + (uvs[k2 * 2 + 1] - uvs[k * 2 + 1]) * tt;
                }
                m++;
            }
        }
        for (int i = 0; i < m; i++) {
            // Clipped corners have no precomputed screen values, so all of them are projected here
            // with the same formulas that transform() uses.
            double s2 = focal / polyZ[i];
            outX[i] = cx + polyX[i] * s2;
            outY[i] = cy - polyY[i] * s2;
            outD[i] = distance / polyZ[i];
            if (uvs != null) {
                outU[i] = polyU[i];
                outV[i] = polyV[i];
            }
        }
        return m;
    }

    /** Draws every mesh line, clipped to the near plane in perspective. */
    private void drawLines(Mesh3D mesh) {
        for (int n = 0; n < mesh.lineCount; n++) {
            int i = mesh.lineEnds[n * 2], j = mesh.lineEnds[n * 2 + 1];
            int col = solid(mesh.lineColors[n]) | 0xff000000;
            float x0, y0, d0, x1, y1, d1;
            if (!perspective) {
                x0 = screenX[i];
                y0 = screenY[i];
                d0 = screenD[i];
                x1 = screenX[j];
                y1 = screenY[j];
                d1 = screenD[j];
            } else {
                float z0 = viewZ[i], z1 = viewZ[j];
                if (z0 <= near && z1 <= near) continue;
                if (z0 > near && z1 > near) {
                    x0 = screenX[i];
                    y0 = screenY[i];
                    d0 = screenD[i];
                    x1 = screenX[j];
                    y1 = screenY[j];
                    d1 = screenD[j];
                } else {
                    // keep is the end in front of the near plane, and drop is the end behind it.
                    int keep = z0 > near ? i : j, drop = z0 > near ? j : i;
                    float tt = (near - viewZ[keep]) / (viewZ[drop] - viewZ[keep]);
                    float cxv = viewX[keep] + (viewX[drop] - viewX[keep]) * tt;
                    float cyv = viewY[keep] + (viewY[drop] - viewY[keep]) * tt;
                    // The crossing point lies on the near plane, so it is projected at that depth.
                    float s2 = focal / near;
                    x0 = screenX[keep];
                    y0 = screenY[keep];
                    d0 = screenD[keep];
                    x1 = cx + cxv * s2;
                    y1 = cy - cyv * s2;
                    d1 = distance / near;
                }
            }
            line(x0, y0, d0, x1, y1, d1, col);
        }
    }

    /** Clips the segment to the cell grid and steps it cell by cell, depth-tested and biased toward the eye. */
    private void line(float x0, float y0, float d0, float x1, float y1, float d1, int col) {
        float ex0 = x0, ey0 = y0, ed0 = d0, ex1 = x1, ey1 = y1, ed1 = d1;
        // Parametric clip against the four grid edges.
        {
            float dx = x1 - x0, dy = y1 - y0, enter = 0, leave = 1;
            for (int edge = 0; edge < 4; edge++) {
                float p = edge == 0 ? -dx : edge == 1 ? dx : edge == 2 ? -dy : dy;
                // Liang–Barsky clip: r is where the segment meets each edge. From x0 = -2 to x1 =
                // 8, edge 0 gives r = 0.2, which is x = 0.
                float q = edge == 0 ? x0 : edge == 1 ? cellsW - x0 : edge == 2 ? y0 : cellsH - y0;
                if (p == 0) {
                    if (q < 0) return;              // parallel and outside this edge
                    continue;
                }
                float r = q / p;
                if (p < 0) enter = Math.max(enter, r);
                else leave = Math.min(leave, r);
            }
            if (enter > leave) return;
            x0 = ex0 + dx * enter;
            y0 = ey0 + dy * enter;
            d0 = ed0 + (ed1 - ed0) * enter;
            x1 = ex0 + dx * leave;
            y1 = ey0 + dy * leave;
            d1 = ed0 + (ed1 - ed0) * leave;
        }
        linesDrawn++;
        // Stepping by the longer axis moves at most one cell per step, so the line has no gaps.
        int steps = Math.max(1, (int) Math.ceil(Math.max(Math.abs(x1 - x0), Math.abs(y1 - y0))));
        for (int k = 0; k <= steps; k++) {
            float tt = (float) k / steps;
            int px = (int) Math.floor(x0 + (x1 - x0) * tt);
            int py = (int) Math.floor(y0 + (y1 - y0) * tt);
            if (px < 0 || py < 0 || px >= cellsW || py >= cellsH) continue;
            float d = d0 + (d1 - d0) * tt;
            d += d * LINE_BIAS;

            int span = lineWidth * samples;
            if (span <= 1) {
                stamp(px, py, d, col);
            } else {
                // The square is centred on the cell. A span of 3 covers py-1..py+1, and a span of
                // 2 covers py-1..py.
                int lo = span / 2;
                for (int yy = py - lo; yy < py - lo + span; yy++) {
                    for (int xx = px - lo; xx < px - lo + span; xx++) {
                        if (xx < 0 || yy < 0 || xx >= cellsW || yy >= cellsH) continue;
                        stamp(xx, yy, d, col);
                    }
                }
            }
        }
    }

    /** Depth-tested write of one cell. */
    private void stamp(int px, int py, float d, int col) {
        int i = py * cellsW + px;
        // On equal depth the first write wins.
        if (d > depth[i]) {
            depth[i] = d;
            color[i] = col;
            cellsWritten++;
        }
    }

    /**
     * Draws an XYZ axis triad straight over the picture, without depth testing. The axis pointing
     * furthest away from the viewer is drawn first, so nearer axes end up on top.
     *
     * @param x,y  origin cell
     * @param size axis length in cells
     */
    public void axes(int x, int y, int size, int colX, int colY, int colZ) {
        var f = camera.forward();
        float[] remaining = axisOrder;
        remaining[0] = f.x;
        remaining[1] = f.y;
        remaining[2] = f.z;
        for (int pass = 0; pass < 3; pass++) {
            int axis = -1;
            for (int k = 0; k < 3; k++) {
                // -Float.MAX_VALUE marks an axis already drawn.
                if (remaining[k] == -Float.MAX_VALUE) continue;
                // The largest forward component points most directly away from the viewer.
                if (axis < 0 || remaining[k] > remaining[axis]) axis = k;
            }
            float sx, sy;
            if (axis == 0) {
                sx = camera.right().x;
                sy = camera.up().x;
            } else if (axis == 1) {
                sx = camera.right().y;
                sy = camera.up().y;
            } else {
                sx = camera.right().z;
                sy = camera.up().z;
            }
            int col = axis == 0 ? colX : axis == 1 ? colY : colZ;
            col |= 0xff000000;
            remaining[axis] = -Float.MAX_VALUE;
            // The origin is the cell's centre, scaled to the sample grid.
            float x0 = (x + 0.5f) * samples, y0 = (y + 0.5f) * samples;
            // Screen y grows downward, so the up component is subtracted.
            overlayLine(x0, y0, x0 + sx * size * samples, y0 - sy * size * samples, col);
        }
    }

    /** Writes a line straight into the colour grid, without depth testing. */
    private void overlayLine(float x0, float y0, float x1, float y1, int col) {
        int steps = Math.max(1, (int) Math.ceil(Math.max(Math.abs(x1 - x0), Math.abs(y1 - y0))));
        for (int k = 0; k <= steps; k++) {
            float t = (float) k / steps;
            int px = (int) Math.floor(x0 + (x1 - x0) * t);
            int py = (int) Math.floor(y0 + (y1 - y0) * t);
            int span = lineWidth * samples;
            int lo = span / 2;
            for (int yy = py - lo; yy < py - lo + span; yy++)
                for (int xx = px - lo; xx < px - lo + span; xx++) {
                    if (xx < 0 || yy < 0 || xx >= cellsW || yy >= cellsH) continue;
                    color[yy * cellsW + xx] = col;
                }
        }
    }

    /**
     * Clears a triangular patch of {@code radius} cells (times the samples) at each of the four corners.
     */
    public void cutCorners(int radius) {
        radius *= samples;
        for (int y = 0; y < radius && y < cellsH; y++) {
            // Row y clears radius - y cells from each side. A radius of 3 clears 3, 2 and 1 cells.
            int cols = Math.min(cellsW, radius - y);
            for (int x = 0; x < cols; x++) {
                color[y * cellsW + x] = 0;
                color[y * cellsW + (cellsW - 1 - x)] = 0;
                if (cellsH - 1 - y >= 0) {
                    color[(cellsH - 1 - y) * cellsW + x] = 0;
                    color[(cellsH - 1 - y) * cellsW + (cellsW - 1 - x)] = 0;
                }
            }
        }
    }

    /** Ends the picture: resolves supersampling if any, then merges equal-ink runs into rectangles
     * for {@link #emit}. */
    public void end() {
        int[] scene = color;
        int w = cellsW, h = cellsH;
        // When supersampling, the rectangles are built from the resolved grid at output size.
        if (samples > 1) {
            resolve();
            scene = out;
            w = outW;
            h = outH;
        }
        runCount = 0;
        int prevCount = 0;
        int[] prev = prevRow, cur = curRow;
        for (int y = 0; y < h; y++) {
            int curCount = 0;
            int x = 0, r = 0, row = y * w;
            while (x < w) {
                int col = scene[row + x];
                // 0 means an empty cell and never becomes a rectangle.
                if (col == 0) {
                    x++;
                    continue;
                }
                int x0 = x;
                while (++x < w && scene[row + x] == col) ;
                // Walk the previous row's runs to the first starting at or after x0; a run extends
                // downward only if it spans exactly the same columns with the same ink.
                while (r < prevCount && runs[prev[r] * RUN] < x0) r++;
                int join = -1;
                if (r < prevCount) {
                    int p = prev[r] * RUN;
                    // Only an exact match joins. runs[p + 2] is the exclusive end column, the same
                    // as x here.
                    if (runs[p] == x0 && runs[p + 2] == x && runs[p + 4] == col) join = prev[r];
                }
                if (join >= 0) {
                    // The rectangle's exclusive bottom moves down one row.
                    runs[join * RUN + 3] = y + 1;
                    cur[curCount++] = join;
                } else {
                    // Capacity doubles whenever the next rectangle would not fit.
                    if ((runCount + 1) * RUN > runs.length) runs = Arrays.copyOf(runs, runs.length * 2);
                    int k = runCount * RUN;
                    runs[k] = x0;
                    runs[k + 1] = y;
                    runs[k + 2] = x;
                    runs[k + 3] = y + 1;
                    runs[k + 4] = col;
                    cur[curCount++] = runCount++;
                }
            }
            int[] t = prev;
            prev = cur;
            cur = t;
            prevCount = curCount;
        }
        // The two buffers may have been swapped, so both are stored back to keep their capacity.
        prevRow = prev;
        curRow = cur;
        lastNanos = System.nanoTime() - startedAt;
        rasterCount++;
    }

    /** Ends the picture by copying the raw colour grid into {@code into}; no rectangles are made. */
    public void endInto(int[] into) {
        // The copy is the raw grid, supersampled if samples > 1, so {@code into} must hold cellsW
        // × cellsH entries.
        System.arraycopy(color, 0, into, 0, cellsW * cellsH);
        runCount = 0;
        lastNanos = System.nanoTime() - startedAt;
        rasterCount++;
    }

    /**
     * Fills every merged rectangle, {@code cellSize} pixels per cell, from the given origin.
     *
     * @param cellSize px per cell
     */
    public void emit(Draw d, int originX, int originY, int cellSize) {
        int[] runs = this.runs;
        for (int k = 0, r = 0; k < runCount; k++, r += RUN)
            d.fill(originX + runs[r] * cellSize, originY + runs[r + 1] * cellSize,
                    originX + runs[r + 2] * cellSize, originY + runs[r + 3] * cellSize, runs[r + 4]);
    }

    /** As {@link #emit(Draw, int, int, int)}, with every ink's alpha scaled by {@code num255/255}. */
    public void emit(Draw d, int originX, int originY, int cellSize, int num255) {
        int[] runs = this.runs;
        for (int k = 0, r = 0; k < runCount; k++, r += RUN) {
            d.fill(originX + runs[r] * cellSize, originY + runs[r + 1] * cellSize,
                    originX + runs[r + 2] * cellSize, originY + runs[r + 3] * cellSize,
                    (runs[r + 4] >>> 24) * num255 / 255 << 24 | runs[r + 4] & 0xffffff);
        }
    }

    /** Averages each cell's covered samples into {@link #out}; coverage becomes alpha in {@code levels} steps. */
    private void resolve() {
        int cn = outW * outH;
        if (out.length < cn) out = new int[cn];
        int area = samples * samples;
        for (int y = 0; y < outH; y++)
            for (int x = 0; x < outW; x++) {
                int hit = 0, sr = 0, sg = 0, sb = 0;
                for (int dy = 0; dy < samples; dy++) {
                    int row = (y * samples + dy) * cellsW + x * samples;
                    for (int dx = 0; dx < samples; dx++) {
                        // A sample of 0 is empty and is left out of the average. Partly covered
                        // cells keep the colour of their covered samples and show coverage only
                        // through alpha.
                        int c = color[row + dx];
                        if (c != 0) {
                            hit++;
                            sr += (c >> 16) & 0xff;
                            sg += (c >> 8) & 0xff;
                            sb += c & 0xff;
                        }
                    }
                }
                int out = 0;
                if (hit > 0) {
                    // Coverage is rounded to one of {@code levels} steps before it becomes alpha.
                    // With 2 samples (area 4) and 4 levels, 1 hit gives round(1)·255/4 ≈ 64. With
                    // 1 level, 1 hit of 4 rounds to 0, so the cell stays empty. Full coverage is
                    // always 255.
                    int a = hit == area ? 255 : Math.round(Math.round((float) (hit * levels) / area) * 255f / levels);
                    // A coverage level that rounds to 0 leaves the cell empty.
                    if (a > 0) out = a << 24 | (sr / hit) << 16 | (sg / hit) << 8 | (sb / hit);
                }
                this.out[y * outW + x] = out;
            }
    }

    /** The colour of one cell of the (supersampled) grid, 0 outside it. */
    public int colorAt(int x, int y) {
        return x < 0 || y < 0 || x >= cellsW || y >= cellsH ? 0 : color[y * cellsW + x];
    }

    public int cellsW() {
        return cellsW;
    }

    public int cellsH() {
        return cellsH;
    }

    public int rectCount() {
        return runCount;
    }

    public int triangles() {
        return submitted;
    }

    public int culled() {
        return culled;
    }

    public int lines() {
        return linesDrawn;
    }

    public long cellWrites() {
        return cellsWritten;
    }

    public long nanos() {
        return lastNanos;
    }

    public long pictures() {
        return rasterCount;
    }
}
