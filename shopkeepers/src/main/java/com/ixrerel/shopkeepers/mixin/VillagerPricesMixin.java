package com.ixrerel.shopkeepers.mixin;

import com.ixrerel.shopkeepers.gui.VillagerTradeEditor;

import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.trading.MerchantOffer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Villagers tagged "shopkeepers.fixed_prices" keep their base prices: after
 * vanilla applies its per-player special prices, the adjustment is cleared
 * on every offer again.
 */
@Mixin(Villager.class)
public abstract class VillagerPricesMixin {
    /**
     * This hook must run at TAIL, after vanilla has applied its per-player discounts, or the reset
     * would be overwritten.
     */
    @Inject(method = "updateSpecialPrices", at = @At("TAIL"))
    private void shopkeepers$fixedPrices(Player player, CallbackInfo ci) {
        Villager villager = (Villager) (Object) this;
        if (!villager.entityTags().contains(VillagerTradeEditor.FIXED_PRICES_TAG)) return;
        // The reset undoes the whole discount or markup, so this player pays the base price.
        for (MerchantOffer offer : villager.getOffers()) offer.resetSpecialPriceDiff();
    }
}
