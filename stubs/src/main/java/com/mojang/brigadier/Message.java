// Stand-in for brigadier's Message: a text shown to a command source (Minecraft's Component is one).
package com.mojang.brigadier;

public interface Message {
    String getString();
}
