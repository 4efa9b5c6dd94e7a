package dev.quanovan.render.metal;

import dev.quanovan.dev.BenchStats;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.LongSupplier;

/**
 * Timing samples for queue submits and their fence waits, split between the
 * LOD flush and frame end, plus LOD GPU, encode and native times. Registers a
 * "queue" recorder with {@link BenchStats} that summarises them over the
 * bench window.
 */
public final class QueueTimings {

    /**
     * CAPACITY must stay a power of two, because Series.add uses count & (CAPACITY - 1) as the
     * modulo. 1 << 15 gives 32768 samples per series.
     */
    private static final int CAPACITY = 1 << 15;
    /**
     * The bench window, which the frame costs share. Unset, zero or negative values clamp to one
     * second. For example, benchSeconds=5 gives 5_000_000_000 ns.
     */
    public static final long WINDOW_NANOS =
        Math.max(1, Integer.getInteger("quanoVan.benchSeconds", 0)) * 1_000_000_000L;

    /**
     * Each Series holds two long[32768] arrays, so 524288 bytes. The seven series total about 3.5
     * MiB.
     */
    private static final Series END_SUBMIT = new Series();
    private static final Series END_WAIT = new Series();
    private static final Series LOD_SUBMIT = new Series();
    private static final Series LOD_WAIT = new Series();
    private static final Series LOD_GPU = new Series();
    private static final Series LOD_ENCODE = new Series();
    private static final Series LOD_NATIVE = new Series();

    /** Whether submits currently belong to the LOD flush rather than frame end. */
    private static boolean lodFlush;

    private static volatile LongSupplier drawableNanos;
    private static long frameAcquire;
    private static long frameSubmit;
    private static long frameWait;
    private static long framePresent;
    private static long frameEncode;

    // CPU time spent encoding LOD work during the current frame.
    private static long frameEncodeCpu;
    // Clock used to sample encode CPU time; reads as 0 while unset.
    private static LongSupplier encodeCpuClock;

    static {
        // This runs once, when the class loads. init() exists only to trigger that load.
        BenchStats.register(new BenchStats() {
            @Override
            public String name() {
                return "queue";
            }

            @Override
            public Map<String, Object> snapshot() {
                // Only samples stamped at or after this time count toward the summaries.
                long since = System.nanoTime() - WINDOW_NANOS;
                Map<String, Object> values = new LinkedHashMap<>();
                values.put("measure",
                    "wall ms of RenderPearl submit() and of its fence wait "
                        + "(awaitSubmitCompletion), per submit; LOD GPU ms from the Metal command "
                        + "buffer's GPUStartTime/GPUEndTime; LOD encode is the CPU time to encode "
                        + "and commit the Metal pass");
                values.put("frameEndSubmitMs", END_SUBMIT.summary(since));
                values.put("frameEndWaitMs", END_WAIT.summary(since));
                values.put("lodFlushSubmitMs", LOD_SUBMIT.summary(since));
                values.put("lodFlushWaitMs", LOD_WAIT.summary(since));
                values.put("lodGpuMs", LOD_GPU.summary(since));
                values.put("lodEncodeMs", LOD_ENCODE.summary(since));
                values.put("lodNativeMs", LOD_NATIVE.summary(since));
                return values;
            }
        });
    }

    private QueueTimings() {
    }

    /** Loads the class so its recorder is registered. */
    public static void init() {
    }

    /**
     * Routes later submitted() calls into the LOD series until it is set back to false.
     */
    static void lodFlush(boolean active) {
        lodFlush = active;
    }

    /** One submit round trip: the call's own wall cost and the fence wait after it. */
    public static void submitted(long totalNanos, long waitNanos) {
        // The submit and wait samples share one timestamp, so they always fall in the same window.
        long now = System.nanoTime();
        (lodFlush ? LOD_SUBMIT : END_SUBMIT).add(now, totalNanos);
        (lodFlush ? LOD_WAIT : END_WAIT).add(now, waitNanos);
        // Per-frame totals include both LOD-flush and frame-end submits.
        frameSubmit += totalNanos;
        frameWait += waitNanos;
    }

    /** Sets the clock used to sample the CPU cost of encoding the LOD work. */
    public static void timeEncodeCpu(LongSupplier clock) {
        encodeCpuClock = clock;
    }

    /** Begins an encode-CPU pair ({@link #lodEncodeCpu} closes it). */
    static long encodeCpuNow() {
        // The clock is read once, so the null check and the call use the same supplier.
        LongSupplier clock = encodeCpuClock;
        // With no clock set, both ends of a pair read 0, and the recorded encode CPU is 0.
        return clock == null ? 0L : clock.getAsLong();
    }

    /** Adds encode CPU time to the current frame. */
    static void lodEncodeCpu(long nanos) {
        frameEncodeCpu += nanos;
    }

    /** Sets the source of drawable time added to each drained frame row. */
    static void drawableNanos(LongSupplier source) {
        drawableNanos = source;
    }

    /** Adds acquire time to the current frame. */
    public static void acquired(long nanos) {
        frameAcquire += nanos;
    }

    /** Adds present time to the current frame. */
    public static void presented(long nanos) {
        framePresent += nanos;
    }

    /**
     * Adds this frame's accumulated times to the given slots of the row and
     * resets the accumulators.
     */
    public static void drainFrame(long[] row, int acquireIdx, int submitIdx,
                                  int waitIdx, int presentIdx, int encodeIdx,
                                  int drawableIdx, int encodeCpuIdx) {
        // This frame's LOD encode CPU, before the counter is cleared below.
        row[encodeCpuIdx] += frameEncodeCpu;
        frameEncodeCpu = 0L;
        // The source is read once, so it cannot change between the null check and the call.
        LongSupplier drawables = drawableNanos;
        if (drawables != null) {
            row[drawableIdx] += drawables.getAsLong();
        }
        row[acquireIdx] += frameAcquire;
        row[submitIdx] += frameSubmit;
        row[waitIdx] += frameWait;
        row[presentIdx] += framePresent;
        // frameEncode is fed by lodEncode and is tracked separately from the encode CPU time
        // above.
        row[encodeIdx] += frameEncode;
        frameEncode = 0L;
        framePresent = 0L;
        frameWait = 0L;
        frameSubmit = 0L;
        frameAcquire = 0L;
    }

    static void lodGpu(double milliseconds) {
        // Milliseconds are converted to ns to match the other series. For example, 1.25 ms is
        // stored as 1_250_000.
        LOD_GPU.add(System.nanoTime(), Math.round(milliseconds * 1_000_000));
    }

    static void lodNative(long nanos) {
        LOD_NATIVE.add(System.nanoTime(), nanos);
    }

    static void lodEncode(long nanos) {
        LOD_ENCODE.add(System.nanoTime(), nanos);
        frameEncode += nanos;
    }

    /** Mean LOD GPU ms and the sample count, over samples taken since the given time. */
    public static double[] lodGpuSince(long sinceNanos) {
        return LOD_GPU.meanSince(sinceNanos);
    }

    /** Fixed-capacity ring of timestamped samples; not thread-safe. */
    private static final class Series {

        private final long[] at = new long[CAPACITY];
        private final long[] nanos = new long[CAPACITY];
        private long count;

        void add(long now, long value) {
            // Once count passes CAPACITY, each new sample overwrites the oldest. For example,
            // count 32770 writes slot 2.
            int slot = (int) (count++ & (CAPACITY - 1));
            at[slot] = now;
            nanos[slot] = value;
        }

        double[] meanSince(long since) {
            // Before the ring fills, only the first count slots hold samples. Slot order is not
            // time order, which is why the timestamp filter selects the window.
            int available = (int) Math.min(count, CAPACITY);
            long total = 0L;
            int n = 0;
            for (int i = 0; i < available; i++) {
                if (at[i] >= since) {
                    total += nanos[i];
                    n++;
                }
            }
            // Returns {mean ms, sample count}. The mean is 0.0 when no sample is in the window.
            return new double[]{n == 0 ? 0.0 : total / 1_000_000.0 / n, n};
        }

        Map<String, Object> summary(long since) {
            int available = (int) Math.min(count, CAPACITY);
            long[] values = new long[available];
            int n = 0;
            for (int i = 0; i < available; i++) {
                if (at[i] >= since) {
                    values[n++] = nanos[i];
                }
            }
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("samples", n);
            // An empty window reports only "samples": 0, with no mean or percentiles.
            if (n == 0) {
                return out;
            }
            long[] sorted = Arrays.copyOf(values, n);
            Arrays.sort(sorted);
            return QueueTimings.summary(out, sorted);
        }
    }

    /**
     * Puts the mean, p50, p95, p99 and max in ms of {@code sorted}, nanosecond values sorted
     * ascending and at least one, into {@code out} and returns it. The frame costs summarise
     * their slots with it too.
     */
    public static Map<String, Object> summary(Map<String, Object> out, long[] sorted) {
        int n = sorted.length;
        long total = 0L;
        for (long value : sorted) {
            total += value;
        }
        out.put("mean", round(total / 1_000_000.0 / n));
        out.put("p50", round(sorted[rank(n, 50)] / 1_000_000.0));
        out.put("p95", round(sorted[rank(n, 95)] / 1_000_000.0));
        out.put("p99", round(sorted[rank(n, 99)] / 1_000_000.0));
        out.put("max", round(sorted[n - 1] / 1_000_000.0));
        return out;
    }

    /** Nearest-rank percentile over an already-sorted array. */
    public static int rank(int n, int percent) {
        // With n=10, p95 gives ceil(9.5)-1 = 9 (the max) and p50 gives 4. With n=1, every rank
        // is 0. The max guards percent 0.
        return Math.max(0, (int) Math.ceil(percent / 100.0 * n) - 1);
    }

    public static double round(double value) {
        // Keeps three decimals: 1.23456 becomes 1.235.
        return Math.round(value * 1000.0) / 1000.0;
    }
}
