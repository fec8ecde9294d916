// Stand-in for Minecraft's ServerGamePacketListenerImpl: a player's connection; what is sent to the client is printed.
package net.minecraft.server.network;

import net.fabricmc.loader.impl.launch.Output;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl {
    public final ServerPlayer player;
    public ServerGamePacketListenerImpl(ServerPlayer player) {
        this.player = player;
    }

    /** Prints the packet as "[name packet] ...". */
    public void send(Packet<?> packet) {
        Output.print(player.getName().getString() + " packet", packet.toString());
    }
}
