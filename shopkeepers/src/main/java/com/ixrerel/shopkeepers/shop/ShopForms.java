package com.ixrerel.shopkeepers.shop;

import com.ixrerel.shopkeepers.Compat;
import com.ixrerel.shopkeepers.config.ShopConfig;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.SpawnEggItem;

/**
 * The full list of things a shop can be: every mob the config allows plus every wooden sign if
 * signs are turned on.
 */
public final class ShopForms {

    /** One choice. Either a mob, or a wood type that makes a sign shop. Never both. */
    public record Form(Identifier mob, SignShops.Variant sign) {
        /**
         * Forms are compared by record equality, so two forms with the same mob id, or the same
         * variant, count as the same choice.
         */
        public boolean isSign() {
            return sign != null;
        }

        public String label() {
            if (sign != null) {
                return sign.label();
            }
            // An id that is no longer registered is labelled as a villager rather than failing.
            return BuiltInRegistries.ENTITY_TYPE.getOptional(mob).orElse(Compat.VILLAGER)
                    .getDescription().getString();
        }

        public ItemStack icon() {
            if (sign != null) {
                return new ItemStack(sign.item());
            }
            EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.getOptional(mob).orElse(Compat.VILLAGER);
            // A mob with no spawn egg gets the villager egg as its icon.
            return new ItemStack(SpawnEggItem.byId(type).map(Holder::value).orElse(Items.VILLAGER_SPAWN_EGG));
        }
    }

    private ShopForms() {}

    /** The mobs allowed in a shop by the config, or just the villager if none are valid. */
    public static List<Identifier> mobs() {
        List<Identifier> out = new ArrayList<>();
        for (String key : ShopConfig.get().allowedEntityTypes) {
            Identifier id = Identifier.tryParse(key);
            // Config entries that fail to parse, are not registered entity types, or repeat an
            // earlier entry are skipped. Config order is kept.
            if (id != null && BuiltInRegistries.ENTITY_TYPE.containsKey(id) && !out.contains(id)) {
                out.add(id);
            }
        }
        // The list is never empty. If every configured entry was rejected, the villager is the
        // only mob offered.
        if (out.isEmpty()) {
            out.add(Identifier.withDefaultNamespace("villager"));
        }
        return out;
    }

    /** Everything on offer: mobs first, then signs. */
    public static List<Form> all() {
        List<Form> out = new ArrayList<>();
        for (Identifier mob : mobs()) {
            out.add(new Form(mob, null));
        }
        if (ShopConfig.get().allowSignShops) {
            for (SignShops.Variant variant : SignShops.variants()) {
                out.add(new Form(null, variant));
            }
        }
        return out;
    }

    /** The form a shop currently is. */
    public static Form of(Shop shop) {
        // A sign shop is matched by its wood variant only, and its entityType is ignored.
        return shop.isSign()
                ? new Form(null, SignShops.variantOf(shop))
                : new Form(shop.entityType, null);
    }

    /** Where this shop's form sits in the given list, or -1. */
    public static int indexOf(List<Form> forms, Shop shop) {
        // This gives -1 when the shop's current form is not on offer. Examples are a mob removed
        // from the config, or a sign shop while sign shops are turned off.
        return forms.indexOf(of(shop));
    }
}
