/*
 * Covers LivingEntity's own kill and damage methods; both hooks cast this to LivingEntity and ask
 * ShopManager.isShopEntity, and do nothing for other entities.
 */
package com.ixrerel.shopkeepers.mixin;

import com.ixrerel.shopkeepers.shop.ShopManager;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Keeps shop entities safe from anything that would kill or hurt them. */
@Mixin(LivingEntity.class)
public abstract class LivingEntityMixin {

    @Inject(method = "kill", at = @At("HEAD"), cancellable = true)
    private void shopkeepers$preventKill(ServerLevel world, CallbackInfo ci) {
        // Cancelling at the head skips the whole kill for a shop entity.
        if (ShopManager.isShopEntity((LivingEntity) (Object) this)) ci.cancel();
    }

    @Inject(method = "hurtServer", at = @At("HEAD"), cancellable = true)
    private void shopkeepers$preventDamage(ServerLevel world, DamageSource source, float amount, CallbackInfoReturnable<Boolean> cir) {
        // Returning false at the head reports that no damage was dealt and skips vanilla's damage
        // handling, so health is not reduced by this hit.
        if (ShopManager.isShopEntity((LivingEntity) (Object) this)) cir.setReturnValue(false);
    }
}
