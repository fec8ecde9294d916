// Stand-in for Minecraft's HopperBlockEntity: 5 slots; every 8 ticks it pulls one item from the container above.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.state.BlockState;

public class HopperBlockEntity extends BaseContainerBlockEntity implements Hopper {
    private static final int COOLDOWN_TICKS = 8;
    private int cooldown;

    public HopperBlockEntity(BlockPos pos) {
        super(pos, 5);
    }

    /** The centre of the hopper's block. */
    @Override
    public double getLevelX() {
        return getBlockPos().getX() + 0.5;
    }

    @Override
    public double getLevelY() {
        return getBlockPos().getY() + 0.5;
    }

    @Override
    public double getLevelZ() {
        return getBlockPos().getZ() + 0.5;
    }

    @Override
    public void tick() {
        if (cooldown > 0) cooldown--;
        if (cooldown == 0 && suckInItems(getLevel(), this)) cooldown = COOLDOWN_TICKS;
    }

    /** Moves one item from the first non-empty slot of the container above into the hopper; false if nothing moved. */
    public static boolean suckInItems(Level level, Hopper hopper) {
        Container source = containerAt(level, BlockPos.containing(hopper.getLevelX(), hopper.getLevelY() + 1.0, hopper.getLevelZ()));
        if (source == null) return false;
        for (int slot = 0; slot < source.getContainerSize(); slot++) {
            ItemStack stack = source.getItem(slot);
            if (!stack.isEmpty() && addOne(hopper, stack)) {
                stack.shrink(1);
                source.setItem(slot, stack);
                return true;
            }
        }
        return false;
    }

    /** The inventory at a position: a chest (both halves of a double one) or another container block entity. */
    private static Container containerAt(Level level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        if (state.getBlock() instanceof ChestBlock chest) return ChestBlock.getContainer(chest, state, level, pos, true);
        return level.getBlockEntity(pos) instanceof Container container ? container : null;
    }

    /** Puts one of the stack's items into the first slot that takes it. */
    private static boolean addOne(Container target, ItemStack stack) {
        for (int slot = 0; slot < target.getContainerSize(); slot++) {
            ItemStack there = target.getItem(slot);
            if (there.isEmpty() && target.canPlaceItem(slot, stack)) {
                target.setItem(slot, stack.copyWithCount(1));
                return true;
            }
            if (ItemStack.isSameItemSameComponents(there, stack) && there.getCount() < target.getMaxStackSize(there)) {
                target.setItem(slot, there.copyWithCount(there.getCount() + 1));
                return true;
            }
        }
        return false;
    }
}
