/*
 * Mixin into MerchantMenu that, at the head of playTradeSound, lets a ShopMerchant trader play its
 * own yes sound and cancels the default sound, while other merchants keep the normal behaviour.
 */
package com.ixrerel.shopkeepers.mixin;

import com.ixrerel.shopkeepers.shop.ShopMerchant;

import net.minecraft.world.inventory.MerchantMenu;
import net.minecraft.world.item.trading.Merchant;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Lets shop merchants play the trade confirmation sound themselves.
 */
@Mixin(MerchantMenu.class)
public abstract class MerchantScreenHandlerMixin {

    /**
     * Shadow of the menu's own trader field, so the injector can see which merchant the menu
     * serves.
     */
    @Shadow
    @Final
    private Merchant trader;

    @Inject(method = "playTradeSound", at = @At("HEAD"), cancellable = true)
    private void shopkeepers$playShopSound(CallbackInfo ci) {
        if (trader instanceof ShopMerchant shop) {
            shop.playYesSound();
            ci.cancel();
        }
    }
}
