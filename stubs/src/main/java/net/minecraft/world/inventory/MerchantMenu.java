// Stand-in for Minecraft's MerchantMenu: the trade screen: pick an offer, pay in the two payment slots, take the result.
package net.minecraft.world.inventory;

import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Prediction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.ItemCost;
import net.minecraft.world.item.trading.Merchant;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;

/**
 * Keeps no merchant level, XP bar or restock state, which Minecraft's merchant menu holds for its
 * screen.
 */
public class MerchantMenu extends AbstractContainerMenu {
    private static final int PAYMENT_A = 0;
    private static final int PAYMENT_B = 1;
    private static final int RESULT = 2;
    private static final int INVENTORY_START = 3;
    private static final int HOTBAR_START = 30;
    private static final int END = 39;

    private final Merchant trader;
    private final MerchantContainer tradeContainer;

    /** Slots: 0 and 1 the payments, 2 the result, 3-29 the main inventory, 30-38 the hotbar. */
    public MerchantMenu(int containerId, Inventory inventory, Merchant trader) {
        super(MenuType.MERCHANT, containerId);
        this.trader = trader;
        this.tradeContainer = new MerchantContainer(trader);
        addSlot(new Slot(tradeContainer, PAYMENT_A, 136, 37));
        addSlot(new Slot(tradeContainer, PAYMENT_B, 162, 37));
        addSlot(new ResultSlot());
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) addSlot(new Slot(inventory, col + row * 9 + 9, 108 + col * 18, 84 + row * 18));
        }
        for (int col = 0; col < 9; col++) addSlot(new Slot(inventory, col, 108 + col * 18, 142));
    }

    public MerchantOffers getOffers() {
        return trader.getOffers();
    }

    /** The player selected this offer in the list. */
    public void setSelectionHint(int index) {
        tradeContainer.setSelectionHint(index);
    }

    /**
     * Fills the payment slots for the selected offer: whatever lies in them goes back to the inventory first,
     * then matching stacks are moved in from the inventory, up to a full stack each.
     */
    public void tryMoveItems(int index) {
        if (index < 0 || index >= getOffers().size()) return;
        for (int slot = PAYMENT_A; slot <= PAYMENT_B; slot++) {
            ItemStack paid = tradeContainer.getItem(slot);
            if (paid.isEmpty()) continue;
            if (!moveItemStackTo(paid, INVENTORY_START, END, true)) return;
            tradeContainer.setItem(slot, paid);
            if (!paid.isEmpty()) return;
        }
        MerchantOffer offer = getOffers().get(index);
        moveFromInventory(PAYMENT_A, offer.getItemCostA());
        offer.getItemCostB().ifPresent(cost -> moveFromInventory(PAYMENT_B, cost));
    }

    private void moveFromInventory(int paymentSlot, ItemCost cost) {
        for (int i = INVENTORY_START; i < END; i++) {
            Slot slot = slots.get(i);
            ItemStack stack = slot.getItem();
            ItemStack paid = tradeContainer.getItem(paymentSlot);
            if (stack.isEmpty() || !cost.test(stack) || !paid.isEmpty() && !ItemStack.isSameItemSameComponents(paid, stack)) continue;
            int moved = Math.min(stack.getMaxStackSize() - paid.getCount(), stack.getCount());
            if (moved <= 0) break;
            ItemStack total = stack.copyWithCount(paid.getCount() + moved);
            stack.shrink(moved);
            slot.set(stack.isEmpty() ? ItemStack.EMPTY : stack);
            tradeContainer.setItem(paymentSlot, total);
        }
    }

    @Override
    public boolean stillValid(Player player) {
        return trader.stillValid(player);
    }

    /** Shift-click: the result into the inventory (one trade), payments out to the inventory, inventory and hotbar swap sides. */
    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        ItemStack before = stack.copy();
        if (index == RESULT) {
            if (!moveItemStackTo(stack, INVENTORY_START, END, true)) return ItemStack.EMPTY;
            ItemStack leftOver = stack.copy();
            slot.set(ItemStack.EMPTY);
            slot.onTake(player, before);
            if (!leftOver.isEmpty()) player.getInventory().placeItemBackInInventory(leftOver, Prediction.SERVER_ONLY);
            return before;
        }
        boolean moved = index < INVENTORY_START ? moveItemStackTo(stack, INVENTORY_START, END, false)
                : index < HOTBAR_START ? moveItemStackTo(stack, HOTBAR_START, END, false)
                : moveItemStackTo(stack, INVENTORY_START, HOTBAR_START, false);
        if (!moved) return ItemStack.EMPTY;
        if (stack.isEmpty()) slot.set(ItemStack.EMPTY);
        else slot.setChanged();
        slot.onTake(player, stack);
        return before;
    }

    /** The merchant's trade sound at the merchant, when it is an entity. */
    private void playTradeSound() {
        if (!trader.isClientSide() && trader instanceof Entity entity) {
            entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(), trader.getNotifyTradeSound(),
                    SoundSource.NEUTRAL, 1f, 1f);
        }
    }

    /** Closing hands the payments back and ends the trading session. */
    @Override
    public void removed(Player player) {
        super.removed(player);
        trader.setTradingPlayer(null);
        // Always hands the payments back to the inventory, whereas Minecraft does this only on the
        // server and drops them at a dead or disconnected player instead.
        for (int slot = PAYMENT_A; slot <= PAYMENT_B; slot++) {
            ItemStack paid = tradeContainer.removeItemNoUpdate(slot);
            if (!paid.isEmpty()) player.getInventory().placeItemBackInInventory(paid, Prediction.SERVER_ONLY);
        }
    }

    /** The result slot: nothing can be put in; taking the result makes the trade. */
    private final class ResultSlot extends Slot {
        ResultSlot() {
            super(tradeContainer, RESULT, 220, 37);
        }

        @Override
        public boolean mayPlace(ItemStack stack) {
            return false;
        }

        @Override
        public void onTake(Player player, ItemStack taken) {
            MerchantOffer offer = tradeContainer.getActiveOffer();
            if (offer != null) {
                ItemStack a = tradeContainer.getItem(PAYMENT_A);
                ItemStack b = tradeContainer.getItem(PAYMENT_B);
                if (offer.take(a, b) || offer.take(b, a)) {
                    // Awards no traded-with-villager statistic, unlike Minecraft's result slot,
                    // which awards it on a successful trade.
                    trader.notifyTrade(offer);
                    trader.overrideXp(trader.getVillagerXp() + offer.getXp());
                    playTradeSound();
                }
                tradeContainer.setItem(PAYMENT_A, a);
                tradeContainer.setItem(PAYMENT_B, b);
            }
            setChanged();
        }
    }
}
