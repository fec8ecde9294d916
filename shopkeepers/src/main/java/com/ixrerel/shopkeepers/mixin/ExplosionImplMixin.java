/*
 * Runs after the explosion has computed its block positions and, only when some of them are
 * explosion-proof for this explosion's level, replaces the result with a filtered copy.
 */
package com.ixrerel.shopkeepers.mixin;

import com.ixrerel.shopkeepers.shop.ShopManager;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ServerExplosion;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Removes explosion-proof shop blocks from the list of blocks to destroy. */
@Mixin(ServerExplosion.class)
public abstract class ExplosionImplMixin {
    /**
     * The explosion's level, shadowed so the protection lookup can be made per position.
     */
    @Shadow @Final private ServerLevel level;

    @Inject(method = "calculateExplodedPositions", at = @At("RETURN"), cancellable = true)
    private void shopkeepers$protectContainers(CallbackInfoReturnable<List<BlockPos>> cir) {
        List<BlockPos> blocks = cir.getReturnValue();
        // Fast path: with no protected position, vanilla's list is returned untouched and nothing
        // is copied.
        if (blocks.stream().noneMatch(pos -> ShopManager.get().explosionProof(level, pos))) return;
        // Filtering a copy leaves vanilla's list unmodified; for example five positions with two
        // protected yield a new list of three.
        List<BlockPos> filtered = new ArrayList<>(blocks);
        filtered.removeIf(pos -> ShopManager.get().explosionProof(level, pos));
        cir.setReturnValue(filtered);
    }
}
