// Stand-in for Minecraft's PathfinderMob: a mob with nothing of its own beyond Mob (skeletons, pillagers, golems...).
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public class PathfinderMob extends Mob {
    public PathfinderMob(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
    }
}
