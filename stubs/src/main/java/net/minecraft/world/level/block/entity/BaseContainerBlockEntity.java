// Stand-in for Minecraft's BaseContainerBlockEntity: a block entity holding a fixed number of item slots.
package net.minecraft.world.level.block.entity;

import java.util.Arrays;

import net.minecraft.core.BlockPos;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

public abstract class BaseContainerBlockEntity extends BlockEntity implements Container {
    private final ItemStack[] items;

    protected BaseContainerBlockEntity(BlockPos pos, int size) {
        super(pos);
        items = new ItemStack[size];
        Arrays.fill(items, ItemStack.EMPTY);
    }

    @Override
    public int getContainerSize() {
        return items.length;
    }

    @Override
    public ItemStack getItem(int slot) {
        return items[slot];
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        items[slot] = stack;
        setChanged();
    }
}
