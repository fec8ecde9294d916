// Stand-in for Minecraft's LiquidBlock: a block of water source.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;

public class LiquidBlock extends Block {
    public LiquidBlock() {
        super(false, true);
    }

    @Override
    public FluidState getFluidState(BlockState state) {
        // Always a water source, unlike Minecraft's level-based fluid.
        return new FluidState(Fluids.WATER, true);
    }
}
