// Stand-in for Minecraft's Block: a kind of block, its default state, its rules and its drops.
package net.minecraft.world.level.block;

import java.util.LinkedHashMap;
import java.util.Map;

import net.fabricmc.loader.impl.launch.Output;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;

public class Block {
    private final boolean solid;
    private final boolean replaceable;
    private final BlockState defaultState;

    /** solid: holds up signs and has a full collision box; replaceable: placing a block there overwrites it. */
    public Block(boolean solid, boolean replaceable, Property<?>... properties) {
        this.solid = solid;
        this.replaceable = replaceable;
        Map<Property<?>, Object> values = new LinkedHashMap<>();
        for (Property<?> property : properties) values.put(property, property.getPossibleValues().getFirst());
        this.defaultState = new BlockState(this, values);
    }

    public BlockState defaultBlockState() {
        return defaultState;
    }

    public boolean isSolid() {
        return solid;
    }

    public boolean isReplaceable() {
        return replaceable;
    }

    public boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        return true;
    }

    /** A waterlogged block holds a water source. */
    public FluidState getFluidState(BlockState state) {
        boolean water = state.hasProperty(BlockStateProperties.WATERLOGGED) && state.getValue(BlockStateProperties.WATERLOGGED);
        return new FluidState(water ? Fluids.WATER : Fluids.EMPTY, water);
    }

    /** The state this block takes when it is put where another block was. */
    public BlockState placementState(BlockState state, LevelReader level, BlockPos pos) {
        return state;
    }

    /** The state this block takes after a neighbour changed. */
    public BlockState updateShape(BlockState state, LevelReader level, BlockPos pos) {
        return state;
    }

    /** The block entity this block keeps, or null. */
    public BlockEntity newBlockEntity(BlockPos pos) {
        return null;
    }

    /** Drops of a block that broke by itself (a sign that lost its support). */
    public static void dropResources(BlockState state, Level level, BlockPos pos) {
        drop(state, pos, level.getBlockEntity(pos));
    }

    /** Drops of a block destroyed without a player (an explosion). */
    public static void dropResources(BlockState state, LevelAccessor level, BlockPos pos, BlockEntity blockEntity) {
        drop(state, pos, blockEntity);
    }

    /** Drops of a block broken by an entity with a tool. */
    public static void dropResources(BlockState state, Level level, BlockPos pos, BlockEntity blockEntity,
                                     Entity breaker, ItemStack tool) {
        drop(state, pos, blockEntity);
    }

    /** The block's own item (a wall sign drops its standing sign), then a container's contents; each is printed. */
    private static void drop(BlockState state, BlockPos pos, BlockEntity blockEntity) {
        if (state.isAir()) return;
        Identifier id = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        Identifier itemId = Identifier.fromNamespaceAndPath(id.getNamespace(), id.getPath().replace("_wall_", "_"));
        BuiltInRegistries.ITEM.getOptional(itemId).ifPresent(item -> print(new ItemStack(item), pos));
        if (blockEntity instanceof Container container) {
            for (int slot = 0; slot < container.getContainerSize(); slot++) {
                if (!container.getItem(slot).isEmpty()) print(container.getItem(slot), pos);
            }
        }
    }

    private static void print(ItemStack stack, BlockPos pos) {
        Output.print("drop " + stack.getCount() + " " + BuiltInRegistries.ITEM.getKey(stack.getItem()) + " at " + pos);
    }
}
