// Stand-in for Minecraft's BlockPlaceContext: a player placing the block item in their hand against a clicked block face.
package net.minecraft.world.item.context;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;

public class BlockPlaceContext {
    private final Player player;
    private final InteractionHand hand;
    private final ItemStack itemStack;
    private final BlockHitResult hitResult;
    /** A replaceable clicked block (air, water) is itself the place; otherwise the block next to the clicked face. */
    private final boolean replaceClicked;

    public BlockPlaceContext(Player player, InteractionHand hand, ItemStack itemStack, BlockHitResult hitResult) {
        this.player = player;
        this.hand = hand;
        this.itemStack = itemStack;
        this.hitResult = hitResult;
        this.replaceClicked = player.level().getBlockState(hitResult.getBlockPos()).canBeReplaced();
    }

    public Player getPlayer() {
        return player;
    }

    public Level getLevel() {
        return player.level();
    }

    public ItemStack getItemInHand() {
        return itemStack;
    }

    public BlockPos getClickedPos() {
        return replaceClicked ? hitResult.getBlockPos() : hitResult.getBlockPos().relative(hitResult.getDirection());
    }

    /** Whether the block at the place can be replaced by the new block. */
    public boolean canPlace() {
        return getLevel().getBlockState(getClickedPos()).canBeReplaced();
    }

    /** The horizontal direction the player looks in (yaw 0 is south, 90 west). */
    public Direction getHorizontalDirection() {
        int quarter = Math.floorMod(Math.round(player.getYRot() / 90f), 4);
        return new Direction[] {Direction.SOUTH, Direction.WEST, Direction.NORTH, Direction.EAST}[quarter];
    }
}
