// Stand-in for Minecraft's HopperBlock: a hopper, which pulls items from the container above it.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.HopperBlockEntity;

public class HopperBlock extends Block {
    public HopperBlock() {
        super(true, false);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos) {
        return new HopperBlockEntity(pos);
    }
}
