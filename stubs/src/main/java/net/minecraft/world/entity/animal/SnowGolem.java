// Stand-in for Minecraft's SnowGolem: a golem that wears a pumpkin or not.
package net.minecraft.world.entity.animal;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;

public class SnowGolem extends PathfinderMob {
    private boolean pumpkin = true;

    public SnowGolem(EntityType<? extends SnowGolem> type, Level level) {
        super(type, level);
    }

    @Override
    public void saveWithoutId(CompoundTag tag) {
        super.saveWithoutId(tag);
        tag.putBoolean("Pumpkin", pumpkin);
    }

    @Override
    public void load(CompoundTag tag) {
        super.load(tag);
        pumpkin = tag.getBooleanOr("Pumpkin", pumpkin);
    }

    @Override
    public String toString() {
        // Adds the pumpkin flag to the text; Minecraft's SnowGolem keeps Entity's toString, which
        // leaves it out.
        return super.toString() + " pumpkin=" + pumpkin;
    }
}
