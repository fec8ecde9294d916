// Stand-in for Minecraft's VillagerData: a villager's type, profession and level.
package net.minecraft.world.entity.npc.villager;

import net.minecraft.core.Holder;

/**
 * The level is kept exactly as given in this stub, while Minecraft raises any level below 1 to 1.
 */
public record VillagerData(Holder<VillagerType> type, Holder<VillagerProfession> profession, int level) {
    public VillagerData withType(Holder<VillagerType> type) {
        return new VillagerData(type, profession, level);
    }

    public VillagerData withProfession(Holder<VillagerProfession> profession) {
        return new VillagerData(type, profession, level);
    }

    public VillagerData withLevel(int level) {
        return new VillagerData(type, profession, level);
    }
}
