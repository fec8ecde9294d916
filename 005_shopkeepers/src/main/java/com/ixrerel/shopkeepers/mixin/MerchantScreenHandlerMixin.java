package com.ixrerel.shopkeepers.mixin;

import com.ixrerel.shopkeepers.shop.ShopMerchant;

import net.minecraft.class_1728;
import net.minecraft.class_1915;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Lets shop merchants play the trade confirmation sound themselves.
 */
@Mixin(class_1728.class)
public abstract class MerchantScreenHandlerMixin {

    @Shadow
    @Final
    private class_1915 field_7863;

    /**
     * A shop merchant plays its own sound and the default handling is cancelled. Any other
     * merchant keeps the original behaviour.
     */
    @Inject(method = "method_20595", at = @At("HEAD"), cancellable = true)
    private void shopkeepers$playShopSound(CallbackInfo ci) {
        if (field_7863 instanceof ShopMerchant shop) {
            shop.playYesSound();
            ci.cancel();
        }
    }
}
