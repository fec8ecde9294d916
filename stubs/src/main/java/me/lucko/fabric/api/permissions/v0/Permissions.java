// Stand-in for fabric-permissions-api's Permissions: with no permission mod installed, every check gives its fallback.
package me.lucko.fabric.api.permissions.v0;

import net.minecraft.commands.CommandSourceStack;

public final class Permissions {
    private Permissions() {}

    public static boolean check(CommandSourceStack source, String permission, boolean defaultValue) {
        return defaultValue;
    }
}
