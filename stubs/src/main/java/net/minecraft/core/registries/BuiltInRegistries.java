// Stand-in for Minecraft's BuiltInRegistries: the registries, filled by the classes that declare the entries.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.npc.villager.VillagerProfession;
import net.minecraft.world.entity.npc.villager.VillagerType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

public final class BuiltInRegistries {
    /** The classes whose initialisation registers the entries. */
    private static final String[] ENTRY_HOLDERS = {
            "net.minecraft.world.level.block.Blocks",
            "net.minecraft.world.item.Items",
            "net.minecraft.world.entity.EntityTypes",
            "net.minecraft.world.entity.npc.villager.VillagerProfession",
            "net.minecraft.world.entity.npc.villager.VillagerType"};
    private static boolean bootstrapped;

    public static final Registry<Block> BLOCK = registry(Registries.BLOCK, "air");
    public static final Registry<Item> ITEM = registry(Registries.ITEM, "air");
    public static final Registry<EntityType<?>> ENTITY_TYPE = registry(Registries.ENTITY_TYPE, "pig");
    public static final Registry<VillagerProfession> VILLAGER_PROFESSION = registry(Registries.VILLAGER_PROFESSION, "none");
    public static final Registry<VillagerType> VILLAGER_TYPE = registry(Registries.VILLAGER_TYPE, "plains");

    private BuiltInRegistries() {}

    private static <T> Registry<T> registry(ResourceKey<Registry<T>> key, String defaultId) {
        return new Registry<>(key, Identifier.withDefaultNamespace(defaultId), BuiltInRegistries::bootstrap);
    }

    /**
     * The game's bootstrap, run before the first lookup: initialises every class that holds entries, so a lookup
     * never misses an entry only because its class has not been used yet.
     */
    private static void bootstrap() {
        if (bootstrapped) return;
        bootstrapped = true;
        for (String holder : ENTRY_HOLDERS) {
            try {
                Class.forName(holder, true, BuiltInRegistries.class.getClassLoader());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException("Registry entries missing: " + holder, e);
            }
        }
    }
}
