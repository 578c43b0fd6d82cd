package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.Incubating;

/**
 * A waypoint on a map: a position with an optional sprite and a name. A sprite id without a
 * namespace is given the {@code minecraft:} namespace; an empty sprite counts as none, and a missing
 * name becomes empty.
 */
@Incubating
public record MapWaypoint(float x, float y, String sprite, String name) {
    public MapWaypoint {
        // A sprite id with no colon gets the minecraft namespace, so "diamond" becomes
        // "minecraft:diamond", while "mod:thing" stays as given. Null and "" both end as null, so
        // callers only need to test for null.
        sprite = (sprite == null || sprite.isEmpty()) ? null : sprite.indexOf(':') < 0 ? "minecraft:" + sprite : sprite;
        // A null name is stored as "", so name() never returns null.
        name = (name == null) ? "" : name;
    }

    /** An unnamed waypoint with no sprite at map coordinates. */
    public static MapWaypoint at(float x, float y) {
        return new MapWaypoint(x, y, null, "");
    }

    /** A named waypoint with no sprite at map coordinates. */
    public static MapWaypoint at(float x, float y, String name) {
        return new MapWaypoint(x, y, null, name);
    }

    /** A waypoint at a {@link MapMarker}'s position, carrying its name. */
    public static MapWaypoint of(MapMarker marker) {
        return new MapWaypoint(marker.x(), marker.y(), null, marker.name());
    }

    /**
     * A sprite waypoint; {@code sprite} is an id such as {@code "minecraft:map"} or a bare
     * {@code "diamond"}, which gets the {@code minecraft:} namespace.
     */
    public static MapWaypoint to(float x, float y, String sprite, String name) {
        return new MapWaypoint(x, y, sprite, name);
    }
}
