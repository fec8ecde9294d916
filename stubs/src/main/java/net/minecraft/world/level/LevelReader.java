// Stand-in for Minecraft's LevelReader: reading blocks and block entities.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public interface LevelReader {
    BlockState getBlockState(BlockPos pos);

    /** Null where the block keeps none. */
    BlockEntity getBlockEntity(BlockPos pos);
}
