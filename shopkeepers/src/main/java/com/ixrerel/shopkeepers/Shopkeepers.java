/*
 * Sets the mod up once at startup: loads config and messages, registers the interaction listeners
 * and the shop command, then ties the shop manager and interaction handler to server events. Shop
 * data loads after the server has started and is shut down as it stops. Each server tick drives
 * both, and player joins and disconnects are forwarded to them.
 */
package com.ixrerel.shopkeepers;

import com.ixrerel.shopkeepers.command.ShopCommand;
import com.ixrerel.shopkeepers.config.Messages;
import com.ixrerel.shopkeepers.config.ShopConfig;
import com.ixrerel.shopkeepers.listener.ShopInteractions;
import com.ixrerel.shopkeepers.log.PurchaseLog;
import com.ixrerel.shopkeepers.shop.ShopManager;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Common entrypoint: wires the listeners, command and lifecycle hooks. */
public final class Shopkeepers implements ModInitializer {

    public static final String MOD_ID = "shopkeepers";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    @Override
    public void onInitialize() {
        // Loaded first, since permission defaults and shop limits read ShopConfig.get().
        ShopConfig.load();

        Messages.load();
        ShopInteractions.register();
        CommandRegistrationCallback.EVENT.register(ShopCommand::register);

        ServerLifecycleEvents.SERVER_STARTED.register(server -> {
            // Loading waits for SERVER_STARTED because it takes the running server; log cleanup
            // runs after it.
            ShopManager.get().load(server);
            // Run any overdue purchase log cleanup at startup.
            PurchaseLog.cleanUpNow();
        });
        ServerLifecycleEvents.SERVER_STOPPING.register(s -> ShopManager.get().shutdown());

        // Runs at the end of every tick, the manager before the interactions.
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            ShopManager.get().tick(server);
            ShopInteractions.tick(server);
        });

        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) ->
                ShopManager.get().onPlayerJoin(handler.player));
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
            // Interaction state for the player is cleared before the manager is told they left.
            ShopInteractions.onDisconnect(handler.player);
            ShopManager.get().onPlayerLeave(handler.player);
        });
    }
}
