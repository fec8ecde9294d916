/*
 * Both hooks run at the head of Entity methods, cast this to Entity and ask
 * ShopManager.isShopEntity; for non-shop entities they do nothing and vanilla runs unchanged.
 */
package com.ixrerel.shopkeepers.mixin;

import com.ixrerel.shopkeepers.shop.ShopManager;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Keeps shop entities from being killed and from being saved with the world. */
@Mixin(Entity.class)
public abstract class EntityMixin {

    @Inject(method = "kill", at = @At("HEAD"), cancellable = true)
    private void shopkeepers$preventKill(ServerLevel world, CallbackInfo ci) {
        // Cancelling at the head skips the whole kill, so the entity stays in the world.
        if (ShopManager.isShopEntity((Entity) (Object) this)) ci.cancel();
    }

    @Inject(method = "shouldBeSaved", at = @At("HEAD"), cancellable = true)
    private void shopkeepers$neverSave(CallbackInfoReturnable<Boolean> cir) {
        // Forcing false leaves shop entities out of world saving, whatever vanilla's own rules
        // would decide.
        if (ShopManager.isShopEntity((Entity) (Object) this)) cir.setReturnValue(false);
    }
}
