package com.ixrerel.shopkeepers.shop;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

/**
 * Transactions against a shop's backing container. Takes and adds are simulated on a copy
 * of the slots first and only touch the real inventory once the whole trade is known to
 * fit - so a trade can never half-apply, and the simulation is what gates the offer
 * availability.
 */
public final class Stock {
    private Stock() {
    }

    /** Whether the shop can supply another buy: enough result stock AND room for the payments. */
    public static boolean canTrade(Container inv, Trade trade) {
        return simulate(inv, trade) != null;
    }

    /** Applies the trade (or nothing at all when it no longer fits). */
    public static boolean applyTrade(Container inv, Trade trade) {
        // When simulate returns null, write returns false and the inventory is untouched.
        return write(inv, simulate(inv, trade));
    }

    /**
     * Whether the shop can handle another book sale: the source book present, a blank quill
     * to take out and room for the payments.
     */
    public static boolean canSellBook(Container inv, String title, String author,
                                      List<ItemStack> costs) {
        return simulateBook(inv, title, author, costs) != null;
    }

    /** Applies a book sale: one blank quill taken out, the payment stacks added. */
    public static boolean applyBookSale(Container inv, String title, String author,
                                        List<ItemStack> costs) {
        return write(inv, simulateBook(inv, title, author, costs));
    }

    private static List<ItemStack> simulateBook(Container inv, String title, String author,
                                                List<ItemStack> costs) {
        // The source book only has to be present; it is never taken out.
        if (Books.findSource(inv, title, author).isEmpty()) return null;
        // Takes one blank quill, which becomes the copy, and adds the payments.
        return simulate(inv, Books::isBlankQuill, 1, costs);
    }

    /** Writes a simulated inventory back into the live one and marks it dirty. */
    private static boolean write(Container inv, List<ItemStack> after) {
        if (after == null) return false;
        for (int i = 0; i < after.size(); i++) {
            ItemStack old = inv.getItem(i);
            // Untouched slots still hold the same stack instances, so only changed slots are set.
            if (old != after.get(i)) inv.setItem(i, after.get(i));
        }
        inv.setChanged();
        return true;
    }

    /** How many items matching the template the shop holds. */
    public static int count(Container inv, ItemStack template) {
        int total = 0;
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack stack = inv.getItem(i);
            if (ItemStack.isSameItemSameComponents(stack, template)) total += stack.getCount();
        }
        return total;
    }

    // ---- simulation over a mutable copy of the slots ----

    /** Simulates a trade: takes the result stock out, then adds each payment stack. */
    private static List<ItemStack> simulate(Container inv, Trade trade) {
        return simulate(inv, s -> ItemStack.isSameItemSameComponents(s, trade.result()),
                trade.result().getCount(), trade.costs());
    }

    /**
     * Simulates taking {@code needed} items matched by {@code take} and adding all
     * {@code costs} stacks. Returns the resulting slot list, or null if it doesn't fit.
     */
    private static List<ItemStack> simulate(Container inv, Predicate<ItemStack> take,
                                            int needed, List<ItemStack> costs) {
        List<ItemStack> slots = new ArrayList<>(inv.getContainerSize());
        // Holds the live stacks, but they are never changed in place; every change swaps in a
        // copy, so the container is untouched until write.
        for (int i = 0; i < inv.getContainerSize(); i++) slots.add(inv.getItem(i));

        // 1) take the result stock out
        for (int i = 0; i < slots.size() && needed > 0; i++) {
            ItemStack s = slots.get(i);
            if (s.isEmpty() || !take.test(s)) continue;
            int taken = Math.min(needed, s.getCount());
            ItemStack left = s.copyWithCount(s.getCount() - taken);
            // A fully taken stack becomes EMPTY, so it counts as a free slot in step 2.
            slots.set(i, left.isEmpty() ? ItemStack.EMPTY : left);
            needed -= taken;
        }
        // Not enough matching stock, so the trade cannot happen.
        if (needed > 0) return null;

        // 2) merge the payments in: top up existing stacks first, then free slots
        for (ItemStack cost : costs) {
            int remaining = cost.getCount();
            // The lower of the container and item limits applies: with 64 and 16, stacks top out
            // at 16.
            int max = Math.min(inv.getMaxStackSize(cost), cost.getMaxStackSize());
            for (int i = 0; i < slots.size() && remaining > 0; i++) {
                ItemStack s = slots.get(i);
                if (s.isEmpty() || !ItemStack.isSameItemSameComponents(s, cost)) continue;
                // This is zero or negative for a full stack, which is then skipped.
                int add = Math.min(remaining, max - s.getCount());
                if (add > 0) {
                    slots.set(i, s.copyWithCount(s.getCount() + add));
                    remaining -= add;
                }
            }
            // A large payment spreads over several free slots: 100 with a limit of 64 fills one
            // slot with 64 and another with 36.
            for (int i = 0; i < slots.size() && remaining > 0; i++) {
                // canPlaceItem keeps payments out of slots the container refuses for that item.
                if (slots.get(i).isEmpty() && inv.canPlaceItem(i, cost)) {
                    int add = Math.min(remaining, max);
                    slots.set(i, cost.copyWithCount(add));
                    remaining -= add;
                }
            }
            if (remaining > 0) return null; // container is full - the offer must stay closed
        }
        return slots;
    }
}
