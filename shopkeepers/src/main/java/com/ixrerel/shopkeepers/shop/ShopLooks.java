/*
 * Turns a shop's stored look strings into entity tag data for a given mob type. CHOICES is built
 * once in the static block and filtered per type by choicesFor; value picks what a choice
 * currently shows, and nbt writes the tag. Looks entries whose key does not apply to the type, or
 * whose value is not listed for that choice, are ignored, so leftovers from an earlier mob type
 * have no effect. Baby and held-item support come from their own type sets rather than from
 * CHOICES.
 */
package com.ixrerel.shopkeepers.shop;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.DyeColor;

/**
 * How a shop customises the mob standing behind the counter. The looks are plain strings keyed by
 * name.
 */
public final class ShopLooks {

    private ShopLooks() {}

    /** One customisable property: which key it stores under, a label, and where it applies. */
    public record Choice(String key, String label, Set<String> types, List<String> values) {
        /**
         * Compares the identifier's full string form, such as "minecraft:cat", against the type
         * strings.
         */
        public boolean appliesTo(Identifier type) {
            return types.contains(type.toString());
        }
    }

    /** A baby/calf/foal/cub/piglet. Only offered for mobs that can be babies. */
    public static final String BABY = "baby";

    /** Mobs that can be shown as babies. */
    private static final Set<String> BABY_TYPES = Set.of(
            "minecraft:villager", "minecraft:cow", "minecraft:pig", "minecraft:sheep", "minecraft:chicken",
            "minecraft:fox", "minecraft:cat", "minecraft:wolf", "minecraft:panda", "minecraft:polar_bear",
            "minecraft:llama", "minecraft:trader_llama", "minecraft:rabbit", "minecraft:mooshroom",
            "minecraft:goat", "minecraft:horse", "minecraft:donkey", "minecraft:mule", "minecraft:camel",
            "minecraft:sniffer", "minecraft:armadillo", "minecraft:turtle", "minecraft:ocelot",
            "minecraft:hoglin", "minecraft:strider", "minecraft:frog", "minecraft:axolotl", "minecraft:bee",
            "minecraft:dolphin", "minecraft:zombie", "minecraft:husk", "minecraft:drowned",
            "minecraft:zombie_villager", "minecraft:zombified_piglin", "minecraft:piglin", "minecraft:zoglin");

    /** Mobs that can carry something in their hand. */
    public static final Set<String> HAND_TYPES = Set.of(
            "minecraft:pillager", "minecraft:vindicator", "minecraft:evoker", "minecraft:illusioner",
            "minecraft:witch", "minecraft:piglin", "minecraft:piglin_brute", "minecraft:zombified_piglin",
            "minecraft:skeleton", "minecraft:stray", "minecraft:wither_skeleton", "minecraft:bogged",
            "minecraft:zombie", "minecraft:husk", "minecraft:drowned", "minecraft:zombie_villager");

    /**
     * Unmodifiable once built; its order is the order choicesFor returns choices and nbt applies
     * them.
     */
    public static final List<Choice> CHOICES;

    static {
        // Dye names in DyeColor declaration order, used as the wool colour values.
        List<String> dyes = new ArrayList<>();
        for (DyeColor colour : DyeColor.values()) dyes.add(colour.getSerializedName());
        // Copied into an ArrayList because List.of is immutable and the biome variants are
        // appended below.
        List<Choice> list = new ArrayList<>(List.of(
                new Choice("sheep_color", "Wool colour", Set.of("minecraft:sheep"), dyes),
                new Choice("cat_variant", "Cat variant", Set.of("minecraft:cat"),
                        List.of("tabby", "black", "red", "siamese", "british_shorthair", "calico",
                                "persian", "ragdoll", "white", "jellie", "all_black")),
                new Choice("wolf_variant", "Wolf variant", Set.of("minecraft:wolf"),
                        List.of("pale", "woods", "ashen", "black", "chestnut", "rusty", "spotted", "striped", "snowy")),
                new Choice("fox_type", "Fox type", Set.of("minecraft:fox"), List.of("red", "snow")),
                new Choice("panda_type", "Panda type", Set.of("minecraft:panda"),
                        List.of("normal", "lazy", "worried", "playful", "brown", "weak", "aggressive")),
                new Choice("llama_color", "Llama colour", Set.of("minecraft:llama", "minecraft:trader_llama"),
                        List.of("creamy", "white", "brown", "gray")),
                new Choice("rabbit_type", "Rabbit type", Set.of("minecraft:rabbit"),
                        List.of("brown", "white", "black", "white_splotched", "gold", "salt")),
                new Choice("parrot_variant", "Parrot variant", Set.of("minecraft:parrot"),
                        List.of("red_blue", "blue", "green", "yellow_blue", "gray")),
                new Choice("powered", "Charged", Set.of("minecraft:creeper"), List.of("false", "true")),
                new Choice("pumpkin", "Pumpkin", Set.of("minecraft:snow_golem"), List.of("true", "false"))));
        // The biome variants.
        list.add(new Choice("pig_variant", "Pig variant", Set.of("minecraft:pig"),
                List.of("temperate", "warm", "cold")));
        list.add(new Choice("cow_variant", "Cow variant", Set.of("minecraft:cow"),
                List.of("temperate", "warm", "cold")));
        list.add(new Choice("chicken_variant", "Chicken variant", Set.of("minecraft:chicken"),
                List.of("temperate", "warm", "cold")));
        // List.copyOf makes the finished list unmodifiable.
        CHOICES = List.copyOf(list);
    }

    /**
     * A linear scan by serialized name; an unknown or null name gives WHITE rather than failing.
     */
    public static DyeColor dye(String name) {
        for (DyeColor colour : DyeColor.values()) {
            if (colour.getSerializedName().equals(name)) return colour;
        }
        return DyeColor.WHITE;
    }

    public static boolean canBeBaby(Identifier type) {
        return BABY_TYPES.contains(type.toString());
    }

    public static boolean canHoldItem(Identifier type) {
        return HAND_TYPES.contains(type.toString());
    }

    /**
     * Builds a new list on each call, keeping CHOICES order.
     */
    public static List<Choice> choicesFor(Identifier type) {
        List<Choice> out = new ArrayList<>();
        for (Choice choice : CHOICES) if (choice.appliesTo(type)) out.add(choice);
        return out;
    }

    /**
     * True if a mob offers at least one customisation: baby, held item or a choice.
     */
    public static boolean hasLooks(Identifier type) {
        return canBeBaby(type) || canHoldItem(type) || !choicesFor(type).isEmpty();
    }

    /** The value currently set for a choice, falling back to the first when unset. */
    public static String value(Map<String, String> looks, Choice choice) {
        String stored = looks.get(choice.key());
        // Falls back when the key is missing or the value is not listed, e.g. a stored "purple"
        // for fox_type shows "red". getFirst needs a non-empty values list, which every entry in
        // CHOICES has.
        return stored != null && choice.values().contains(stored) ? stored : choice.values().getFirst();
    }

    /** Everything the mob needs to render the chosen look, as an entity tag. Null if nothing. */
    public static CompoundTag nbt(Map<String, String> looks, Identifier type) {
        CompoundTag tag = new CompoundTag();
        // Boolean.parseBoolean is false for null, so a missing "baby" entry means an adult; only
        // "true", in any case, makes a baby.
        if (canBeBaby(type) && Boolean.parseBoolean(looks.get(BABY))) {
            tag.putInt("Age", -24000); // negative age makes a baby
            tag.putBoolean("IsBaby", true);
        }
        for (Choice choice : choicesFor(type)) {
            String value = looks.get(choice.key());
            // Unlike value, an invalid stored value is skipped, not replaced by the first one, so
            // nothing is written for it.
            if (value == null || !choice.values().contains(value)) continue;
            switch (choice.key()) {
                // Stores the matched DyeColor's ordinal as a byte.
                case "sheep_color" -> tag.putByte("Color", (byte) dye(value).ordinal());
                case "fox_type" -> tag.putString("Type", value);
                // Both genes get the same value so that type is the one shown.
                case "panda_type" -> { tag.putString("MainGene", value); tag.putString("HiddenGene", value); }
                // The value's position in the choice's list, e.g. llama "brown" gives 2 and parrot
                // "gray" gives 4.
                case "llama_color", "parrot_variant" -> tag.putInt("Variant", choice.values().indexOf(value));
                // Position in the list, e.g. "gold" gives 4.
                case "rabbit_type" -> tag.putInt("RabbitType", choice.values().indexOf(value));
                // Only "true" parses as true; "false" writes false.
                case "powered" -> tag.putBoolean("powered", Boolean.parseBoolean(value));
                case "pumpkin" -> tag.putBoolean("Pumpkin", Boolean.parseBoolean(value));
                // Registry-backed variants are stored as a namespaced id.
                default -> tag.putString("variant", "minecraft:" + value);
            }
        }
        // Returns null when no look applied, so callers can skip it; the id is added only after
        // this check because it would otherwise make every tag non-empty.
        if (tag.isEmpty()) return null;
        // Records the mob type in the tag alongside the look fields.
        tag.putString("id", type.toString());
        return tag;
    }

}
