// Stand-in for Minecraft's Parrot: a parrot with a numbered feather colour.
package net.minecraft.world.entity.animal;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Parrot extends Animal {
    private int variant;

    public Parrot(EntityType<? extends Parrot> type, Level level) {
        super(type, level);
    }

    @Override
    public void saveWithoutId(CompoundTag tag) {
        super.saveWithoutId(tag);
        // Only Variant is saved; the game's tameable parrot also saves its owner.
        tag.putInt("Variant", variant);
    }

    @Override
    public void load(CompoundTag tag) {
        super.load(tag);
        variant = tag.getIntOr("Variant", variant);
    }

    @Override
    public String toString() {
        return super.toString() + " Variant=" + variant;
    }
}
