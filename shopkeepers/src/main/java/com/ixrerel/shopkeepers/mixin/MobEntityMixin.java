/*
 * A single head hook on Mob.checkDespawn casts this to Mob and asks ShopManager.isShopEntity.
 */
package com.ixrerel.shopkeepers.mixin;

import com.ixrerel.shopkeepers.shop.ShopManager;

import net.minecraft.world.entity.Mob;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Stops shop entities from despawning. */
@Mixin(Mob.class)
public abstract class MobEntityMixin {
    @Inject(method = "checkDespawn", at = @At("HEAD"), cancellable = true)
    private void shopkeepers$neverDespawn(CallbackInfo ci) {
        // Cancelling skips vanilla's whole despawn check, so none of its rules can remove a shop
        // mob.
        if (ShopManager.isShopEntity((Mob) (Object) this)) ci.cancel();
    }
}
