// Stand-in for Minecraft's ChestBlock: a chest; two chests of the same facing placed side by side join into a double chest.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.CompoundContainer;
import net.minecraft.world.Container;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.level.block.state.properties.Property;

public class ChestBlock extends Block {
    public static final Property<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;
    public static final Property<ChestType> TYPE = BlockStateProperties.CHEST_TYPE;

    public ChestBlock() {
        super(true, false, FACING, TYPE, BlockStateProperties.WATERLOGGED);
    }

    /** Where the other half is: a LEFT half has it clockwise of its facing, a RIGHT half counter-clockwise. */
    public static Direction getConnectedDirection(BlockState state) {
        Direction facing = state.getValue(FACING);
        return state.getValue(TYPE) == ChestType.LEFT ? facing.getClockWise() : facing.getCounterClockWise();
    }

    /** The chest's inventory; for a double chest both halves, the LEFT half first. Null without a chest block entity. */
    public static Container getContainer(ChestBlock block, BlockState state, Level level, BlockPos pos, boolean ignoreBlocked) {
        if (!(level.getBlockEntity(pos) instanceof ChestBlockEntity chest)) return null;
        ChestType type = state.getValue(TYPE);
        if (type == ChestType.SINGLE
                || !(level.getBlockEntity(pos.relative(getConnectedDirection(state))) instanceof ChestBlockEntity other)) {
            return chest;
        }
        return type == ChestType.LEFT ? new CompoundContainer(chest, other) : new CompoundContainer(other, chest);
    }

    /** A new single chest joins a single chest of the same facing beside it (checking its clockwise side first). */
    @Override
    public BlockState placementState(BlockState state, LevelReader level, BlockPos pos) {
        if (state.getValue(TYPE) != ChestType.SINGLE) return state;
        for (ChestType type : new ChestType[] {ChestType.LEFT, ChestType.RIGHT}) {
            BlockState joined = state.setValue(TYPE, type);
            if (isHalf(level.getBlockState(pos.relative(getConnectedDirection(joined))), state, ChestType.SINGLE)) return joined;
        }
        return state;
    }

    /** A half whose partner is gone turns single; a single chest a new half points at becomes its partner. */
    @Override
    public BlockState updateShape(BlockState state, LevelReader level, BlockPos pos) {
        ChestType type = state.getValue(TYPE);
        if (type != ChestType.SINGLE) {
            BlockState other = level.getBlockState(pos.relative(getConnectedDirection(state)));
            return isHalf(other, state, type.getOpposite()) ? state : state.setValue(TYPE, ChestType.SINGLE);
        }
        for (ChestType candidate : new ChestType[] {ChestType.LEFT, ChestType.RIGHT}) {
            BlockState joined = state.setValue(TYPE, candidate);
            if (isHalf(level.getBlockState(pos.relative(getConnectedDirection(joined))), state, candidate.getOpposite())) {
                return joined;
            }
        }
        return state;
    }

    /** Whether other is the same chest block with the same facing and the given type. */
    private static boolean isHalf(BlockState other, BlockState state, ChestType type) {
        return other.getBlock() == state.getBlock() && other.getValue(FACING) == state.getValue(FACING)
                && other.getValue(TYPE) == type;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos) {
        return new ChestBlockEntity(pos);
    }
}
