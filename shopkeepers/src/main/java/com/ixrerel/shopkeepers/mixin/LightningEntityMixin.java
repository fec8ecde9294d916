/*
 * Mixin into LightningBolt's tick that wraps each call to Entity.thunderHit in a condition, so the
 * hit runs only on entities that ShopManager.isShopEntity does not flag.
 */
package com.ixrerel.shopkeepers.mixin;

import com.ixrerel.shopkeepers.shop.ShopManager;
import com.llamalad7.mixinextras.injector.v2.WrapWithCondition;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LightningBolt;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Lightning strikes have no effect on shop entities.
 */
@Mixin(LightningBolt.class)
public abstract class LightningEntityMixin {

    @WrapWithCondition(method = "tick", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/entity/Entity;thunderHit(Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/world/entity/LightningBolt;)V"))
    private boolean shopkeepers$ignoreShops(Entity entity, ServerLevel world, LightningBolt lightning) {
        // Returning false skips thunderHit for this entity alone, while other struck entities
        // still get theirs.
        return !ShopManager.isShopEntity(entity);
    }
}
