// Stand-in for the game (Minecraft): an entity kind, with its size and how to make one.
package net.minecraft.world.entity;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public final class EntityType<T extends Entity> {
    public static final EntityType<Player> PLAYER = register("player", null, 0.6F, 1.8F, 1.62F);
    public static final EntityType<LivingEntity> PIG = register("pig", LivingEntity::new, 0.9F, 0.9F, 0.765F);
    public static final EntityType<LivingEntity> GHAST = register("ghast", LivingEntity::new, 4.0F, 4.0F, 2.6F);
    public static final EntityType<LivingEntity> HORSE = register("horse", LivingEntity::new, 1.3964844F, 1.6F, 1.52F);
    public static final EntityType<LivingEntity> ARMOR_STAND = register("armor_stand", LivingEntity::new, 0.5F, 1.975F, 1.7775F);

    private final EntityFactory<T> factory;
    private final float width;
    private final float height;
    private final float eyeHeight;
    private final String descriptionId;
    private final String englishName;

    public EntityType(Identifier id, EntityFactory<T> factory, float width, float height, float eyeHeight) {
        this.factory = factory;
        this.width = width;
        this.height = height;
        this.eyeHeight = eyeHeight;
        this.descriptionId = id.toLanguageKey("entity");
        String path = id.getPath();
        this.englishName = path.isEmpty() ? path : Character.toUpperCase(path.charAt(0)) + path.substring(1).replace('_', ' ');
    }

    private static <T extends Entity> EntityType<T> register(String name, EntityFactory<T> factory, float w, float h, float eye) {
        Identifier id = Identifier.withDefaultNamespace(name);
        return Registry.register(BuiltInRegistries.ENTITY_TYPE, id, new EntityType<>(id, factory, w, h, eye));
    }

    /** Registers the types (first touch of this class). */
    public static void bootstrap() {
    }

    public static Identifier getKey(EntityType<?> type) { return BuiltInRegistries.ENTITY_TYPE.getKey(type); }

    /** A new entity of this type in the level (not added to it); null for a type that is not made this way. */
    public T create(Level level, EntitySpawnRequest request) { return create(level, request.reason()); }

    public T create(Level level, EntitySpawnReason reason) { return factory == null ? null : factory.create(this, level); }

    public float getWidth() { return width; }
    public float getHeight() { return height; }
    public float getEyeHeight() { return eyeHeight; }
    public String getDescriptionId() { return descriptionId; }
    /**
     * The game gives a plain translatable key; the English fallback exists only in this stub,
     * built from the path, so armor_stand reads Armor stand.
     */
    public Component getDescription() { return Component.translatableWithFallback(descriptionId, englishName); }

    @Override public String toString() { return String.valueOf(getKey(this)); }

    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }
}
