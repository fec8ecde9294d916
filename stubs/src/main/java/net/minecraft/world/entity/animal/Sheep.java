// Stand-in for Minecraft's Sheep: an animal with a wool colour.
package net.minecraft.world.entity.animal;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.Level;

public class Sheep extends Animal {
    private DyeColor color = DyeColor.WHITE;

    public Sheep(EntityType<? extends Sheep> type, Level level) {
        super(type, level);
    }

    @Override
    public void saveWithoutId(CompoundTag tag) {
        super.saveWithoutId(tag);
        // Only Color is saved; the game's sheep also saves whether it is Sheared.
        tag.putByte("Color", (byte) color.ordinal());
    }

    @Override
    public void load(CompoundTag tag) {
        super.load(tag);
        int index = tag.getByteOr("Color", (byte) color.ordinal());
        if (index >= 0 && index < DyeColor.values().length) color = DyeColor.values()[index];
    }

    @Override
    public String toString() {
        return super.toString() + " color=" + color.getSerializedName();
    }
}
