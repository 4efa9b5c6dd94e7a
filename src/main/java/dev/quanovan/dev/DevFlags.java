package dev.quanovan.dev;

import java.util.function.Consumer;

import org.jspecify.annotations.Nullable;

/**
 * The dev-run switches, read once from {@code quanoVan.*} system properties: the exit watchdog
 * ({@code exitAfterSeconds}) and the benchmark ({@code benchSeconds} and its knobs).
 */
record DevFlags(
		int watchdogSeconds,
		boolean captureOnce,
		int benchWarmupSeconds,
		int benchSeconds,
		double benchYawDegPerSec,
		@Nullable BenchPos benchPos,
		boolean benchGpuTimer) {

	/**
	 * Reads the flags. A malformed {@code benchPos} or {@code benchYawDegPerSec} is reported through
	 * {@code warn} and left at its default; the whole-number flags go through
	 * {@link Integer#getInteger}, which takes a malformed value as unset, without a word.
	 */
	static DevFlags fromSystemProperties(Consumer<String> warn) {
		String pos = System.getProperty("quanoVan.benchPos", "");
		BenchPos benchPos = null;
		if (!pos.isBlank()) {
			try {
				benchPos = BenchPos.parse(pos);
			} catch (IllegalArgumentException error) {
				warn.accept("Ignoring -DquanoVan.benchPos=" + pos + ": " + error.getMessage());
			}
		}
		return new DevFlags(
				Integer.getInteger("quanoVan.exitAfterSeconds", 0),
				Boolean.getBoolean("quanoVan.captureOnce"),
				Integer.getInteger("quanoVan.benchWarmupSeconds", 10),
				Integer.getInteger("quanoVan.benchSeconds", 0),
				number("quanoVan.benchYawDegPerSec", 30.0, warn),
				benchPos,
				!"false".equalsIgnoreCase(System.getProperty("quanoVan.benchGpuTimer", "true").trim()));
	}

	private static double number(String property, double fallback, Consumer<String> warn) {
		String text = System.getProperty(property);
		if (text == null || text.isBlank()) {
			return fallback;
		}
		try {
			return Double.parseDouble(text.trim());
		} catch (NumberFormatException error) {
			warn.accept("Ignoring -D" + property + "=" + text + ": not a number");
			return fallback;
		}
	}

	/** A bench run is meant to end itself, so a watchdog that fires first marks it failed. */
	boolean watchdogMeansFailure() {
		return benchSeconds > 0;
	}

	/** A run that ends without a player: a benchmark, or one with an exit watchdog. */
	boolean automated() {
		return benchSeconds > 0 || watchdogSeconds > 0;
	}

	/** A point, or a per-second movement, written {@code x,y,z}. */
	record BenchPos(double x, double y, double z) {
		/** Throws IllegalArgumentException (NumberFormatException for a bad number) on malformed text. */
		static BenchPos parse(String text) {
			String[] parts = text.split(",");
			if (parts.length != 3) {
				throw new IllegalArgumentException("expected x,y,z");
			}
			return new BenchPos(Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim()),
					Double.parseDouble(parts[2].trim()));
		}
	}
}
