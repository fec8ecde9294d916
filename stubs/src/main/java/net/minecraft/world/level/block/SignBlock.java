// Stand-in for Minecraft's SignBlock: a standing, wall, ceiling-hanging or wall-hanging sign; it needs a solid support.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;

public class SignBlock extends Block {
    private final boolean hanging;
    private final boolean wall;

    public SignBlock(boolean hanging, boolean wall) {
        super(false, false, properties(hanging, wall));
        this.hanging = hanging;
        this.wall = wall;
    }

    /** Wall signs face a direction; the others turn in 16 steps, and a ceiling sign may hang from one point. */
    private static Property<?>[] properties(boolean hanging, boolean wall) {
        if (wall) return new Property<?>[] {BlockStateProperties.HORIZONTAL_FACING, BlockStateProperties.WATERLOGGED};
        if (hanging) {
            return new Property<?>[] {BlockStateProperties.ROTATION_16, BlockStateProperties.ATTACHED, BlockStateProperties.WATERLOGGED};
        }
        return new Property<?>[] {BlockStateProperties.ROTATION_16, BlockStateProperties.WATERLOGGED};
    }

    /**
     * A wall sign rests on the block behind it, a wall hanging sign on a block at either side, a hanging sign on the
     * block above, a standing sign on the one below.
     */
    @Override
    public boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        if (wall && hanging) {
            Direction side = state.getValue(BlockStateProperties.HORIZONTAL_FACING).getClockWise();
            return level.getBlockState(pos.relative(side)).isSolid() || level.getBlockState(pos.relative(side.getOpposite())).isSolid();
        }
        BlockPos support = wall ? pos.relative(state.getValue(BlockStateProperties.HORIZONTAL_FACING).getOpposite())
                : hanging ? pos.above() : pos.below();
        return level.getBlockState(support).isSolid();
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos) {
        return new SignBlockEntity(pos);
    }
}
