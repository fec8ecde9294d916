// Stand-in for Minecraft's Panda: an animal whose look comes from its main and hidden genes.
package net.minecraft.world.entity.animal;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Panda extends Animal {
    private String mainGene = "normal";
    private String hiddenGene = "normal";

    public Panda(EntityType<? extends Panda> type, Level level) {
        super(type, level);
    }

    @Override
    public void saveWithoutId(CompoundTag tag) {
        super.saveWithoutId(tag);
        tag.putString("MainGene", mainGene);
        tag.putString("HiddenGene", hiddenGene);
    }

    @Override
    public void load(CompoundTag tag) {
        super.load(tag);
        mainGene = tag.getStringOr("MainGene", mainGene);
        hiddenGene = tag.getStringOr("HiddenGene", hiddenGene);
    }

    @Override
    public String toString() {
        // Adds the two genes to the text; Minecraft's Panda keeps Entity's toString, which shows
        // no genes.
        return super.toString() + " genes=" + mainGene + "/" + hiddenGene;
    }
}
