package dev.quanovan.dev;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Summary of a run of frame times. The lows are the frame rate of the mean of the slowest 1 % and
 * 0.1 % of frames (at least one frame each). An empty run reports zeros.
 */
record FrameStats(
		int count,
		double totalSeconds,
		double avgFps,
		double onePercentLowFps,
		double pointOnePercentLowFps,
		Map<String, Object> frameMsMap) {

	static FrameStats of(long[] frameNanos) {
		long[] sorted = frameNanos.clone();
		Arrays.sort(sorted);
		int count = sorted.length;
		long total = 0;
		for (long nanos : sorted) {
			total += nanos;
		}
		Map<String, Object> ms = new LinkedHashMap<>();
		ms.put("avg", round(count == 0 ? 0 : total / 1e6 / count, 3));
		ms.put("min", round(percentile(sorted, 0) / 1e6, 3));
		ms.put("p50", round(percentile(sorted, 0.50) / 1e6, 3));
		ms.put("p90", round(percentile(sorted, 0.90) / 1e6, 3));
		ms.put("p99", round(percentile(sorted, 0.99) / 1e6, 3));
		ms.put("p999", round(percentile(sorted, 0.999) / 1e6, 3));
		ms.put("max", round(percentile(sorted, 1) / 1e6, 3));
		return new FrameStats(count, total / 1e9, total == 0 ? 0 : count / (total / 1e9),
				lowFps(sorted, 0.01), lowFps(sorted, 0.001), ms);
	}

	/** Nearest rank: the smallest value with at least {@code fraction} of the values at or below it. */
	private static long percentile(long[] sorted, double fraction) {
		if (sorted.length == 0) {
			return 0;
		}
		int rank = (int) Math.ceil(fraction * sorted.length);
		return sorted[Math.clamp(rank - 1, 0, sorted.length - 1)];
	}

	private static double lowFps(long[] sorted, double fraction) {
		if (sorted.length == 0) {
			return 0;
		}
		int worst = Math.max(1, (int) Math.ceil(sorted.length * fraction));
		long total = 0;
		for (int i = sorted.length - worst; i < sorted.length; i++) {
			total += sorted[i];
		}
		return total == 0 ? 0 : worst / (total / 1e9);
	}

	/** {@code value} rounded half up to {@code decimals} places. */
	static double round(double value, int decimals) {
		double scale = Math.pow(10, decimals);
		return Math.round(value * scale) / scale;
	}
}
