// Stand-in for Minecraft's Rabbit: a rabbit with a numbered coat type.
package net.minecraft.world.entity.animal;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Rabbit extends Animal {
    private int variant;

    public Rabbit(EntityType<? extends Rabbit> type, Level level) {
        super(type, level);
    }

    @Override
    public void saveWithoutId(CompoundTag tag) {
        super.saveWithoutId(tag);
        // Only RabbitType is saved; the game's rabbit also saves MoreCarrotTicks.
        tag.putInt("RabbitType", variant);
    }

    @Override
    public void load(CompoundTag tag) {
        super.load(tag);
        variant = tag.getIntOr("RabbitType", variant);
    }

    @Override
    public String toString() {
        return super.toString() + " RabbitType=" + variant;
    }
}
