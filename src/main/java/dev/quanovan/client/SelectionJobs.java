/*
 * Runs tile selection and optional horizon culling on a single background thread, for one camera
 * snapshot at a time. The caller captures an Input and submits it, then collects the Output with
 * poll or await. poll returns null until the job is done; await blocks. submit refuses a second
 * job until the first has been collected. Each run also compares its missing requests with those
 * of the previous run, and lists the newly missing ones as fresh.
 */
package dev.quanovan.client;

import dev.quanovan.lod.HorizonCuller;
import dev.quanovan.lod.LodSelector;
import dev.quanovan.lod.TileKey;
import dev.quanovan.lod.TileOcclusion;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Function;
import java.util.function.Predicate;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;

final class SelectionJobs implements AutoCloseable
{
    record Input(
        long frame,
        long nanos,
        double x,
        double y,
        double z,
        Matrix4fc viewRotation,
        Matrix4fc projection,
        int clearance,
        int radius,
        double split,
        double turnMargin,
        long residencyVersion,
        boolean cull,
        double occluderDistance
    )
    {
        /**
         * Copies both matrices, so the caller may reuse or change its own after submitting.
         */
        static Input capture(long frame, long nanos, double x, double y, double z, Matrix4fc viewRotation, Matrix4fc projection, int clearance, int radius, double split, double turnMargin, long residencyVersion, boolean cull, double occluderDistance)
        {
            return new Input(frame, nanos, x, y, z, new Matrix4f(viewRotation), new Matrix4f(projection), clearance, radius, split, turnMargin, residencyVersion, cull, occluderDistance);
        }
    }

    /**
     * culled is null when the input disables culling; nanos covers the whole run and cullNanos
     * only the culling. fresh holds the missing requests whose key was not missing in the previous
     * run, so on the first run every missing request is fresh.
     */
    record Output(
        Input input,
        LodSelector.Selection selection,
        HorizonCuller.Result culled,
        List<LodSelector.Request> fresh,
        long nanos,
        long cullNanos
    ) {}

    /**
     * Taken from the quanoVan.horizonCullMargin property, default 1.0, with negatives clamped to
     * 0. A non-numeric value fails class initialization.
     */
    static final double CULL_MARGIN = Math.max(
        0.0,
        Double.parseDouble(System.getProperty("quanoVan.horizonCullMargin", Double.toString(1.0)))
    );

    private final LodSelector selector;
    private final HorizonCuller culler = new HorizonCuller();
    private final Predicate<TileKey> resident;
    private final Function<TileKey, TileOcclusion> occlusion;
    /**
     * Reused each run for projection times view rotation; only the selection thread touches it.
     */
    private final Matrix4f cullMatrix = new Matrix4f();
    private final ExecutorService executor;
    /**
     * Packed keys of the previous run's missing requests; it swaps with spareKeys each run, so no
     * set is allocated per run.
     */
    private LongOpenHashSet previousKeys = new LongOpenHashSet();
    private LongOpenHashSet spareKeys = new LongOpenHashSet();
    private Future<Output> running;

    SelectionJobs(
        LodSelector selector,
        Predicate<TileKey> resident,
        Function<TileKey, TileOcclusion> occlusion
    )
    {
        this.selector = selector;
        this.resident = resident;
        this.occlusion = occlusion;
        // A single thread keeps jobs from overlapping, so the selector, culler and key sets see
        // only one thread. The thread calls ThreadQos.raiseSelf before its task and is a daemon,
        // so it does not keep the JVM alive.
        this.executor = Executors.newSingleThreadExecutor(task -> {
            Thread thread = new Thread(() -> {
                ThreadQos.raiseSelf();
                task.run();
            }, "macos_voxel selection");
            thread.setDaemon(true);
            return thread;
        });
    }

    boolean busy()
    {
        return this.running != null;
    }

    void submit(Input input)
    {
        if (this.running != null)
        {
            throw new IllegalStateException("A selection job is already running");
        }
        this.running = this.executor.submit(() -> this.run(input));
    }

    Output poll()
    {
        if (this.running == null || !this.running.isDone())
        {
            return null;
        }
        return this.take();
    }

    Output await()
    {
        return this.running == null ? null : this.take();
    }

    private Output take()
    {
        // running is cleared before get, so a submit can follow a job that failed or was
        // interrupted.
        Future<Output> done = this.running;
        this.running = null;
        try
        {
            return done.get();
        }
        catch (InterruptedException interrupted)
        {
            Thread.currentThread().interrupt();
            // The interrupt flag is restored and null is returned.
            return null;
        }
        catch (ExecutionException failed)
        {
            // Unchecked causes are rethrown unchanged; any other cause is wrapped in
            // IllegalStateException.
            Throwable cause = failed.getCause();
            if (cause instanceof RuntimeException runtime)
            {
                throw runtime;
            }
            if (cause instanceof Error error)
            {
                throw error;
            }
            throw new IllegalStateException(cause);
        }
    }

    Output run(Input input)
    {
        long start = System.nanoTime();
        // Selector settings are taken from each input, so a job does not depend on values set by
        // an earlier one.
        this.selector.setSplitFactor(input.split());
        this.selector.setTurnMargin(input.turnMargin());
        // set followed by mul yields projection times view rotation, the order in which clip
        // coordinates are formed.
        this.cullMatrix.set(input.projection()).mul(input.viewRotation());
        LodSelector.Selection selection = this.selector.select(
            input.x(),
            input.y(),
            input.z(),
            this.cullMatrix,
            input.clearance(),
            input.radius(),
            this.resident
        );
        long cullStart = System.nanoTime();
        HorizonCuller.Result culled = input.cull()
            ? this.culler.cull(
                selection.draw(),
                input.x(),
                input.y(),
                input.z(),
                input.occluderDistance(),
                this.occlusion,
                CULL_MARGIN
            )
            : null;
        long cullNanos = System.nanoTime() - cullStart;
        List<LodSelector.Request> fresh = new ArrayList<>();
        // Fills the spare set with this run's keys, then swaps it in so it becomes previousKeys
        // for the next run.
        LongOpenHashSet keys = this.spareKeys;
        keys.clear();
        for (LodSelector.Request request : selection.missing())
        {
            long packed = request.key().pack();
            keys.add(packed);
            if (!this.previousKeys.contains(packed))
            {
                fresh.add(request);
            }
        }
        this.spareKeys = this.previousKeys;
        this.previousKeys = keys;
        return new Output(input, selection, culled, fresh, System.nanoTime() - start, cullNanos);
    }

    int rootLevel()
    {
        return this.selector.rootLevel();
    }

    @Override
    public void close()
    {
        // Stops the selection thread and interrupts any job in progress.
        this.executor.shutdownNow();
    }
}
