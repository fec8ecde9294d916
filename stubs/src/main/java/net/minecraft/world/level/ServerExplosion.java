// Stand-in for Minecraft's ServerExplosion: destroys (and drops) the blocks within a sphere around its centre.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public class ServerExplosion {
    private final ServerLevel level;
    private final Vec3 center;
    private final float radius;

    public ServerExplosion(ServerLevel level, Vec3 center, float radius) {
        this.level = level;
        this.center = center;
        this.radius = radius;
    }

    /** The blocks to destroy: every block except air and water whose centre is within the radius. */
    private List<BlockPos> calculateExplodedPositions() {
        List<BlockPos> positions = new ArrayList<>();
        int reach = (int) Math.ceil(radius);
        BlockPos middle = BlockPos.containing(center);
        for (BlockPos pos : BlockPos.betweenClosed(middle.offset(-reach, -reach, -reach), middle.offset(reach, reach, reach))) {
            Vec3 blockCenter = new Vec3(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5);
            if (blockCenter.distanceTo(center) <= radius && destroyable(level.getBlockState(pos))) positions.add(pos);
        }
        return positions;
    }

    private static boolean destroyable(BlockState state) {
        return !state.isAir() && !(state.getBlock() instanceof LiquidBlock);
    }

    /** Drops and removes each block in the list (a block already gone, such as a sign that fell with its support, is skipped). */
    public void explode() {
        for (BlockPos pos : calculateExplodedPositions()) {
            BlockState state = level.getBlockState(pos);
            if (!destroyable(state)) continue;
            Block.dropResources(state, level, pos, level.getBlockEntity(pos));
            level.removeBlock(pos, false);
        }
    }
}
