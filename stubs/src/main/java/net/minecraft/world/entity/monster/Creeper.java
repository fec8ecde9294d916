// Stand-in for Minecraft's Creeper: a monster that may be charged.
package net.minecraft.world.entity.monster;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;

public class Creeper extends PathfinderMob {
    private boolean powered;

    public Creeper(EntityType<? extends Creeper> type, Level level) {
        super(type, level);
    }

    @Override
    public void saveWithoutId(CompoundTag tag) {
        super.saveWithoutId(tag);
        // Only powered is saved; the game's creeper also saves Fuse, ExplosionRadius and ignited.
        tag.putBoolean("powered", powered);
    }

    @Override
    public void load(CompoundTag tag) {
        super.load(tag);
        powered = tag.getBooleanOr("powered", powered);
    }

    @Override
    public String toString() {
        return super.toString() + " powered=" + powered;
    }
}
