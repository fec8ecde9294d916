// Stand-in for Minecraft's MerchantContainer: the two payment slots and the result slot of a merchant menu.
package net.minecraft.world.inventory;

import java.util.Arrays;

import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.Merchant;
import net.minecraft.world.item.trading.MerchantOffer;

public class MerchantContainer implements Container {
    private final Merchant merchant;
    private final ItemStack[] items = new ItemStack[3];
    private MerchantOffer activeOffer;
    private int selectionHint;

    public MerchantContainer(Merchant merchant) {
        this.merchant = merchant;
        Arrays.fill(items, ItemStack.EMPTY);
    }

    @Override
    public int getContainerSize() {
        return items.length;
    }

    @Override
    public ItemStack getItem(int slot) {
        return items[slot];
    }

    /** Setting a payment slot works out the result again. */
    @Override
    public void setItem(int slot, ItemStack stack) {
        items[slot] = stack.isEmpty() ? ItemStack.EMPTY : stack;
        if (slot != 2) updateSellItem();
    }

    /** The result is always taken whole. */
    @Override
    public ItemStack removeItem(int slot, int count) {
        ItemStack stack = items[slot];
        if (slot == 2 && !stack.isEmpty()) return removeItemNoUpdate(slot);
        ItemStack taken = stack.split(count);
        if (slot != 2 && !taken.isEmpty()) setItem(slot, stack);
        return taken;
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        ItemStack stack = items[slot];
        items[slot] = ItemStack.EMPTY;
        return stack;
    }

    @Override
    public void setChanged() {
        updateSellItem();
    }

    public MerchantOffer getActiveOffer() {
        return activeOffer;
    }

    /** The offer the player selected; it is preferred when the payments pay for several. */
    public void setSelectionHint(int index) {
        selectionHint = index;
        updateSellItem();
    }

    /** Shows in the result slot what the payments buy; nothing for an offer that is out of stock. */
    public void updateSellItem() {
        ItemStack a = items[0].isEmpty() ? items[1] : items[0];
        ItemStack b = items[0].isEmpty() ? ItemStack.EMPTY : items[1];
        MerchantOffer offer = null;
        if (!a.isEmpty()) {
            offer = merchant.getOffers().getRecipeFor(a, b, selectionHint);
            if (offer == null && !b.isEmpty()) offer = merchant.getOffers().getRecipeFor(b, a, selectionHint);
        }
        activeOffer = offer == null || offer.isOutOfStock() ? null : offer;
        items[2] = activeOffer == null ? ItemStack.EMPTY : activeOffer.assemble();
        merchant.notifyTradeUpdated(items[2]);
    }
}
