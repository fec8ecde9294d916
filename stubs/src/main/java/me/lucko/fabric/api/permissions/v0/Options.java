// Stand-in for fabric-permissions-api's Options: with no permission mod installed, no option is set, so each gives its fallback.
package me.lucko.fabric.api.permissions.v0;

import java.util.function.Function;

import net.minecraft.commands.CommandSourceStack;

public final class Options {
    private Options() {}

    public static <T> T get(CommandSourceStack source, String key, T defaultValue, Function<String, ? extends T> transformer) {
        return defaultValue;
    }
}
