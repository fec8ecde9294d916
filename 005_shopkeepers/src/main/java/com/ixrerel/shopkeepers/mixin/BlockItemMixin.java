package com.ixrerel.shopkeepers.mixin;

import com.ixrerel.shopkeepers.listener.ShopInteractions;

import net.minecraft.class_1269;
import net.minecraft.class_1747;
import net.minecraft.class_1750;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Reports every successful block placement by a player to the shop interaction handler.
 */
@Mixin(class_1747.class)
public abstract class BlockItemMixin {

    /**
     * Injected at RETURN, so the placement has already been decided and is never changed or
     * cancelled here.
     */
    @Inject(method = "method_7712", at = @At("RETURN"))
    private void shopkeepers$recordPlacement(class_1750 context, CallbackInfoReturnable<class_1269> cir) {
        // Only reported when the result passes the check and both the placer and the world are of
        // the expected types; anything else is ignored.
        if (cir.getReturnValue().method_23665() && context.method_8036() instanceof class_3222 player
                && context.method_8045() instanceof class_3218 level) {
            ShopInteractions.onBlockPlaced(player, level, context.method_8037());
        }
    }
}
