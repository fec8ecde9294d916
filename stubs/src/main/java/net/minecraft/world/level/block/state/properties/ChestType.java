// Stand-in for Minecraft's ChestType: a single chest or one half of a double chest.
package net.minecraft.world.level.block.state.properties;

public enum ChestType {
    SINGLE, LEFT, RIGHT;

    public ChestType getOpposite() {
        return switch (this) {
            case SINGLE -> SINGLE;
            case LEFT -> RIGHT;
            case RIGHT -> LEFT;
        };
    }
}
