package dev.quanovan.server;

/**
 * Server tick durations, recorded on the server thread and read by the dispatcher and the dev
 * tools, so background work can give way while ticks run long.
 */
public final class TickMonitor {
    /** Durations kept, in ticks: a few seconds of history at 20 ticks per second. */
    static final int CAPACITY = 200;

    private final long[] durations = new long[CAPACITY];
    /** Ticks recorded so far; the newest duration sits at {@code (count - 1) % CAPACITY}. */
    private long count;
    /** Start of the tick in progress, 0 when none is open. */
    private long startedNanos;

    /** Server thread, at the start of a tick. */
    public synchronized void tickStarted(long nanoTime) {
        startedNanos = nanoTime;
    }

    /** Server thread, at the end of a tick; an end without a start records nothing. */
    public synchronized void tickEnded(long nanoTime) {
        if (startedNanos == 0L) {
            return;
        }
        durations[(int) (count++ % CAPACITY)] = nanoTime - startedNanos;
        startedNanos = 0L;
    }

    /**
     * Mean duration of the last {@code ticks} ticks in milliseconds, over as many as were recorded;
     * 0 with none, so nothing is held back before the first tick has been measured.
     */
    public synchronized double meanMs(int ticks) {
        int n = (int) Math.min(Math.min(ticks, CAPACITY), count);
        if (n <= 0) {
            return 0.0;
        }
        long sum = 0;
        for (int i = 1; i <= n; i++) {
            sum += durations[(int) ((count - i) % CAPACITY)];
        }
        return sum / (double) n / 1_000_000.0;
    }
}
