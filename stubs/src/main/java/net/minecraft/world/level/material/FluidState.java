// Stand-in for Minecraft's FluidState: the fluid in a block, and whether it is a source.
package net.minecraft.world.level.material;

import net.minecraft.tags.TagKey;

public final class FluidState {
    private final Fluid fluid;
    private final boolean source;

    public FluidState(Fluid fluid, boolean source) {
        this.fluid = fluid;
        this.source = source;
    }

    public boolean isSource() {
        return source;
    }

    public boolean is(TagKey<Fluid> tag) {
        return fluid.is(tag);
    }
}
