package com.ixrerel.shopkeepers.mixin;

import com.ixrerel.shopkeepers.shop.ShopManager;
import com.llamalad7.mixinextras.injector.v2.WrapWithCondition;

import net.minecraft.class_1297;
import net.minecraft.class_1538;
import net.minecraft.class_3218;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Lightning strikes have no effect on shop entities.
 */
@Mixin(class_1538.class)
public abstract class LightningEntityMixin {

    /**
     * When this returns false the wrapped call is skipped, so the strike never reaches shop
     * entities. Every other entity is still hit.
     */
    @WrapWithCondition(method = "method_5773", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/class_1297;method_5800(Lnet/minecraft/class_3218;Lnet/minecraft/class_1538;)V"))
    private boolean shopkeepers$ignoreShops(class_1297 entity, class_3218 world, class_1538 lightning) {
        return !ShopManager.isShopEntity(entity);
    }
}
