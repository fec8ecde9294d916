// Stand-in for Minecraft's RegistryAccess: the server's registries; serialising needs no registry lookups here.
package net.minecraft.server;

import com.mojang.serialization.DynamicOps;

public final class RegistryAccess {
    /** The ops to read and write data with; here the given ops themselves. */
    public <T> DynamicOps<T> createSerializationContext(DynamicOps<T> ops) {
        return ops;
    }
}
