// Stand-in for Minecraft's MerchantOffers: a merchant's list of offers.
package net.minecraft.world.item.trading;

import java.util.ArrayList;

import net.minecraft.world.item.ItemStack;

public class MerchantOffers extends ArrayList<MerchantOffer> {
    /** The offer these payments pay for: the selected one (hint) first, else the first that matches; or null. */
    public MerchantOffer getRecipeFor(ItemStack paymentA, ItemStack paymentB, int hint) {
        if (hint >= 0 && hint < size() && get(hint).satisfiedBy(paymentA, paymentB)) return get(hint);
        for (MerchantOffer offer : this) {
            if (offer.satisfiedBy(paymentA, paymentB)) return offer;
        }
        return null;
    }
}
