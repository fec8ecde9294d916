// Stand-in for Minecraft's CommandSourceStack: who runs a command (a player, or the console with all permissions) and where.
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import java.util.function.Supplier;

import net.fabricmc.loader.impl.launch.Output;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;

public class CommandSourceStack {
    /** The console stands at the world spawn, on the grass of the flat overworld, facing south. */
    private static final Vec3 SPAWN = new Vec3(0.0, 64.0, 0.0);
    private static final int CONSOLE_LEVEL = 4;

    private final MinecraftServer server;
    private final ServerPlayer player; // null for the console

    public CommandSourceStack(MinecraftServer server, ServerPlayer player) {
        this.server = server;
        this.player = player;
    }

    public ServerPlayer getPlayer() { return player; }

    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        if (player == null) {
            throw new SimpleCommandExceptionType(Component.literal("A player is required to run this command here")).create();
        }
        return player;
    }

    public MinecraftServer getServer() { return server; }

    public ServerLevel getLevel() {
        return player != null ? player.level() : server.overworld();
    }

    public Vec3 getPosition() {
        return player != null ? new Vec3(player.getX(), player.getY(), player.getZ()) : SPAWN;
    }

    /** Pitch (x) and yaw (y). */
    public Vec2 getRotation() {
        return player != null ? new Vec2(player.getXRot(), player.getYRot()) : new Vec2(0.0F, 0.0F);
    }

    public PermissionSet permissions() {
        return player != null ? player.permissions() : new PermissionSet(CONSOLE_LEVEL);
    }

    /**
     * This stub ignores broadcastToOps and only shows the message to this source, unlike
     * Minecraft, where true also relays the feedback to other operators and the server log when
     * the game rules allow it.
     */
    public void sendSuccess(Supplier<Component> message, boolean broadcastToOps) {
        send(message.get());
    }

    public void sendFailure(Component message) {
        send(message);
    }

    private void send(Component message) {
        if (player != null) player.sendSystemMessage(message);
        else Output.print("console", message.getString());
    }
}
