// Stand-in for Minecraft's LevelAccessor: reading and changing blocks.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;

public interface LevelAccessor extends LevelReader {
    /** Puts a state at a position; false if nothing changed. The flags (3: update neighbours and clients) are not needed here. */
    boolean setBlock(BlockPos pos, BlockState state, int flags);

    /** Replaces the block with air, or with water if it held water. */
    boolean removeBlock(BlockPos pos, boolean isMoving);

    /** Breaks the block, dropping it (and a container's contents) if drop is set; the breaker may be null. */
    boolean destroyBlock(BlockPos pos, boolean drop, Entity breaker);
}
