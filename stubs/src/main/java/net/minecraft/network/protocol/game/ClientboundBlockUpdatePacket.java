// Stand-in for Minecraft's ClientboundBlockUpdatePacket: the state of one block, sent to a client.
package net.minecraft.network.protocol.game;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockState;

public class ClientboundBlockUpdatePacket implements Packet<ClientGamePacketListener> {
    private final BlockPos pos;
    private final BlockState state;

    public ClientboundBlockUpdatePacket(LevelReader level, BlockPos pos) {
        this.pos = pos;
        this.state = level.getBlockState(pos);
    }

    @Override
    public String toString() {
        // Minecraft's packet keeps Object's toString, so this text form is only in the stub.
        return "block update " + pos + " " + state;
    }
}
