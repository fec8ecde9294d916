// Stand-in for Minecraft's BlockEntity: the extra data a block keeps at one position.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.world.level.Level;

public class BlockEntity {
    private final BlockPos worldPosition;
    private Level level;

    public BlockEntity(BlockPos pos) {
        this.worldPosition = pos;
    }

    /** The level it is in; null once its block is gone. */
    public Level getLevel() {
        return level;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    public BlockPos getBlockPos() {
        return worldPosition;
    }

    /** Marks the data as changed; the world writes every block entity when the server stops, so there is nothing to schedule. */
    public void setChanged() {
    }

    /** The packet that sends this data to clients; none of the block entities here have data clients need. */
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return null;
    }

    /** Writes its own data into the saved world's tag; a plain block entity has none. */
    public void saveAdditional(CompoundTag tag) {
    }

    /** Reads back what {@link #saveAdditional} wrote. */
    public void loadAdditional(CompoundTag tag) {
    }

    /** Runs once per server tick while in a level. */
    public void tick() {
    }
}
