package dev.jalvatia.minuit.draw;

/// What a renderer needs to find and draw an entity's model.
///
/// @param type     the registry id, e.g. "minecraft:pig"
/// @param entity   the live object, or null
/// @param isPlayer the entity is a player
/// @param isBlock  [#type] names a block, not an entity: it is drawn as its block model
public record EntityView(String type, Object entity, boolean isPlayer, boolean isBlock) {
    /**
     * A non-player entity by id, with no live object.
     */
    public static EntityView of(String type) {
        return new EntityView(type, null, false, false);
    }

    /// A player with no type id.
    public static EntityView player() {
        // The empty type means only the isPlayer flag identifies it.
        return new EntityView("", null, true, false);
    }

    /// A block drawn as its block model.
    public static EntityView block(String blockId) {
        return new EntityView(blockId, null, false, true);
    }
}
