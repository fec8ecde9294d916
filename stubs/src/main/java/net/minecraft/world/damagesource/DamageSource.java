// Stand-in for Minecraft's DamageSource: what kind of damage it is and which entity caused it, if any.
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.Entity;

public class DamageSource {
    private final String msgId;
    private final Entity causingEntity;

    /** msgId names the kind ("player", "lightningBolt", "explosion", "onFire"...); the entity may be null. */
    public DamageSource(String msgId, Entity causingEntity) {
        this.msgId = msgId;
        this.causingEntity = causingEntity;
    }

    public Entity getEntity() {
        return causingEntity;
    }
}
