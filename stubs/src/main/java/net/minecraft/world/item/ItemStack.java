// Stand-in for Minecraft's ItemStack: an item, a count and data components (the item's defaults plus the stack's changes).
package net.minecraft.world.item;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.component.PatchedDataComponentMap;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.component.WrittenBookContent;

/**
 * Holds only an item, a count and components; none of Minecraft's damage, enchantment, use or tag
 * logic for stacks exists here.
 */
public final class ItemStack {
    private static final Codec<Item> ITEM_CODEC = new Codec<>() {
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, Item item) {
            return Identifier.CODEC.encodeStart(ops, BuiltInRegistries.ITEM.getKey(item));
        }

        public <T> DataResult<Item> parse(DynamicOps<T> ops, T input) {
            return Identifier.CODEC.parse(ops, input).flatMap(id -> BuiltInRegistries.ITEM.getOptional(id)
                    .map(DataResult::success).orElseGet(() -> DataResult.error("Unknown item " + id)));
        }
    };

    private static final Codec<ItemStack> FIELDS = RecordCodecBuilder.create(i -> i.group(
            ITEM_CODEC.fieldOf("id").forGetter(ItemStack::getItem),
            Codec.INT.optionalFieldOf("count", 1).forGetter(ItemStack::getCount),
            DataComponentPatch.CODEC.optionalFieldOf("components", DataComponentPatch.EMPTY).forGetter(ItemStack::getComponentsPatch)
    ).apply(i, ItemStack::new));

    /** A stack that is not empty: {"id", "count" (1 if left out), "components"}. */
    public static final Codec<ItemStack> CODEC = new Codec<>() {
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, ItemStack stack) {
            // Refuses only the empty stack; Minecraft's codec also fails to encode a count outside
            // 1 to 99.
            return stack.isEmpty() ? DataResult.error("Empty item stack") : FIELDS.encodeStart(ops, stack);
        }

        public <T> DataResult<ItemStack> parse(DynamicOps<T> ops, T input) {
            // A count of 0 or above 99 is refused as in Minecraft, but an air id also ends here
            // with the count message, whereas Minecraft's id field refuses air itself.
            return FIELDS.parse(ops, input).flatMap(stack -> stack.isEmpty() || stack.getCount() > 99
                    ? DataResult.error("Item stack count out of range: " + stack.getCount()) : DataResult.success(stack));
        }
    };

    /** Like CODEC, but the empty stack is allowed and written as an empty map. */
    public static final Codec<ItemStack> OPTIONAL_CODEC = new Codec<>() {
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, ItemStack stack) {
            return stack.isEmpty() ? DataResult.success(ops.createMap(Map.of())) : CODEC.encodeStart(ops, stack);
        }

        public <T> DataResult<ItemStack> parse(DynamicOps<T> ops, T input) {
            boolean empty = ops.getMap(input).result().map(Map::isEmpty).orElse(false);
            return empty ? DataResult.success(EMPTY) : CODEC.parse(ops, input);
        }
    };

    public static final ItemStack EMPTY = new ItemStack(null, 0, DataComponentPatch.EMPTY);

    private final Item item;
    private int count;
    private final PatchedDataComponentMap components;

    public ItemStack(Item item) {
        this(item, 1);
    }

    public ItemStack(Item item, int count) {
        this(item, count, DataComponentPatch.EMPTY);
    }

    public ItemStack(Item item, int count, DataComponentPatch changes) {
        this.item = item;
        this.count = count;
        this.components = new PatchedDataComponentMap(item == null ? DataComponentMap.EMPTY : item.components());
        components.applyPatch(changes);
    }

    private ItemStack(Item item, int count, PatchedDataComponentMap components) {
        this.item = item;
        this.count = count;
        this.components = components;
    }

    public boolean isEmpty() {
        return this == EMPTY || item == null || item == Items.AIR || count <= 0;
    }

    public Item getItem() {
        return isEmpty() ? Items.AIR : item;
    }

    public boolean is(Item other) {
        return getItem() == other;
    }

    public Holder<Item> typeHolder() {
        return getItem().builtInRegistryHolder();
    }

    public int getCount() {
        return isEmpty() ? 0 : count;
    }

    public void setCount(int count) {
        if (this != EMPTY) this.count = count;
    }

    public void grow(int amount) {
        setCount(getCount() + amount);
    }

    public void shrink(int amount) {
        grow(-amount);
    }

    /** Takes up to amount items off this stack into a new one. */
    public ItemStack split(int amount) {
        int taken = Math.min(amount, getCount());
        ItemStack part = copyWithCount(taken);
        shrink(taken);
        return part;
    }

    public ItemStack copy() {
        return isEmpty() ? EMPTY : new ItemStack(item, count, components.copy());
    }

    public ItemStack copyWithCount(int count) {
        if (isEmpty() || count <= 0) return EMPTY;
        ItemStack copy = copy();
        copy.setCount(count);
        return copy;
    }

    public int getMaxStackSize() {
        Integer max = get(DataComponents.MAX_STACK_SIZE);
        return max == null ? 1 : max;
    }

    public boolean isStackable() {
        return getMaxStackSize() > 1;
    }

    /** The component's value, or null when the stack has none. */
    public <T> T get(DataComponentType<? extends T> type) {
        return components.get(type);
    }

    /** Sets a component (null removes it) and returns the previous value. */
    public <T> T set(DataComponentType<T> type, T value) {
        return components.set(type, value);
    }

    public <T> T remove(DataComponentType<? extends T> type) {
        return components.remove(type);
    }

    /** What this stack changes relative to its item's defaults. */
    public DataComponentPatch getComponentsPatch() {
        return isEmpty() ? DataComponentPatch.EMPTY : components.asPatch();
    }

    /** The custom name, else a written book's title, else the item's name. */
    public Component getHoverName() {
        Component name = get(DataComponents.CUSTOM_NAME);
        if (name != null) return name;
        WrittenBookContent book = get(DataComponents.WRITTEN_BOOK_CONTENT);
        if (book != null && !book.title().raw().isBlank()) return Component.literal(book.title().raw());
        return getItem().getName();
    }

    public static boolean isSameItem(ItemStack a, ItemStack b) {
        return a.is(b.getItem());
    }

    /** Same item and same components; the counts may differ. */
    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        if (a.isEmpty() || b.isEmpty()) return a.isEmpty() && b.isEmpty();
        return a.item == b.item && a.components.equals(b.components);
    }

    /** Same item, count and components. */
    public static boolean matches(ItemStack a, ItemStack b) {
        return a == b || a.getCount() == b.getCount() && isSameItemSameComponents(a, b);
    }

    @Override
    public String toString() {
        return getCount() + " " + getItem();
    }
}
