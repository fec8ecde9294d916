/*
 * Exposes the class_1915 merchant that a class_1728 screen handler is trading with.
 */
package com.ixrerel.shopkeepers.mixin;

import net.minecraft.class_1728;
import net.minecraft.class_1915;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_1728.class)
public interface MerchantScreenHandlerAccessor {

    @Accessor("field_7863")
    class_1915 shopkeepers$merchant();
}
