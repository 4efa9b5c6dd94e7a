package dev.quanovan.render.vitrail;

import dev.quanovan.VoxelClient;
import dev.quanovan.lod.TileKey;
import dev.quanovan.lod.TileMesh;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Builds {@link BlockLayout}s on demand, off the render thread.
 *
 * <p>Work is {@link #forget}-able: a tile's entry in {@code pending} is what licenses its completion. The
 * builder thread skips jobs whose owner is no longer pending, and the decisive check is in {@link #take},
 * so a layout finished after its tile was forgotten is counted as stale and dropped.
 */
final class LayoutBuilder implements AutoCloseable {
    /**
     * A full queue is the backpressure: a job that does not fit is dropped and counted as overflow, and
     * its tile is drawn without a layout.
     */
    static final int MAX_QUEUED = 256;

    /** The mesh is held by reference, not copied. */
    private record Job(TileKey key, Object owner, TileMesh mesh, double cameraX, double cameraZ) {}

    record Done(TileKey key, Object owner, BlockLayout layout) {}

    private final LinkedBlockingQueue<Job> jobs = new LinkedBlockingQueue<>(MAX_QUEUED);
    private final ConcurrentLinkedQueue<Done> done = new ConcurrentLinkedQueue<>();
    /** A tile's presence here, with the submitting owner, is what licenses its completion. */
    private final Map<TileKey, Object> pending = new ConcurrentHashMap<>();

    private final AtomicLong built = new AtomicLong();
    private final AtomicLong buildNanos = new AtomicLong();
    private final AtomicLong stale = new AtomicLong();
    private long overflow;
    private final Thread thread;
    private volatile boolean closed;

    LayoutBuilder() {
        thread = new Thread(this::run, "macos_voxel vitrail layouts");
        // As a daemon, the thread never keeps the JVM alive on exit.
        thread.setDaemon(true);
        // Slightly below normal priority: this work must not contend with the render thread.
        thread.setPriority(Thread.NORM_PRIORITY - 1);
        thread.start();
    }

    /**
     * The tile is published before the job is queued, so the builder thread never takes a job
     * whose owner is not yet pending and counts it as stale.
     */
    void submit(TileKey key, Object owner, TileMesh mesh, double cameraX, double cameraZ) {
        pending.put(key, owner);
        if (!jobs.offer(new Job(key, owner, mesh, cameraX, cameraZ))) {
            // Unpublish: a job that will never run must not hold its tile's future completion hostage.
            pending.remove(key, owner);
            overflow++;
        }
    }

    void forget(TileKey key) {
        pending.remove(key);
    }

    /** Returns the finished layouts whose work has not been {@link #forget}-ed, counting the others as
     * stale for {@link #stats}. */
    List<Done> take() {
        var out = new ArrayList<Done>();
        Done d;
        while ((d = done.poll()) != null) {
            // Removing with the owner consumes the license. A Done from an owner replaced by a
            // later submit of the same key, or a second Done for the same owner, finds no match
            // and counts as stale.
            if (pending.remove(d.key(), d.owner())) out.add(d);
            else stale.incrementAndGet();
        }
        return out;
    }

    Map<String, Object> stats() {
        // For example, 4,500,000 ns over 3 builds gives 1500 µs, which rounds to 1500 and reports
        // 1.5 ms. With no builds it reports 0.0 rather than dividing by zero.
        long n = built.get();
        // Mean build time in milliseconds, rounded to 3 decimals.
        return Map.of("built", n, "meanMs", n == 0 ? 0.0 : Math.round(buildNanos.get() / 1000.0 / n) / 1000.0,
            "stale", stale.get(), "overflow", overflow, "queued", jobs.size());
    }

    private void run() {
        while (!closed) {
            Job job;
            try {
                job = jobs.take();
            } catch (InterruptedException interrupted) {
                // close interrupts a waiting take, which ends the thread.
                return;
            }
            // Owners are compared by identity, not equals. This early skip only saves work; the
            // check in take stays decisive, because the tile can still be forgotten while its
            // layout builds.
            if (pending.get(job.key()) != job.owner()) {
                stale.incrementAndGet();
                continue;
            }
            try {
                long start = System.nanoTime();
                BlockLayout layout = BlockLayout.of(job.mesh(), job.cameraX(), job.cameraZ());
                buildNanos.addAndGet(System.nanoTime() - start);
                built.incrementAndGet();
                done.add(new Done(job.key(), job.owner(), layout));
            } catch (RuntimeException error) {
                // A failed layout must cost the tile its optimization, never its terrain: the tile stays
                // drawn, unculled, and the layout pass never stalls behind one bad mesh.
                pending.remove(job.key(), job.owner());
                VoxelClient.LOGGER.warn("Block layout of {} failed; the tile is drawn without block culling", job.key(), error);
            }
        }
    }

    @Override
    public void close() {
        // The flag is set before the interrupt, so a thread that is busy building rather than
        // waiting still leaves at the loop check.
        closed = true;
        thread.interrupt();
        jobs.clear();
        done.clear();
        pending.clear();
    }
}
