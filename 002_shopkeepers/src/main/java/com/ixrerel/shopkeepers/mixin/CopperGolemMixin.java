/*
 * Makes two static methods of class_11568 treat shop containers differently whenever container
 * protection is on. Both injections run at the head of their target, ask isShopContainer about the
 * inventory passed in, and on a match cancel the target with a fixed result.
 */
package com.ixrerel.shopkeepers.mixin;

import com.ixrerel.shopkeepers.config.ShopConfig;
import com.ixrerel.shopkeepers.shop.ShopManager;

import net.minecraft.class_11568;
import net.minecraft.class_1258;
import net.minecraft.class_1263;
import net.minecraft.class_1799;
import net.minecraft.class_2586;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_11568.class)
public abstract class CopperGolemMixin {

    /**
     * For a shop container, the target's Boolean result is forced to false and its own body does
     * not run.
     */
    @Inject(method = "method_72402", at = @At("HEAD"), cancellable = true)
    private static void shopkeepers$shopLooksEmpty(class_1263 inventory, CallbackInfoReturnable<Boolean> cir) {
        if (isShopContainer(inventory)) {
            cir.setReturnValue(false);
        }
    }

    /**
     * For a shop container, the target returns the class_1799.field_8037 constant instead of
     * running its body.
     */
    @Inject(method = "method_72426", at = @At("HEAD"), cancellable = true)
    private static void shopkeepers$noTakingFromShops(class_1263 inventory, CallbackInfoReturnable<class_1799> cir) {
        if (isShopContainer(inventory)) {
            cir.setReturnValue(class_1799.field_8037);
        }
    }

    /**
     * Both halves of a class_1258 are checked by recursion, so one protected half covers the whole
     * pair. A block entity counts only if it has a world and ShopManager finds a protecting shop
     * at its position.
     */
    private static boolean isShopContainer(class_1263 inventory) {
        if (!ShopConfig.get().protectContainers) {
            return false;
        }
        if (inventory instanceof class_1258 both) {
            DoubleInventoryAccessor halves = (DoubleInventoryAccessor) both;
            return isShopContainer(halves.shopkeepers$first()) || isShopContainer(halves.shopkeepers$second());
        }
        return inventory instanceof class_2586 be
                && be.method_10997() != null
                && ShopManager.get().protectingShop(be.method_10997(), be.method_11016()) != null;
    }
}
