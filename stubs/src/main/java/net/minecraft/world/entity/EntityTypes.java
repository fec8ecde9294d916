// Stand-in for Minecraft's EntityTypes: the entity types of the game, registered into BuiltInRegistries.ENTITY_TYPE.
package net.minecraft.world.entity;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.animal.CopperGolem;
import net.minecraft.world.entity.animal.Fox;
import net.minecraft.world.entity.animal.Llama;
import net.minecraft.world.entity.animal.Panda;
import net.minecraft.world.entity.animal.Parrot;
import net.minecraft.world.entity.animal.Rabbit;
import net.minecraft.world.entity.animal.Sheep;
import net.minecraft.world.entity.animal.SnowGolem;
import net.minecraft.world.entity.animal.VariantAnimal;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.npc.villager.WanderingTrader;
import net.minecraft.world.entity.player.Player;

public final class EntityTypes {
    public static final EntityType<Villager> VILLAGER = register("villager", Villager::new, 0.6f, 1.95f);
    public static final EntityType<WanderingTrader> WANDERING_TRADER =
            register("wandering_trader", WanderingTrader::new, 0.6f, 1.95f);
    public static final EntityType<VariantAnimal> PIG = register("pig", VariantAnimal::new, 0.9f, 0.9f);
    public static final EntityType<CopperGolem> COPPER_GOLEM = register("copper_golem", CopperGolem::new, 0.49f, 0.98f);
    public static final EntityType<LightningBolt> LIGHTNING_BOLT = register("lightning_bolt", LightningBolt::new, 0.0f, 0.0f);
    public static final EntityType<ItemEntity> ITEM = register("item", ItemEntity::new, 0.25f, 0.25f);
    /** Players join through the server, never through the type's factory. */
    public static final EntityType<Player> PLAYER = BuiltInRegistries.ENTITY_TYPE.register(
            Identifier.withDefaultNamespace("player"), new EntityType<Player>((type, level) -> null, 0.6f, 1.8f, 1.62f));

    static {
        // Mobs with nothing of their own to keep.
        for (String name : new String[] {"pillager", "vindicator", "evoker", "illusioner", "witch", "piglin_brute",
                "skeleton", "stray", "bogged", "enderman", "blaze", "allay"}) {
            // Allay, blaze and enderman get sizes unlike the game's here, where the enderman is
            // 2.9 tall and the allay 0.35 wide.
            register(name, PathfinderMob::new, 0.6f, name.equals("allay") ? 0.6f : 1.95f);
        }
        register("wither_skeleton", PathfinderMob::new, 0.7f, 2.4f);
        register("iron_golem", PathfinderMob::new, 1.4f, 2.7f);
        register("snow_golem", SnowGolem::new, 0.7f, 1.9f);
        register("creeper", Creeper::new, 0.6f, 1.7f);
        // Mobs shown as babies through the "IsBaby" flag.
        for (String name : new String[] {"zombie", "husk", "drowned", "zombie_villager", "zombified_piglin", "piglin"}) {
            // Piglin and, below, zoglin are Zombie instances here, though neither extends Zombie
            // in the game.
            register(name, Zombie::new, 0.6f, 1.95f);
        }
        register("zoglin", Zombie::new, 1.4f, 1.4f);
        // Animals, grown up or babies through their age.
        register("cow", VariantAnimal::new, 0.9f, 1.4f);
        register("chicken", VariantAnimal::new, 0.4f, 0.7f);
        register("cat", VariantAnimal::new, 0.6f, 0.7f);
        register("wolf", VariantAnimal::new, 0.6f, 0.85f);
        register("sheep", Sheep::new, 0.9f, 1.3f);
        register("fox", Fox::new, 0.6f, 0.7f);
        register("panda", Panda::new, 1.3f, 1.25f);
        register("llama", Llama::new, 0.9f, 1.87f);
        register("trader_llama", Llama::new, 0.9f, 1.87f);
        register("rabbit", Rabbit::new, 0.4f, 0.5f);
        register("parrot", Parrot::new, 0.5f, 0.9f);
        // These are plain Animals here, while each has its own class in the game, where the
        // dolphin is not an Animal at all.
        register("polar_bear", Animal::new, 1.4f, 1.4f);
        register("mooshroom", Animal::new, 0.9f, 1.4f);
        register("goat", Animal::new, 0.9f, 1.3f);
        register("horse", Animal::new, 1.4f, 1.6f);
        register("donkey", Animal::new, 1.4f, 1.5f);
        register("mule", Animal::new, 1.4f, 1.6f);
        register("camel", Animal::new, 1.7f, 2.375f);
        register("sniffer", Animal::new, 1.9f, 1.75f);
        register("armadillo", Animal::new, 0.7f, 0.65f);
        register("turtle", Animal::new, 1.2f, 0.4f);
        register("ocelot", Animal::new, 0.6f, 0.7f);
        register("hoglin", Animal::new, 1.4f, 1.4f);
        register("strider", Animal::new, 0.9f, 1.7f);
        register("frog", Animal::new, 0.5f, 0.5f);
        register("axolotl", Animal::new, 0.75f, 0.42f);
        register("bee", Animal::new, 0.7f, 0.6f);
        register("dolphin", Animal::new, 0.9f, 0.6f);
    }

    private EntityTypes() {}

    /** Registers a type whose eyes sit at 85% of its height. */
    private static <T extends Entity> EntityType<T> register(String name, EntityType.EntityFactory<T> factory,
                                                           float width, float height) {
        // The game uses this 85% only as a default; villagers there get 1.62, not the 1.66 this
        // gives.
        return BuiltInRegistries.ENTITY_TYPE.register(Identifier.withDefaultNamespace(name),
                new EntityType<>(factory, width, height, height * 0.85f));
    }
}
