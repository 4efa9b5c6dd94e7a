/*
 * Reports whether a server level's chunk system is still busy. It answers true while tasks are
 * pending, or within 2 s of the last change in loaded chunk count as seen by successive calls.
 */
package dev.quanovan.client;

import java.util.function.BooleanSupplier;

import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;

final class ServerChunkActivity implements BooleanSupplier
{
    static final long QUIET_NANOS = 2_000_000_000L;

    private final ServerChunkCache chunks;
    /**
     * The value -1 makes the first call count as a change, so the first 2 s after it report busy.
     */
    private int lastLoaded = -1;
    private long lastChangeNanos;
    /**
     * Last readings, kept so toString can show them.
     */
    private volatile int pendingTasks;
    private volatile int loadedChunks;

    ServerChunkActivity(ServerLevel level)
    {
        this.chunks = level.getChunkSource();
    }

    @Override
    public boolean getAsBoolean()
    {
        long now = System.nanoTime();
        int pending = this.chunks.getPendingTasksCount();
        int loaded = this.chunks.getLoadedChunksCount();
        this.pendingTasks = pending;
        this.loadedChunks = loaded;
        if (loaded != this.lastLoaded)
        {
            this.lastLoaded = loaded;
            this.lastChangeNanos = now;
        }
        return pending > 0 || now - this.lastChangeNanos < QUIET_NANOS;
    }

    @Override
    public String toString()
    {
        return "server chunks " + this.loadedChunks + " loaded, " + this.pendingTasks + " tasks pending";
    }
}
