package dev.quanovan.client;

import dev.quanovan.config.DevOverrides;
import dev.quanovan.config.LodConfig;

/**
 * A splitFactor of NaN means no fixed dev split. splitFactorFor then derives one from the detail
 * in pixels.
 */
public record LodSettings(
	boolean enabled,
	int radiusChunks,
	double splitFactor,
	double detailPixels,
	double packDetailPixels,
	long uploadBytesPerFrame,
	long uploadNanosPerFrame,
	long residentBudgetBytes,
	boolean importSaved,
	boolean debugLevels,
	int workers,
	boolean horizonCull,
	/** The distant fog strength. */
	LodConfig.FogStrength fog,
	/** MSAA sample count for the offscreen pass: 1 or 4. */
	int msaaSamples,
	boolean slopePrefilter,
	boolean chunkDissolve,
	boolean debugOverlay,
	boolean exactGeneration,
	boolean smoothGeneration
) {
	public static final int MIN_RADIUS_CHUNKS = 32;
	/** 4096 chunks, a 65536 block horizon. */
	public static final int MAX_RADIUS_CHUNKS = 4096;
	/** The engine's own ceiling on the radius. */
	public static final int ENGINE_MAX_RADIUS_CHUNKS = 4096;
	/** The radius a fresh install asks for. */
	public static final int DEFAULT_RADIUS_CHUNKS = 256;

	/**
	 * 24 MiB, which is 25,165,824 bytes.
	 */
	static final long UPLOAD_BYTES_PER_FRAME = 24L << 20;
	/**
	 * 2 ms per frame.
	 */
	static final long UPLOAD_NANOS_PER_FRAME = 2_000_000;

	/** Bounds of the split factor. */
	public static final double MIN_SPLIT = 1.5;
	public static final double MAX_SPLIT = 24.0;

	public static LodSettings of(LodConfig config, DevOverrides dev) {
		double devDetail = dev.detailPixels();
		// NaN means there is no dev override.
		double baseDetail = Double.isNaN(devDetail) ? config.detailPixels(false) : devDetail;
		// Under a shader pack "Same as without" takes the dev override too.
		double packDetail = !Double.isNaN(devDetail)
			&& config.packQuality() == LodConfig.PackQuality.SAME
			? devDetail
			: config.detailPixels(true);
		// gpuMemoryGiB is widened to long before the shift, so 4 GiB or more does not overflow
		// int.
		return new LodSettings(
			config.enabled(),
			effectiveRadius(config.radiusChunks()),
			dev.fixedSplit(),
			baseDetail,
			packDetail,
			UPLOAD_BYTES_PER_FRAME,
			UPLOAD_NANOS_PER_FRAME,
			(long) config.gpuMemoryGiB() << 30,
			config.useSavedChunks(),
			config.tintLevels(),
			config.generationThreads(),
			config.horizonCulling(),
			config.distantFog(),
			config.antiAliasing() ? 4 : 1,
			config.rippleFilter(),
			config.chunkDissolve(),
			config.debugOverlay(),
			config.exactGeneration(),
			config.generationSpeed() == LodConfig.GenerationSpeed.SMOOTH);
	}

	/** The configured radius, capped at the engine's ceiling. */
	public static int effectiveRadius(int configuredChunks) {
		// Only the top is capped here. No lower bound is applied.
		return Math.min(configuredChunks, ENGINE_MAX_RADIUS_CHUNKS);
	}

	/**
	 * The split factor for the framebuffer height and projection, from the wanted detail in pixels; a
	 * fixed dev split takes precedence. Clamped to [MIN_SPLIT, MAX_SPLIT].
	 */
	public double splitFactorFor(int fbHeightPx, float projM11, boolean packActive) {
		if (!Double.isNaN(splitFactor)) return splitFactor;
		double detail = packActive ? packDetailPixels : detailPixels;
		double denominator = 64.0 * detail;
		// For example, 1080 px at m11 1.0 with a detail of 4 gives 540 / 256 ≈ 2.11. Values
		// outside the range clamp to 1.5 or 24.
		double value = (fbHeightPx * Math.abs(projM11) / 2.0) / denominator;
		return Math.clamp(value, MIN_SPLIT, MAX_SPLIT);
	}

	/**
	 * For example, 256 chunks give 4096 blocks.
	 */
	public int radiusBlocks() { return radiusChunks * 16; }
}
