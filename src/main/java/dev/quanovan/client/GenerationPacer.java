package dev.quanovan.client;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.util.List;
import java.util.Locale;
import java.util.function.LongSupplier;

/**
 * How many background generation tasks may run at once in smooth mode. Generation allocates heavily, and
 * the collector's pauses land in the frames; so the allowance steps down while the pauses of the last ten
 * seconds go over budget, and back up once they have stayed well under it for a while. In fast mode the
 * allowance is still followed but nothing applies it.
 */
final class GenerationPacer {
    private static final int WINDOW_SECONDS = 10;
    /** Pause time in the window above which a task less may run: 2% of the time. */
    private static final long BUDGET_MILLIS = 200;
    /** A task more may run once the window stays under half the budget this long after the last change. */
    private static final long CALM_NANOS = 10_000_000_000L;
    private static final long STEP_NANOS = 1_000_000_000L;

    private final int maxAllowed;
    private final LongSupplier gcPause;
    /** GC pause milliseconds per second. */
    private final SecondBuckets pauses = new SecondBuckets(1);
    private boolean smooth;
    private int allowed;
    private long lastPause;
    private long lastStep;
    private long lastChange;
    private long decreases, increases;
    /** Allowance integrated over time, for the mean. */
    private double allowedNanos;
    private long sinceNanos, lastUpdate;

    GenerationPacer(int maxAllowed, LongSupplier gcPause, boolean smooth, long nowNanos) {
        this.maxAllowed = Math.max(1, maxAllowed);
        this.gcPause = gcPause;
        this.smooth = smooth;
        this.allowed = this.maxAllowed;
        this.lastPause = gcPause.getAsLong();
        this.lastStep = this.lastChange = this.sinceNanos = this.lastUpdate = nowNanos;
    }

    /** Total milliseconds the collectors have paused the program so far; concurrent cycles do not count. */
    static LongSupplier gcPauseMillis() {
        List<GarbageCollectorMXBean> pausing = ManagementFactory.getGarbageCollectorMXBeans().stream()
                .filter(bean -> !bean.getName().contains("Cycles") && !bean.getName().contains("Concurrent"))
                .toList();
        return () -> {
            long total = 0;
            for (GarbageCollectorMXBean bean : pausing) total += Math.max(0, bean.getCollectionTime());
            return total;
        };
    }

    /** Switching to smooth starts again from the full allowance. */
    void setSmooth(boolean smooth, long nowNanos) {
        if (smooth && !this.smooth) {
            allowed = maxAllowed;
            lastChange = nowNanos;
        }
        this.smooth = smooth;
    }

    /** Once a frame: samples the pauses, and at most once a second moves the allowance by one. */
    void update(long nowNanos) {
        allowedNanos += (double) allowed * (nowNanos - lastUpdate);
        lastUpdate = nowNanos;
        long pause = gcPause.getAsLong();
        if (pause > lastPause) pauses.add(nowNanos, 0, pause - lastPause);
        lastPause = pause;
        if (nowNanos - lastStep < STEP_NANOS) return;
        lastStep = nowNanos;
        long window = windowMillis(nowNanos);
        if (window > BUDGET_MILLIS && allowed > 1) {
            allowed--;
            decreases++;
            lastChange = nowNanos;
        } else if (window < BUDGET_MILLIS / 2 && allowed < maxAllowed && nowNanos - lastChange >= CALM_NANOS) {
            allowed++;
            increases++;
            lastChange = nowNanos;
        }
    }

    boolean smooth() {
        return smooth;
    }

    int allowed() {
        return allowed;
    }

    /** Mean allowance since the pacer started. */
    double meanAllowed() {
        long span = lastUpdate - sinceNanos;
        return span <= 0 ? allowed : allowedNanos / span;
    }

    long decreases() {
        return decreases;
    }

    long increases() {
        return increases;
    }

    /** GC pause milliseconds in the last ten seconds. */
    long windowMillis() {
        return windowMillis(System.nanoTime());
    }

    private long windowMillis(long nowNanos) {
        return Math.round(pauses.sum(nowNanos, 0, WINDOW_SECONDS));
    }

    /** The pacing part of the ten-second log line. */
    String line() {
        return smooth
                ? String.format(Locale.ROOT, "pacing smooth: %d of %d tasks (mean %.1f), GC pauses %d ms in %d s, %d slower, %d faster",
                        allowed, maxAllowed, meanAllowed(), windowMillis(), WINDOW_SECONDS, decreases, increases)
                : String.format(Locale.ROOT, "pacing fast, GC pauses %d ms in %d s", windowMillis(), WINDOW_SECONDS);
    }
}
