// Stand-in for Minecraft's CompoundContainer: two containers seen as one (a double chest).
package net.minecraft.world;

import net.minecraft.world.item.ItemStack;

/**
 * Only slot access, the stack limit, change notices and placement checks go to the halves;
 * Minecraft's CompoundContainer also passes stillValid, startOpen and stopOpen to both.
 */
public class CompoundContainer implements Container {
    private final Container container1;
    private final Container container2;

    public CompoundContainer(Container container1, Container container2) {
        this.container1 = container1;
        this.container2 = container2;
    }

    @Override
    public int getContainerSize() {
        return container1.getContainerSize() + container2.getContainerSize();
    }

    @Override
    public ItemStack getItem(int slot) {
        int first = container1.getContainerSize();
        return slot >= first ? container2.getItem(slot - first) : container1.getItem(slot);
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        int first = container1.getContainerSize();
        if (slot >= first) container2.setItem(slot - first, stack);
        else container1.setItem(slot, stack);
    }

    @Override
    public int getMaxStackSize() {
        return container1.getMaxStackSize();
    }

    @Override
    public void setChanged() {
        container1.setChanged();
        container2.setChanged();
    }

    @Override
    public boolean canPlaceItem(int slot, ItemStack stack) {
        int first = container1.getContainerSize();
        return slot >= first ? container2.canPlaceItem(slot - first, stack) : container1.canPlaceItem(slot, stack);
    }
}
