// Stand-in for Minecraft's MerchantOffer: one trade of a merchant with its uses, demand and price adjustments.
package net.minecraft.world.item.trading;

import java.util.Optional;

import net.minecraft.core.component.DataComponentExactPredicate;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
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

    /** The offer as its merchant saves it: base costs and result as item stacks, uses, max uses, xp, price multiplier, demand. */
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.put("buy", stackTag(baseCostA.itemStack()));
        costB.ifPresent(cost -> tag.put("buyB", stackTag(cost.itemStack())));
        tag.put("sell", stackTag(result));
        tag.putInt("uses", uses);
        tag.putInt("maxUses", maxUses);
        tag.putInt("xp", xp);
        tag.put("priceMultiplier", new FloatTag(priceMultiplier));
        tag.putInt("demand", demand);
        return tag;
    }

    /** An offer written by {@link #save}; empty when its first cost or its result cannot be read. */
    public static Optional<MerchantOffer> load(CompoundTag tag) {
        Optional<ItemStack> buy = stack(tag.get("buy"));
        Optional<ItemStack> sell = stack(tag.get("sell"));
        if (buy.isEmpty() || sell.isEmpty()) return Optional.empty();
        float multiplier = tag.get("priceMultiplier") instanceof FloatTag f ? f.value() : 0f;
        return Optional.of(new MerchantOffer(cost(buy.get()), stack(tag.get("buyB")).map(MerchantOffer::cost), sell.get(),
                tag.getIntOr("uses", 0), tag.getIntOr("maxUses", 1), tag.getIntOr("xp", 0), multiplier, tag.getIntOr("demand", 0)));
    }

    private static Tag stackTag(ItemStack stack) {
        return ItemStack.CODEC.encodeStart(NbtOps.INSTANCE, stack).result().orElseThrow();
    }

    private static Optional<ItemStack> stack(Tag tag) {
        return tag == null ? Optional.empty() : ItemStack.CODEC.parse(NbtOps.INSTANCE, tag).result();
    }

    /** A cost asking for the stack's item, count and the data it sets. */
    private static ItemCost cost(ItemStack stack) {
        return new ItemCost(stack.typeHolder(), stack.getCount(), DataComponentExactPredicate.allOf(stack.getComponentsPatch().split().added()));
    }
}
