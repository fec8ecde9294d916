/*
 * Mixin into Block that hooks the head of three dropResources overloads, routing each through one
 * shared static check and cancelling the call when it matches. The check asks the ShopManager
 * singleton whether the position holds a registered sign shop in that world.
 */
package com.ixrerel.shopkeepers.mixin;

import com.ixrerel.shopkeepers.shop.ShopManager;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SignBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Keeps shop signs from dropping their item when broken. */
@Mixin(Block.class)
public abstract class BlockDropMixin {

    /**
     * True only for a sign block that ShopManager has registered as a sign shop, on a world
     * instance where isClientSide is false. Any other accessor type never matches.
     */
    private static boolean shopkeepers$isShopSign(BlockState state, LevelAccessor world, BlockPos pos) {
        // The instanceof and client-side tests come first, so the ShopManager lookup runs only for
        // server-side signs; the pattern variable w supplies the Level that signShopAt needs.
        return state.getBlock() instanceof SignBlock && world instanceof Level w && !w.isClientSide()
                && ShopManager.get().signShopAt(w, pos) != null;
    }

    /**
     * Overload taking only a Level; cancelling at HEAD skips the whole method body, so no items
     * spawn at all.
     */
    @Inject(method = "dropResources(Lnet/minecraft/world/level/block/state/BlockState;Lnet/minecraft/world/level/Level;Lnet/minecraft/core/BlockPos;)V", at = @At("HEAD"), cancellable = true)
    private static void shopkeepers$noSignDrop(BlockState state, Level world, BlockPos pos, CallbackInfo ci) {
        if (shopkeepers$isShopSign(state, world, pos)) ci.cancel();
    }

    /**
     * LevelAccessor overload: when the accessor is not a Level, the helper returns false and the
     * normal drops go ahead.
     */
    @Inject(method = "dropResources(Lnet/minecraft/world/level/block/state/BlockState;Lnet/minecraft/world/level/LevelAccessor;Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/block/entity/BlockEntity;)V", at = @At("HEAD"), cancellable = true)
    private static void shopkeepers$noSignDrop(BlockState state, LevelAccessor world, BlockPos pos,
                                               BlockEntity blockEntity, CallbackInfo ci) {
        if (shopkeepers$isShopSign(state, world, pos)) ci.cancel();
    }

    /**
     * Overload with the breaking entity and tool; both are ignored, so the outcome is the same
     * whoever breaks the sign and with whatever tool.
     */
    @Inject(method = "dropResources(Lnet/minecraft/world/level/block/state/BlockState;Lnet/minecraft/world/level/Level;Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/block/entity/BlockEntity;Lnet/minecraft/world/entity/Entity;Lnet/minecraft/world/item/ItemStack;)V", at = @At("HEAD"), cancellable = true)
    private static void shopkeepers$noSignDrop(BlockState state, Level world, BlockPos pos, BlockEntity blockEntity,
                                               Entity entity, ItemStack tool, CallbackInfo ci) {
        if (shopkeepers$isShopSign(state, world, pos)) ci.cancel();
    }
}
