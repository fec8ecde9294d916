// Stand-in for Minecraft's UUIDUtil: UUID codecs.
package net.minecraft.core;

import com.mojang.serialization.Codec;

import java.util.UUID;

public final class UUIDUtil {
    /** A UUID written as its usual dashed text. */
    public static final Codec<UUID> STRING_CODEC = Codec.STRING.xmap(UUID::fromString, UUID::toString);

    private UUIDUtil() {}
}
