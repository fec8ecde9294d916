// Stand-in for Minecraft's LightningBolt: strikes the entities around it on its first tick, then fades.
package net.minecraft.world.entity;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

public class LightningBolt extends Entity {
    /** Ticks the bolt stays in the level after striking. */
    private int life = 2;
    private boolean struck;

    public LightningBolt(EntityType<? extends LightningBolt> type, Level level) {
        super(type, level);
    }

    @Override
    public void tick() {
        super.tick();
        if (!struck && level() instanceof ServerLevel serverLevel) {
            struck = true;
            AABB around = new AABB(getX() - 3.0, getY() - 3.0, getZ() - 3.0, getX() + 3.0, getY() + 9.0, getZ() + 3.0);
            for (Entity entity : serverLevel.getEntities(this, around, Entity::isAlive)) {
                entity.thunderHit(serverLevel, this);
            }
        }
        if (--life < 0) discard();
    }
}
