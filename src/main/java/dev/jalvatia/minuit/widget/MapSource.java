/*
 * Supplies map pictures by id: picture returns a MapData, an immutable record holding a texture
 * name or raw colour bytes, markers and the map's world placement. The static factories wrap one
 * fixed MapData, so every id returns it. The locked, world and version methods return copies with
 * one group of values changed. Tiles describes a map split into tiles by dimension and tile
 * coordinates.
 */
package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.Incubating;

import java.util.List;

@Incubating
public interface MapSource {

    record MapData(String texture, byte[] colors, List<MapMarker> markers, boolean locked, int scale, int centerX, int centerZ, int version,
                   boolean loading) {

        /// A map with no art yet.
        public static final MapData LOADING = new MapData(null, null, List.of(), false, 0, 0, 0, 0, true);

        public MapData {
            // Markers are copied into an unmodifiable list; null becomes empty.
            markers = markers == null ? List.of() : List.copyOf(markers);
        }

        /// A map drawn from a texture.
        public static MapData ofTexture(String texture, List<MapMarker> markers) {
            return new MapData(texture, null, markers, false, 0, 0, 0, 0, false);
        }

        /// A map from raw colors.
        public static MapData ofColors(byte[] colors, List<MapMarker> markers) {
            return new MapData(null, colors, markers, false, 0, 0, 0, 0, false);
        }

        public MapData locked(boolean locked) {
            return new MapData(texture, colors, markers, locked, scale, centerX, centerZ, version, loading);
        }

        public MapData world(int scale, int centerX, int centerZ) {
            return new MapData(texture, colors, markers, locked, scale, centerX, centerZ, version, loading);
        }

        public MapData version(int version) {
            return new MapData(texture, colors, markers, locked, scale, centerX, centerZ, version, loading);
        }

        public int blockX(float px) {
            // Pixel 64 is the centre and each pixel spans 1 << scale blocks, floored toward
            // negative. With scale 2 and centerX 100, px 70 gives 124 and px 63.5 gives 98. Java
            // uses only the low five bits of the shift distance.
            return centerX + (int) Math.floor((px - 64.0f) * (1 << scale));
        }

        public int blockZ(float py) {
            return centerZ + (int) Math.floor((py - 64.0f) * (1 << scale));
        }
    }

    MapData picture(int id);

    static MapSource of(MapData picture) {
        // Ignores the id and returns the same data for any map.
        return id -> picture;
    }

    static MapSource ofColors(byte[] colors, List<MapMarker> markers) {
        return of(MapData.ofColors(colors, markers));
    }

    /// A map split into tiles.
    interface Tiles {

        int tileBlocks();

        int tilePixels();

        String tile(String dimension, int tileX, int tileZ);

        /**
         * By default a tiled map has no markers.
         */
        default List<MapMarker> markers(String dimension, int minX, int minZ, int maxX, int maxZ) {
            return List.of();
        }
    }
}
