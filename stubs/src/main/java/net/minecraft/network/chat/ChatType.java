// Stand-in for Minecraft's ChatType: the kind of a chat message and, bound, the name of its sender.
package net.minecraft.network.chat;

public record ChatType(String name) {
    public record Bound(ChatType chatType, Component name) {}
}
