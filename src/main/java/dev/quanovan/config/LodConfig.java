/*
 * An immutable record holds every client LOD setting, and it can compare two configs or merge
 * selected settings between them. defaults builds the first-launch values from a Machine, using
 * defaultThreads, maxThreads and defaultMemoryGiB for the hardware-dependent ones. changedKeys
 * turns the difference between two configs into an ordered set of key strings. withKeysFrom reads
 * those same key strings back, chaining single-field with-copies. The nested enums turn the stored
 * choices into render numbers: Quality gives cell sizes, PackQuality resolves against Quality when
 * a shader pack is active, and FogStrength shifts fog start and end distances.
 */
package dev.quanovan.config;

import dev.quanovan.client.LodSettings;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * All client-wide LOD settings. The record is immutable; each {@code with...} method returns a
 * copy with one setting changed.
 */
public record LodConfig(
	boolean enabled,
	int radiusChunks,
	Quality quality,
	PackQuality packQuality,
	boolean useSavedChunks,
	boolean exactGeneration,
	int generationThreads,
	int gpuMemoryGiB,
	FogStrength distantFog,
	boolean antiAliasing,
	boolean rippleFilter,
	boolean chunkDissolve,
	boolean tintLevels,
	boolean horizonCulling,
	boolean debugOverlay,
	GenerationSpeed generationSpeed,
	boolean serverLods
) {
	public static final int VERSION = 1;
	/**
	 * Bounds for the memory budget; defaultMemoryGiB clamps half the RAM into this range, so the
	 * default is never below 1 or above 16 GiB.
	 */
	public static final int MIN_GPU_MEMORY_GIB = 1;
	public static final int MAX_GPU_MEMORY_GIB = 16;

	/** Setting keys, as used by {@link #changedKeys} and {@link #withKeysFrom}. */
	public static final String ENABLED = "enabled";
	public static final String RADIUS = "radiusChunks";
	public static final String QUALITY = "quality";
	/**
	 * Key strings are not always the component names: this one is "shaderPackQuality" while the
	 * component is packQuality, so match on the constants, never on record accessor names.
	 */
	public static final String PACK_QUALITY = "shaderPackQuality";
	public static final String SAVED_CHUNKS = "useSavedChunks";
	public static final String EXACT_GENERATION = "exactGeneration";
	public static final String THREADS = "generationThreads";
	public static final String GPU_MEMORY = "gpuMemoryGiB";
	public static final String FOG = "distantFog";
	public static final String ANTI_ALIASING = "antiAliasing";
	public static final String RIPPLE_FILTER = "rippleFilter";
	public static final String CHUNK_DISSOLVE = "chunkDissolve";
	public static final String TINT_LEVELS = "tintLevels";
	public static final String HORIZON_CULLING = "horizonCulling";
	public static final String DEBUG_OVERLAY = "debugOverlay";
	public static final String GENERATION_SPEED = "generationSpeed";
	public static final String SERVER_LODS = "serverLods";

	/** Every setting key, in order. */
	public static final List<String> KEYS = List.of(
		ENABLED, RADIUS, QUALITY, PACK_QUALITY, SAVED_CHUNKS, EXACT_GENERATION, THREADS, GPU_MEMORY,
		FOG, ANTI_ALIASING, RIPPLE_FILTER, CHUNK_DISSOLVE, TINT_LEVELS, HORIZON_CULLING,
		DEBUG_OVERLAY, GENERATION_SPEED, SERVER_LODS);

	/** First-launch defaults, tuned to the detected machine. */
	public static LodConfig defaults(Machine machine) {
		// Arguments are positional in record component order, so the unlabeled booleans map in
		// sequence: antiAliasing, rippleFilter, chunkDissolve and tintLevels start off,
		// horizonCulling on, debugOverlay off, and serverLods on.
		return new LodConfig(
			true,
			LodSettings.DEFAULT_RADIUS_CHUNKS,
			Quality.HIGH,
			PackQuality.SAME,
			true,
			true,
			defaultThreads(machine.cores()),
			defaultMemoryGiB(machine),
			FogStrength.NORMAL,
			false,
			false,
			false,
			false,
			true,
			false,
			GenerationSpeed.SMOOTH,
			true);
	}

	/**
	 * Default memory budget for LOD geometry: half of the system RAM, clamped to
	 * {@link #MIN_GPU_MEMORY_GIB}..{@link #MAX_GPU_MEMORY_GIB}.
	 */
	public static int defaultMemoryGiB(Machine machine) {
		// A non-positive byte count is read as "unknown", and it falls back to 8 GiB without
		// consulting memoryGiB at all.
		if (machine.memoryBytes() <= 0) return 8; // unknown RAM size
		// Integer halving, then clamping. For example, 12 GiB gives 6, 64 GiB gives 32 and is
		// clamped to 16, and 1 GiB gives 0 and is raised to 1.
		return Math.clamp(machine.memoryGiB() / 2, MIN_GPU_MEMORY_GIB, MAX_GPU_MEMORY_GIB);
	}

	/** cores - 4, but at least 2 (or {@link #maxThreads} if that is lower) and at most {@link #maxThreads}. */
	public static int defaultThreads(int cores) {
		// The lower bound is min(2, max), so it never exceeds the upper bound, which Math.clamp
		// would reject. The long subtraction keeps cores - 4 from overflowing. Traces: 8 cores
		// give 4; 4 cores give 0, raised to 2; 2 cores give max 1 and min 1, so the result is 1.
		return Math.clamp(cores - 4L, Math.min(2, maxThreads(cores)), maxThreads(cores));
	}

	/** Builder-thread ceiling: every core but one, and at least one. */
	public static int maxThreads(int cores) {
		// Zero or negative core counts still yield 1, so callers always get at least one builder
		// thread.
		return Math.max(1, cores - 1);
	}

	/** Screen pixels per LOD cell; with a shader pack active, the pack quality applies. */
	public double detailPixels(boolean shaderPack) {
		// With a pack active, packQuality is resolved against quality first. For example, HIGH
		// with pack LOW gives 4.0 pixels, while HIGH with pack SAME stays 1.0.
		return (shaderPack ? packQuality.resolve(quality) : quality).cellPixels();
	}

	/** Which settings differ between two configs. */
	public Set<String> changedKeys(LodConfig other) {
		// Insertion order follows the checks below, which mirror KEYS, so callers see changes in
		// KEYS order. Equal configs give an empty set.
		Set<String> changed = new LinkedHashSet<>();
		if (enabled != other.enabled) changed.add(ENABLED);
		if (radiusChunks != other.radiusChunks) changed.add(RADIUS);
		if (quality != other.quality) changed.add(QUALITY);
		if (packQuality != other.packQuality) changed.add(PACK_QUALITY);
		if (useSavedChunks != other.useSavedChunks) changed.add(SAVED_CHUNKS);
		if (exactGeneration != other.exactGeneration) changed.add(EXACT_GENERATION);
		if (generationThreads != other.generationThreads) changed.add(THREADS);
		if (gpuMemoryGiB != other.gpuMemoryGiB) changed.add(GPU_MEMORY);
		if (distantFog != other.distantFog) changed.add(FOG);
		if (antiAliasing != other.antiAliasing) changed.add(ANTI_ALIASING);
		if (rippleFilter != other.rippleFilter) changed.add(RIPPLE_FILTER);
		if (chunkDissolve != other.chunkDissolve) changed.add(CHUNK_DISSOLVE);
		if (tintLevels != other.tintLevels) changed.add(TINT_LEVELS);
		if (horizonCulling != other.horizonCulling) changed.add(HORIZON_CULLING);
		if (debugOverlay != other.debugOverlay) changed.add(DEBUG_OVERLAY);
		if (generationSpeed != other.generationSpeed) changed.add(GENERATION_SPEED);
		if (serverLods != other.serverLods) changed.add(SERVER_LODS);
		return changed;
	}

	/** A copy with the named settings taken from another config. */
	public LodConfig withKeysFrom(LodConfig source, Set<String> keys) {
		// Folds over the keys, making one copy per key. An empty set returns this instance
		// unchanged. Each key touches a distinct field, so iteration order does not affect the
		// result.
		LodConfig config = this;
		for (String key : keys) {
			config = switch (key) {
				case ENABLED -> config.withEnabled(source.enabled);
				case RADIUS -> config.withRadiusChunks(source.radiusChunks);
				case QUALITY -> config.withQuality(source.quality);
				case PACK_QUALITY -> config.withPackQuality(source.packQuality);
				case SAVED_CHUNKS -> config.withUseSavedChunks(source.useSavedChunks);
				case EXACT_GENERATION -> config.withExactGeneration(source.exactGeneration);
				case THREADS -> config.withGenerationThreads(source.generationThreads);
				case GPU_MEMORY -> config.withGpuMemoryGiB(source.gpuMemoryGiB);
				case FOG -> config.withDistantFog(source.distantFog);
				case ANTI_ALIASING -> config.withAntiAliasing(source.antiAliasing);
				case RIPPLE_FILTER -> config.withRippleFilter(source.rippleFilter);
				case CHUNK_DISSOLVE -> config.withChunkDissolve(source.chunkDissolve);
				case TINT_LEVELS -> config.withTintLevels(source.tintLevels);
				case HORIZON_CULLING -> config.withHorizonCulling(source.horizonCulling);
				case DEBUG_OVERLAY -> config.withDebugOverlay(source.debugOverlay);
				case GENERATION_SPEED -> config.withGenerationSpeed(source.generationSpeed);
				case SERVER_LODS -> config.withServerLods(source.serverLods);
				// An unrecognized key aborts the whole merge, and no partially merged config
				// escapes.
				default -> throw new IllegalArgumentException("Unknown LOD setting " + key);
			};
		}
		return config;
	}

	/**
	 * Every with-method rebuilds all 17 components by position. A new component must be added
	 * here, in every sibling, in defaults, changedKeys, withKeysFrom and KEYS, or the setting is
	 * silently dropped or misplaced.
	 */
	public LodConfig withEnabled(boolean value) {
		return new LodConfig(value, radiusChunks, quality, packQuality, useSavedChunks, exactGeneration,
			generationThreads, gpuMemoryGiB, distantFog, antiAliasing, rippleFilter, chunkDissolve,
			tintLevels, horizonCulling, debugOverlay, generationSpeed, serverLods);
	}

	public LodConfig withRadiusChunks(int value) {
		return new LodConfig(enabled, value, quality, packQuality, useSavedChunks, exactGeneration,
			generationThreads, gpuMemoryGiB, distantFog, antiAliasing, rippleFilter, chunkDissolve,
			tintLevels, horizonCulling, debugOverlay, generationSpeed, serverLods);
	}

	public LodConfig withQuality(Quality value) {
		return new LodConfig(enabled, radiusChunks, value, packQuality, useSavedChunks, exactGeneration,
			generationThreads, gpuMemoryGiB, distantFog, antiAliasing, rippleFilter, chunkDissolve,
			tintLevels, horizonCulling, debugOverlay, generationSpeed, serverLods);
	}

	public LodConfig withPackQuality(PackQuality value) {
		return new LodConfig(enabled, radiusChunks, quality, value, useSavedChunks, exactGeneration,
			generationThreads, gpuMemoryGiB, distantFog, antiAliasing, rippleFilter, chunkDissolve,
			tintLevels, horizonCulling, debugOverlay, generationSpeed, serverLods);
	}

	public LodConfig withUseSavedChunks(boolean value) {
		return new LodConfig(enabled, radiusChunks, quality, packQuality, value, exactGeneration,
			generationThreads, gpuMemoryGiB, distantFog, antiAliasing, rippleFilter, chunkDissolve,
			tintLevels, horizonCulling, debugOverlay, generationSpeed, serverLods);
	}

	public LodConfig withExactGeneration(boolean value) {
		return new LodConfig(enabled, radiusChunks, quality, packQuality, useSavedChunks, value,
			generationThreads, gpuMemoryGiB, distantFog, antiAliasing, rippleFilter, chunkDissolve,
			tintLevels, horizonCulling, debugOverlay, generationSpeed, serverLods);
	}

	public LodConfig withGenerationThreads(int value) {
		return new LodConfig(enabled, radiusChunks, quality, packQuality, useSavedChunks, exactGeneration,
			value, gpuMemoryGiB, distantFog, antiAliasing, rippleFilter, chunkDissolve, tintLevels,
			horizonCulling, debugOverlay, generationSpeed, serverLods);
	}

	public LodConfig withGpuMemoryGiB(int value) {
		return new LodConfig(enabled, radiusChunks, quality, packQuality, useSavedChunks, exactGeneration,
			generationThreads, value, distantFog, antiAliasing, rippleFilter, chunkDissolve, tintLevels,
			horizonCulling, debugOverlay, generationSpeed, serverLods);
	}

	public LodConfig withDistantFog(FogStrength value) {
		return new LodConfig(enabled, radiusChunks, quality, packQuality, useSavedChunks, exactGeneration,
			generationThreads, gpuMemoryGiB, value, antiAliasing, rippleFilter, chunkDissolve, tintLevels,
			horizonCulling, debugOverlay, generationSpeed, serverLods);
	}

	public LodConfig withAntiAliasing(boolean value) {
		return new LodConfig(enabled, radiusChunks, quality, packQuality, useSavedChunks, exactGeneration,
			generationThreads, gpuMemoryGiB, distantFog, value, rippleFilter, chunkDissolve, tintLevels,
			horizonCulling, debugOverlay, generationSpeed, serverLods);
	}

	public LodConfig withRippleFilter(boolean value) {
		return new LodConfig(enabled, radiusChunks, quality, packQuality, useSavedChunks, exactGeneration,
			generationThreads, gpuMemoryGiB, distantFog, antiAliasing, value, chunkDissolve, tintLevels,
			horizonCulling, debugOverlay, generationSpeed, serverLods);
	}

	public LodConfig withChunkDissolve(boolean value) {
		return new LodConfig(enabled, radiusChunks, quality, packQuality, useSavedChunks, exactGeneration,
			generationThreads, gpuMemoryGiB, distantFog, antiAliasing, rippleFilter, value, tintLevels,
			horizonCulling, debugOverlay, generationSpeed, serverLods);
	}

	public LodConfig withTintLevels(boolean value) {
		return new LodConfig(enabled, radiusChunks, quality, packQuality, useSavedChunks, exactGeneration,
			generationThreads, gpuMemoryGiB, distantFog, antiAliasing, rippleFilter, chunkDissolve, value,
			horizonCulling, debugOverlay, generationSpeed, serverLods);
	}

	public LodConfig withHorizonCulling(boolean value) {
		return new LodConfig(enabled, radiusChunks, quality, packQuality, useSavedChunks, exactGeneration,
			generationThreads, gpuMemoryGiB, distantFog, antiAliasing, rippleFilter, chunkDissolve, tintLevels,
			value, debugOverlay, generationSpeed, serverLods);
	}

	public LodConfig withDebugOverlay(boolean value) {
		return new LodConfig(enabled, radiusChunks, quality, packQuality, useSavedChunks, exactGeneration,
			generationThreads, gpuMemoryGiB, distantFog, antiAliasing, rippleFilter, chunkDissolve, tintLevels,
			horizonCulling, value, generationSpeed, serverLods);
	}

	public LodConfig withGenerationSpeed(GenerationSpeed value) {
		return new LodConfig(enabled, radiusChunks, quality, packQuality, useSavedChunks, exactGeneration,
			generationThreads, gpuMemoryGiB, distantFog, antiAliasing, rippleFilter, chunkDissolve, tintLevels,
			horizonCulling, debugOverlay, value, serverLods);
	}

	public LodConfig withServerLods(boolean value) {
		return new LodConfig(enabled, radiusChunks, quality, packQuality, useSavedChunks, exactGeneration,
			generationThreads, gpuMemoryGiB, distantFog, antiAliasing, rippleFilter, chunkDissolve, tintLevels,
			horizonCulling, debugOverlay, generationSpeed, value);
	}

	/**
	 * The pace choice stored by generationSpeed; id gives its lower-case form.
	 */
	public enum GenerationSpeed {
		SMOOTH,
		FAST;

		public String id() {
			// Locale.ROOT keeps lower-casing independent of the user's locale, so ids stay plain
			// ASCII even under Turkish rules, for example.
			return name().toLowerCase(Locale.ROOT);
		}
	}

	/** Render resolution: screen pixels per LOD cell. */
	public enum Quality {
		/**
		 * Larger values mean coarser geometry: LOW spans 4 screen pixels per cell, while ULTRA
		 * packs two cells into each pixel.
		 */
		LOW(4.0),
		MEDIUM(2.0),
		HIGH(1.0),
		ULTRA(0.5);

		private final double cellPixels;

		Quality(double cellPixels) {
			this.cellPixels = cellPixels;
		}

		public double cellPixels() {
			return cellPixels;
		}

		/** The quality with exactly this cell size, or null if none matches. */
		public static Quality ofCellPixels(double pixels) {
			// Exact double equality works only because every constant is exactly representable. An
			// input such as 2.0001 matches nothing and returns null, so callers must handle null.
			for (Quality q : values()) if (q.cellPixels == pixels) return q;
			return null;
		}

		public String id() {
			return name().toLowerCase(Locale.ROOT);
		}
	}

	/** Effective quality while a shader pack is active: SAME follows the main setting; the concrete
	 *  values alias {@link Quality} names. */
	public enum PackQuality {
		SAME,
		LOW,
		MEDIUM,
		HIGH,
		ULTRA;

		public Quality resolve(Quality withoutPack) {
			// Non-SAME constants map by name onto Quality. If a name here stops matching a Quality
			// constant, valueOf throws IllegalArgumentException at resolve time.
			return this == SAME ? withoutPack : Quality.valueOf(name());
		}

		public String id() {
			return name().toLowerCase(Locale.ROOT);
		}
	}

	/** How early terrain blends into the fog color. */
	public enum FogStrength {
		OFF,
		LIGHT,
		NORMAL;

		/** Fog distances far enough away that OFF never shows any fog. */
		static final float OFF_START = 1_000_000_000f;
		/**
		 * Both distances sit far beyond any render distance, and end stays past start, so the
		 * blend range never reaches visible terrain.
		 */
		static final float OFF_END = 2_000_000_000f;

		/** Start distance given the fog start and end. */
		public float start(float fogStart, float fogEnd) {
			return switch (this) {
				case OFF -> OFF_START;
				// LIGHT starts fog no earlier than halfway to the end. With fogStart 100 and
				// fogEnd 300 it starts at 150; with fogStart 200 it keeps 200.
				case LIGHT -> Math.max(fogStart, fogEnd * 0.5f);
				case NORMAL -> fogStart;
			};
		}

		/** End distance; only OFF moves it. */
		public float end(float fogStart, float fogEnd) {
			// LIGHT and NORMAL keep the incoming end, so LIGHT only shortens the blend range
			// rather than pushing fog further out.
			return this == OFF ? OFF_END : fogEnd;
		}

		/**
		 * Lower-case constant name, using the same Locale.ROOT rule as the other enums' ids.
		 */
		public String id() {
			return name().toLowerCase(Locale.ROOT);
		}
	}
}
