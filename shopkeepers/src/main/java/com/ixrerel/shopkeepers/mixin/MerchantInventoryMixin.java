package com.ixrerel.shopkeepers.mixin;

import com.ixrerel.shopkeepers.shop.ShopMerchant;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.world.inventory.MerchantContainer;
import net.minecraft.world.item.trading.Merchant;
import net.minecraft.world.item.trading.MerchantOffer;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Checks a shop's live stock before the trade screen offers a result, so an offer whose
 * stock left the container since the screen opened cannot be taken.
 */
@Mixin(MerchantContainer.class)
public abstract class MerchantInventoryMixin {

    @Shadow
    @Final
    private Merchant merchant;

    /** A shop merchant's offer counts as out of stock when the shop can no longer trade it. */
    @WrapOperation(method = "updateSellItem", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/item/trading/MerchantOffer;isOutOfStock()Z"))
    private boolean shopkeepers$checkStock(MerchantOffer offer, Operation<Boolean> original) {
        return original.call(offer) || merchant instanceof ShopMerchant shop && !shop.canTrade(offer);
    }
}
