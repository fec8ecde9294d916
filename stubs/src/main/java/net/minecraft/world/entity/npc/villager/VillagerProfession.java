// Stand-in for Minecraft's VillagerProfession: a villager's job, registered into BuiltInRegistries.VILLAGER_PROFESSION.
package net.minecraft.world.entity.npc.villager;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public final class VillagerProfession {
    public static final ResourceKey<VillagerProfession> NONE = register("none");
    public static final ResourceKey<VillagerProfession> NITWIT = register("nitwit");

    static {
        for (String name : new String[] {"armorer", "butcher", "cartographer", "cleric", "farmer", "fisherman",
                "fletcher", "leatherworker", "librarian", "mason", "shepherd", "toolsmith", "weaponsmith"}) {
            register(name);
        }
    }

    private final String name;

    private VillagerProfession(String name) {
        this.name = name;
    }

    /**
     * Professions register straight into the registry when this class first loads and keep only a
     * name, while Minecraft registers them at its registry bootstrap with a job site and work
     * sounds too.
     */
    private static ResourceKey<VillagerProfession> register(String name) {
        Identifier id = Identifier.withDefaultNamespace(name);
        BuiltInRegistries.VILLAGER_PROFESSION.register(id, new VillagerProfession(name));
        return ResourceKey.create(Registries.VILLAGER_PROFESSION, id);
    }

    @Override
    public String toString() {
        return name;
    }
}
