// Stand-in for Minecraft's BlockStateProperties: the block-state properties the blocks here use.
package net.minecraft.world.level.block.state.properties;

import java.util.List;
import java.util.stream.IntStream;

import net.minecraft.core.Direction;

public final class BlockStateProperties {
    public static final Property<Direction> HORIZONTAL_FACING =
            new Property<>("facing", List.of(Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST));
    /** 16 steps of 22.5 degrees. */
    public static final Property<Integer> ROTATION_16 = new Property<>("rotation", IntStream.range(0, 16).boxed().toList());
    /** A ceiling hanging sign hangs from one point (true) or from two chains (false). */
    public static final Property<Boolean> ATTACHED = new Property<>("attached", List.of(false, true));
    public static final Property<Boolean> WATERLOGGED = new Property<>("waterlogged", List.of(false, true));
    public static final Property<ChestType> CHEST_TYPE = new Property<>("type", List.of(ChestType.values()));

    private BlockStateProperties() {}
}
