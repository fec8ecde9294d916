// Stand-in for Minecraft's ItemCost: what a trade asks for: an item, a count and data the item must carry exactly.
package net.minecraft.world.item.trading;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentExactPredicate;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public record ItemCost(Holder<Item> item, int count, DataComponentExactPredicate components) {
    /** A new stack of the asked item, count and data. */
    public ItemStack itemStack() {
        return new ItemStack(item.value(), count, components.asPatch());
    }

    /** Whether a stack is the asked item with the asked data (the count is not checked). */
    public boolean test(ItemStack stack) {
        return stack.is(item.value()) && components.test(stack);
    }
}
