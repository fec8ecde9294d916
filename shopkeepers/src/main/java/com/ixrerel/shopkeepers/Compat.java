/*
 * Gathers the game calls the mod relies on: dyed item lookup, returning stacks to a player, fixed
 * entity types, permanent invulnerability, sign text on either face, and rebuilding a saved entity
 * into a world. Every member is static and stateless, so calls need no set-up or order.
 */
package com.ixrerel.shopkeepers;

import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntitySpawnRequest;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.level.block.entity.SignText;

/** Thin wrappers around the game APIs the rest of the mod uses. */
public final class Compat {

    /**
     * Private so the class is only reached through its static members.
     */
    private Compat() {}

    // --- items / colored blocks ---

    public static net.minecraft.world.item.Item dyed(net.minecraft.world.item.DyeColor color, String kind) {
        // Joins the color's serialized name and the kind in the default namespace, so RED with
        // "wool" looks up minecraft:red_wool.
        return BuiltInRegistries.ITEM.getValue(Identifier.withDefaultNamespace(color.getSerializedName() + "_" + kind));
    }

    // --- inventory ---

    /** Hand an item to a player, dropping whatever does not fit. */
    public static void giveBack(net.minecraft.world.entity.player.Inventory inventory,
                                net.minecraft.world.item.ItemStack stack) {
        inventory.placeItemBackInInventory(stack, net.minecraft.util.Prediction.SERVER_ONLY);
    }

    // --- entities ---

    public static final EntityType<?> VILLAGER = EntityTypes.VILLAGER;
    public static final EntityType<?> PIG = EntityTypes.PIG;

    public static void makeInvulnerable(Entity entity) {
        entity.setPermanentlyInvulnerable(true);
    }

    // --- sign text ---

    public static SignText signText(Component[] lines) {
        // The same lines fill both the shown and the filtered text, with black dye and no glow;
        // List.of rejects null, so every line must be set.
        return new SignText(List.of(lines), List.of(lines), net.minecraft.world.item.DyeColor.BLACK, false);
    }

    public static Component signLine(SignText text, int line) {
        // Reads the unfiltered lines; an index outside the list throws.
        return text.getMessages(false).get(line);
    }

    public static SignText getSignText(net.minecraft.world.level.block.entity.SignBlockEntity sign, boolean front) {
        // true picks the front face, false the back.
        return sign.getText(front ? net.minecraft.world.level.block.entity.SignTextSlot.FRONT
                                  : net.minecraft.world.level.block.entity.SignTextSlot.BACK);
    }

    public static void setSignText(net.minecraft.world.level.block.entity.SignBlockEntity sign,
                                   SignText text, boolean front) {
        // Uses the same flag mapping as getSignText, so a read and a write with one flag touch the
        // same face.
        sign.setText(text, front ? net.minecraft.world.level.block.entity.SignTextSlot.FRONT
                                 : net.minecraft.world.level.block.entity.SignTextSlot.BACK);
    }

    // --- snapshots ---

    /** Rebuild an entity snapshot into the given world. */
    public static Entity loadEntity(net.minecraft.nbt.CompoundTag nbt, net.minecraft.server.level.ServerLevel world) {
        // Uses the LOAD spawn reason; the identity function keeps each rebuilt entity, passengers
        // included, unchanged.
        return EntityType.loadEntityRecursive(nbt, world,
                new EntitySpawnRequest(EntitySpawnReason.LOAD, true), e -> e);
    }
}
