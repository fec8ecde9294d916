// Stand-in for Minecraft's BarrelBlock: a barrel, a solid block with a 27-slot inventory.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BarrelBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;

public class BarrelBlock extends Block {
    public BarrelBlock() {
        super(true, false);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos) {
        return new BarrelBlockEntity(pos);
    }
}
