// Stand-in for Minecraft's Blocks: the blocks of the flat world, containers and signs.
package net.minecraft.world.level.block;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

/**
 * This stub registers only these blocks, each built from two flags (solid, replaceable), unlike
 * Minecraft's Blocks, which registers every block of the game with full block properties.
 */
public final class Blocks {
    public static final Block AIR = block("air", new Block(false, true));
    public static final Block STONE = block("stone", new Block(true, false));
    public static final Block GRASS_BLOCK = block("grass_block", new Block(true, false));
    public static final Block WATER = block("water", new LiquidBlock());
    public static final Block CHEST = block("chest", new ChestBlock());
    public static final Block TRAPPED_CHEST = block("trapped_chest", new ChestBlock());
    public static final Block BARREL = block("barrel", new BarrelBlock());
    public static final Block HOPPER = block("hopper", new HopperBlock());
    public static final Block OAK_SIGN = block("oak_sign", new SignBlock(false, false));
    public static final Block OAK_WALL_SIGN = block("oak_wall_sign", new SignBlock(false, true));
    public static final Block OAK_HANGING_SIGN = block("oak_hanging_sign", new SignBlock(true, false));
    public static final Block OAK_WALL_HANGING_SIGN = block("oak_wall_hanging_sign", new SignBlock(true, true));
    public static final Block SPRUCE_SIGN = block("spruce_sign", new SignBlock(false, false));
    public static final Block SPRUCE_WALL_SIGN = block("spruce_wall_sign", new SignBlock(false, true));
    public static final Block SPRUCE_HANGING_SIGN = block("spruce_hanging_sign", new SignBlock(true, false));
    public static final Block SPRUCE_WALL_HANGING_SIGN = block("spruce_wall_hanging_sign", new SignBlock(true, true));
    public static final Block BIRCH_SIGN = block("birch_sign", new SignBlock(false, false));
    public static final Block BIRCH_WALL_SIGN = block("birch_wall_sign", new SignBlock(false, true));
    public static final Block BIRCH_HANGING_SIGN = block("birch_hanging_sign", new SignBlock(true, false));
    public static final Block BIRCH_WALL_HANGING_SIGN = block("birch_wall_hanging_sign", new SignBlock(true, true));
    public static final Block DARK_OAK_SIGN = block("dark_oak_sign", new SignBlock(false, false));
    public static final Block DARK_OAK_WALL_SIGN = block("dark_oak_wall_sign", new SignBlock(false, true));
    public static final Block DARK_OAK_HANGING_SIGN = block("dark_oak_hanging_sign", new SignBlock(true, false));
    public static final Block DARK_OAK_WALL_HANGING_SIGN = block("dark_oak_wall_hanging_sign", new SignBlock(true, true));

    private Blocks() {}

    private static Block block(String id, Block block) {
        return BuiltInRegistries.BLOCK.register(Identifier.withDefaultNamespace(id), block);
    }
}
