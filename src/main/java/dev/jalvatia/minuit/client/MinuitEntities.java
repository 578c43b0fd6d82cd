package dev.jalvatia.minuit.client;

import dev.jalvatia.minuit.draw.EntityView;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

/** The loader adapter's entity descriptions. */
public final class MinuitEntities {

    private MinuitEntities() {}

    /** An entity's registry name and the entity itself, with both flags off. */
    public static EntityView view(Entity entity) {
        // The registry name comes from the entity's type, so all entities of one type share it.
        return new EntityView(EntityType.getKey(entity.getType()).toString(), entity,
                false,
                false);
    }
}
