package com.ixrerel.shopkeepers.mixin;

import net.minecraft.world.inventory.MerchantMenu;
import net.minecraft.world.item.trading.Merchant;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Lets us read the merchant currently attached to an open trade menu. */
@Mixin(MerchantMenu.class)
public interface MerchantScreenHandlerAccessor {
    /**
     * The accessor name must match the trader field of MerchantMenu.
     */
    @Accessor("trader")
    Merchant shopkeepers$merchant();
}
