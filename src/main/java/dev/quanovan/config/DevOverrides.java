package dev.quanovan.config;

import dev.quanovan.client.LodSettings;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * The developer layer over the settings file: `-D` system properties under `quanoVan.` that
 * override settings for one run. A value that cannot be read or is out of range is logged and
 * ignored.
 *
 * <p>{@code -DquanoVan.lodSplit=N} sets a fixed split, and {@code -DquanoVan.lodDetail=pixels}
 * sets a cell size that maps onto a {@link LodConfig.Quality} preset where one matches. That
 * Quality mapping is the only key stored under a different field name than its `-D` name
 * (`quality`, not `lodDetail`).
 */
public final class DevOverrides {

    static final String PREFIX = "quanoVan.";
    /** The smallest radius a -D override accepts. */
    public static final int DEV_MIN_RADIUS_CHUNKS = 8;

    /**
     * lodDetail values are clamped into this range rather than rejected. For example, 100 becomes
     * 32.0.
     */
    static final double MIN_DETAIL = 0.25;
    static final double MAX_DETAIL = 32.0;
    static final int MAX_DEV_THREADS = 64;

    /** Field name (an {@link LodConfig#KEYS} entry) keyed to its override value. LinkedHashMap keeps log order stable. */
    private final Map<String, Object> values;
    /** The same keys mapped to the raw property as written on the command line, for describing sources. */
    private final Map<String, String> properties;
    private final double fixedSplit;
    private final double detailPixels;

    private DevOverrides(Map<String, Object> values, Map<String, String> properties,
            double fixedSplit, double detailPixels) {
        this.values = values;
        this.properties = properties;
        this.fixedSplit = fixedSplit;
        this.detailPixels = detailPixels;
    }

    /** No overrides: the file (or the default) decides every setting. */
    public static DevOverrides none() {
        // NaN marks fixedSplit and detailPixels as unset throughout this class.
        return new DevOverrides(Map.of(), Map.of(), Double.NaN, Double.NaN);
    }

    /** The overrides in the JVM system properties, each ignored property logged through {@code log}. */
    public static DevOverrides fromSystemProperties(Consumer<String> log) {
        return parse(System::getProperty, log);
    }

    /** Parses overrides from {@code lookup}, logging the values it ignores. */
    public static DevOverrides parse(Function<String, String> lookup, Consumer<String> log) {
        // Insertion order is parse order. It fixes both the order apply() lays overrides and the
        // order sources are logged.
        Map<String, Object> values = new LinkedHashMap<>();
        Map<String, String> properties = new LinkedHashMap<>();
        Parser p = new Parser(lookup, log, values, properties);

        // Inverted: noLod=true gives enabled=false.
        p.bool("noLod", "enabled", true);
        p.integer("lodRadius", "radiusChunks", DEV_MIN_RADIUS_CHUNKS, LodSettings.MAX_RADIUS_CHUNKS);

        // lodDetail picks the matching quality preset; a size between presets is kept as detailPixels over HIGH.
        double detail = Double.NaN;
        String detailText = p.raw("lodDetail");
        if (detailText != null) {
            try {
                // The value is clamped before the preset lookup, so an out-of-range size can still
                // land on a preset.
                double parsed = Math.clamp(Double.parseDouble(detailText.trim()), MIN_DETAIL, MAX_DETAIL);
                // A null preset means the size falls between presets. The fraction is kept as
                // detailPixels and quality is pinned to HIGH.
                LodConfig.Quality preset = LodConfig.Quality.ofCellPixels(parsed);
                if (preset != null) {
                    values.put("quality", preset);
                } else {
                    detail = parsed;
                    values.put("quality", LodConfig.Quality.HIGH);
                }
                // Recorded under "quality" so describeSources and overridden() attribute the
                // preset to lodDetail.
                properties.put("quality", PREFIX + "lodDetail=" + detailText.trim());
            } catch (NumberFormatException e) {
                log.accept("Ignoring -D" + PREFIX + "lodDetail=" + detailText + ": not a number");
            }
        }

        double split = Double.NaN;
        String splitText = p.raw("lodSplit");
        // A blank value or the literal NaN is treated as unset and is not logged.
        if (splitText != null && !splitText.isBlank() && !"NaN".equals(splitText.trim())) {
            try {
                split = Double.parseDouble(splitText.trim());
                // Rejects zero, negatives and infinities, and resets split to NaN so it reads as
                // unset.
                if (!Double.isFinite(split) || split <= 0.0) {
                    log.accept("Ignoring -D" + PREFIX + "lodSplit=" + splitText + ": must be a positive number");
                    split = Double.NaN;
                }
            } catch (NumberFormatException e) {
                log.accept("Ignoring -D" + PREFIX + "lodSplit=" + splitText + ": not a number");
            }
        }

        p.bool("noSavedImport", "useSavedChunks", true);
        // noExactNoise=true takes precedence over exactNoise.
        String noExact = p.raw("noExactNoise");
        // noExactNoise=true wins and exactNoise is never read. Any other noExactNoise value is
        // ignored silently and exactNoise decides.
        if (noExact != null && noExact.trim().equalsIgnoreCase("true")) {
            p.put("exactGeneration", false, "noExactNoise", noExact);
        } else {
            p.bool("exactNoise", "exactGeneration", false);
        }
        p.integer("lodWorkers", "generationThreads", 1, MAX_DEV_THREADS);
        p.integer("lodMemoryGiB", "gpuMemoryGiB", LodConfig.MIN_GPU_MEMORY_GIB, LodConfig.MAX_GPU_MEMORY_GIB);

        String msaa = p.raw("lodMsaa");
        if (msaa != null) {
            // Only 1 and 4 are accepted. 1 maps to antiAliasing off, 4 to on.
            switch (msaa.trim()) {
                case "1" -> p.put("antiAliasing", false, "lodMsaa", msaa);
                case "4" -> p.put("antiAliasing", true, "lodMsaa", msaa);
                default -> log.accept("Ignoring -D" + PREFIX + "lodMsaa=" + msaa + ": must be 1 or 4");
            }
        }
        p.bool("lodPrefilter", "rippleFilter", false);
        p.bool("chunkDissolve", "chunkDissolve", false);
        p.bool("lodDebugLevels", "tintLevels", false);
        p.bool("noHorizonCull", "horizonCulling", true);
        p.bool("serverLods", "serverLods", false);

        String speed = p.raw("generationSpeed");
        // A blank value is ignored without a log. Matching is case-insensitive.
        if (speed != null && !speed.isBlank()) {
            switch (speed.trim().toLowerCase(Locale.ROOT)) {
                case "smooth" -> p.put("generationSpeed", LodConfig.GenerationSpeed.SMOOTH, "generationSpeed", speed);
                case "fast" -> p.put("generationSpeed", LodConfig.GenerationSpeed.FAST, "generationSpeed", speed);
                default -> log.accept("Ignoring -D" + PREFIX + "generationSpeed=" + speed + ": must be smooth or fast");
            }
        }

        // The maps are wrapped unmodifiable so an instance never changes. without() builds new
        // copies instead.
        return new DevOverrides(Collections.unmodifiableMap(values), Collections.unmodifiableMap(properties),
                split, detail);
    }

    /** Field names an override covers (an {@link LodConfig#KEYS} entry, never {@code "detailPixels"}). */
    public Set<String> keys() {
        return values.keySet();
    }

    /** The `-Dproperty=value` text, exactly as applied. */
    public String property(String key) {
        return properties.get(key);
    }

    public double fixedSplit() {
        return fixedSplit;
    }

    /** The fractional cell-pixel target, or NaN for a preset-size detail setting. */
    public double detailPixels() {
        return detailPixels;
    }

    /** The config with the overrides laid over it. */
    public LodConfig apply(LodConfig base) {
        LodConfig c = base;
        for (Map.Entry<String, Object> e : values.entrySet()) {
            Object v = e.getValue();
            // Every key the parser can put needs a case here with the matching cast. An unknown
            // key throws.
            c = switch (e.getKey()) {
                case "enabled" -> c.withEnabled((Boolean) v);
                case "radiusChunks" -> c.withRadiusChunks((Integer) v);
                case "quality" -> c.withQuality((LodConfig.Quality) v);
                case "useSavedChunks" -> c.withUseSavedChunks((Boolean) v);
                case "exactGeneration" -> c.withExactGeneration((Boolean) v);
                case "generationThreads" -> c.withGenerationThreads((Integer) v);
                case "gpuMemoryGiB" -> c.withGpuMemoryGiB((Integer) v);
                case "antiAliasing" -> c.withAntiAliasing((Boolean) v);
                case "rippleFilter" -> c.withRippleFilter((Boolean) v);
                case "chunkDissolve" -> c.withChunkDissolve((Boolean) v);
                case "tintLevels" -> c.withTintLevels((Boolean) v);
                case "horizonCulling" -> c.withHorizonCulling((Boolean) v);
                case "generationSpeed" -> c.withGenerationSpeed((LodConfig.GenerationSpeed) v);
                case "serverLods" -> c.withServerLods((Boolean) v);
                default -> throw new IllegalStateException("No override for " + e.getKey());
            };
        }
        return c;
    }

    /** A copy with one field's override lifted. A field that was never overridden returns {@code this}. */
    DevOverrides without(String key) {
        if (!values.containsKey(key)) {
            return this;
        }
        Map<String, Object> v = new LinkedHashMap<>(values);
        Map<String, String> p = new LinkedHashMap<>(properties);
        v.remove(key);
        p.remove(key);
        // Lifting quality also drops the fractional detail, which only refines the pinned HIGH
        // preset. fixedSplit is never lifted here.
        double detail = "quality".equals(key) ? Double.NaN : detailPixels;
        return new DevOverrides(Collections.unmodifiableMap(v), Collections.unmodifiableMap(p), fixedSplit, detail);
    }

    @Override
    public String toString() {
        return properties.values() + (Double.isNaN(fixedSplit) ? "" : " split " + fixedSplit);
    }

    /** Per-property parsing that knows its own `quanoVan.` name, logs ignored values, and records its source. */
    private record Parser(Function<String, String> lookup, Consumer<String> log, Map<String, Object> values,
            Map<String, String> properties) {

        String raw(String name) {
            return lookup.apply(PREFIX + name);
        }

        void put(String key, Object value, String name, String text) {
            values.put(key, value);
            properties.put(key, PREFIX + name + "=" + text.trim());
        }

        /** A boolean {@code -D} put onto the field; when {@code inverted}, true turns the field off. Returns whether it applied. */
        boolean bool(String name, String key, boolean inverted) {
            String text = raw(name);
            if (text == null) {
                return false;
            }
            String t = text.trim();
            boolean value;
            // An empty value counts as true, so a bare -DquanoVan.noLod turns LOD off.
            if (t.isEmpty() || t.equalsIgnoreCase("true")) {
                value = true;
            } else if (t.equalsIgnoreCase("false")) {
                value = false;
            } else {
                log.accept("Ignoring -D" + PREFIX + name + "=" + text + ": must be true or false");
                return false;
            }
            // XOR with inverted: for noLod, true stores false. An empty value is recorded as
            // "true".
            put(key, inverted != value, name, t.isEmpty() ? "true" : t);
            return true;
        }

        void integer(String name, String key, int min, int max) {
            String text = raw(name);
            if (text == null) {
                return;
            }
            try {
                int value = Integer.parseInt(text.trim());
                // Both bounds are inclusive. For example, lodRadius accepts 8 through 4096.
                if (value < min || value > max) {
                    log.accept("Ignoring -D" + PREFIX + name + "=" + text + ": must be " + min + " to " + max);
                    return;
                }
                put(key, value, name, text);
            } catch (NumberFormatException e) {
                log.accept("Ignoring -D" + PREFIX + name + "=" + text + ": not a whole number");
            }
        }
    }
}
