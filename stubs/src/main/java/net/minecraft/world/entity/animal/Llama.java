// Stand-in for Minecraft's Llama: a llama (or trader llama) with a numbered coat colour.
package net.minecraft.world.entity.animal;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Llama extends Animal {
    private int variant;

    public Llama(EntityType<? extends Llama> type, Level level) {
        super(type, level);
    }

    @Override
    public void saveWithoutId(CompoundTag tag) {
        super.saveWithoutId(tag);
        // Only Variant is saved here; the game's llama also saves its Strength.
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
