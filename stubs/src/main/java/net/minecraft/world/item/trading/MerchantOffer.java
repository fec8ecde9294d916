// Stand-in for Minecraft's MerchantOffer: one trade of a merchant with its uses, demand and price adjustments.
package net.minecraft.world.item.trading;

import java.util.Optional;

import net.minecraft.world.item.ItemStack;

public class MerchantOffer {
    private final ItemCost baseCostA;
    private final Optional<ItemCost> costB;
    private final ItemStack result;
    private int uses;
    private final int maxUses;
    private final int xp;
    private final float priceMultiplier;
    private final int demand;
    private int specialPriceDiff;

    public MerchantOffer(ItemCost baseCostA, Optional<ItemCost> costB, ItemStack result, int uses, int maxUses, int xp,
                         float priceMultiplier, int demand) {
        this.baseCostA = baseCostA;
        this.costB = costB;
        this.result = result;
        this.uses = uses;
        this.maxUses = maxUses;
        this.xp = xp;
        this.priceMultiplier = priceMultiplier;
        this.demand = demand;
    }

    public ItemCost getItemCostA() {
        return baseCostA;
    }

    public Optional<ItemCost> getItemCostB() {
        return costB;
    }

    /** The first price before demand and special prices. */
    public ItemStack getBaseCostA() {
        return baseCostA.itemStack();
    }

    /** The first price now: base + demand bonus (base * demand * multiplier) + special price difference, kept within 1..stack size. */
    public ItemStack getCostA() {
        ItemStack cost = baseCostA.itemStack();
        int base = cost.getCount();
        int demandBonus = Math.max(0, (int) Math.floor(base * demand * priceMultiplier));
        return cost.copyWithCount(Math.max(1, Math.min(cost.getMaxStackSize(), base + demandBonus + specialPriceDiff)));
    }

    public ItemStack getCostB() {
        return costB.map(ItemCost::itemStack).orElse(ItemStack.EMPTY);
    }

    public ItemStack getResult() {
        return result;
    }

    /** A new stack of the result, for the result slot. */
    public ItemStack assemble() {
        return result.copy();
    }

    public void increaseUses() {
        uses++;
    }

    public void resetUses() {
        uses = 0;
    }

    public void setToOutOfStock() {
        uses = maxUses;
    }

    public boolean isOutOfStock() {
        return uses >= maxUses;
    }

    public int getXp() {
        return xp;
    }

    public void addToSpecialPriceDiff(int diff) {
        specialPriceDiff += diff;
    }

    public void resetSpecialPriceDiff() {
        specialPriceDiff = 0;
    }

    /** Whether the two payment stacks pay for this offer. */
    public boolean satisfiedBy(ItemStack paymentA, ItemStack paymentB) {
        if (!baseCostA.test(paymentA) || paymentA.getCount() < getCostA().getCount()) return false;
        return costB.map(cost -> cost.test(paymentB) && paymentB.getCount() >= cost.count()).orElse(paymentB.isEmpty());
    }

    /** Takes the price out of the payment stacks; false (and nothing taken) when they do not pay for it. */
    public boolean take(ItemStack paymentA, ItemStack paymentB) {
        if (!satisfiedBy(paymentA, paymentB)) return false;
        paymentA.shrink(getCostA().getCount());
        costB.ifPresent(cost -> paymentB.shrink(cost.count()));
        return true;
    }
}
