// Stand-in for Minecraft's Fox: an animal that is a red or a snow fox.
package net.minecraft.world.entity.animal;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Fox extends Animal {
    private String foxType = "red";

    public Fox(EntityType<? extends Fox> type, Level level) {
        super(type, level);
    }

    @Override
    public void saveWithoutId(CompoundTag tag) {
        super.saveWithoutId(tag);
        // Only Type is saved here; the game's fox also saves trusted players.
        tag.putString("Type", foxType);
    }

    @Override
    public void load(CompoundTag tag) {
        super.load(tag);
        foxType = tag.getStringOr("Type", foxType);
    }

    @Override
    public String toString() {
        return super.toString() + " type=" + foxType;
    }
}
