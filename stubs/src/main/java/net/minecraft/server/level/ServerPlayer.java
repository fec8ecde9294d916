// Stand-in for Minecraft's ServerPlayer: a player connected to this server.
package net.minecraft.server.level;

import java.util.Set;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.Relative;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;

public class ServerPlayer extends Player {
    private final MinecraftServer server;
    public ServerGamePacketListenerImpl connection;

    public ServerPlayer(MinecraftServer server, ServerLevel level, String name, UUID uuid) {
        super(EntityTypes.PLAYER, level, name);
        this.server = server;
        setUUID(uuid);
        connection = new ServerGamePacketListenerImpl(this);
    }

    public MinecraftServer getServer() {
        return server;
    }

    @Override
    public ServerLevel level() {
        return (ServerLevel) level;
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(server, this);
    }

    /** True when the mode changed. */
    public boolean setGameMode(GameType mode) {
        if (gameMode == mode) return false;
        gameMode = mode;
        return true;
    }

    /** Moves the player into the level; the parts named in relatives are added to the current values. */
    public boolean teleportTo(ServerLevel level, double x, double y, double z, Set<Relative> relatives,
                              float yRot, float xRot, boolean resetCamera) {
        this.level = level;
        snapTo(relatives.contains(Relative.X) ? getX() + x : x,
                relatives.contains(Relative.Y) ? getY() + y : y,
                relatives.contains(Relative.Z) ? getZ() + z : z,
                relatives.contains(Relative.Y_ROT) ? getYRot() + yRot : yRot,
                relatives.contains(Relative.X_ROT) ? getXRot() + xRot : xRot);
        return true;
    }

    /** A menu that is no longer valid (its merchant gone, the player walked away) closes. */
    @Override
    public void tick() {
        super.tick();
        if (containerMenu != inventoryMenu && !containerMenu.stillValid(this)) closeContainer();
    }
}
