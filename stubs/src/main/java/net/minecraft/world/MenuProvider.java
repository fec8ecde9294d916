// Stand-in for Minecraft's MenuProvider: a menu to open together with its title.
package net.minecraft.world;

import net.minecraft.network.chat.Component;

public interface MenuProvider extends MenuConstructor {
    Component getDisplayName();
}
