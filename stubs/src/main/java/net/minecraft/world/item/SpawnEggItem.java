// Stand-in for Minecraft's SpawnEggItem: the spawn egg of one entity type.
package net.minecraft.world.item;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EntityType;

public class SpawnEggItem extends Item {
    private static final Map<Identifier, SpawnEggItem> BY_TYPE = new LinkedHashMap<>();

    public SpawnEggItem(Identifier id, Identifier entityType) {
        super(id, 64, false);
        BY_TYPE.put(entityType, this);
    }

    /** The spawn egg of an entity type, if it has one. */
    public static Optional<Holder<Item>> byId(EntityType<?> type) {
        SpawnEggItem egg = BY_TYPE.get(BuiltInRegistries.ENTITY_TYPE.getKey(type));
        return egg == null ? Optional.empty() : Optional.of(egg.builtInRegistryHolder());
    }
}
