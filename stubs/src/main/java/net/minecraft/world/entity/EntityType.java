// Stand-in for Minecraft's EntityType: a kind of entity, with its size and a factory; its id lives in ENTITY_TYPE.
package net.minecraft.world.entity;

import java.util.function.Function;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.Level;

public class EntityType<T extends Entity> {
    private final EntityFactory<T> factory;
    private final float width;
    private final float height;
    private final float eyeHeight;

    public EntityType(EntityFactory<T> factory, float width, float height, float eyeHeight) {
        this.factory = factory;
        this.width = width;
        this.height = height;
        this.eyeHeight = eyeHeight;
    }

    /** A new entity of this type in the level (not yet added to it). */
    public T create(Level level, EntitySpawnReason reason) {
        return factory.create(this, level);
    }

    /** The type's name, from its id: minecraft:wandering_trader is "Wandering Trader". */
    public Component getDescription() {
        StringBuilder name = new StringBuilder();
        for (String word : BuiltInRegistries.ENTITY_TYPE.getKey(this).getPath().split("_")) {
            if (word.isEmpty()) continue;
            if (!name.isEmpty()) name.append(' ');
            name.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return Component.literal(name.toString());
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    public float getEyeHeight() {
        return eyeHeight;
    }

    /**
     * Builds the entity a saved tag describes: the type named by its "id", loaded with the tag's data, then passed
     * through onLoad. Null when the id names no entity type.
     */
    public static Entity loadEntityRecursive(CompoundTag tag, Level level, EntitySpawnRequest request,
                                             Function<Entity, Entity> onLoad) {
        Identifier id = Identifier.tryParse(tag.getStringOr("id", ""));
        if (id == null) return null;
        EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.getOptional(id).orElse(null);
        if (type == null) return null;
        Entity entity = type.create(level, request.reason());
        entity.load(tag);
        return onLoad.apply(entity);
    }

    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }
}
