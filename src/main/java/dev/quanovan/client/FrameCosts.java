package dev.quanovan.client;

import dev.quanovan.dev.BenchStats;
import dev.quanovan.dev.DevTools;
import dev.quanovan.render.metal.QueueTimings;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Where each client frame's time goes: one row of cost slots per frame, from the frame marks around
 * {@code runTick} and {@code renderFrame}, the LOD stages, and the queue times the Metal path collected.
 * A "frameCosts" section of the bench report sums the rows of the bench window up per slot. Frames are
 * counted only once {@link #install()} ran; all calls come from the client thread. The frame marks also
 * drive the benchmark's frame hooks ({@link DevTools}).
 */
public final class FrameCosts {
    /** Slot names in row order. Callers outside this class use the fixed slots 9 and 22 to 25. */
    private static final String[] SLOTS = {
        "frame", "frameCpu", "beforeRender", "render", "gameFrameTime", "acquire", "submit", "wait", "present",
        "lodFrame", "encode", "drawable", "encodeCpu", "lodDirty", "lodSelect", "lodRequest", "lodDrain",
        "lodEvict", "lodCull", "lodRenderLockWait", "lodReselected", "afterRender", "lodMarkVisible", "lodSetup",
        "lodFinish", "lodFrameCpu",
    };
    private static final int FRAME = 0, FRAME_CPU = 1, BEFORE_RENDER = 2, RENDER = 3, GAME_FRAME_TIME = 4;
    private static final int ACQUIRE = 5, SUBMIT = 6, WAIT = 7, PRESENT = 8, ENCODE = 10, DRAWABLE = 11, ENCODE_CPU = 12;
    private static final int DIRTY = 13, SELECT = 14, REQUEST = 15, DRAIN = 16, EVICT = 17, CULL = 18;
    private static final int RENDER_LOCK_WAIT = 19, RESELECTED = 20, AFTER_RENDER = 21;
    /** Frames kept, the oldest overwritten; a power of two. */
    private static final int CAPACITY = 1 << 14;
    private static final ThreadMXBean THREADS = ManagementFactory.getThreadMXBean();

    private static volatile boolean installed;
    private static long[] row = new long[SLOTS.length];
    private static long frameStartNanos, frameStartCpu, renderStartNanos, renderEndNanos;
    private static final long[] at = new long[CAPACITY];
    private static final long[][] rows = new long[CAPACITY][];
    private static long count;

    private FrameCosts() {
    }

    /** Starts counting frames and registers the bench section, with the queue timings beside it. */
    public static synchronized void install() {
        if (installed) return;
        QueueTimings.init();
        QueueTimings.timeEncodeCpu(FrameCosts::threadCpuNanos);
        BenchStats.register(new BenchStats() {
            @Override
            public String name() {
                return "frameCosts";
            }

            @Override
            public Map<String, Object> snapshot() {
                return FrameCosts.snapshot(System.nanoTime() - QueueTimings.WINDOW_NANOS);
            }
        });
        installed = true;
    }

    /** CPU time of the current thread, or 0 where the JVM does not measure it. */
    public static long threadCpuNanos() {
        return THREADS.isCurrentThreadCpuTimeSupported() ? Math.max(0, THREADS.getCurrentThreadCpuTime()) : 0;
    }

    public static void add(int slot, long nanos) {
        if (installed) row[slot] += nanos;
    }

    /** The LOD session's stage costs of this frame. */
    public static void lodStages(long dirtyNanos, long selectNanos, long requestNanos, long drainNanos, long evictNanos,
                                 long cullNanos, long renderLockWaitNanos, boolean reselected) {
        if (!installed) return;
        row[DIRTY] += dirtyNanos;
        row[SELECT] += selectNanos;
        row[REQUEST] += requestNanos;
        row[DRAIN] += drainNanos;
        row[EVICT] += evictNanos;
        row[CULL] += cullNanos;
        row[RENDER_LOCK_WAIT] += renderLockWaitNanos;
        if (reselected) row[RESELECTED]++;
    }

    /** A frame begins: the row of the frame before is closed and kept. */
    public static void frameStart() {
        DevTools.frameStart();
        if (!installed) return;
        long now = System.nanoTime();
        long cpu = threadCpuNanos();
        if (frameStartNanos != 0) {
            row[FRAME] = now - frameStartNanos;
            row[FRAME_CPU] = cpu - frameStartCpu;
            if (renderEndNanos - frameStartNanos > 0) row[AFTER_RENDER] = now - renderEndNanos;
            QueueTimings.drainFrame(row, ACQUIRE, SUBMIT, WAIT, PRESENT, ENCODE, DRAWABLE, ENCODE_CPU);
            keep(now, row);
            row = new long[SLOTS.length];
        }
        frameStartNanos = now;
        frameStartCpu = cpu;
    }

    public static void renderFrameStart() {
        DevTools.renderFrameStart();
        if (!installed || frameStartNanos == 0) return;
        renderStartNanos = System.nanoTime();
        row[BEFORE_RENDER] += renderStartNanos - frameStartNanos;
    }

    public static void renderFrameEnd(long frameTimeNs) {
        DevTools.renderFrameEnd();
        if (!installed || renderStartNanos - frameStartNanos < 0) return;
        renderEndNanos = System.nanoTime();
        row[RENDER] += renderEndNanos - renderStartNanos;
        row[GAME_FRAME_TIME] += frameTimeNs;
    }

    private static synchronized void keep(long now, long[] frame) {
        int slot = (int) (count++ & (CAPACITY - 1));
        at[slot] = now;
        rows[slot] = frame;
    }

    /** Per slot over the frames closed since {@code since}: mean, p50, p95, p99 and max in ms. */
    static synchronized Map<String, Object> snapshot(long since) {
        int available = (int) Math.min(count, CAPACITY);
        long[][] window = new long[available][];
        int n = 0;
        for (int i = 0; i < available; i++) if (at[i] - since >= 0) window[n++] = rows[i];
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("measure", "ms per client frame: the frame from runTick to runTick, its parts before, in and after"
            + " renderFrame, the LOD stages, and the Metal queue times of the frame");
        out.put("frames", n);
        if (n == 0) return out;
        long[] column = new long[n];
        for (int slot = 0; slot < SLOTS.length; slot++) {
            long total = 0;
            for (int i = 0; i < n; i++) total += column[i] = window[i][slot];
            if (slot == RESELECTED) {
                out.put("lodReselectedFrames", total);
                continue;
            }
            Arrays.sort(column);
            out.put(SLOTS[slot] + "Ms", QueueTimings.summary(new LinkedHashMap<>(), column));
        }
        return out;
    }
}
