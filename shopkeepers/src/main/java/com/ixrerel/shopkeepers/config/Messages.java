package com.ixrerel.shopkeepers.config;

import com.ixrerel.shopkeepers.Shopkeepers;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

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
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.network.chat.Component;

/**
 * All player-facing text of the mod, loaded from {@code config/shopkeepers/messages.json}. That
 * file starts out as a copy of {@link MessageDefaults}; delete a key (or the whole file) to get the
 * default back. Values understand Minecraft colour codes with {@code &}, and arguments are
 * substituted with {@code {name}} placeholders, so a translation may put them anywhere and leave
 * another one out.
 */
public final class Messages {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    /**
     * Starts as the defaults so that get() has texts before load() runs.
     */
    private static Map<String, String> texts = new LinkedHashMap<>(MessageDefaults.ALL);

    private Messages() {
    }

    public static Path path() {
        return FabricLoader.getInstance().getConfigDir().resolve("shopkeepers").resolve("messages.json");
    }

    /** Reads the texts and writes the defaults the first time. */
    public static void load() {
        texts = load(path());
    }

    /**
     * Every default key is always in the returned map. Unknown keys are only carried into the
     * file, never into the result. rewrite starts true so that a missing file gets written.
     */
    static Map<String, String> load(Path file) {
        // a broken file is moved aside and replaced by the defaults
        boolean rewrite = true;
        Map<String, String> result = new LinkedHashMap<>(MessageDefaults.ALL);
        Map<String, String> extra = new LinkedHashMap<>();
        if (Files.exists(file)) {
            try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                JsonElement json = JsonParser.parseReader(reader);
                // A top-level array, number or null ends in the catch below, just like a syntax
                // error.
                if (!json.isJsonObject()) {
                    throw new IllegalStateException("not a JSON object");
                }
                // From here on, only a non-string value or a missing key makes the file get
                // rewritten.
                rewrite = false;
                for (Map.Entry<String, JsonElement> entry : json.getAsJsonObject().entrySet()) {
                    JsonElement value = entry.getValue();
                    // The rewrite then stores the default for a known key and drops an unknown
                    // key, so a value like 5 or null does not survive.
                    if (!value.isJsonPrimitive() || !value.getAsJsonPrimitive().isString()) {
                        Shopkeepers.LOGGER.warn("{}: \"{}\" is not a text, using the default", file.getFileName(), entry.getKey());
                        rewrite = true;
                    } else if (result.containsKey(entry.getKey())) {
                        result.put(entry.getKey(), value.getAsString());
                    } else {
                        // not a known text: kept, and written back with the file
                        extra.put(entry.getKey(), value.getAsString());
                    }
                }
                // missing texts get added to the file with their defaults
                for (String key : MessageDefaults.ALL.keySet()) {
                    // This checks the file's keys, not result, which always has them all.
                    if (!json.getAsJsonObject().has(key)) {
                        rewrite = true;
                    }
                }
            } catch (Exception e) {
                // keep the broken file so that its customisations are not lost
                Path parked = file.resolveSibling(file.getFileName() + ".broken-" + LocalDateTime.now()
                        .format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss")));
                try {
                    Files.move(file, parked, StandardCopyOption.REPLACE_EXISTING);
                    // The parked name is the file name plus .broken- and the time to the second;
                    // REPLACE_EXISTING lets a second failure in the same second overwrite it.
                    Shopkeepers.LOGGER.error("Could not read {}, using the default texts. The file was kept as {}: {}", file, parked.getFileName(), e.getMessage());
                } catch (IOException moveError) {
                    // The broken file stays in place and is overwritten with the defaults by the
                    // write below.
                    Shopkeepers.LOGGER.error("Could not read {}, using the default texts", file, e);
                }
                // Discards anything put into result before the failure.
                result = new LinkedHashMap<>(MessageDefaults.ALL);
                extra.clear();
                rewrite = true;
            }
        }
        if (rewrite) {
            write(file, result, extra);
        }
        return result;
    }

    /**
     * Writes the file: all known texts first, then any unknown ones behind them.
     */
    private static void write(Path file, Map<String, String> known, Map<String, String> extra) {
        JsonObject json = new JsonObject();
        // Both maps are LinkedHashMaps, so the file lists keys in MessageDefaults.ALL order,
        // followed by the unknown ones in the order they were read.
        known.forEach(json::addProperty);
        extra.forEach(json::addProperty);
        try {
            Files.createDirectories(file.getParent());
            try (Writer writer = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
                GSON.toJson(json, writer);
            }
        } catch (IOException e) {
            // Only logged; the caller still uses the texts it has in memory.
            Shopkeepers.LOGGER.error("Could not write {}", file, e);
        }
    }

    /**
     * The map is used as given and not copied; keys missing from it fall back in get().
     */
    static void use(Map<String, String> loaded) {
        texts = loaded;
    }

    /** The text for a key with {@code {name}} placeholders filled in from {@code name, value} pairs in {@code args}. */
    public static String get(String key, Object... args) {
        String text = texts.get(key);
        if (text == null) {
            // not in the loaded texts: the default, or the key itself
            text = MessageDefaults.ALL.getOrDefault(key, key);
        }
        // Colour codes are applied before filling, so an & inside an argument value such as a
        // player-typed name is not turned into a colour.
        return fill(colour(text), args);
    }

    /** The text as a chat component. */
    public static Component text(String key, Object... args) {
        return Component.literal(get(key, args));
    }

    /** The text as a list of lines, for chat output and item lore; empty if the text is empty. */
    public static List<String> lines(String key, Object... args) {
        String text = get(key, args);
        if (text.isEmpty()) {
            return Collections.emptyList();
        }
        // The -1 limit keeps trailing empty lines ("a\n" gives "a" and ""). The ArrayList lets
        // callers add lines.
        return new ArrayList<>(List.of(text.split("\n", -1)));
    }

    /** Replaces {@code {name}} placeholders; a placeholder without a value is left alone. */
    static String fill(String text, Object... args) {
        if (args.length == 0 || text.indexOf('{') < 0) {
            return text;
        }
        // a single pass, not String.replace: a name that happens to be part of a value
        // substituted before would otherwise be substituted as well.
        StringBuilder result = new StringBuilder(text.length() + 16);
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            // This is the first } after i. "{a{b}" gives the name "a{b", which has no value, so
            // the { is copied and the scan finds "{b}" next.
            int close = c == '{' ? text.indexOf('}', i) : -1;
            if (close > i) {
                String name = text.substring(i + 1, close);
                Object value = find(name, args);
                if (value != null) {
                    result.append(value);
                    // Jumping past the } means an inserted value is never scanned again.
                    i = close + 1;
                    continue;
                }
            }
            result.append(c);
            i++;
        }
        return result.toString();
    }

    private static Object find(String name, Object[] args) {
        // args alternate name, value. An odd last argument is ignored, and a null value counts as
        // missing, so its placeholder stays.
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (name.equals(args[i])) {
                return args[i + 1];
            }
        }
        return null;
    }

    /** Replaces the Minecraft colour codes with {@code &} (e.g. {@code &6}) with the real {@code §} ones. */
    public static String colour(String text) {
        // This covers colours 0-9 and a-f, formats k-o and reset r, in either case. Any other
        // character after & is left unchanged.
        return text.replaceAll("&([0-9a-fk-orA-FK-OR])", "§$1");
    }
}
