// Stand-in for Minecraft's Zombie and its kin (husks, drowned, piglins...): a monster that may be a baby for good.
package net.minecraft.world.entity.monster;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;

public class Zombie extends PathfinderMob {
    private boolean baby;

    public Zombie(EntityType<? extends Zombie> type, Level level) {
        super(type, level);
    }

    @Override
    public boolean isBaby() {
        return baby;
    }

    @Override
    public void saveWithoutId(CompoundTag tag) {
        super.saveWithoutId(tag);
        tag.putBoolean("IsBaby", baby);
    }

    @Override
    public void load(CompoundTag tag) {
        super.load(tag);
        baby = tag.getBooleanOr("IsBaby", baby);
    }
}
