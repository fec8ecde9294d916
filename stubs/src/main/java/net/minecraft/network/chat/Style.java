// Stand-in for Minecraft's Style: colour and italic of a text component (null means inherited).
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

public record Style(ChatFormatting color, Boolean italic) {
    public static final Style EMPTY = new Style(null, null);

    public Style withColor(ChatFormatting color) {
        return new Style(color != null && color.isColor() ? color : null, italic);
    }

    public Style withItalic(Boolean italic) {
        return new Style(color, italic);
    }

    public boolean isEmpty() {
        return color == null && italic == null;
    }
}
