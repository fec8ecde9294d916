// Stand-in for Minecraft's SignText: the four lines on one side of a sign, their colour and glow.
package net.minecraft.world.level.block.entity;

import java.util.Collections;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.DyeColor;

public final class SignText {
    private final List<Component> messages;
    private final List<Component> filteredMessages;
    private final DyeColor color;
    private final boolean glowing;

    /** Four empty black lines. */
    public SignText() {
        this(Collections.nCopies(4, Component.literal("")), Collections.nCopies(4, Component.literal("")), DyeColor.BLACK, false);
    }

    public SignText(List<Component> messages, List<Component> filteredMessages, DyeColor color, boolean glowing) {
        this.messages = List.copyOf(messages);
        this.filteredMessages = List.copyOf(filteredMessages);
        this.color = color;
        this.glowing = glowing;
    }

    /** The lines as written, or as shown to players who filter text. */
    public List<Component> getMessages(boolean filtered) {
        return filtered ? filteredMessages : messages;
    }

    public DyeColor getColor() {
        return color;
    }

    public boolean hasGlowingText() {
        return glowing;
    }
}
