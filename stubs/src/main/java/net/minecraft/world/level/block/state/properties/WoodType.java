// Stand-in for Minecraft's WoodType: the wood kinds that have sign blocks here.
package net.minecraft.world.level.block.state.properties;

import java.util.stream.Stream;

public record WoodType(String name) {
    public static final WoodType OAK = new WoodType("oak");
    public static final WoodType SPRUCE = new WoodType("spruce");
    public static final WoodType BIRCH = new WoodType("birch");
    public static final WoodType DARK_OAK = new WoodType("dark_oak");

    public static Stream<WoodType> values() {
        return Stream.of(OAK, SPRUCE, BIRCH, DARK_OAK);
    }
}
