/*
 * Mixin into BlockItem that runs after each call to place returns and passes placements that
 * consumed the action to ShopInteractions.onBlockPlaced, along with the server player, server
 * level and clicked position.
 */
package com.ixrerel.shopkeepers.mixin;

import com.ixrerel.shopkeepers.listener.ShopInteractions;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.context.BlockPlaceContext;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Reports every successful block placement by a player to the shop interaction handler.
 */
@Mixin(BlockItem.class)
public abstract class BlockItemMixin {

    @Inject(method = "place", at = @At("RETURN"))
    private void shopkeepers$recordPlacement(BlockPlaceContext context, CallbackInfoReturnable<InteractionResult> cir) {
        // Placements with no player, a client-side player or level, or a result that does not
        // consume the action fail these checks and are not reported.
        if (cir.getReturnValue().consumesAction() && context.getPlayer() instanceof ServerPlayer player
                && context.getLevel() instanceof ServerLevel level) {
            ShopInteractions.onBlockPlaced(player, level, context.getClickedPos());
        }
    }
}
