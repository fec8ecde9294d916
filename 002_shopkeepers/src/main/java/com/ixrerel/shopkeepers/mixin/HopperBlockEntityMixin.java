package com.ixrerel.shopkeepers.mixin;

import com.ixrerel.shopkeepers.config.ShopConfig;
import com.ixrerel.shopkeepers.shop.ShopManager;

import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2614;
import net.minecraft.class_2615;
import net.minecraft.class_3218;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Stops hoppers pulling from shop stock while protectContainers is on.
 */
@Mixin(class_2614.class)
public abstract class HopperBlockEntityMixin {

    /**
     * Client worlds and disabled protection fall straight through to the original method.
     */
    @Inject(method = "method_11241", at = @At("HEAD"), cancellable = true)
    private static void shopkeepers$noPullFromShops(class_1937 world, class_2615 hopper, CallbackInfoReturnable<Boolean> cir) {
        if (!(world instanceof class_3218) || !ShopConfig.get().protectContainers) {
            return;
        }
        // The block one above the hopper is checked, including the other half of a double chest
        // there. Returning false cancels the pull.
        class_2338 above = class_2338.method_49637(hopper.method_11266(), hopper.method_11264() + 1.0, hopper.method_11265());
        if (ShopManager.get().protectingShop(world, above) != null) {
            cir.setReturnValue(false);
        }
    }
}
