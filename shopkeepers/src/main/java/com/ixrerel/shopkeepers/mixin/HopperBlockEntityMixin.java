/*
 * Blocks a hopper from running suckInItems when the block directly above it is a shop container.
 * The check applies only on a ServerLevel and only while container protection is enabled.
 */
package com.ixrerel.shopkeepers.mixin;

import com.ixrerel.shopkeepers.config.ShopConfig;
import com.ixrerel.shopkeepers.shop.ShopManager;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.Hopper;
import net.minecraft.world.level.block.entity.HopperBlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(HopperBlockEntity.class)
public abstract class HopperBlockEntityMixin {

    @Inject(method = "suckInItems", at = @At("HEAD"), cancellable = true)
    private static void shopkeepers$noPullFromShops(Level world, Hopper hopper, CallbackInfoReturnable<Boolean> cir) {
        if (!(world instanceof ServerLevel) || !ShopConfig.get().protectContainers) {
            return;
        }
        // The block position holding the point one unit above the hopper's own coordinates.
        // protectingShop also covers the other half of a connected chest there.
        BlockPos above = BlockPos.containing(hopper.getLevelX(), hopper.getLevelY() + 1.0, hopper.getLevelZ());
        if (ShopManager.get().protectingShop(world, above) != null) {
            // Returns false and cancels the method, so its body does not run.
            cir.setReturnValue(false);
        }
    }
}
