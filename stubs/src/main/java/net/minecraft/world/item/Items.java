// Stand-in for Minecraft's Items: the items the mod names, the blocks of this world as items, dyed items,
// sign items and spawn eggs; each is registered in BuiltInRegistries.ITEM under its id.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

/**
 * Registers only a few of Minecraft's items, with stack sizes given here by hand.
 */
public final class Items {
    public static final Item AIR = item("air", 64);

    public static final Item STONE = block("stone", Blocks.STONE, 64);
    public static final Item GRASS_BLOCK = block("grass_block", Blocks.GRASS_BLOCK, 64);
    public static final Item CHEST = block("chest", Blocks.CHEST, 64);
    public static final Item TRAPPED_CHEST = block("trapped_chest", Blocks.TRAPPED_CHEST, 64);
    public static final Item BARREL = block("barrel", Blocks.BARREL, 64);
    public static final Item HOPPER = block("hopper", Blocks.HOPPER, 64);
    public static final Item OAK_SIGN = block("oak_sign", Blocks.OAK_SIGN, 16);
    public static final Item OAK_HANGING_SIGN = block("oak_hanging_sign", Blocks.OAK_HANGING_SIGN, 16);
    public static final Item SPRUCE_SIGN = block("spruce_sign", Blocks.SPRUCE_SIGN, 16);
    public static final Item SPRUCE_HANGING_SIGN = block("spruce_hanging_sign", Blocks.SPRUCE_HANGING_SIGN, 16);
    public static final Item BIRCH_SIGN = block("birch_sign", Blocks.BIRCH_SIGN, 16);
    public static final Item BIRCH_HANGING_SIGN = block("birch_hanging_sign", Blocks.BIRCH_HANGING_SIGN, 16);
    public static final Item DARK_OAK_SIGN = block("dark_oak_sign", Blocks.DARK_OAK_SIGN, 16);
    public static final Item DARK_OAK_HANGING_SIGN = block("dark_oak_hanging_sign", Blocks.DARK_OAK_HANGING_SIGN, 16);

    /**
     * Bamboo, barrier, carved pumpkin, command block, creeper head, lantern and lectern are plain
     * items here and place no block, unlike in Minecraft.
     */
    public static final Item ARMOR_STAND = item("armor_stand", 16);
    public static final Item ARROW = item("arrow", 64);
    public static final Item BAMBOO = item("bamboo", 64);
    public static final Item BARRIER = item("barrier", 64);
    public static final Item BONE = item("bone", 64);
    public static final Item BOOK = item("book", 64);
    public static final Item BREAD = item("bread", 64);
    public static final Item CARVED_PUMPKIN = item("carved_pumpkin", 64);
    public static final Item CHEST_MINECART = item("chest_minecart", 1);
    public static final Item CLOCK = item("clock", 64);
    public static final Item COMMAND_BLOCK = item("command_block", 64);
    public static final Item CREEPER_HEAD = item("creeper_head", 64);
    public static final Item DIAMOND = item("diamond", 64);
    /**
     * Gets damage 0 and a stack size of 1 but no maximum damage or attack data, unlike Minecraft's
     * diamond sword.
     */
    public static final Item DIAMOND_SWORD = register(new Item(id("diamond_sword"), 1, true));
    public static final Item EGG = item("egg", 16);
    public static final Item EMERALD = item("emerald", 64);
    public static final Item FEATHER = item("feather", 64);
    public static final Item GOLD_INGOT = item("gold_ingot", 64);
    public static final Item HOPPER_MINECART = item("hopper_minecart", 1);
    public static final Item IRON_INGOT = item("iron_ingot", 64);
    public static final Item ITEM_FRAME = item("item_frame", 64);
    public static final Item KNOWLEDGE_BOOK = item("knowledge_book", 1);
    public static final Item LANTERN = item("lantern", 64);
    public static final Item LECTERN = item("lectern", 64);
    public static final Item NAME_TAG = item("name_tag", 64);
    public static final Item RABBIT_FOOT = item("rabbit_foot", 64);
    public static final Item STRING = item("string", 64);
    public static final Item SWEET_BERRIES = item("sweet_berries", 64);
    public static final Item WRITABLE_BOOK = item("writable_book", 1);
    public static final Item WRITTEN_BOOK = item("written_book", 16);

    public static final Item VILLAGER_SPAWN_EGG = egg("villager");

    static {
        // These eggs and the dyed items below have no field, so they are reached only by id
        // through BuiltInRegistries.ITEM.
        for (String mob : new String[] {"wandering_trader", "pillager", "vindicator", "evoker", "witch", "piglin",
                "iron_golem", "snow_golem", "allay", "cow", "pig", "sheep", "chicken", "fox", "cat", "wolf", "panda",
                "polar_bear", "llama", "skeleton", "zombie", "creeper", "enderman", "blaze"}) {
            egg(mob);
        }
        for (DyeColor color : DyeColor.values()) {
            // Plain items here, so unlike Minecraft's wool, carpet and stained glass panes they
            // cannot place a block.
            for (String kind : new String[] {"wool", "carpet", "stained_glass_pane"}) item(color.getSerializedName() + "_" + kind, 64);
        }
    }

    private Items() {}

    private static Identifier id(String path) {
        return Identifier.withDefaultNamespace(path);
    }

    /** Registers the item under the id it was made with. */
    private static Item register(Item item) {
        return BuiltInRegistries.ITEM.register(item.id(), item);
    }

    private static Item item(String path, int maxStackSize) {
        return register(new Item(id(path), maxStackSize, false));
    }

    private static Item block(String path, Block block, int maxStackSize) {
        return register(new BlockItem(id(path), block, maxStackSize));
    }

    private static Item egg(String mob) {
        return register(new SpawnEggItem(id(mob + "_spawn_egg"), id(mob)));
    }
}
