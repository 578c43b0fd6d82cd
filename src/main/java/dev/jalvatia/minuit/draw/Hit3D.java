package dev.jalvatia.minuit.draw;

import dev.jalvatia.minuit.Incubating;

/// One scene pick: which `Mesh3D` the point came off, which face of it, where in
/// the mesh's own coordinates, and how far from the ray origin.
///
/// For a textured mesh the hit also carries the face UV there ([#u]/[#v]), or
/// `NaN` on an untextured mesh, and the point through the face's surface UV,
/// read as [#latitude] and [#longitude].
@Incubating
public final class Hit3D {
    /**
     * mapU and mapV are the surface UV behind latitude and longitude, kept apart from the face UV
     * u and v.
     */
    private final Mesh3D mesh;
    private final int meshIndex;
    private final int polygon;
    private final float x;
    private final float y;
    private final float z;
    private final float distance;
    private final float u;
    private final float v;
    private final float mapU;
    private final float mapV;

    /// A hit point in a mesh's own coordinates, its UVs (`NaN` where untextured),
    /// and its surface UV.
    public Hit3D(Mesh3D mesh, int meshIndex, int polygon, float x, float y, float z, float distance, float u, float v,
                 float mapU, float mapV) {
        // Values are stored as given, with no checks.
        this.mesh = mesh;
        this.meshIndex = meshIndex;
        this.polygon = polygon;
        this.x = x;
        this.y = y;
        this.z = z;
        this.distance = distance;
        this.u = u;
        this.v = v;
        this.mapU = mapU;
        this.mapV = mapV;
    }

    /// The picked mesh.
    @Incubating
    public Mesh3D mesh() {
        return mesh;
    }

    /// Its index in the scene.
    @Incubating
    public int meshIndex() {
        return meshIndex;
    }

    /// The picked face's index within its mesh.
    @Incubating
    public int polygon() {
        return polygon;
    }

    /// The hit point's x, in the picked mesh's own coordinates.
    @Incubating
    public float x() {
        return x;
    }

    /// The hit point's y, in the picked mesh's own coordinates.
    @Incubating
    public float y() {
        return y;
    }

    /// The hit point's z, in the picked mesh's own coordinates.
    @Incubating
    public float z() {
        return z;
    }

    /// Distance from the ray origin.
    @Incubating
    public float distance() {
        return distance;
    }

    /// Whether the hit carries a UV; `NaN` UVs read `false`.
    @Incubating
    public boolean textured() {
        // Only u is tested; u and v are expected to be NaN together.
        return !Float.isNaN(u);
    }

    /// The U across the face, or `NaN` on an untextured mesh.
    @Incubating
    public float u() {
        return u;
    }

    /// The V across the face, or `NaN` on an untextured mesh.
    @Incubating
    public float v() {
        return v;
    }

    /// The latitude from the surface V: +90 at V 0, -90 at V 1.
    @Incubating
    public float latitude() {
        // mapV .25 gives latitude 45.
        return 90 - mapV * 180;
    }

    /// The longitude from the surface U: -180 at U 0, +180 at U 1.
    @Incubating
    public float longitude() {
        // mapU .75 gives longitude 90.
        return mapU * 360 - 180;
    }

    @Override
    public String toString() {
        // The UVs are left out of the text.
        return "Hit3D[mesh " + meshIndex + ", polygon " + polygon + ", "
                + x + ", " + y + ", " + z + ", distance " + distance + "]";
    }
}
