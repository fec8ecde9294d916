package com.ixrerel.shopkeepers.shop;

import com.ixrerel.shopkeepers.config.Messages;
import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * A persisted shop. The identity and trading data live in the main block of the codec; the rest is
 * tucked into the nested {@code Extras} record, whose fields all have defaults.
 */
public final class Shop {

    /**
     * The extras and sign codecs are MapCodecs, so their fields are written flat into the same
     * object as the fields listed here, not as a nested entry. A RecordCodecBuilder group takes at
     * most 16 fields, which is why the rest are split off.
     */
    public static final Codec<Shop> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.INT.fieldOf("id").forGetter(s -> s.id),
            Kind.CODEC.fieldOf("kind").forGetter(s -> s.kind),
            UUIDUtil.STRING_CODEC.optionalFieldOf("owner").forGetter(s -> Optional.ofNullable(s.owner)),
            Codec.STRING.optionalFieldOf("owner_name", "").forGetter(s -> s.ownerName),
            Level.RESOURCE_KEY_CODEC.fieldOf("world").forGetter(s -> s.world),
            Vec3.CODEC.fieldOf("pos").forGetter(s -> s.pos),
            Codec.FLOAT.optionalFieldOf("yaw", 0F).forGetter(s -> s.yaw),
            Identifier.CODEC.fieldOf("entity_type").forGetter(s -> s.entityType),
            Codec.STRING.optionalFieldOf("name", "").forGetter(s -> s.name),
            Identifier.CODEC.optionalFieldOf("profession", Identifier.withDefaultNamespace("none")).forGetter(s -> s.profession),
            Identifier.CODEC.optionalFieldOf("villager_type", Identifier.withDefaultNamespace("plains")).forGetter(s -> s.villagerType),
            BlockPos.CODEC.optionalFieldOf("container").forGetter(s -> Optional.ofNullable(s.container)),
            Trade.CODEC.listOf().optionalFieldOf("trades", List.of()).forGetter(s -> s.trades),
            Extras.CODEC.forGetter(s -> new Extras(s.type, s.books, s.looks, s.handItem,
                    new SignData(s.signWood, s.signHanging, s.signAttach, s.signDirection)))
    ).apply(i, (id, kind, owner, ownerName, world, pos, yaw, entityType, name, profession, villagerType,
                container, trades, extras) -> {
        // The constructor sets only the final fields. Everything decoded after it is assigned to
        // the shop afterwards.
        Shop shop = new Shop(id, kind, owner.orElse(null), ownerName, world, pos, yaw, entityType);
        shop.name = name;
        shop.profession = profession;
        shop.villagerType = villagerType;
        // A missing container decodes as null, and the getter turns null back into an empty
        // Optional, so "no container" survives a save and load as an absent field.
        shop.container = container.orElse(null);
        // This is copied into a mutable list because the decoded default is an immutable
        // List.of(). Without the copy, later adds or removes would throw.
        shop.trades = new ArrayList<>(trades);
        shop.type = extras.type();
        shop.books = new ArrayList<>(extras.books());
        // LinkedHashMap keeps the order the entries were decoded in, and unlike the default
        // Map.of() it can be edited.
        shop.looks = new LinkedHashMap<>(extras.looks());
        shop.handItem = extras.handItem();
        shop.signWood = extras.sign().wood();
        shop.signHanging = extras.sign().hanging();
        shop.signAttach = extras.sign().attach();
        shop.signDirection = extras.sign().direction();
        return shop;
    }));

    /**
     * Saved as the constant name and read back with valueOf. Renaming or removing a constant stops
     * shops that stored the old name from loading, and the match is case-sensitive.
     */
    public enum Kind {
        PLAYER, ADMIN;
        public static final Codec<Kind> CODEC = Codec.STRING.xmap(Kind::valueOf, Kind::name);
    }

    public enum Type {
        TRADING, BOOKS;
        public static final Codec<Type> CODEC = Codec.STRING.xmap(Type::valueOf, Type::name);
    }

    /** How a sign is mounted. */
    public enum SignAttach {
        GROUND, WALL, CEILING;
        public static final Codec<SignAttach> CODEC = Codec.STRING.xmap(SignAttach::valueOf, SignAttach::name);
    }

    /** The shop type, books, looks, held item and sign settings, as one nested record. */
    private record Extras(Type type, List<BookOffer> books, Map<String, String> looks,
                          ItemStack handItem, SignData sign) {
        static final MapCodec<Extras> CODEC = RecordCodecBuilder.mapCodec(e -> e.group(
                Type.CODEC.optionalFieldOf("type", Type.TRADING).forGetter(Extras::type),
                BookOffer.CODEC.listOf().optionalFieldOf("books", List.of()).forGetter(Extras::books),
                Codec.unboundedMap(Codec.STRING, Codec.STRING).optionalFieldOf("looks", Map.of()).forGetter(Extras::looks),
                ItemStack.OPTIONAL_CODEC
                        .optionalFieldOf("hand_item", ItemStack.EMPTY).forGetter(Extras::handItem),
                SignData.CODEC.forGetter(Extras::sign)
        ).apply(e, Extras::new));
    }

    /** The wooden-sign settings. */
    private record SignData(String wood, boolean hanging, SignAttach attach, int direction) {
        static final MapCodec<SignData> CODEC = RecordCodecBuilder.mapCodec(s -> s.group(
                Codec.STRING.optionalFieldOf("sign_wood", "").forGetter(SignData::wood),
                Codec.BOOL.optionalFieldOf("sign_hanging", false).forGetter(SignData::hanging),
                SignAttach.CODEC.optionalFieldOf("sign_attach", SignAttach.GROUND).forGetter(SignData::attach),
                Codec.INT.optionalFieldOf("sign_direction", 0).forGetter(SignData::direction)
        ).apply(s, SignData::new));
    }

    /**
     * The id, kind, world, position and yaw cannot be changed on an existing shop object.
     */
    public final int id;
    public final Kind kind;
    public UUID owner;
    public String ownerName;
    public final ResourceKey<Level> world;
    public final Vec3 pos;
    public final float yaw;
    public Identifier entityType;
    /**
     * These defaults match the codec defaults, so a new shop and a loaded shop with the fields
     * missing look the same.
     */
    public String name = "";
    public Identifier profession = Identifier.withDefaultNamespace("none");
    public Identifier villagerType = Identifier.withDefaultNamespace("plains"); // the villager NPC's biome skin
    public BlockPos container;
    public List<Trade> trades = new ArrayList<>();

    public Type type = Type.TRADING;
    public List<BookOffer> books = new ArrayList<>();
    public Map<String, String> looks = new LinkedHashMap<>();
    public ItemStack handItem = ItemStack.EMPTY; // held by pillagers etc
    public String signWood = "";               // non-empty = this is a wooden sign, not an NPC; also the sign's wood type
    public boolean signHanging;                // hung from a ceiling (the hanging sign look)
    public SignAttach signAttach = SignAttach.GROUND; // wall sign vs hanging sign vs standing
    public int signDirection;                  // how the sign faces

    /** The NPC once it has spawned in the world (runtime only). */
    public transient Entity entity;
    /** Game tick a sound was last played near this shop. Runtime only. */
    public transient int lastSoundTick = Integer.MIN_VALUE / 2;

    public Shop(int id, Kind kind, UUID owner, String ownerName, ResourceKey<Level> world,
                Vec3 pos, float yaw, Identifier entityType) {
        this.id = id;
        this.kind = kind;
        this.owner = owner;
        this.ownerName = ownerName;
        this.world = world;
        this.pos = pos;
        this.yaw = yaw;
        this.entityType = entityType;
    }

    public boolean isAdmin() {
        return kind == Kind.ADMIN;
    }

    /** True for a wooden sign shop rather than an NPC. */
    public boolean isSign() {
        // An empty signWood means an NPC shop. Its codec default is "", so shops saved without
        // sign fields load as NPCs.
        return !signWood.isEmpty();
    }

    /** True for a book shop. */
    public boolean sellsBooks() {
        return type == Type.BOOKS;
    }

    /** Lowercase type string such as {@code admin_books} or {@code player_trading}. */
    public String typeLabel() {
        return (isAdmin() ? "admin" : "player") + "_" + (sellsBooks() ? "books" : "trading");
    }

    public boolean isOwner(UUID uuid) {
        // A shop with no owner, such as an admin shop, is owned by no one. This returns false for
        // every uuid, including null.
        return owner != null && owner.equals(uuid);
    }

    /** A short, human description of the shop. */
    public String describe() {
        // Unnamed shops fall back to a translated message with the owner's name filled in. A
        // custom name gets §r after it so its colours and formatting do not carry into text that
        // follows.
        String label = name.isEmpty()
                ? Messages.get(isAdmin() ? "describe.admin" : "describe.player", "owner", ownerName)
                : name + "§r";
        return "#" + id + " " + label;
    }

    public BlockPos blockPos() {
        // Each coordinate is floored. For example, x = -0.5 gives block -1, not 0.
        return BlockPos.containing(pos);
    }
}
