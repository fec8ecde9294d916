/*
 * Both hooks run at the head of static checks in the golem item-transport behavior and share one
 * test, isShopContainer, which reads the config switch first and then asks ShopManager whether a
 * shop protects the container's block position. A combined double container is split through
 * DoubleInventoryAccessor so that either protected half covers the whole container.
 */
package com.ixrerel.shopkeepers.mixin;

import com.ixrerel.shopkeepers.config.ShopConfig;
import com.ixrerel.shopkeepers.shop.ShopManager;

import net.minecraft.world.CompoundContainer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.ai.behavior.TransportItemsBetweenContainers;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Keeps Copper Golems away from shop containers while container protection is
 * enabled: a shop container never counts as a source to take items from, and
 * picking up from it yields nothing. Other containers behave as in vanilla.
 */
@Mixin(TransportItemsBetweenContainers.class)
public abstract class CopperGolemMixin {
    @Inject(method = "matchesGettingItemsRequirement", at = @At("HEAD"), cancellable = true)
    private static void shopkeepers$shopLooksEmpty(Container inventory, CallbackInfoReturnable<Boolean> cir) {
        if (isShopContainer(inventory)) {
            // Setting a return value cancels the vanilla check, so a protected container is
            // reported as not meeting the requirement.
            cir.setReturnValue(false);
        }
    }

    @Inject(method = "pickupItemFromContainer", at = @At("HEAD"), cancellable = true)
    private static void shopkeepers$noTakingFromShops(Container inventory, CallbackInfoReturnable<ItemStack> cir) {
        if (isShopContainer(inventory)) {
            // EMPTY is returned in place of whatever vanilla would have removed, so nothing is
            // taken out of the shop.
            cir.setReturnValue(ItemStack.EMPTY);
        }
    }

    private static boolean isShopContainer(Container inventory) {
        // With protection off, no container counts as a shop and both hooks fall through to
        // vanilla.
        if (!ShopConfig.get().protectContainers) return false;
        if (inventory instanceof CompoundContainer both) {
            DoubleInventoryAccessor halves = (DoubleInventoryAccessor) both;
            // Either half being protected is enough; the recursion then handles each half as a
            // plain block entity.
            return isShopContainer(halves.shopkeepers$first()) || isShopContainer(halves.shopkeepers$second());
        }
        // Only block-entity containers placed in a level can be looked up, so any other container
        // is never a shop; a non-null protecting shop at the position means protected.
        return inventory instanceof BlockEntity be
                && be.getLevel() != null
                && ShopManager.get().protectingShop(be.getLevel(), be.getBlockPos()) != null;
    }
}
