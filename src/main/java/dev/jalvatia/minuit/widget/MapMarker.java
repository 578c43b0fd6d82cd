package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.Incubating;

@Incubating
public record MapMarker(String sprite, float x, float y, int rot, String name, int tint) {

    /// Upright rotation.
    public static final int UPRIGHT = 8;

    public MapMarker {
        // A sprite without a namespace gets "minecraft:"; a null one becomes the player sprite.
        sprite = sprite == null ? "minecraft:player"
                : sprite.indexOf(':') < 0 ? "minecraft:" + sprite : sprite;
        // Keeps rot in 0-15; -1 becomes 15.
        rot &= 15;
        name = name == null ? "" : name;
    }

    /// An upright marker.
    public static MapMarker at(String sprite, float x, float y, String name) {
        return new MapMarker(sprite, x, y, UPRIGHT, name, 0);
    }

    /// A facing marker from a yaw in degrees.
    public static MapMarker player(float x, float y, float yaw, String name) {
        return new MapMarker("minecraft:player", x, y, rotOf(yaw), name, 0);
    }

    /// From a yaw in degrees to a 0-15 rotation.
    public static int rotOf(float yaw) {
        // The cast truncates toward zero, so the 8 degrees are added away from zero. Yaw 90 gives
        // 98 * 16 / 360 = 4.35, so 4; yaw -90 gives -4, which masks to 12.
        double r = yaw < 0 ? yaw - 8.0 : yaw + 8.0;
        return (int) (r * 16.0 / 360.0) & 15;
    }

    public String path() {
        int c = sprite.indexOf(':');
        return c < 0 ? sprite : sprite.substring(c + 1);
    }

    /// Whether this marker's sprite turns with its rotation.
    public boolean turns() {
        String p = path();
        return p.equals("player") || p.equals("frame")
                || p.endsWith("_marker") || p.equals("player_off_map");
    }
}
