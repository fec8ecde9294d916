// Stand-in for the animals whose look is a registry variant (pig, cow, chicken, cat, wolf): the variant id is kept.
package net.minecraft.world.entity.animal;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class VariantAnimal extends Animal {
    private String variant = "";

    public VariantAnimal(EntityType<? extends VariantAnimal> type, Level level) {
        super(type, level);
    }

    @Override
    public void saveWithoutId(CompoundTag tag) {
        super.saveWithoutId(tag);
        if (!variant.isEmpty()) tag.putString("variant", variant);
    }

    @Override
    public void load(CompoundTag tag) {
        super.load(tag);
        variant = tag.getStringOr("variant", variant);
    }

    @Override
    public String toString() {
        return super.toString() + (variant.isEmpty() ? "" : " variant=" + variant);
    }
}
