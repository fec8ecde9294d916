// Stand-in for Minecraft's Inventory: a player's 36 slots (0-8 the hotbar) and the hotbar slot in hand.
package net.minecraft.world.entity.player;

import java.util.Arrays;

import net.minecraft.util.Prediction;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

public class Inventory implements Container {
    public static final int SIZE = 36;
    public static final int HOTBAR_SIZE = 9;

    public final Player player;
    private final ItemStack[] items = new ItemStack[SIZE];
    /** The hotbar slot in the main hand: the first (no console line selects another). */
    private final int selected = 0;

    public Inventory(Player player) {
        this.player = player;
        Arrays.fill(items, ItemStack.EMPTY);
    }

    @Override
    public int getContainerSize() {
        return SIZE;
    }

    @Override
    public ItemStack getItem(int slot) {
        return items[slot];
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        items[slot] = stack;
    }

    public int getSelectedSlot() {
        return selected;
    }

    public ItemStack getSelectedItem() {
        return items[selected];
    }

    /** Puts as much of the stack as fits into slots from..to-1: first onto matching stacks, then into empty slots. */
    public void addTo(ItemStack stack, int from, int to) {
        for (int i = from; i < to && !stack.isEmpty(); i++) {
            ItemStack here = items[i];
            if (!here.isEmpty() && ItemStack.isSameItemSameComponents(here, stack)) {
                int moved = Math.min(stack.getCount(), getMaxStackSize(here) - here.getCount());
                if (moved > 0) {
                    here.grow(moved);
                    stack.shrink(moved);
                }
            }
        }
        for (int i = from; i < to && !stack.isEmpty(); i++) {
            if (items[i].isEmpty()) {
                int moved = Math.min(stack.getCount(), getMaxStackSize(stack));
                items[i] = stack.split(moved);
            }
        }
    }

    /** Adds the stack (shrinking it by what fit); true when all of it fit. */
    public boolean add(ItemStack stack) {
        if (stack.isEmpty()) return false;
        addTo(stack, 0, SIZE);
        return stack.isEmpty();
    }

    /** Gives the stack back to the player; what does not fit is dropped at their feet. */
    public void placeItemBackInInventory(ItemStack stack, Prediction prediction) {
        add(stack);
        if (!stack.isEmpty()) player.drop(stack, false);
    }
}
