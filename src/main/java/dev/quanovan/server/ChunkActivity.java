package dev.quanovan.server;

import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;

/**
 * Whether the server is busy with chunks right now, judged entirely from server-thread counters so
 * no chunk is ever touched off-thread. Sampled on the server thread, read by the worker.
 */
final class ChunkActivity {
    /** How long the loaded chunk count must stay unchanged before the server counts as quiet. */
    static final long QUIET_NANOS = 2_000_000_000L;

    private final ServerChunkCache chunks;
    /**
     * Starting at -1 makes the first sample count as a change, so the server reads busy for two
     * seconds after start.
     */
    private int lastLoaded = -1;
    private long lastChangeNanos;
    /**
     * Written on the server thread and read by the worker, hence volatile.
     */
    private volatile boolean busy;

    ChunkActivity(ServerLevel level) {
        this.chunks = level.getChunkSource();
    }

    /** Server thread, once per tick. */
    void sample() {
        long now = System.nanoTime();
        int loaded = chunks.getLoadedChunksCount();
        if (loaded != lastLoaded) {
            lastLoaded = loaded;
            lastChangeNanos = now;
        }
        // Busy if chunk tasks are pending or the loaded count changed within the last two seconds.
        busy = chunks.getPendingTasksCount() > 0 || now - lastChangeNanos < QUIET_NANOS;
    }

    /** Worker thread. */
    boolean busy() {
        return busy;
    }
}
