package dev.quanovan.world;

import dev.quanovan.lod.source.BlockColors;
import dev.quanovan.lod.source.ChunkColumns;
import dev.quanovan.lod.source.ChunkSnapshots;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.chunk.LevelChunk;

/**
 * Turns the chunks the client level loads into column snapshots for the LOD session. Loads and block
 * changes queue a chunk; each client tick snapshots queued chunks within a time budget, on the client
 * thread, where the chunk's blocks do not change underneath the scan.
 *
 * <p>Every snapshot is stamped with a generation that rises over the whole process, so a later snapshot of a
 * chunk outranks an earlier one wherever the two meet. The generation at which the current level began
 * lets a session drop what was taken in the level before.
 *
 * <p>A snapshot goes to the listener only when the listener was attached in the current level; otherwise it
 * waits for {@link #poll()}. So the chunks of a new level are kept for the session that opens for it, not
 * handed to the closing session of the old one.
 */
public final class ChunkIntake implements AutoCloseable {
    /** Snapshot time one client tick may spend; at least one chunk is taken per tick. */
    private static final long TICK_BUDGET_NANOS = 4_000_000L;
    /**
     * Snapshots kept for {@link #poll()}, one per chunk, the oldest dropped first: without a session nothing
     * drains them, so they must not grow with every chunk the player passes.
     */
    private static final int MAX_WAITING_SNAPSHOTS = 4096;

    private static final AtomicLong GENERATION = new AtomicLong();

    /** Chunks to snapshot, by packed position, in arrival order. */
    private final LinkedHashMap<Long, LevelChunk> queued = new LinkedHashMap<>();
    /** Snapshots no listener took, by packed position, in arrival order. */
    private final LinkedHashMap<Long, ChunkColumns> ready = new LinkedHashMap<>();
    private ClientLevel level;
    private long levelStart = GENERATION.get() + 1;
    private Consumer<ChunkColumns> listener;
    /** The level start the listener was attached under. */
    private long listenerStart;
    private volatile BlockColors colors;
    private boolean closed;

    /** Block colours, or null until the client has ticked once, when its resources are loaded. */
    public BlockColors colors() {
        return colors;
    }

    /** The generation of the first snapshot taken in the current level. */
    public synchronized long levelStartGeneration() {
        return levelStart;
    }

    /** The next snapshot that no listener took, or null. */
    public synchronized ChunkColumns poll() {
        follow(Minecraft.getInstance());
        Iterator<ChunkColumns> it = ready.values().iterator();
        if (!it.hasNext()) return null;
        ChunkColumns next = it.next();
        it.remove();
        return next;
    }

    /** Receives each snapshot from now on while the level stays the same; null detaches. */
    public synchronized void setListener(Consumer<ChunkColumns> listener) {
        follow(Minecraft.getInstance());
        this.listener = listener;
        listenerStart = levelStart;
    }

    /** Chunks waiting to be snapshotted. */
    public synchronized int pending() {
        return queued.size();
    }

    public synchronized void onLoad(ClientLevel level, LevelChunk chunk) {
        if (closed) return;
        if (level != this.level) enter(level);
        queued.put(chunk.getPos().toLong(), chunk);
    }

    public synchronized void onUnload(ClientLevel level, LevelChunk chunk) {
        queued.remove(chunk.getPos().toLong(), chunk);
    }

    /** Takes a new snapshot of a loaded chunk whose blocks changed; already queued, it is taken once. */
    public synchronized void resnapshot(ClientLevel level, LevelChunk chunk) {
        if (closed || level != this.level) return;
        queued.putIfAbsent(chunk.getPos().toLong(), chunk);
    }

    /** Snapshots queued chunks for up to the tick's budget. */
    public synchronized void tick(Minecraft client) {
        if (closed) return;
        if (colors == null) colors = BlockColors.create();
        follow(client);
        long start = System.nanoTime();
        Iterator<LevelChunk> it = queued.values().iterator();
        while (it.hasNext() && System.nanoTime() - start < TICK_BUDGET_NANOS) {
            LevelChunk chunk = it.next();
            it.remove();
            deliver(ChunkSnapshots.fromChunk(chunk, colors, level.getLightEngine(), GENERATION.incrementAndGet()));
        }
    }

    private void deliver(ChunkColumns columns) {
        if (listener != null && listenerStart == levelStart) {
            listener.accept(columns);
            return;
        }
        long key = (long) columns.chunkX() << 32 | columns.chunkZ() & 0xFFFFFFFFL;
        ready.remove(key);
        ready.put(key, columns);
        if (ready.size() > MAX_WAITING_SNAPSHOTS) {
            Iterator<ChunkColumns> oldest = ready.values().iterator();
            oldest.next();
            oldest.remove();
        }
    }

    /** Catches up with the client's level, which can change between two ticks. */
    private void follow(Minecraft client) {
        if (client != null && client.level != level) enter(client.level);
    }

    /** A new level begins: what was queued or kept for the old one is dropped. */
    private void enter(ClientLevel next) {
        level = next;
        queued.clear();
        ready.clear();
        levelStart = GENERATION.get() + 1;
    }

    @Override
    public synchronized void close() {
        closed = true;
        queued.clear();
        ready.clear();
        listener = null;
    }
}
