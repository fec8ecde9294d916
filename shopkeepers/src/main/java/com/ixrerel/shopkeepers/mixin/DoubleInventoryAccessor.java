package com.ixrerel.shopkeepers.mixin;

import net.minecraft.world.CompoundContainer;
import net.minecraft.world.Container;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes the two halves of a CompoundContainer (a combined double chest) for inspection. */
@Mixin(CompoundContainer.class)
public interface DoubleInventoryAccessor {
    /**
     * The accessor names must match the field names in CompoundContainer exactly, or the mixin
     * fails to apply.
     */
    @Accessor("container1")
    Container shopkeepers$first();

    @Accessor("container2")
    Container shopkeepers$second();
}
