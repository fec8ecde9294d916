// Stand-in for Minecraft's BlockState: a block with a value for each of its properties; equal by value.
package net.minecraft.world.level.block.state;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class BlockState {
    private final Block block;
    private final Map<Property<?>, Object> values;

    public BlockState(Block block, Map<Property<?>, Object> values) {
        this.block = block;
        this.values = new LinkedHashMap<>(values);
    }

    public Block getBlock() {
        return block;
    }

    public boolean is(Block other) {
        return block == other;
    }

    public boolean isAir() {
        return block == Blocks.AIR;
    }

    public boolean hasProperty(Property<?> property) {
        return values.containsKey(property);
    }

    @SuppressWarnings("unchecked")
    public <T> T getValue(Property<T> property) {
        if (!hasProperty(property)) throw new IllegalArgumentException("No property " + property + " in " + this);
        return (T) values.get(property);
    }

    /** The same block with one property changed. */
    public <T> BlockState setValue(Property<T> property, T value) {
        if (!hasProperty(property)) throw new IllegalArgumentException("No property " + property + " in " + this);
        if (!property.getPossibleValues().contains(value)) {
            throw new IllegalArgumentException(value + " is not a value of " + property + " in " + this);
        }
        Map<Property<?>, Object> changed = new LinkedHashMap<>(values);
        changed.put(property, value);
        return new BlockState(block, changed);
    }

    /** Solid blocks hold up signs and block movement. */
    public boolean isSolid() {
        return block.isSolid();
    }

    public boolean canBeReplaced() {
        return block.isReplaceable();
    }

    public boolean canSurvive(LevelReader level, BlockPos pos) {
        return block.canSurvive(this, level, pos);
    }

    public FluidState getFluidState() {
        return block.getFluidState(this);
    }

    public VoxelShape getCollisionShape(LevelReader level, BlockPos pos) {
        // Only a full cube or nothing, decided by isSolid alone; Minecraft asks the block for its
        // real shape, such as a slab's half cube.
        return block.isSolid() ? Shapes.block() : Shapes.empty();
    }

    /**
     * Compared by value here, since each setValue builds a new object; Minecraft keeps one shared
     * instance per state.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof BlockState s && s.block == block && s.values.equals(values);
    }

    @Override
    public int hashCode() {
        return 31 * block.hashCode() + values.hashCode();
    }

    /** e.g. minecraft:oak_wall_sign[facing=north,waterlogged=false] */
    @Override
    public String toString() {
        // Minecraft writes the block as Block{id}; this stub writes the bare id, which parse
        // relies on.
        String id = String.valueOf(BuiltInRegistries.BLOCK.getKey(block));
        if (values.isEmpty()) return id;
        return id + values.entrySet().stream()
                .map(e -> e.getKey() + "=" + valueName(e.getValue()))
                .collect(Collectors.joining(",", "[", "]"));
    }

    private static String valueName(Object value) {
        return value instanceof Enum<?> en ? en.name().toLowerCase(Locale.ROOT) : String.valueOf(value);
    }

    /** The state written by {@link #toString()}, as the saved world keeps it; null for an unknown block. */
    public static BlockState parse(String text) {
        int open = text.indexOf('[');
        Block block = BuiltInRegistries.BLOCK.getOptional(
                net.minecraft.resources.Identifier.parse(open < 0 ? text : text.substring(0, open))).orElse(null);
        if (block == null) return null;
        BlockState state = block.defaultBlockState();
        if (open < 0) return state;
        Map<String, String> given = new LinkedHashMap<>();
        for (String pair : text.substring(open + 1, text.length() - 1).split(",")) {
            given.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
        }
        Map<Property<?>, Object> parsed = new LinkedHashMap<>(state.values);
        for (Property<?> property : state.values.keySet()) {
            for (Object value : property.getPossibleValues()) {
                if (valueName(value).equals(given.get(property.toString()))) parsed.put(property, value);
            }
        }
        return new BlockState(block, parsed);
    }
}
