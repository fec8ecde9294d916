// Stand-in for Minecraft's CopperGolem: a golem that carries items out of containers, one stack at a time.
package net.minecraft.world.entity.animal;

import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.behavior.TransportItemsBetweenContainers;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class CopperGolem extends PathfinderMob {
    public CopperGolem(EntityType<? extends CopperGolem> type, Level level) {
        super(type, level);
    }

    /**
     * With empty hands, picks a stack out of the container if it counts as a source; returns what it now holds
     * from it (EMPTY when it took nothing).
     */
    public ItemStack takeFrom(Container container) {
        if (!getItemInHand(InteractionHand.MAIN_HAND).isEmpty()
                || !TransportItemsBetweenContainers.matchesGettingItemsRequirement(container)) {
            return ItemStack.EMPTY;
        }
        ItemStack taken = TransportItemsBetweenContainers.pickupItemFromContainer(container);
        setItemInHand(InteractionHand.MAIN_HAND, taken);
        return taken;
    }

    @Override
    public String toString() {
        return super.toString() + " holding " + getItemInHand(InteractionHand.MAIN_HAND);
    }
}
