// Stand-in for the Fabric loader's mod discovery: the fabric.mod.json of each mod on the class path.
package net.fabricmc.loader.impl;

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
import java.util.Enumeration;
import java.util.List;

/** One mod found on the class path, with its parsed {@code fabric.mod.json}. */
public record ModFile(String id, JsonObject json) {

    private static List<ModFile> found;

    /** Every mod on the class path, read once. */
    public static synchronized List<ModFile> onClassPath() {
        if (found == null) {
            List<ModFile> mods = new ArrayList<>();
            try {
                Enumeration<URL> files = ClassLoader.getSystemClassLoader().getResources("fabric.mod.json");
                while (files.hasMoreElements()) {
                    try (Reader in = new InputStreamReader(files.nextElement().openStream(), StandardCharsets.UTF_8)) {
                        JsonObject json = JsonParser.parseReader(in).getAsJsonObject();
                        mods.add(new ModFile(json.get("id").getAsString(), json));
                    }
                }
            } catch (IOException e) {
                throw new UncheckedIOException("Could not read the mods on the class path", e);
            }
            found = Collections.unmodifiableList(mods);
        }
        return found;
    }

    /**
     * The mixin configs this mod declares for a side ("client" or "server"): plain names, and
     * objects whose "environment" is "*" or that side.
     */
    public List<String> mixinConfigs(String side) {
        List<String> configs = new ArrayList<>();
        if (json.has("mixins")) {
            for (JsonElement entry : json.getAsJsonArray("mixins")) {
                if (entry.isJsonPrimitive()) {
                    configs.add(entry.getAsString());
                    continue;
                }
                JsonObject config = entry.getAsJsonObject();
                String environment = config.has("environment") ? config.get("environment").getAsString() : "*";
                if (environment.equals("*") || environment.equals(side)) {
                    configs.add(config.get("config").getAsString());
                }
            }
        }
        return configs;
    }
}
