package com.ixrerel.shopkeepers.mixin;

import com.ixrerel.shopkeepers.shop.ShopManager;

import net.minecraft.class_1297;
import net.minecraft.class_1799;
import net.minecraft.class_1936;
import net.minecraft.class_1937;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2478;
import net.minecraft.class_2586;
import net.minecraft.class_2680;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Keeps shop signs from dropping their item when broken. */
@Mixin(class_2248.class)
public abstract class BlockDropMixin {

    /**
     * True only for a sign block that ShopManager has registered as a sign shop, on a world
     * instance where method_8608 is false. Any other accessor type never matches.
     */
    private static boolean shopkeepers$isShopSign(class_2680 state, class_1936 world, class_2338 pos) {
        return state.method_26204() instanceof class_2478 && world instanceof class_1937 w && !w.method_8608()
                && ShopManager.get().signShopAt(w, pos) != null;
    }

    /**
     * Each of the three drop paths is cancelled at its head, so a broken shop sign yields no item
     * whichever path runs.
     */
    @Inject(method = "method_9497", at = @At("HEAD"), cancellable = true)
    private static void shopkeepers$noSignDrop(class_2680 state, class_1937 world, class_2338 pos, CallbackInfo ci) {
        if (shopkeepers$isShopSign(state, world, pos)) ci.cancel();
    }

    /**
     * This path takes the wider world type. The shared check rejects anything that isn't a full
     * world.
     */
    @Inject(method = "method_9610", at = @At("HEAD"), cancellable = true)
    private static void shopkeepers$noSignDrop(class_2680 state, class_1936 world, class_2338 pos,
                                               class_2586 blockEntity, CallbackInfo ci) {
        if (shopkeepers$isShopSign(state, world, pos)) ci.cancel();
    }

    @Inject(method = "method_9511", at = @At("HEAD"), cancellable = true)
    private static void shopkeepers$noSignDrop(class_2680 state, class_1937 world, class_2338 pos, class_2586 blockEntity,
                                               class_1297 entity, class_1799 tool, CallbackInfo ci) {
        if (shopkeepers$isShopSign(state, world, pos)) ci.cancel();
    }
}
