/*
 * Holds the server's settings as an immutable record and converts them between the JSON file,
 * comma-separated overrides and the map from values(). Every change passes through with(), which
 * checks each key's type and range and re-clamps resumeTickMs. load() reads the file or creates
 * it, and parse() turns its entries into text changes over the defaults. write() saves the file
 * atomically, while withLiveValuesOf and changedKeys compare two configs key by key.
 */
package dev.quanovan.server;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import dev.quanovan.net.LodMessage;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

/**
 * The server's settings: written once with defaults, overridden per key without rewriting
 * the file, and an invalid or out-of-range value keeps the current setting with one log
 * line per rejected key.
 */
public record ServerConfig(
        boolean enabled, int maxRadiusChunks, boolean serveSavedChunks, boolean serveGeneratedTerrain,
        boolean exactGeneration, int generationRadiusChunks, int workers,
        int pauseTickMs, int resumeTickMs, int playerKiBps, int globalKiBps,
        int updateRadiusChunks, boolean exposedWallBandsOnly, int maxOutstanding, int requestsPerSecond) {

    public static final String FILE_NAME = "metalith-server.json";
    static final String OLD_FILE_NAME = "macos_voxel_server.json";
    /**
     * Written as the "version" key; parse skips that key without checking its value.
     */
    private static final int VERSION = 1;

    /**
     * Resolves the settings file, renaming the old-named file when only it exists. Best
     * effort: a failed rename is logged and the new path is returned either way.
     */
    public static Path locate(Path configDir, Consumer<String> log) {
        // When both files exist, the OLD_FILE_NAME file is left untouched and FILE_NAME is used.
        Path file = configDir.resolve(FILE_NAME);
        Path old = configDir.resolve(OLD_FILE_NAME);
        if (!Files.exists(file) && Files.exists(old)) {
            try {
                Files.move(old, file, StandardCopyOption.ATOMIC_MOVE);
                log.accept("Metalith server settings: renamed " + old + " to " + file);
            } catch (IOException error) {
                log.accept("Metalith server settings: could not rename " + old + " to " + file
                        + " (" + error + ")");
            }
        }
        return file;
    }

    /**
     * Arguments follow the record's component order, so 40 and 30 are pauseTickMs and resumeTickMs
     * and 4096 and 20 are maxOutstanding and requestsPerSecond; workers comes out as 1 for 2
     * cores, 2 for 8 and 4 for 32.
     */
    public static ServerConfig defaults(int cores) {
        // Workers default to a quarter of the cores, between 1 and 4.
        return new ServerConfig(
                true, 1024, true, true, true, 256, Math.max(1, Math.min(4, cores / 4)),
                40, 30, 1024, 4096, 256, true, 4096, 20);
    }

    /**
     * Only six settings go into Limits, in its constructor's order; the others, globalKiBps among
     * them, are left out.
     */
    public LodMessage.Limits limits() {
        return new LodMessage.Limits(
                maxRadiusChunks, maxOutstanding, requestsPerSecond, playerKiBps,
                serveGeneratedTerrain, serveSavedChunks);
    }

    /**
     * Insertion order fixes the key order of the written file and of changedKeys. with() treats
     * this key set as its list of known keys, and each value's box type, Boolean or Integer,
     * decides how it parses an override. A new setting needs a component, an entry here, its place
     * in with()'s constructor call and, if numeric, a range.
     */
    Map<String, Object> values() {
        Map<String, Object> values = new LinkedHashMap<>();
        values.put("enabled", enabled);
        values.put("maxRadiusChunks", maxRadiusChunks);
        values.put("serveSavedChunks", serveSavedChunks);
        values.put("serveGeneratedTerrain", serveGeneratedTerrain);
        values.put("exactGeneration", exactGeneration);
        values.put("generationRadiusChunks", generationRadiusChunks);
        values.put("workers", workers);
        values.put("pauseTickMs", pauseTickMs);
        values.put("resumeTickMs", resumeTickMs);
        values.put("playerKiBps", playerKiBps);
        values.put("globalKiBps", globalKiBps);
        values.put("updateRadiusChunks", updateRadiusChunks);
        values.put("exposedWallBandsOnly", exposedWallBandsOnly);
        values.put("maxOutstanding", maxOutstanding);
        values.put("requestsPerSecond", requestsPerSecond);
        return values;
    }

    /** Keys that can change while the server runs. */
    static final Set<String> LIVE_KEYS = Set.of(
            "maxRadiusChunks", "pauseTickMs", "resumeTickMs", "playerKiBps", "globalKiBps",
            "updateRadiusChunks", "maxOutstanding", "requestsPerSecond");

    /**
     * Takes the live keys' values from a freshly loaded config, keeping every other value
     * of this one and logging nothing.
     */
    ServerConfig withLiveValuesOf(ServerConfig loaded) {
        // Only differing live keys go back through with() as text, so the resume clamp applies
        // again: pause 40 and resume 30 here, with 10 and 10 loaded, gives 10 and 10. Set.of order
        // is unspecified, but each key is applied on its own.
        Map<String, Object> mine = values(), theirs = loaded.values();
        Map<String, String> changes = new LinkedHashMap<>();
        for (String key : LIVE_KEYS) {
            if (!mine.get(key).equals(theirs.get(key))) changes.put(key, String.valueOf(theirs.get(key)));
        }
        return with(this, changes, message -> {
        });
    }

    /**
     * live picks which keys to report, runtime-changeable ones or the rest, each as text like
     * "workers 2 -> 4", in values() order.
     */
    List<String> changedKeys(ServerConfig loaded, boolean live) {
        Map<String, Object> mine = values(), theirs = loaded.values();
        List<String> keys = new ArrayList<>();
        for (String key : mine.keySet())
            if (LIVE_KEYS.contains(key) == live && !mine.get(key).equals(theirs.get(key)))
                keys.add(key + " " + mine.get(key) + " -> " + theirs.get(key));
        return keys;
    }

    /**
     * Applies per-key textual overrides over a base: invalid values keep the current
     * setting, every rejection is reported, unknown keys are ignored, and a resumeTickMs
     * above pauseTickMs is lowered to it.
     */
    static ServerConfig with(ServerConfig base, Map<String, String> changes, Consumer<String> log) {
        // values() returns a new map each call, so base is never changed and each key's current
        // box type is known.
        Map<String, Object> values = base.values();
        for (Map.Entry<String, String> change : changes.entrySet()) {
            String key = change.getKey();
            Object current = values.get(key);
            if (current == null) {
                log.accept("Metalith server settings: unknown key '" + key + "' ignored");
                continue;
            }
            String text = change.getValue().trim();
            if (current instanceof Boolean) {
                // Only true or false in any letter case is accepted; "yes" or "1" is rejected
                // rather than read as false as Boolean.parseBoolean alone would.
                if (text.equalsIgnoreCase("true") || text.equalsIgnoreCase("false")) {
                    values.put(key, Boolean.parseBoolean(text));
                } else {
                    log.accept("Metalith server settings: " + key + " must be true or false, got '"
                            + text + "'; keeping " + current);
                }
                continue;
            }
            try {
                int value = Integer.parseInt(text);
                int[] range = range(key);
                // An out-of-range number is thrown as a NumberFormatException to share the
                // rejection message with unparsable text: maxRadiusChunks=4 is below 8 and keeps
                // the current value, as does an overflowing 99999999999.
                if (value < range[0] || value > range[1]) throw new NumberFormatException();
                values.put(key, value);
            } catch (NumberFormatException error) {
                int[] range = range(key);
                log.accept("Metalith server settings: " + key + " must be a whole number from "
                        + range[0] + " to " + range[1] + ", got '" + text + "'; keeping " + current);
            }
        }
        // The casts hold because every put above stores the same box type the key already had.
        ServerConfig config = new ServerConfig(
                (Boolean) values.get("enabled"), (Integer) values.get("maxRadiusChunks"),
                (Boolean) values.get("serveSavedChunks"), (Boolean) values.get("serveGeneratedTerrain"),
                (Boolean) values.get("exactGeneration"),
                (Integer) values.get("generationRadiusChunks"), (Integer) values.get("workers"),
                (Integer) values.get("pauseTickMs"), (Integer) values.get("resumeTickMs"),
                (Integer) values.get("playerKiBps"), (Integer) values.get("globalKiBps"),
                (Integer) values.get("updateRadiusChunks"), (Boolean) values.get("exposedWallBandsOnly"),
                (Integer) values.get("maxOutstanding"), (Integer) values.get("requestsPerSecond"));
        // This check runs on the final values, so lowering only pauseTickMs also clamps: pause 20
        // with resume 30 gives resume 20 and one log line.
        if (config.resumeTickMs() > config.pauseTickMs()) {
            log.accept("Metalith server settings: resumeTickMs " + config.resumeTickMs()
                    + " above pauseTickMs " + config.pauseTickMs() + "; using " + config.pauseTickMs());
            config = new ServerConfig(config.enabled(), config.maxRadiusChunks(),
                    config.serveSavedChunks(), config.serveGeneratedTerrain(),
                    config.exactGeneration(), config.generationRadiusChunks(), config.workers(),
                    config.pauseTickMs(), config.pauseTickMs(), config.playerKiBps(),
                    config.globalKiBps(), config.updateRadiusChunks(), config.exposedWallBandsOnly(),
                    config.maxOutstanding(), config.requestsPerSecond());
        }
        return config;
    }

    /**
     * Every integer setting has a case here; the default allows any int, so a new integer key
     * without a case would be accepted unbounded.
     */
    private static int[] range(String key) {
        return switch (key) {
            case "maxRadiusChunks" -> new int[]{8, 4096};
            case "generationRadiusChunks", "updateRadiusChunks" -> new int[]{0, 4096};
            case "workers" -> new int[]{1, 64};
            case "pauseTickMs", "resumeTickMs" -> new int[]{1, 1000};
            case "playerKiBps", "globalKiBps" -> new int[]{16, 1048576};
            case "maxOutstanding" -> new int[]{16, 65536};
            case "requestsPerSecond" -> new int[]{1, 1000};
            default -> new int[]{Integer.MIN_VALUE, Integer.MAX_VALUE};
        };
    }

    /**
     * Loads the settings file, writing defaults when absent, then applies command-line
     * overrides ("key=value,key2=value2"). An unreadable or malformed file degrades to
     * defaults with one warning.
     */
    public static ServerConfig load(Path file, int cores, String overrides, Consumer<String> log) {
        ServerConfig defaults = defaults(cores);
        ServerConfig config = defaults;
        try {
            String text = Files.readString(file, StandardCharsets.UTF_8);
            config = parse(text, defaults, log);
        } catch (NoSuchFileException missing) {
            // Only a missing file gets defaults written; an unreadable or malformed file stays on
            // disk as it is.
            try {
                write(file, defaults);
                log.accept("Metalith server settings written with defaults to " + file);
            } catch (IOException error) {
                log.accept("Metalith server settings could not be written to " + file
                        + " (" + error + ")");
            }
        } catch (IOException | RuntimeException error) {
            log.accept("Metalith server settings file " + file + " could not be read ("
                    + error + "); using defaults");
        }
        Map<String, String> changes = new LinkedHashMap<>();
        if (overrides != null) {
            // Splitting on commas means a value cannot contain one. A part with no '=' or starting
            // with '=' is skipped, and a repeated key keeps its last value. "workers=4,
            // pauseTickMs= 50" gives keys workers and pauseTickMs, and with() trims " 50".
            for (String part : overrides.split(",")) {
                int eq = part.indexOf('=');
                if (eq > 0) changes.put(part.substring(0, eq).trim(), part.substring(eq + 1));
            }
        }
        // With no overrides the config is returned as loaded, already checked and clamped by parse
        // or equal to the defaults.
        return changes.isEmpty() ? config : with(config, changes, log);
    }

    static ServerConfig parse(String text, ServerConfig defaults, Consumer<String> log) {
        JsonObject object;
        try {
            // Text that is not a JSON object, such as an array, falls back to defaults as a whole,
            // while a bad value inside an object costs only that key.
            JsonElement element = JsonParser.parseString(text);
            if (!element.isJsonObject()) throw new JsonParseException("not a JSON object");
            object = element.getAsJsonObject();
        } catch (JsonParseException error) {
            log.accept("Metalith server settings are not valid JSON (" + error.getMessage() + "); using defaults");
            return defaults;
        }
        Map<String, String> changes = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
            if (entry.getKey().equals("version")) continue;
            if (!entry.getValue().isJsonPrimitive()) {
                log.accept("Metalith server settings: " + entry.getKey()
                        + " is not a plain value; using the default");
                continue;
            }
            // Values go through as text, so a quoted "true" or "1024" is accepted like the bare
            // JSON value.
            changes.put(entry.getKey(), entry.getValue().getAsJsonPrimitive().getAsString());
        }
        // Changes apply over the defaults, not the running config, so a key missing from the file
        // takes its default.
        return with(defaults, changes, log);
    }

    public static void write(Path file, ServerConfig config) throws IOException {
        JsonObject object = new JsonObject();
        object.add("version", new JsonPrimitive(VERSION));
        for (Map.Entry<String, Object> entry : config.values().entrySet()) {
            object.add(entry.getKey(), entry.getValue() instanceof Boolean b
                    ? new JsonPrimitive(b) : new JsonPrimitive((Integer) entry.getValue()));
        }
        // toAbsolutePath gives a bare file name a parent; getParent on the bare name alone would
        // be null.
        Files.createDirectories(file.toAbsolutePath().getParent());
        Path temporary = file.resolveSibling(file.getFileName() + ".tmp");
        Files.writeString(temporary,
                new GsonBuilder().setPrettyPrinting().create().toJson(object) + "\n",
                StandardCharsets.UTF_8);
        // The sibling .tmp replaces the file in one atomic move, so a reader sees either the old
        // or the new contents.
        Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }
}
