// Part of the Fabric-loader stand-in: the fabric.mod.json files on the class path (their `main` entrypoints and mixin configs).
package net.fabricmc.loader.impl.launch;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

record ModMetadata(String id, List<String> mainEntrypoints, List<String> mixinConfigs) {

    /** Every fabric.mod.json the system class loader can see, in class path order. */
    static List<ModMetadata> all() {
        List<ModMetadata> mods = new ArrayList<>();
        try {
            for (URL url : Collections.list(ClassLoader.getSystemResources("fabric.mod.json"))) {
                try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                    JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                    JsonObject entrypoints = json.has("entrypoints") ? json.getAsJsonObject("entrypoints") : new JsonObject();
                    mods.add(new ModMetadata(json.get("id").getAsString(),
                            strings(entrypoints.getAsJsonArray("main"), "value"), strings(json.getAsJsonArray("mixins"), "config")));
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return mods;
    }

    /** Entries are plain strings or objects naming the string under `key`. */
    private static List<String> strings(JsonArray array, String key) {
        List<String> out = new ArrayList<>();
        if (array == null) return out;
        for (JsonElement element : array) {
            out.add(element.isJsonObject() ? element.getAsJsonObject().get(key).getAsString() : element.getAsString());
        }
        return out;
    }
}
