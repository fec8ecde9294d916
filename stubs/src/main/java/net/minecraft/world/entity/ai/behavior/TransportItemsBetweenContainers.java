// Stand-in for Minecraft's TransportItemsBetweenContainers: the copper golem's job of taking items out of containers.
package net.minecraft.world.entity.ai.behavior;

import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

public class TransportItemsBetweenContainers {
    /** A container is worth visiting when it holds any item. */
    public static boolean matchesGettingItemsRequirement(Container container) {
        return !container.isEmpty();
    }

    /** Takes the first non-empty stack out of the container, or EMPTY when there is none. */
    public static ItemStack pickupItemFromContainer(Container container) {
        for (int slot = 0; slot < container.getContainerSize(); slot++) {
            if (!container.getItem(slot).isEmpty()) {
                ItemStack taken = container.removeItemNoUpdate(slot);
                container.setChanged();
                return taken;
            }
        }
        return ItemStack.EMPTY;
    }
}
