package com.ixrerel.shopkeepers.config;

import com.ixrerel.shopkeepers.Shopkeepers;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;

/**
 * The shop settings, stored in {@code config/shopkeepers.json} and editable by hand.
 */
public final class ShopConfig {

    /**
     * Same settings as Messages: pretty-printed, no HTML escaping.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    /**
     * Holds the field defaults until load() replaces it.
     */
    private static ShopConfig instance = new ShopConfig();

    /** How many shops one player may own at the same time. */
    public int maxShopsPerPlayer = 10;

    /**
     * How far away from the shop a container bound to it as its trade source may be at most.
     */
    public int maxContainerDistance = 15;

    /**
     * Whether a player may only bind a container that was placed recently.
     */
    public boolean requireRecentlyPlacedContainer = true;

    /** The number of trade pages in the editor; kept between 1 and 20 on load. */
    public int maxTradePages = 5;

    /** The maximal length of a shop name. */
    public int maxNameLength = 32;

    /**
     * The entity types that may become a shop entity (Minecraft ids like minecraft:villager).
     * If empty, only {@code minecraft:villager} is allowed.
     */
    public List<String> allowedEntityTypes = new ArrayList<>(List.of(
            "minecraft:villager", "minecraft:wandering_trader", "minecraft:pillager",
            "minecraft:vindicator", "minecraft:evoker", "minecraft:witch", "minecraft:piglin",
            "minecraft:iron_golem", "minecraft:snow_golem", "minecraft:allay",
            "minecraft:cow", "minecraft:pig", "minecraft:sheep", "minecraft:chicken",
            "minecraft:fox", "minecraft:cat", "minecraft:wolf", "minecraft:panda",
            "minecraft:polar_bear", "minecraft:llama", "minecraft:skeleton", "minecraft:zombie",
            "minecraft:creeper", "minecraft:enderman", "minecraft:blaze"
    ));

    /** Whether sign shops are allowed. */
    public boolean allowSignShops = true;

    /**
     * How often a trade of a shop villager may be used. {@code 0} and values below {@code -1}
     * are turned into {@code -1} on load.
     */
    public int villagerEditMaxUses = -1;

    /**
     * Whether the prices of the villager trades may change.
     */
    public boolean villagerEditPriceChanges = false;

    /**
     * After how many days of inactivity a shop is removed. Negative values are turned into
     * {@code 0} on load.
     */
    public int removeInactiveShopsAfterDays = 0;

    /**
     * Whether the owner gets a message for every purchase.
     */
    public boolean notifyOwnerOnTrade = true;

    /** Whether the containers of shops are protected. */
    public boolean protectContainers = true;

    /**
     * Whether the containers of shops are protected from explosions.
     */
    public boolean protectContainersFromExplosions = true;

    /**
     * Whether operators may edit shops that are not their own.
     */
    public boolean opsBypassProtection = true;

    /** Whether an entity shop looks at nearby players. */
    public boolean lookAtPlayers = true;

    /** Whether purchases are logged. */
    public boolean logPurchases = true;

    /** How many days of the purchase logs are kept. */
    public int purchaseLogDays = 30;

    /**
     * load() swaps in a new object, so a reference kept from before a reload still has the old
     * values.
     */
    public static ShopConfig get() {
        return instance;
    }

    private static Path path() {
        return FabricLoader.getInstance().getConfigDir().resolve("shopkeepers.json");
    }

    public static void load() {
        Path file = path();
        ShopConfig loaded = null;
        if (Files.exists(file)) {
            try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                // Gson builds the object through its no-argument constructor, so keys missing from
                // the file keep the field defaults above. Unknown keys are ignored. An empty file
                // yields null and thus the defaults.
                loaded = GSON.fromJson(reader, ShopConfig.class);
            } catch (Exception e) {
                // If the move fails, the broken file is overwritten by save() below.
                Path parked = file.resolveSibling("shopkeepers.json.broken-" + LocalDateTime.now()
                        .format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss")));
                try {
                    Files.move(file, parked, StandardCopyOption.REPLACE_EXISTING);
                    Shopkeepers.LOGGER.error("Could not read {}, using defaults. The file was kept as {}: {}", file, parked.getFileName(), e.getMessage());
                } catch (IOException moveError) {
                    Shopkeepers.LOGGER.error("Could not read {}, using defaults", file, e);
                }
            }
        }
        instance = loaded != null ? loaded : new ShopConfig();
        // This also catches an explicit null in the file, which Gson assigns over the default
        // list.
        if (instance.allowedEntityTypes == null || instance.allowedEntityTypes.isEmpty()) {
            instance.allowedEntityTypes = new ArrayList<>(List.of("minecraft:villager"));
        }
        // Clamped to 1..20, e.g. 0 becomes 1 and 50 becomes 20, so maxTrades() lies between 9 and
        // 180.
        instance.maxTradePages = Math.max(1, Math.min(instance.maxTradePages, 20));
        instance.removeInactiveShopsAfterDays = Math.max(0, instance.removeInactiveShopsAfterDays);
        // Positive values and -1 are kept; everything else becomes -1.
        if (instance.villagerEditMaxUses == 0 || instance.villagerEditMaxUses < -1) {
            instance.villagerEditMaxUses = -1;
        }
        // Writing back stores the corrected values, adds newly introduced fields with their
        // defaults, and drops unknown keys.
        save();
    }

    public static void save() {
        Path file = path();
        try {
            Files.createDirectories(file.getParent());
            try (Writer writer = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
                GSON.toJson(instance, writer);
            }
        } catch (IOException e) {
            Shopkeepers.LOGGER.error("Could not write {}", file, e);
        }
    }

    /** How many trades may be offered at most in one shop: nine per page. */
    public int maxTrades() {
        // With the default of 5 pages, this allows 45 trades.
        return maxTradePages * 9;
    }
}
