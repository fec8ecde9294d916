// Stand-in for Minecraft's VillagerType: a villager's home style, registered into BuiltInRegistries.VILLAGER_TYPE.
package net.minecraft.world.entity.npc.villager;

import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.biome.Biome;

public final class VillagerType {
    public static final ResourceKey<VillagerType> PLAINS = register("plains");

    /** The biomes whose villagers are not plains villagers, by biome path. */
    private static final Map<String, ResourceKey<VillagerType>> BY_BIOME = Map.of(
            "desert", register("desert"),
            "jungle", register("jungle"),
            "savanna", register("savanna"),
            "snowy_plains", register("snow"),
            "swamp", register("swamp"),
            "taiga", register("taiga"));

    private final String name;

    private VillagerType(String name) {
        this.name = name;
    }

    private static ResourceKey<VillagerType> register(String name) {
        Identifier id = Identifier.withDefaultNamespace(name);
        BuiltInRegistries.VILLAGER_TYPE.register(id, new VillagerType(name));
        return ResourceKey.create(Registries.VILLAGER_TYPE, id);
    }

    /** The type of villager that lives in the biome; plains for any biome without its own. */
    public static ResourceKey<VillagerType> byBiome(Holder<Biome> biome) {
        return biome.unwrapKey().map(key -> BY_BIOME.get(key.identifier().getPath())).orElse(PLAINS);
    }

    @Override
    public String toString() {
        return name;
    }
}
