// Stand-in for Minecraft's DyeColor: the sixteen dye colours, in the game's order.
package net.minecraft.world.item;

import java.util.Locale;

public enum DyeColor {
    WHITE, ORANGE, MAGENTA, LIGHT_BLUE, YELLOW, LIME, PINK, GRAY, LIGHT_GRAY, CYAN, PURPLE, BLUE, BROWN, GREEN, RED, BLACK;

    /** The name used in ids, e.g. "light_gray". */
    public String getSerializedName() {
        return name().toLowerCase(Locale.ROOT);
    }
}
