// Stand-in for Minecraft's PlayerChatMessage: a chat line a player sent, as shown to others.
package net.minecraft.network.chat;

public record PlayerChatMessage(Component decoratedContent) {
    /** A message with the typed text as its content. */
    public static PlayerChatMessage system(String text) {
        return new PlayerChatMessage(Component.literal(text));
    }
}
