/*
 * Exposes the two inner inventories held by class_1258, so mixins can test each half on its own.
 */
package com.ixrerel.shopkeepers.mixin;

import net.minecraft.class_1258;
import net.minecraft.class_1263;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_1258.class)
public interface DoubleInventoryAccessor {

    @Accessor("field_5769")
    class_1263 shopkeepers$first();

    @Accessor("field_5771")
    class_1263 shopkeepers$second();
}
