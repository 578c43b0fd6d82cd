package dev.jalvatia.minuit.internal;

import java.util.Arrays;

/**
 * The bounds of a model's vertices: their box, and the horizontal reach of the
 * vertices about the box's centre.
 */
public final class ModelBounds
{
    private static final float MIN_HEIGHT = 0.05f; // Flatter than this is not usable.
    private static final float MAX_HEIGHT = 64f;   // Taller than this is not usable.

    /**
     * Only x and z are kept, interleaved, and the array doubles when full.
     */
    private float[] xz = new float[256];           // x, z per vertex
    private int count;
    private float minX = Float.POSITIVE_INFINITY, minY = Float.POSITIVE_INFINITY, minZ = Float.POSITIVE_INFINITY;
    private float maxX = Float.NEGATIVE_INFINITY, maxY = Float.NEGATIVE_INFINITY, maxZ = Float.NEGATIVE_INFINITY;
    /**
     * A negative radius means it must be worked out again.
     */
    private float radius = -1f;

    /**
     * Fold in one vertex.
     */
    public void add(float x, float y, float z)
    {
        if(count * 2 == this.xz.length)
            this.xz = java.util.Arrays.copyOf(this.xz, this.xz.length * 2);
        this.xz[count * 2    ] = x;
        this.xz[count * 2 + 1] = z;
        count++;

        minX = Math.min(minX, x);
        minY = Math.min(minY, y);
        minZ = Math.min(minZ, z);
        maxX = Math.max(maxX, x);
        maxY = Math.max(maxY, y);
        maxZ = Math.max(maxZ, z);
        this.radius = -1f;
    }

    /**
     * Whether no vertex was ever folded in.
     */
    public boolean isEmpty()
    {
        return count == 0;
    }

    /**
     * Whether these bounds can be used: at least one vertex, a finite radius, and
     * a height between {@link #MIN_HEIGHT} and {@link #MAX_HEIGHT}.
     */
    public boolean usable()
    {
        float height = maxY - minY;
        // With no vertex the extremes are still infinite, so count is tested first. A finite
        // radius rules out NaN or infinite coordinates.
        return count > 0 && Float.isFinite(radius()) && height >= MIN_HEIGHT && height <= MAX_HEIGHT;
    }

    public float centreX()
    {
        return (minX + maxX) / 2f;
    }

    public float centreY()
    {
        return (minY + maxY) / 2f;
    }

    public float centreZ()
    {
        return (minZ + maxZ) / 2f;
    }

    /**
     * Half the height of the box.
     */
    public float halfHeight()
    {
        return (maxY - minY) / 2f;
    }

    /**
     * The largest horizontal distance of any vertex from {@link #centreX} and
     * {@link #centreZ}, kept until the next vertex is added.
     */
    public float radius()
    {
        if(radius < 0f)
        {
            float cx = centreX(), cz = centreZ();
            float most = 0f;
            for(int i = 0; i < count; i++)
            {
                float dx = xz[i * 2] - cx, dz = xz[i * 2 + 1] - cz;
                most = Math.max(most, dx * dx + dz * dz);
            }
            // The square root is taken once, of the largest squared distance.
            radius = (float) Math.sqrt(most);
        }
        return radius;
    }

    /**
     * The horizontal half extents of the vertices about the centre, measured
     * along the axes turned by <code>yaw</code>.
     *
     * @return the across and deep measures
     */
    public float[] halfExtentsAt(float yaw)
    {
        // The yaw is in radians. At yaw 0, across is the largest |dx| and deep the largest |dz|.
        float cos = (float) Math.cos(yaw), sin = (float) Math.sin(yaw);
        float cx = centreX(), cz = centreZ();
        float across = 0, deep = 0;
        for(int i = 0; i < count; i++)
        {
            float dx = xz[i * 2] - cx, dz = xz[i * 2 + 1] - cz;
            across = Math.max(across, Math.abs(dx * cos + dz * sin));
            deep   = Math.max(deep,   Math.abs(dz * cos - dx * sin));
        }
        return new float[] {across, deep};
    }
}
