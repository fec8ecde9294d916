// Stand-in for Minecraft's ChatType: the kind of a chat message and, bound, the name of its sender.
package net.minecraft.network.chat;

import net.minecraft.world.entity.Entity;

public record ChatType(String name) {
    public static final ChatType CHAT = new ChatType("chat");

    public static Bound bind(ChatType type, Entity sender) {
        return new Bound(type, sender.getName());
    }

    public record Bound(ChatType chatType, Component name) {}
}
