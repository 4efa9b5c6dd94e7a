package dev.quanovan.config;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * The settings file, {@code config/macos_voxel.json}: one JSON object with a {@code version} and
 * one value per {@link LodConfig#KEYS} entry, enums as their lower-case id.
 *
 * <p>Reading lays every valid value over the machine's defaults. A missing key takes its default
 * quietly; a value that cannot be used takes its default with one log line.
 */
public final class ConfigFile {

    /** How the file read went. */
    public enum Status {
        /** No file: the defaults, which the store then writes. */
        MISSING,
        /** Every key read. */
        LOADED,
        /** Read, but some keys were absent or rejected and hold their defaults. */
        PARTIAL,
        /** The file could not be read or is not a JSON object: the defaults. */
        UNREADABLE
    }

    /** The config read, how the read went, and the keys whose value came from the file. */
    public record Loaded(LodConfig config, Status status, Set<String> fromFile) {
    }

    private ConfigFile() {
    }

    public static Loaded read(Path file, Machine machine, Consumer<String> log) {
        LodConfig defaults = LodConfig.defaults(machine);
        JsonObject object;
        try {
            JsonElement element = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8));
            // A top-level value that is not an object is rejected like malformed JSON.
            if (!element.isJsonObject()) {
                throw new JsonParseException("not a JSON object");
            }
            object = element.getAsJsonObject();
        } catch (NoSuchFileException missing) {
            return new Loaded(defaults, Status.MISSING, Set.of());
        } catch (IOException | JsonParseException error) {
            log.accept("LOD settings file " + file + " could not be read (" + error.getMessage() + "); using defaults");
            return new Loaded(defaults, Status.UNREADABLE, Set.of());
        }
        LodConfig config = defaults;
        Set<String> fromFile = new LinkedHashSet<>();
        for (String key : LodConfig.KEYS) {
            JsonElement value = object.get(key);
            if (value == null) {
                continue;
            }
            // getAsString turns numbers and booleans into text, so every value goes through the
            // same checks. Arrays, objects and null are no plain value.
            String text = value.isJsonPrimitive() ? value.getAsString() : value.toString();
            try {
                if (!value.isJsonPrimitive()) {
                    throw new IllegalArgumentException("is not a plain value");
                }
                config = with(config, key, text.trim());
                fromFile.add(key);
            } catch (IllegalArgumentException rejected) {
                log.accept("LOD settings file " + file + ": " + key + " " + rejected.getMessage() + ", got '" + text
                        + "'; using the default " + value(defaults, key));
            }
        }
        for (String key : object.keySet()) {
            if (!key.equals("version") && !LodConfig.KEYS.contains(key)) {
                log.accept("LOD settings file " + file + ": unknown key '" + key + "' ignored");
            }
        }
        Status status = fromFile.size() == LodConfig.KEYS.size() ? Status.LOADED : Status.PARTIAL;
        return new Loaded(config, status, Collections.unmodifiableSet(fromFile));
    }

    /** A copy of {@code config} with the key's value read from {@code text}; throws when it is not one. */
    private static LodConfig with(LodConfig config, String key, String text) {
        return switch (key) {
            case LodConfig.ENABLED -> config.withEnabled(bool(text));
            // Only the lower end is checked: a radius past what the renderer draws is kept and
            // reported by the store.
            case LodConfig.RADIUS -> config.withRadiusChunks(whole(text, DevOverrides.DEV_MIN_RADIUS_CHUNKS, Integer.MAX_VALUE));
            case LodConfig.QUALITY -> config.withQuality(choice(LodConfig.Quality.values(), LodConfig.Quality::id, text));
            case LodConfig.PACK_QUALITY -> config.withPackQuality(
                    choice(LodConfig.PackQuality.values(), LodConfig.PackQuality::id, text));
            case LodConfig.SAVED_CHUNKS -> config.withUseSavedChunks(bool(text));
            case LodConfig.EXACT_GENERATION -> config.withExactGeneration(bool(text));
            // Not capped to this machine's cores: a file from a larger machine keeps its count.
            case LodConfig.THREADS -> config.withGenerationThreads(whole(text, 1, DevOverrides.MAX_DEV_THREADS));
            case LodConfig.GPU_MEMORY -> config.withGpuMemoryGiB(
                    whole(text, LodConfig.MIN_GPU_MEMORY_GIB, LodConfig.MAX_GPU_MEMORY_GIB));
            case LodConfig.FOG -> config.withDistantFog(choice(LodConfig.FogStrength.values(), LodConfig.FogStrength::id, text));
            case LodConfig.ANTI_ALIASING -> config.withAntiAliasing(bool(text));
            case LodConfig.RIPPLE_FILTER -> config.withRippleFilter(bool(text));
            case LodConfig.CHUNK_DISSOLVE -> config.withChunkDissolve(bool(text));
            case LodConfig.TINT_LEVELS -> config.withTintLevels(bool(text));
            case LodConfig.HORIZON_CULLING -> config.withHorizonCulling(bool(text));
            case LodConfig.DEBUG_OVERLAY -> config.withDebugOverlay(bool(text));
            case LodConfig.GENERATION_SPEED -> config.withGenerationSpeed(
                    choice(LodConfig.GenerationSpeed.values(), LodConfig.GenerationSpeed::id, text));
            case LodConfig.SERVER_LODS -> config.withServerLods(bool(text));
            default -> throw new IllegalStateException("Unknown LOD setting " + key);
        };
    }

    private static boolean bool(String text) {
        // Only a literal true or false, in any case: Boolean.parseBoolean would read any other
        // text as false.
        if (text.equalsIgnoreCase("true") || text.equalsIgnoreCase("false")) {
            return Boolean.parseBoolean(text);
        }
        throw new IllegalArgumentException("must be true or false");
    }

    private static int whole(String text, int min, int max) {
        String range = max == Integer.MAX_VALUE ? " of at least " + min : " from " + min + " to " + max;
        try {
            int value = Integer.parseInt(text);
            if (value >= min && value <= max) {
                return value;
            }
        } catch (NumberFormatException notWhole) {
            // Reported below with the out-of-range values.
        }
        throw new IllegalArgumentException("must be a whole number" + range);
    }

    private static <E extends Enum<E>> E choice(E[] values, Function<E, String> id, String text) {
        for (E value : values) {
            if (id.apply(value).equalsIgnoreCase(text)) {
                return value;
            }
        }
        StringBuilder ids = new StringBuilder();
        for (E value : values) {
            ids.append(ids.isEmpty() ? "" : ", ").append(id.apply(value));
        }
        throw new IllegalArgumentException("must be one of " + ids);
    }

    /** The value of one setting as written to the file and the logs: enums as their id. */
    public static Object value(LodConfig config, String key) {
        return switch (key) {
            case LodConfig.ENABLED -> config.enabled();
            case LodConfig.RADIUS -> config.radiusChunks();
            case LodConfig.QUALITY -> config.quality().id();
            case LodConfig.PACK_QUALITY -> config.packQuality().id();
            case LodConfig.SAVED_CHUNKS -> config.useSavedChunks();
            case LodConfig.EXACT_GENERATION -> config.exactGeneration();
            case LodConfig.THREADS -> config.generationThreads();
            case LodConfig.GPU_MEMORY -> config.gpuMemoryGiB();
            case LodConfig.FOG -> config.distantFog().id();
            case LodConfig.ANTI_ALIASING -> config.antiAliasing();
            case LodConfig.RIPPLE_FILTER -> config.rippleFilter();
            case LodConfig.CHUNK_DISSOLVE -> config.chunkDissolve();
            case LodConfig.TINT_LEVELS -> config.tintLevels();
            case LodConfig.HORIZON_CULLING -> config.horizonCulling();
            case LodConfig.DEBUG_OVERLAY -> config.debugOverlay();
            case LodConfig.GENERATION_SPEED -> config.generationSpeed().id();
            case LodConfig.SERVER_LODS -> config.serverLods();
            default -> throw new IllegalArgumentException("Unknown LOD setting " + key);
        };
    }

    /** Writes every setting, creating the config directory on the first run. */
    public static void write(Path file, LodConfig config) throws IOException {
        JsonObject object = new JsonObject();
        object.add("version", new JsonPrimitive(LodConfig.VERSION));
        for (String key : LodConfig.KEYS) {
            Object value = value(config, key);
            object.add(key, switch (value) {
                case Boolean on -> new JsonPrimitive(on);
                case Integer number -> new JsonPrimitive(number);
                default -> new JsonPrimitive(value.toString());
            });
        }
        // An absolute path is used so a bare file name still has a parent directory to create.
        Files.createDirectories(file.toAbsolutePath().getParent());
        // Written to a sibling and moved over the file, so the file is never seen half-written.
        Path temporary = file.resolveSibling(file.getFileName() + ".tmp");
        Files.writeString(temporary, new GsonBuilder().setPrettyPrinting().create().toJson(object) + "\n",
                StandardCharsets.UTF_8);
        Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }
}
