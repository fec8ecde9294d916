// Stand-in for Minecraft's RotationSegment: angles as one of 16 steps of 22.5 degrees.
package net.minecraft.world.level.block.state.properties;

public final class RotationSegment {
    private RotationSegment() {}

    /** The nearest step, 0 to 15 (90 degrees is step 4). */
    public static int convertToSegment(float degrees) {
        return Math.floorMod(Math.round(degrees / 22.5F), 16);
    }

    public static float convertToDegrees(int segment) {
        return segment * 22.5F;
    }
}
