package com.ixrerel.shopkeepers.shop;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.component.DataComponentExactPredicate;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.ItemCost;
import net.minecraft.world.item.trading.MerchantOffer;

/**
 * An up-to-two-for-one trade: the result plus one or two cost stacks (the second is empty
 * when the trade has a single price). Stacks built through {@link #of} are defensive copies.
 */
public record Trade(ItemStack result, ItemStack cost1, ItemStack cost2) {
    /** Codec; cost2 is optional and defaults to an empty stack. */
    public static final Codec<Trade> CODEC = RecordCodecBuilder.create(i -> i.group(
            ItemStack.CODEC.fieldOf("result").forGetter(Trade::result),
            ItemStack.CODEC.fieldOf("cost1").forGetter(Trade::cost1),
            ItemStack.OPTIONAL_CODEC.optionalFieldOf("cost2", ItemStack.EMPTY).forGetter(Trade::cost2)
    ).apply(i, Trade::new));

    /**
     * A trade with an empty result is empty as a whole, and an empty first cost falls back
     * to the second (so a single price is always cost1). Empty cost2 means a one-for-one.
     */
    public static Optional<Trade> of(ItemStack result, ItemStack cost1, ItemStack cost2) {
        // With no result, the whole trade is empty.
        if (result.isEmpty()) return Optional.empty();
        if (cost1.isEmpty()) {
            if (cost2.isEmpty()) return Optional.empty();
            // Moves a lone second price into cost1 so a single price is always cost1.
            cost1 = cost2;
            cost2 = ItemStack.EMPTY;
        }
        // Copies keep the caller's stacks separate from the stored trade.
        return Optional.of(new Trade(result.copy(), cost1.copy(), cost2.copy()));
    }

    /** The payment stacks - one entry, or two for two-for-one (empty cost2 excluded). */
    public List<ItemStack> costs() {
        List<ItemStack> costs = new ArrayList<>(2);
        costs.add(cost1);
        if (!cost2.isEmpty()) costs.add(cost2);
        return costs;
    }

    // ---- the vanilla merchant menu ----

    /** Builds the offer with unlimited uses and no price multiplier. */
    public MerchantOffer toOffer() {
        // Maximum uses means the offer never runs out by use count; availability is driven by
        // stock instead.
        return toOffer(Integer.MAX_VALUE, 0f);
    }

    public MerchantOffer toOffer(int maxUses, float priceMultiplier) {
        Optional<ItemCost> c2 = cost2.isEmpty()
                ? Optional.empty()
                : Optional.of(traded(cost2));
        // The arguments are 0 uses, maxUses, 0 experience, the multiplier, and 0 demand.
        return new MerchantOffer(traded(cost1), c2, result.copy(), 0, maxUses, 0, priceMultiplier, 0);
    }

    /**
     * A cost stack in offer form: the item must carry exactly the stack's added components,
     * plus its damage value when it has one.
     */
    private static ItemCost traded(ItemStack stack) {
        DataComponentMap.Builder b = DataComponentMap.builder();
        // Only components added on top of the item's defaults must match; removed ones are not
        // checked.
        b.addAll(stack.getComponentsPatch().split().added());
        Integer damage = stack.get(DataComponents.DAMAGE);
        // Damage is added on its own because a default damage of 0 is not in the added patch, so
        // an undamaged cost accepts only undamaged items.
        if (damage != null) b.set(DataComponents.DAMAGE, damage);
        return new ItemCost(stack.typeHolder(), stack.getCount(),
                DataComponentExactPredicate.allOf(b.build()));
    }
}
