// Stand-in for Minecraft's EntitySpawnRequest: how an entity snapshot is turned back into an entity.
package net.minecraft.world.entity;

/** loadPassengers: whether riders saved with the entity come back too (entities here carry none). */
public record EntitySpawnRequest(EntitySpawnReason reason, boolean loadPassengers) {}
