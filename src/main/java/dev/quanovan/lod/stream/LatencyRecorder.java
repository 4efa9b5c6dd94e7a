package dev.quanovan.lod.stream;

import java.util.Arrays;

/** The latest {@code capacity} durations of one kind of work, summarised as percentiles. Safe from any thread. */
final class LatencyRecorder {
    private final long[] samples;
    private long count;

    LatencyRecorder(int capacity) {
        samples = new long[capacity];
    }

    synchronized void record(long nanos) {
        samples[(int) (count % samples.length)] = nanos;
        count++;
    }

    /** Everything recorded is counted; the percentiles and maximum cover the samples still held. */
    LodWorld.Percentiles summary() {
        long[] held;
        long total;
        synchronized (this) {
            total = count;
            held = Arrays.copyOf(samples, (int) Math.min(count, samples.length));
        }
        if (held.length == 0) return new LodWorld.Percentiles(0, 0, 0, 0, 0);
        Arrays.sort(held);
        return new LodWorld.Percentiles(total, millis(held, 0.50), millis(held, 0.95), millis(held, 0.99),
                held[held.length - 1] / 1e6);
    }

    /** Nearest rank: the smallest sample with at least {@code fraction} of the samples at or below it. */
    private static double millis(long[] sorted, double fraction) {
        int rank = (int) Math.ceil(fraction * sorted.length);
        return sorted[Math.max(0, rank - 1)] / 1e6;
    }
}
