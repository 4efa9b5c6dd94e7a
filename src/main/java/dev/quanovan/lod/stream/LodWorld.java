package dev.quanovan.lod.stream;

import dev.quanovan.lod.ColumnTile;
import dev.quanovan.lod.TileKey;
import dev.quanovan.lod.TileMesh;
import dev.quanovan.lod.store.MemoryTileStore;
import dev.quanovan.lod.store.TileStore;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.LongAccumulator;
import java.util.concurrent.atomic.LongAdder;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.LongSupplier;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.function.ToDoubleFunction;

/**
 * Production chain behind one fixed worker pool.
 *
 * <p>Each worker owns its mesher. Requests are addressed by key, so a
 * reprioritised request is updated in place and never exists twice. A full
 * budget of in-flight meshes pauses the pool until the render loop drains it.
 *
 * <p>The three mutators ({@link #request(List,long)},
 * {@link #markVisible(List,long)} and {@link #drainReady(long,long,Consumer)})
 * must be called from a single thread — the render loop. Everything else is
 * safe from any thread.
 */
public final class LodWorld implements AutoCloseable {
    /** Time before which an idle background producer is not polled again. */
    private volatile long producerIdleUntil;

    /** A key and the priority it is needed at. Lower priorities are produced first. */
    public record Request(TileKey key, double priority) {
        public Request {
            Objects.requireNonNull(key, "key");
            if (Double.isNaN(priority)) throw new IllegalArgumentException("Priority is NaN for " + key);
        }
    }

    /** Summary of recent samples: count plus p50/p95/p99/max in milliseconds. */
    public record Percentiles(long count, double p50Millis, double p95Millis, double p99Millis, double maxMillis) {}

    public record Stats(
            int workers,
            int queued,
            int running,
            int ready,
            long readyBytes,
            long completed,
            long uploaded,
            long cacheHits,
            long cacheMisses,
            long produced,
            long combined,
            long staleDrops,
            long cancelled,
            long unavailable,
            long failures,
            int residentTiles,
            long residentBytes,
            long evicted,
            int peakRunning,
            long busyNanos,
            long uptimeNanos,
            long invalidations,
            int partsInvalidatedKeys,
            long storedPartsDiffered,
            long unchangedParts,
            long partChecks,
            long checkedAbsent,
            int outdated,
            long provisional,
            long finalized,
            long refinements,
            Percentiles produce,
            Percentiles combine,
            Percentiles mesh,
            Percentiles drain) {
        /** Fraction of aggregate worker capacity spent producing/meshing. */
        public double utilization() {
            // For example, 4 workers over 10 s of uptime with 20 s busy give 0.5. A non-positive
            // uptime yields 0 instead of dividing by zero.
            return uptimeNanos <= 0 ? 0 : busyNanos / ((double) workers * uptimeNanos);
        }
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Workers for a default build on this machine: every processor but two,
     * at least one.
     */
    public static int defaultWorkerCount() {
        // For example, 8 processors give 6 workers, and 2 processors give 1.
        return Math.max(1, Runtime.getRuntime().availableProcessors() - RESERVED_WORKERS);
    }

    private enum Outcome {
        READY,
        STALE,
        CANCELLED,
        UNAVAILABLE,
        FAILED
    }

    /**
     * A finished mesh paired with the queue entry that drainReady hands back for removal.
     */
    private record Ready(RequestQueue.Entry entry, TileMesh mesh) {}

    /**
     * The generation and frame at which a key was found unavailable or failed.
     */
    private record Unavailable(long generation, long frame) {}

    /** Either a due rebuild of one key, or one producer tile. */
    private record BackgroundTask(TileKey key, boolean rebuild, boolean renew) {}

    /** Ranks one request of a batch into rankUrgency and rankPriority. */
    private interface Ranker<T> {
        void rank(T request);
    }

    /** Producer tasks allowed on workers at once. */
    private volatile int producerLimit = Integer.MAX_VALUE;
    /** Producer tasks currently running. */
    private int producing;
    public static final int RESERVED_WORKERS = 2;
    static final int BACKGROUND_SHARE_DIVISOR = 3;
    private static final long JOIN_MILLIS = 2000L;
    /** Wait between polls of an idle background producer. */
    private static final long BACKGROUND_POLL_NANOS = 100_000_000L;
    private final Supplier<? extends Function<ColumnTile, TileMesh>> mesherFactory;
    private final int cancelAfterFrames;
    private final int retryUnavailableFrames;
    private final int maxRefinementWorkers;
    private final LongSupplier clock;
    private final long maxReadyBytes;
    private final BiConsumer<String, Throwable> errorSink;
    private final List<Thread> workers;
    private final Generations generations = new Generations();
    private final ProductionChain chain;
    private final Residency residency = new Residency();
    private final ReentrantLock lock = new ReentrantLock();
    private final Condition workAvailable = lock.newCondition();
    private final RequestQueue queue = new RequestQueue();
    private final ConcurrentLinkedQueue<Ready> ready = new ConcurrentLinkedQueue<>();
    private final AtomicLong readyBytes = new AtomicLong();
    private final ConcurrentLinkedQueue<RequestQueue.Entry> drained = new ConcurrentLinkedQueue<>();
    private final ConcurrentHashMap<TileKey, Unavailable> unavailable = new ConcurrentHashMap<>();
    /** Per-submission memo of each key's cover (render thread; see coverLevel). */
    private final CoverMemo coverMemo = new CoverMemo();
    /**
     * The urgency/priority the ranker sets for the request being submitted.
     * Render-thread state, set immediately before each key is queued.
     */
    private RequestQueue.Urgency rankUrgency;
    private double rankPriority;
    /** Floor under the benefit denominator, so a distance near zero does not inflate the benefit. */
    private static final double MIN_BENEFIT_DISTANCE = 16.0;
    /**
     * Added to the distance of hidden uncovered keys, which must sort behind
     * every visible one but still order themselves among their own kind.
     */
    private static final double HIDDEN_COVER_OFFSET = 1.0e9;
    /**
     * Part-counter checks queued by {@link #invalidateIfChanged} for the
     * workers to run off the render thread.
     */
    private final ConcurrentLinkedQueue<TileKey> checks = new ConcurrentLinkedQueue<>();
    /** Mirrors {@link #checks} contents so a flood of save callbacks queues one check per tile. */
    private final Set<TileKey> checksQueued = ConcurrentHashMap.newKeySet();
    private final long startNanos = System.nanoTime();
    private volatile long currentFrame;
    private volatile boolean closed;
    private int peakRunning;
    private final LongAdder completed = new LongAdder();
    private final LongAdder uploaded = new LongAdder();
    private final LongAdder staleDrops = new LongAdder();
    private final LongAdder cancelled = new LongAdder();

    private final LongAdder unavailableCount = new LongAdder();
    private final LongAdder failures = new LongAdder();
    private final LongAdder evicted = new LongAdder();
    private final LongAdder busyNanos = new LongAdder();
    private final LongAdder partChecks = new LongAdder();

    private final LongAdder refinements = new LongAdder();

    /** Installed producer of new background tiles, or null. */
    private volatile BackgroundProducer background;
    /** Due rebuilds left to background workers, ordered by {@link #BACKGROUND_ORDER}. */
    private final TreeSet<TileKey> backgroundDue = new TreeSet<>(BACKGROUND_ORDER);
    /** Keys a rebuild worker is running, so a re-run cannot be scheduled twice. */
    private final Set<TileKey> backgroundRunningKeys = new HashSet<>();

    /** Background rebuilds and productions in flight together. */
    private int backgroundRunning;

    /** Background rebuilds at level 3 or coarser in flight. */
    private int backgroundCoarseRunning;

    /** Last observed queue length; read without the scheduler lock. */
    private volatile int queueLength;
    private final LongAdder backgroundProduced = new LongAdder();
    private final LongAdder backgroundRebuilt = new LongAdder();
    private final LongAdder backgroundSkipped = new LongAdder();
    /** Time before which no new background work is claimed. */
    private volatile long backgroundHoldUntil;
    private final LongAdder backgroundHolds = new LongAdder();
    private final LongAdder backgroundNanos = new LongAdder();
    private final WorkerPriority workerPriority;
    /**
     * When set, the render thread skips a contended scheduler lock for up to
     * {@link #MAX_LOCK_MISSES} attempts in a row instead of waiting for it.
     * Blocking stays the default.
     */
    private final boolean nonBlockingRenderThread;

    /**
     * Releases a dropped mesh's memory: called by the scheduler wherever a
     * produced mesh will never reach the caller — superseded by a newer
     * generation in the ready queue, or left queued past close().
     */
    private final Consumer<TileMesh> meshDiscarded;
    /**
     * Smallest key of level 3 in {@link #BACKGROUND_ORDER}: while fewer than
     * two coarse rebuilds run, the first due key at or past it is taken first.
     */
    private static final TileKey COARSE_FENCE = new TileKey(3, 0, 0);
    /** Level first, then packed key. */
    private static final Comparator<TileKey> BACKGROUND_ORDER =
            Comparator.comparingInt(TileKey::level).thenComparingLong(TileKey::pack);
    private final AtomicLong reportedFailures = new AtomicLong();
    private final LatencyRecorder meshTimes = new LatencyRecorder(4096);
    private final LatencyRecorder drainTimes = new LatencyRecorder(1024);

    /** Caps how many entries a single request batch may walk to cancel. */
    static final int CANCEL_SCAN_ENTRIES = 256;
    /** Render-thread time spent waiting for the scheduler lock; reset by takeRenderLockWaitNanos. */
    private long renderLockWaitNanos;
    /** Longest single call to the background producer's next(), in nanoseconds. */
    private final LongAccumulator longestNext = new LongAccumulator(Math::max, 0);
    /** Skipped lock attempts before the render thread accepts the real wait. */
    static final int MAX_LOCK_MISSES = 8;
    /** Consecutive contended attempts; an uncontended attempt resets it. */
    private int renderLockMisses;

    private LodWorld(Builder builder) {
        this.mesherFactory = Objects.requireNonNull(builder.mesherFactory, "mesher");
        if (builder.producers.isEmpty()) throw new IllegalArgumentException("At least one producer is required");
        this.cancelAfterFrames = builder.cancelAfterFrames;
        this.retryUnavailableFrames = builder.retryUnavailableFrames;
        // By default a quarter of the workers, at least one: 6 workers give 1, and 8 give 2.
        this.maxRefinementWorkers = builder.maxRefinementWorkers > 0
                ? builder.maxRefinementWorkers : Math.max(1, builder.workers / 4);
        this.clock = builder.clock;
        this.maxReadyBytes = builder.maxReadyBytes;
        this.errorSink = builder.errorSink;
        this.workerPriority = builder.workerPriority;
        this.nonBlockingRenderThread = builder.nonBlockingRenderThread;
        this.meshDiscarded = builder.meshDiscarded;
        // Without a configured store, an in-memory store is used.
        TileStore actualStore = builder.store != null ? builder.store : new MemoryTileStore(1_024);
        this.chain = new ProductionChain(
                actualStore,
                builder.producers,
                builder.combiner,
                generations,
                builder.clock,
                builder.quietBase.toNanos(),
                builder.maxDelayBase.toNanos(),
                (message, error) -> {
                    // Chain errors count as failures and go through the throttled report().
                    failures.increment();
                    report(message, error);
                });
        List<Thread> threads = new ArrayList<>(builder.workers);
        for (int index = 0; index < builder.workers; index++) {
            Thread thread = new Thread(this::workerLoop, builder.threadNamePrefix + index);
            // Daemon workers do not keep the JVM alive if close() is never called.
            thread.setDaemon(true);
            threads.add(thread);
        }
        this.workers = List.copyOf(threads);
    }

    /**
     * Workers start only after the constructor returns, so they never run against a partly built
     * world.
     */
    private LodWorld start() {
        for (Thread thread : workers) thread.start();
        return this;
    }

    /** Queues every request. Returns false only when this call could not acquire the scheduler lock. */
    public boolean request(List<Request> requests, long frame) {
        return request(requests, Request::key, Request::priority, frame);
    }

    /** Extracts keys and priorities from any request type in a single queue pass. */
    public <T> boolean request(
            List<T> requests, Function<? super T, TileKey> keyOf, ToDoubleFunction<? super T> priorityOf,
            long frame) {
        return enqueueAll(requests, keyOf, request -> {
            double priority = priorityOf.applyAsDouble(request);
            // A NaN priority cannot be ordered, so the batch is rejected on that request.
            if (Double.isNaN(priority)) {
                throw new IllegalArgumentException("Priority is NaN for " + keyOf.apply(request));
            }
            // This overload ranks every request as a cover, so order comes from the priority
            // alone.
            rankUrgency = RequestQueue.Urgency.COVER;
            rankPriority = priority;
        }, frame);
    }

    /**
     * Urgency- and cover-ordered variant of the above. Keys without a resident
     * ancestor are covers, ranked by distance with hidden ones behind visible
     * ones; covered keys rank by visibility, then by the benefit of refining
     * their resident cover. The cover walk is memoised per submission.
     */
    public <T> boolean request(
            List<T> requests, Function<? super T, TileKey> keyOf, ToDoubleFunction<? super T> distanceOf,
            Predicate<? super T> visibleOf, long frame) {
        return enqueueAll(requests, keyOf, request -> {
            TileKey key = keyOf.apply(request);
            double distance = distanceOf.applyAsDouble(request);
            if (Double.isNaN(distance)) throw new IllegalArgumentException("Distance is NaN for " + key);
            boolean visible = visibleOf.test(request);
            // The walk starts at the parent, so a key's own residency never makes it its own
            // cover.
            int coverLevel = coverLevel(TileKey.parentPacked(key.pack()));
            if (coverLevel < 0) {
                rankUrgency = RequestQueue.Urgency.COVER;
                // The offset puts hidden covers behind every visible cover whose distance is below
                // 1e9. Hidden covers still order among themselves by distance.
                rankPriority = visible ? distance : distance + HIDDEN_COVER_OFFSET;
            } else {
                rankUrgency = visible ? RequestQueue.Urgency.VISIBLE : RequestQueue.Urgency.HIDDEN;
                // The benefit is negated because lower priorities are produced first. With a cover
                // at level 3, distance 8 gives 8/16 = 0.5 (floored) and distance 64 gives 8/64 =
                // 0.125, so the nearer key goes first.
                rankPriority = -benefit(coverLevel, distance);
            }
        }, frame);
    }

    /** Benefit of refining under a cover at {@code coverLevel}: its scale over the floored distance. */
    static double benefit(int coverLevel, double distance) {
        return (1 << coverLevel) / Math.max(distance, MIN_BENEFIT_DISTANCE);
    }

    /** Level of the nearest resident tile at or above a packed key, or -1 when there is none. */
    private int coverLevel(long packed) {
        // -1 ends the ancestor chain: there is no parent above it, so nothing covers the key.
        if (packed == TileKey.NO_PACKED_PARENT) {
            return -1;
        }
        int known = coverMemo.get(packed);
        // Integer.MIN_VALUE marks a memo miss, because -1 is itself a valid memoised answer
        // meaning "no cover".
        if (known != Integer.MIN_VALUE) {
            return known;
        }
        // Each ancestor visited is memoised as well, so siblings that share ancestors walk the
        // chain once per submission.
        int level = residency.containsPacked(packed) ? TileKey.packedLevel(packed)
                : coverLevel(TileKey.parentPacked(packed));
        coverMemo.put(packed, level);
        return level;
    }

    /**
     * Shared by the request overloads: bumps the frame, then ranks, cancels
     * and coalesces under the scheduler lock (see lockOnRenderThread).
     *
     * <p>Returns false only when the lock was skipped: nothing was queued and
     * the caller should resubmit the batch. A closed world ignores the batch
     * and returns true.
     */
    private <T> boolean enqueueAll(
            List<T> requests, Function<? super T, TileKey> keyOf, Ranker<T> ranker, long frame) {
        // A closed world returns true so the caller does not resubmit.
        if (closed) return true;
        // The frame advances before the lock attempt, so currentFrame and the cancellation window
        // move on even when the batch is skipped.
        advanceFrame(frame);
        int added = 0;
        if (!lockOnRenderThread()) return false;
        try {
            reapDrained();
            // Residency changes between submissions through drainReady and evict, so covers
            // memoised for an earlier batch are discarded.
            coverMemo.clear();
            for (T request : requests) {
                TileKey key = Objects.requireNonNull(keyOf.apply(request), "key");
                ranker.rank(request);
                RequestQueue.Entry existing = queue.get(key);
                if (existing != null) {
                    // lastRequestedFrame only moves forward, which keeps wanted() from cancelling
                    // an entry because of an older frame number.
                    if (frame > existing.lastRequestedFrame) existing.lastRequestedFrame = frame;
                    queue.promote(existing);
                    // Matching urgency plus a priority that RequestQueue.close accepts as equal
                    // leaves the entry where it is, avoiding a reorder for negligible changes.
                    if (existing.urgency == rankUrgency && RequestQueue.close(existing.priority, rankPriority)) {
                        continue;
                    }
                    queue.reprioritize(existing, rankUrgency, rankPriority);
                    continue;
                }
                // Skip keys already resident at the current generation, and
                // keys that were recently unavailable.
                long generation = generations.current(key);
                Residency.Resident resident = residency.get(key);
                // && binds tighter than ||, so a key is skipped when it is resident at the current
                // generation or when it was recently unavailable.
                if (resident != null && resident.generation == generation
                        || recentlyUnavailable(key, generation, frame)) continue;
                queue.enqueue(key, rankUrgency, rankPriority, frame, false);
                added++;
            }
            // Cancellation is incremental: no single batch walks the whole queue.
            int cancelledNow = queue.cancelSome(this::wanted, CANCEL_SCAN_ENTRIES);
            if (cancelledNow > 0) {
                cancelled.add(cancelledNow);
            }
        } finally {
            // Signalling runs in the finally block while the lock is still held. Condition.signal
            // on a ReentrantLock throws IllegalMonitorStateException without it, and signalWorkers
            // also refreshes queueLength.
            signalWorkers(added);
            lock.unlock();
        }
        return true;
    }

    /**
     * Refreshes residency for the rendered tiles, requests again the visible
     * residents whose generation is outdated, and schedules due rebuilds.
     */
    public void markVisible(List<TileKey> renderedKeys, long frame) {
        if (closed) return;
        advanceFrame(frame);
        List<Residency.Resident> stale = null;
        // Stale residents are collected before locking, so the lock is taken only when something
        // is outdated.
        for (Residency.Resident resident : residency.markVisible(renderedKeys, frame)) {
            if (resident.generation != generations.current(resident.key)) {
                if (stale == null) stale = new ArrayList<>();
                stale.add(resident);
            }
        }
        // Due rebuilds are scheduled even when no rendered tile is outdated.
        scheduleDueRebuilds(frame);
        if (stale == null) return;
        int added = 0;
        // A skipped lock loses nothing: outdated residents are found again on the next call.
        if (!lockOnRenderThread()) return;
        try {
            reapDrained();
            for (Residency.Resident resident : stale) {
                RequestQueue.Entry existing = queue.get(resident.key);
                if (existing != null) {
                    if (frame > existing.lastRequestedFrame) existing.lastRequestedFrame = frame;
                    continue;
                }
                if (recentlyUnavailable(resident.key, generations.current(resident.key), frame)) continue;
                // An outdated visible resident is requested again with its stored priority.
                queue.enqueue(resident.key, RequestQueue.Urgency.VISIBLE, resident.priority, frame, false);
                added++;
            }
        } finally {
            signalWorkers(added);
            lock.unlock();
        }
    }

    /** Marks one produced tile outdated, from any thread. */
    public void invalidate(TileKey key) {
        chain.invalidate(key);
    }

    /**
     * Invalidates a key only if its save-site part-counter signature changed,
     * from any thread. State is recorded immediately; the store read is done
     * by a worker, off the caller's thread.
     */
    public void invalidateIfChanged(TileKey key, long[] parts) {
        if (closed) return;
        // Only a registration that needs a store comparison queues a worker check.
        if (chain.registerParts(key, parts) != ProductionChain.Registration.NEEDS_CHECK) return;
        // checksQueued collapses repeated saves of one tile into a single pending check.
        if (!checksQueued.add(key)) return;
        checks.add(key);
        // The lock is held only to signal one worker to pick up the check.
        lock.lock();
        try {
            workAvailable.signal();
        } finally {
            lock.unlock();
        }
    }

    public boolean isOutdated(TileKey key) {
        return chain.isOutdated(key);
    }

    /** Uploads queued meshes within byte and time budgets, discarding stale generations free. */
    public int drainReady(long maxBytes, long maxNanos, Consumer<TileMesh> upload) {
        long start = System.nanoTime();
        long bytes = 0;
        int count = 0;
        try {
            // A non-positive byte budget uploads nothing and also leaves stale meshes queued.
            while (maxBytes > 0) {
                Ready next = ready.peek();
                if (next == null) break;
                TileMesh mesh = next.mesh();
                long size = mesh.byteSize();
                if (mesh.generation() != generations.current(mesh.key())) {
                    ready.poll();
                    readyBytes.addAndGet(-size);
                    // drainReady runs without the scheduler lock, so finished entries are handed
                    // over through drained and removed from the queue at the next reapDrained.
                    drained.add(next.entry());
                    staleDrops.increment();
                    meshDiscarded.accept(mesh);
                    continue;
                }
                // The first mesh ignores the byte budget, so a mesh larger than maxBytes cannot
                // block the queue forever. The time budget below still applies to it.
                if (count > 0 && bytes + size > maxBytes) break;
                if (System.nanoTime() - start >= maxNanos) break;
                ready.poll();
                readyBytes.addAndGet(-size);
                drained.add(next.entry());
                upload.accept(mesh);
                // Residency records the upload frame and the priority the mesh was requested at.
                residency.put(mesh.key(), size, mesh.generation(), next.entry().priority, currentFrame);
                bytes += size;
                count++;
            }
        } finally {
            // Kept in finally, so uploads already handed over are counted even if upload throws.
            uploaded.add(count);
            drainTimes.record(System.nanoTime() - start);
        }
        return count;
    }

    /** Evicts residents down to a byte budget; returns how many were evicted. */
    public int evict(long maxResidentBytes, Consumer<TileKey> evicted) {
        int dropped = residency.evict(maxResidentBytes, evicted);
        this.evicted.add(dropped);
        return dropped;
    }

    /** Evicts residents down to a byte budget, ranking them with {@code keepPriority}. */
    public int evict(long maxResidentBytes, ToDoubleFunction<TileKey> keepPriority,
            Consumer<TileKey> evicted) {
        int dropped = residency.evict(maxResidentBytes, keepPriority, evicted);
        this.evicted.add(dropped);
        return dropped;
    }

    public long residentBytes() {
        return residency.bytes();
    }

    public boolean isResident(TileKey key) {
        return residency.get(key) != null;
    }

    /** Current generation, for tests and diagnostics. */
    public long generation(TileKey key) {
        return generations.current(key);
    }

    public int workerCount() {
        return workers.size();
    }

    public void background(BackgroundProducer producer) {
        lock.lock();
        try {
            background = producer;
            workAvailable.signalAll();
        } finally {
            lock.unlock();
        }
    }

    /** Accepts one externally generated core tile. */
    public void supply(ColumnTile tile, long[] parts) {
        chain.supply(tile, parts);
    }

    /** Freezes newly claimed background work for {@code holdNanos} from now. */
    public void holdBackground(long holdNanos) {
        long until = System.nanoTime() + holdNanos;
        // Holds only extend. A shorter hold never cuts an existing one short.
        if (until - backgroundHoldUntil > 0) backgroundHoldUntil = until;
        backgroundHolds.increment();
    }

    /** Producer tasks allowed on workers at once; at least one. */
    public void limitBackgroundProducers(int producers) {
        int next = Math.max(1, producers);
        if (next == producerLimit) return;
        boolean raised = next > producerLimit;
        producerLimit = next;
        if (raised) {
            lock.lock();
            try {
                workAvailable.signalAll();
            } finally {
                lock.unlock();
            }
        }
    }

    public int backgroundProducersRunning() {
        lock.lock();
        try {
            return producing;
        } finally {
            lock.unlock();
        }
    }

    public long backgroundHolds() {
        return backgroundHolds.sum();
    }

    public String backgroundLine() {
        int running, due;
        lock.lock();
        try {
            running = backgroundRunning;
            due = backgroundDue.size();
        } finally {
            lock.unlock();
        }
        return String.format(Locale.ROOT,
                "background produced=%d skipped=%d rebuilt=%d running=%d due=%d outdated=%d (L3+ %d)"
                + " busy=%.0f s priority=%s holds=%d longestNext=%.2fms renderLockSkips=%d",
                backgroundProduced.sum(), backgroundSkipped.sum(), backgroundRebuilt.sum(),
                running, due, chain.outdatedCount(), chain.outdatedAtOrAbove(3),
                backgroundNanos.sum() / 1e9, workerPriority, backgroundHolds.sum(), longestNext.get() / 1.0e6,
                renderLockSkips.sum());
    }

    /** Invalidated-but-not-yet-rebuilt tiles at or above a level. */
    public int outdatedAtOrAbove(int level) {
        return chain.outdatedAtOrAbove(level);
    }

    /** Installed producer's progress, or NaN when none is installed. */
    public double backgroundProgress() {
        BackgroundProducer producer = background;
        return producer == null ? Double.NaN : producer.progress();
    }

    public int queueLength() {
        return queueLength;
    }

    public long backgroundProduced() {
        return backgroundProduced.sum();
    }

    public Stats stats() {
        // Queue-size fields are mutated under the scheduler lock, so they are
        // read together below rather than sampled independently.
        int queued, running, readyCount, peak;
        lock.lock();
        try {
            reapDrained();
            queued = queue.queuedCount();
            running = queue.runningCount();
            readyCount = queue.readyCount();
            peak = peakRunning;
        } finally {
            lock.unlock();
        }
        // Counters, size gauges and the per-kind tallies are lock-free reads:
        // a sample may mix instants slightly.
        return new Stats(workers.size(), queued, running, readyCount,
                readyBytes.get(),
                completed.sum(),
                uploaded.sum(),
                chain.cacheHits.sum(),
                chain.cacheMisses.sum(),
                chain.produced.sum(),
                chain.combined.sum(),
                staleDrops.sum(),
                cancelled.sum(),
                unavailableCount.sum(),
                failures.sum(),
                residency.count(),
                residency.bytes(),
                evicted.sum(),
                peak,
                busyNanos.sum(),
                System.nanoTime() - startNanos,
                chain.invalidations.sum(),
                chain.partsInvalidatedKeys(),
                chain.storedPartsDiffered.sum(),
                chain.unchangedParts.sum(),
                partChecks.sum(),
                chain.checkedAbsent.sum(),
                chain.outdatedCount(),
                chain.provisional.sum(),
                chain.finalized.sum(),
                refinements.sum(),
                chain.produceTimes.summary(),
                chain.combineTimes.summary(),
                meshTimes.summary(),
                drainTimes.summary());
    }

    public String statsLine() {
        Stats s = stats();
        return String.format(Locale.ROOT,
                "lod workers=%d queued=%d running=%d ready=%d (%.1f MiB) completed=%d uploaded=%d "
                        + "cache=%d/%d hit/miss produced=%d combined=%d stale=%d cancelled=%d "
                        + "unavailable=%d failed=%d resident=%d (%.1f MiB) evicted=%d busy=%.0f%% "
                        + "peakRunning=%d invalidated=%d (by parts: %d keys, %d against a stored tile)"
                        + " unchanged=%d checks=%d (absent %d) outdated=%d provisional=%d finalized=%d refinements=%d "
                        + "produce=%s combine=%s mesh=%s drain=%s",
                s.workers(), s.queued(), s.running(), s.ready(), s.readyBytes() / 1_048_576.0,
                s.completed(), s.uploaded(), s.cacheHits(), s.cacheMisses(), s.produced(), s.combined(),
                s.staleDrops(), s.cancelled(), s.unavailable(), s.failures(), s.residentTiles(),
                s.residentBytes() / 1_048_576.0, s.evicted(), 100.0 * s.utilization(), s.peakRunning(),
                s.invalidations(), s.partsInvalidatedKeys(), s.storedPartsDiffered(), s.unchangedParts(),
                s.partChecks(), s.checkedAbsent(), s.outdated(), s.provisional(), s.finalized(),
                s.refinements(), format(s.produce()), format(s.combine()), format(s.mesh()),
                format(s.drain())) + " " + backgroundLine();
    }

    /** Production counters by level, top down. */
    public String levelLine() {
        StringBuilder line = new StringBuilder();
        // Per-level counters are indexed 0 to 9 and printed coarsest first.
        for (int level = TileKey.MAX_LEVEL; level >= 0; level--) {
            if (line.length() > 0) line.append(" | ");
            line.append(String.format(Locale.ROOT, "L%d hit=%d produced=%d (%.1f s, cpu %.1f s) combined=%d",
                    level, chain.hitsByLevel[level].sum(), chain.producedByLevel[level].sum(),
                    chain.produceNanosByLevel[level].sum() / 1e9,
                    chain.produceCpuNanosByLevel[level].sum() / 1e9,
                    chain.combinedByLevel[level].sum()));
        }
        return line.toString();
    }

    @Override
    public void close() {
        lock.lock();
        try {
            // close() is idempotent. Only the first call joins the workers.
            if (closed) return;
            closed = true;
            workAvailable.signalAll();
        } finally {
            lock.unlock();
        }

        boolean interrupted = false;
        // One deadline covers the first join pass for all workers together. Workers still alive
        // are then interrupted and given up to JOIN_MILLIS each.
        long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(JOIN_MILLIS);
        for (Thread worker : workers) {
            // Thread.join(0) waits forever, so the remaining share of the common deadline is never
            // allowed to fall below one millisecond.
            long remainingMillis = Math.max(1, TimeUnit.NANOSECONDS.toMillis(deadline - System.nanoTime()));
            interrupted |= join(worker, remainingMillis);
        }
        for (Thread worker : workers) {
            if (worker.isAlive()) worker.interrupt();
        }
        for (Thread worker : workers) {
            interrupted |= join(worker, JOIN_MILLIS);
            if (worker.isAlive()) errorSink.accept("LOD worker " + worker.getName() + " did not stop", null);
        }
        // Release meshes that will never be drained.
        Ready dropped;
        while ((dropped = ready.poll()) != null) meshDiscarded.accept(dropped.mesh());
        readyBytes.set(0);
        // The interrupt swallowed while joining is restored for the caller.
        if (interrupted) Thread.currentThread().interrupt();
    }

    private void workerLoop() {
        Function<ColumnTile, TileMesh> mesher;
        try {
            // Each worker builds its mesher once. If that fails, only this worker stops, and the
            // rest of the pool keeps running.
            mesher = Objects.requireNonNull(mesherFactory.get(), "mesher factory returned null");
        } catch (Throwable error) {
            // VirtualMachineErrors are rethrown rather than reported, here and in the other catch
            // blocks.
            if (error instanceof VirtualMachineError virtual) throw virtual;
            errorSink.accept("LOD worker " + Thread.currentThread().getName() + " could not create its mesher", error);
            return;
        }

        while (true) {
            Object work;
            try {
                work = takeWork();
            } catch (InterruptedException interrupt) {
                // Only close() ends a worker through an interrupt.
                if (closed) return;
                // An interrupt while open is ignored; keep serving.
                continue;
            }
            // A null task means close() was called, and the worker exits.
            if (work == null) return;
            if (work instanceof TileKey check) {
                runCheck(check);
            } else if (work instanceof BackgroundTask task) {
                runBackground(task);
            } else {
                run((RequestQueue.Entry) work, mesher);
            }
        }
    }

    /**
     * Claims a due rebuild, preferring a coarse one while fewer than two run,
     * else a producer slot. Returns null while held, over the caller's limit,
     * or with nothing to do.
     */
    private BackgroundTask takeBackground(int limit, boolean ignoreQueueGate) {
        // Comparisons go through a subtraction so they stay correct when System.nanoTime wraps.
        if (System.nanoTime() - backgroundHoldUntil < 0) return null;
        if (ignoreQueueGate) {
            if (backgroundRunning >= limit) return null;
        } else {
            // Held while anything other than refinements is queued.
            if (queue.queuedCount() > 0 && !queue.onlyRefinementsQueued()) return null;
            if (queue.runningCount() + backgroundRunning >= limit) return null;
        }
        TileKey pick = null;
        // BACKGROUND_ORDER sorts by level first, so ceiling(COARSE_FENCE) is the first due key at
        // level 3 or above.
        if (backgroundCoarseRunning < 2) pick = backgroundDue.ceiling(COARSE_FENCE);
        if (pick == null && !backgroundDue.isEmpty()) pick = backgroundDue.first();
        if (pick != null) {
            backgroundDue.remove(pick);
            backgroundRunningKeys.add(pick);
            backgroundRunning++;
            if (pick.level() >= 3) backgroundCoarseRunning++;
            // Only resident tiles are renewed.
            return new BackgroundTask(pick, true, residency.get(pick) != null);
        }
        BackgroundProducer producer = background;
        if (producer != null && System.nanoTime() - producerIdleUntil >= 0) {
            // Lowering the producer limit takes effect here as running producers finish. Only a
            // raise needs to wake workers.
            if (producing >= producerLimit) return null;
            producing++;
            backgroundRunning++;
            // A producer task carries no key. The producer chooses its tile later, outside the
            // scheduler lock.
            return new BackgroundTask(null, false, false);
        }
        return null;
    }

    /**
     * Renews the resident, unqueued tiles the chain reports as finalized
     * children, other than {@code own}.
     */
    private void renewResidentChildren(TileKey own) {
        List<TileKey> rebuilt = chain.drainFinalizedChildren();
        if (rebuilt.isEmpty()) return;
        List<TileKey> renew = new ArrayList<>();
        lock.lock();
        try {
            for (TileKey key : rebuilt) {
                // The rebuilding key and queued keys are skipped. A queued key will be produced
                // anyway.
                if (!key.equals(own) && residency.get(key) != null && queue.get(key) == null) {
                    renew.add(key);
                }
            }
        } finally {
            lock.unlock();
        }
        // Renewal runs outside the scheduler lock.
        for (TileKey key : renew) chain.renew(key);
    }

    /** Rebuilds or produces (producer picks), hands the tile to the store, and settles the scheduler. */
    private void runBackground(BackgroundTask task) {
        long start = System.nanoTime();
        boolean rebuilt = false;
        workerPriority.background();
        try {
            if (task.rebuild()) {
                // The key may have been rebuilt since it was claimed. In that case nothing is
                // rebuilt and no children are renewed.
                if (chain.isOutdated(task.key())) {
                    long generation = task.renew() ? chain.renew(task.key())
                            : generations.current(task.key());
                    if (chain.rebuild(task.key(), generation) != null) backgroundRebuilt.increment();
                    // This is set even when rebuild returns null, so finalized children are still
                    // renewed.
                    rebuilt = true;
                }
            } else {
                BackgroundProducer producer = background;
                TileKey chosen = task.key();
                if (chosen == null && producer != null) {
                    long selectStart = System.nanoTime();
                    chosen = producer.next();
                    longestNext.accumulate(System.nanoTime() - selectStart);
                    // An idle producer is polled again after BACKGROUND_POLL_NANOS.
                    if (chosen == null) producerIdleUntil = System.nanoTime() + BACKGROUND_POLL_NANOS;
                }
                if (chosen != null) {
                    BackgroundProducer.Produced produced = producer.produce(chosen);
                    if (produced == null) {
                        backgroundSkipped.increment();
                    } else {
                        chain.supply(produced.tile(), produced.parts());
                        backgroundProduced.increment();
                    }
                }
            }
        } catch (Throwable error) {
            if (error instanceof VirtualMachineError virtual) throw virtual;
            failures.increment();
            report("LOD background " + (task.rebuild() ? "rebuild" : "tile")
                    + " failed for " + task.key(), error);
        } finally {
            // Children are renewed before the slot is released.
            workerPriority.normal();
            busyNanos.add(System.nanoTime() - start);
            backgroundNanos.add(System.nanoTime() - start);
            if (rebuilt) renewResidentChildren(null);
            lock.lock();
            try {
                backgroundRunning--;
                // These decrements mirror the increments in takeBackground: producing only for
                // producer tasks, the coarse count only for rebuilds at level 3 or above.
                if (!task.rebuild()) producing--;
                if (task.rebuild()) {
                    backgroundRunningKeys.remove(task.key());
                    if (task.key().level() >= 3) backgroundCoarseRunning--;
                }
                // The freed background slot may let another waiting worker claim work.
                workAvailable.signal();
            } finally {
                lock.unlock();
            }
        }
    }

    private Object takeWork() throws InterruptedException {
        lock.lock();
        try {
            while (!closed) {
                // Part checks are served ahead of everything else, including when the ready budget
                // is full.
                TileKey check = checks.poll();
                if (check != null) return check;
                // drainReady frees ready bytes without taking the lock or signalling, so a worker
                // held by the ready budget re-checks it every millisecond instead of waiting for a
                // signal.
                if (readyBytes.get() >= maxReadyBytes) {
                    workAvailable.awaitNanos(TimeUnit.MILLISECONDS.toNanos(1));
                    continue;
                }
                // Background work leaves two workers free; its share while
                // requests are queued is a third of the pool.
                int backgroundLimit = Math.max(1, workers.size() - 2);
                // With 8 workers, background work may take 6 slots, or 2 while requests are
                // queued. With 3 workers, both limits are 1.
                int sharedLimit = Math.max(1, Math.min(backgroundLimit, workers.size() / BACKGROUND_SHARE_DIVISOR));

                // While requests other than covers are queued, background work
                // still gets its share.
                if (backgroundRunning < sharedLimit && queue.queuedCount() > 0
                        && !queue.coverQueued()) {
                    BackgroundTask shared = takeBackground(sharedLimit, true);
                    if (shared != null) return shared;
                }
                // Refinements are limited to maxRefinementWorkers unless they
                // are all that is queued.
                RequestQueue.Entry drainable = queue.pollNext(maxRefinementWorkers);
                if (drainable == null && queue.onlyRefinementsQueued()
                        && queue.runningCount() + backgroundRunning < backgroundLimit) {
                    drainable = queue.pollNext(backgroundLimit);
                }
                if (drainable != null) {
                    queueLength = queue.queuedCount();
                    // The generation is stamped at claim time under the lock. run() later compares
                    // against it to detect invalidation during production.
                    drainable.generation = generations.current(drainable.key);
                    peakRunning = Math.max(peakRunning, queue.runningCount() + backgroundRunning);
                    return drainable;
                }
                BackgroundTask background = takeBackground(backgroundLimit, false);
                if (background != null) return background;
                // this.background is the installed producer. The local variable of the same name
                // holds the claimed task.
                if (this.background != null) {
                    // Poll the producer again after a while.
                    workAvailable.awaitNanos(BACKGROUND_POLL_NANOS);
                } else workAvailable.await();
            }
            // null tells workerLoop that the world is closed.
            return null;
        } finally {
            lock.unlock();
        }
    }

    private void run(RequestQueue.Entry entry, Function<ColumnTile, TileMesh> mesher) {
        long start = System.nanoTime();
        try {
            ColumnTile tile;
            try {
                // Deep requests rebuild the tile instead of obtaining it.
                tile = entry.deep ? chain.rebuild(entry.key, entry.generation)
                        : chain.obtain(entry.key, entry.generation);
                if (entry.deep) renewResidentChildren(entry.key);
            } catch (Throwable error) {
                fail(entry, "LOD tile " + entry.key + " failed", error);
                return;
            }
            if (tile == null) {
                finish(entry, Outcome.UNAVAILABLE, null);
                return;
            }
            // This is checked after production because an invalidation may have bumped the
            // generation while the tile was obtained.
            if (generations.current(entry.key) != entry.generation) {
                finish(entry, Outcome.STALE, null);
                return;
            }
            // The request is re-checked just before meshing so that work no longer wanted is not
            // meshed.
            if (!wanted(entry)) {
                finish(entry, Outcome.CANCELLED, null);
                return;
            }

            long meshStart = System.nanoTime();
            TileMesh mesh;
            try {
                mesh = mesher.apply(tile);
            } catch (Throwable error) {
                fail(entry, "LOD mesher failed for " + entry.key, error);
                return;
            }
            meshTimes.record(System.nanoTime() - meshStart);
            // A mesh for another key is treated as a failure so it never becomes resident under
            // the wrong key.
            if (mesh == null || !mesh.key().equals(entry.key)) {
                fail(entry, "LOD mesher returned " + (mesh == null ? "null" : mesh.key())
                        + " for " + entry.key, null);
                return;
            }
            // The mesh is stamped with the claimed generation so drainReady's stale check compares
            // like with like.
            if (mesh.generation() != entry.generation) mesh = withGeneration(mesh, entry.generation);
            finish(entry, Outcome.READY, mesh);
        } finally {
            busyNanos.add(System.nanoTime() - start);
        }
    }

    /**
     * One save-site part check, off the render thread: the chain compares the
     * stored signature and invalidates only if it differs. {@code partChecks}
     * counts runs.
     */
    private void runCheck(TileKey key) {
        long start = System.nanoTime();
        try {
            // The key is removed from checksQueued before the check runs, so a save arriving
            // during the check queues a fresh check.
            checksQueued.remove(key);
            chain.check(key);
            partChecks.increment();
        } catch (Throwable error) {
            if (error instanceof VirtualMachineError virtual) throw virtual;
            failures.increment();
            report("LOD part check failed for " + key, error);
        } finally {
            busyNanos.add(System.nanoTime() - start);
        }
    }

    /** Spacing between due-rebuild walks, measured on the builder's clock. */
    private static final long MAINTENANCE_NANOS = 50_000_000;
    /**
     * Used only on the render thread, from markVisible.
     */
    private long lastMaintenance = Long.MIN_VALUE;

    /**
     * Queues due rebuilds: recently visible residents as refinements, the
     * rest as background work. Throttled to one walk per
     * {@link #MAINTENANCE_NANOS}.
     */
    private void scheduleDueRebuilds(long frame) {
        long now = clock.getAsLong();
        // Long.MIN_VALUE means no walk has run yet, so the first call always walks.
        if (lastMaintenance != Long.MIN_VALUE && now - lastMaintenance < MAINTENANCE_NANOS) return;
        lastMaintenance = now;
        List<TileKey> due = chain.dueRebuilds(now);
        if (due.isEmpty()) return;
        int added = 0;
        // Due work is rediscovered on the next walk, so skipping costs only
        // latency. Undo the debounce stamp too: the skip was not a walk.
        if (!lockOnRenderThread()) {
            lastMaintenance = Long.MIN_VALUE;
            return;
        }
        try {
            reapDrained();
            // backgroundDue is rebuilt on every walk, so keys that are no longer due drop out.
            backgroundDue.clear();
            for (TileKey key : due) {
                Residency.Resident old = residency.get(key);
                if (queue.get(key) != null) continue;
                // Residents seen within cancelAfterFrames are rebuilt as queued refinements. The
                // rest wait for background workers, unless one is already rebuilding them.
                if (old != null && frame - old.lastVisibleFrame <= cancelAfterFrames) {
                    queue.enqueue(key, old.priority, frame, true);
                    refinements.increment();
                    added++;
                } else if (!backgroundRunningKeys.contains(key)) {
                    // Not recently visible: left to background workers.
                    backgroundDue.add(key);
                }
            }
            // Background-due keys count toward the wake-up too, since any idle worker may claim
            // them.
            if (!backgroundDue.isEmpty()) added += backgroundDue.size();
        } finally {
            signalWorkers(added);
            lock.unlock();
        }
    }

    private void fail(RequestQueue.Entry entry, String message, Throwable error) {
        // The entry is settled before a VirtualMachineError is rethrown, so it never stays marked
        // as running.
        finish(entry, Outcome.FAILED, null);
        failures.increment();
        if (error instanceof VirtualMachineError virtual) throw virtual;
        report(message, error);
    }

    private void finish(RequestQueue.Entry entry, Outcome outcome, TileMesh mesh) {
        lock.lock();
        try {
            // Any outcome frees this worker's slot, so one waiting worker is woken before the
            // entry is settled.
            workAvailable.signal();
            switch (outcome) {
                case READY -> {
                    queue.markReady(entry);
                    // readyBytes is raised here and lowered by drainReady. takeWork pauses all
                    // request work while it is at or above maxReadyBytes.
                    readyBytes.addAndGet(mesh.byteSize());
                    ready.add(new Ready(entry, mesh));
                    completed.increment();
                }
                case STALE -> {
                    staleDrops.increment();
                    // A stale entry that is still wanted goes back to the queue. It receives the
                    // new generation when it is claimed again.
                    if (!closed && wanted(entry)) {
                        queue.requeue(entry);
                        workAvailable.signal();
                    } else queue.remove(entry);
                }
                case CANCELLED -> {
                    cancelled.increment();
                    queue.remove(entry);
                }
                case UNAVAILABLE, FAILED -> {
                    if (outcome == Outcome.UNAVAILABLE) unavailableCount.increment();
                    // Failures are marked like unavailable keys, so neither is retried until
                    // retryUnavailableFrames pass or the key's generation changes.
                    unavailable.put(entry.key, new Unavailable(entry.generation, currentFrame));
                    queue.remove(entry);
                }
            }
        } finally {
            lock.unlock();
        }
    }

    private boolean wanted(RequestQueue.Entry entry) {
        long frame = currentFrame;
        // With cancelAfterFrames 30, an entry last requested at frame 100 is still wanted at frame
        // 130. At 131 it needs its resident tile to have been visible within 30 frames.
        if (frame - entry.lastRequestedFrame <= cancelAfterFrames) return true;
        Residency.Resident resident = residency.get(entry.key);
        return resident != null && frame - resident.lastVisibleFrame <= cancelAfterFrames;
    }

    private boolean recentlyUnavailable(TileKey key, long generation, long frame) {
        Unavailable mark = unavailable.get(key);
        if (mark == null) return false;
        // With 600 retry frames, a mark set at frame 200 blocks requests through frame 799. Frame
        // 800, or a new generation, clears it.
        if (mark.generation() == generation && frame - mark.frame() < retryUnavailableFrames) return true;
        // The two-argument remove deletes the mark only if it is unchanged. A newer mark written
        // meanwhile by a worker's finish stays.
        unavailable.remove(key, mark);
        return false;
    }

    /**
     * Takes {@link #lock} from the render thread. With nonBlockingRenderThread
     * a contended lock is skipped until {@link #MAX_LOCK_MISSES} misses in a
     * row, then waited for.
     */
    private boolean lockOnRenderThread() {
        if (lock.tryLock()) {
            renderLockMisses = 0;
            return true;
        }
        // The miss counter grows only in non-blocking mode. Attempts 1 to 7 in a row are skipped,
        // and the 8th contended attempt waits for the lock.
        if (nonBlockingRenderThread && ++renderLockMisses < MAX_LOCK_MISSES) {
            renderLockSkips.increment();
            return false;
        }
        long start = System.nanoTime();
        lock.lock();
        renderLockWaitNanos += System.nanoTime() - start;
        renderLockMisses = 0;
        return true;
    }

    /** The scheduler lock itself, for tests that must hold it open. */
    ReentrantLock schedulerLockForTests() {
        return lock;
    }

    /** Lock attempts skipped instead of waited for; see {@link #lockOnRenderThread()}. */
    private final LongAdder renderLockSkips = new LongAdder();

    /** Drains and returns nanoseconds the render thread spent waiting on the scheduler lock. */
    public long takeRenderLockWaitNanos() {
        long nanos = renderLockWaitNanos;
        renderLockWaitNanos = 0;
        return nanos;
    }

    private void reapDrained() {
        RequestQueue.Entry entry;
        while ((entry = drained.poll()) != null) queue.remove(entry);
    }

    private void signalWorkers(int added) {
        queueLength = queue.queuedCount();
        // One signal per added entry wakes only as many workers as there is new work. When the
        // batch is at least as large as the pool, every waiting worker is woken.
        if (added >= workers.size()) workAvailable.signalAll();
        else for (int i = 0; i < added; i++) workAvailable.signal();
    }

    private void advanceFrame(long frame) {
        // The frame only moves forward. An older frame number is ignored.
        if (frame > currentFrame) currentFrame = frame;
    }

    private void report(String message, Throwable error) {
        long observed = reportedFailures.incrementAndGet();
        // The first 19 failures are logged. The 20th carries a note, and after that only every
        // 1000th is logged; all are counted.
        if (observed < 20) errorSink.accept(message, error);
        else if (observed == 20 || observed % 1000 == 0) {
            errorSink.accept(message + " (failure " + observed
                    + "; further failures are counted and one in 1000 is logged)", error);
        }
    }

    private static boolean join(Thread thread, long millis) {
        try {
            thread.join(millis);
            return false;
        } catch (InterruptedException interrupted) {
            // Reported to close(), which restores the interrupt afterward.
            return true;
        }
    }

    private static TileMesh withGeneration(TileMesh mesh, long generation) {
        // The copy keeps every field of the mesh except its generation.
        return new TileMesh(mesh.key(), generation, mesh.originX(), mesh.originY(), mesh.originZ(),
                mesh.opaqueVertices(), mesh.opaqueIndices(), mesh.opaqueIndexCount(),
                mesh.waterVertices(), mesh.waterIndices(), mesh.waterIndexCount());
    }

    private static String format(Percentiles percentiles) {
        return String.format(Locale.ROOT, "%.2f/%.2f/%.2fms", percentiles.p50Millis(),
                percentiles.p95Millis(), percentiles.p99Millis());
    }

    public static final class Builder {
        private TileStore store;
        private final List<TileProducer> producers = new ArrayList<>();
        private TileCombiner combiner;
        private Supplier<? extends Function<ColumnTile, TileMesh>> mesherFactory;
        private int workers = LodWorld.defaultWorkerCount();
        private int cancelAfterFrames = 30;
        private int retryUnavailableFrames = 600;
        private int maxRefinementWorkers;
        private Duration quietBase = Duration.ofMillis(200);
        private Duration maxDelayBase = Duration.ofSeconds(2);
        private LongSupplier clock = System::nanoTime;
        /**
         * 64 << 20 bytes is 64 MiB.
         */
        private long maxReadyBytes = 64 << 20;
        private BiConsumer<String, Throwable> errorSink = (message, error) -> { };
        private String threadNamePrefix = "macos-voxel-lod-worker-";
        private WorkerPriority workerPriority = WorkerPriority.NONE;
        private boolean nonBlockingRenderThread;
        private Consumer<TileMesh> meshDiscarded = mesh -> { };

        private Builder() {
        }

        /** Releases a mesh's memory when produced output will never be uploaded. */
        public Builder meshDiscarded(Consumer<TileMesh> discarded) {
            this.meshDiscarded = Objects.requireNonNull(discarded);
            return this;
        }

        /** Try-lock policy for the render thread; see {@link #lockOnRenderThread()}. */
        public Builder nonBlockingRenderThread(boolean enabled) {
            this.nonBlockingRenderThread = enabled;
            return this;
        }

        public Builder store(TileStore store) {
            this.store = Objects.requireNonNull(store);
            return this;
        }

        public Builder producer(TileProducer producer) {
            this.producers.add(Objects.requireNonNull(producer));
            return this;
        }

        public Builder combiner(TileCombiner combiner) {
            this.combiner = combiner;
            return this;
        }

        /** Uses one mesher shared by every worker. */
        public Builder mesher(Function<ColumnTile, TileMesh> mesher) {
            Objects.requireNonNull(mesher);
            // Every worker calls this same instance, concurrently.
            this.mesherFactory = () -> mesher;
            return this;
        }

        public Builder mesherPerWorker(Supplier<? extends Function<ColumnTile, TileMesh>> mesherFactory) {
            this.mesherFactory = Objects.requireNonNull(mesherFactory);
            return this;
        }

        public Builder workers(int workers) {
            if (workers < 1) throw new IllegalArgumentException("Need at least one worker: " + workers);
            this.workers = workers;
            return this;
        }

        /** Frames without a request after which a queued request is cancelled, unless its tile was recently visible. */
        public Builder cancelAfterFrames(int frames) {
            if (frames < 0) throw new IllegalArgumentException("Negative frames: " + frames);
            this.cancelAfterFrames = frames;
            return this;
        }

        /** Frames before an unavailable or failed key may be requested again. */
        public Builder retryUnavailableFrames(int frames) {
            if (frames < 0) throw new IllegalArgumentException("Negative frames: " + frames);
            this.retryUnavailableFrames = frames;
            return this;
        }

        /** Base quiet and maximum delays handed to the production chain. */
        public Builder ancestorDelays(Duration quietBase, Duration maxDelayBase) {
            if (quietBase.isNegative() || maxDelayBase.isNegative()) {
                throw new IllegalArgumentException("Negative delay");
            }
            this.quietBase = quietBase;
            this.maxDelayBase = maxDelayBase;
            return this;
        }

        /** Maximum workers allowed on refinements while other requests are queued. */
        public Builder maxRefinementWorkers(int maxRefinementWorkers) {
            if (maxRefinementWorkers < 1) {
                throw new IllegalArgumentException("Need at least one refinement worker: " + maxRefinementWorkers);
            }
            this.maxRefinementWorkers = maxRefinementWorkers;
            return this;
        }

        /** Nanosecond clock for rebuild scheduling, shared with the production chain. */
        public Builder clock(LongSupplier clock) {
            this.clock = Objects.requireNonNull(clock);
            return this;
        }

        public Builder maxReadyBytes(long maxReadyBytes) {
            if (maxReadyBytes < 1) {
                throw new IllegalArgumentException("Ready budget must be positive: " + maxReadyBytes);
            }
            this.maxReadyBytes = maxReadyBytes;
            return this;
        }

        public Builder errorSink(BiConsumer<String, Throwable> errorSink) {
            this.errorSink = Objects.requireNonNull(errorSink);
            return this;
        }

        public Builder threadNamePrefix(String threadNamePrefix) {
            this.threadNamePrefix = Objects.requireNonNull(threadNamePrefix);
            return this;
        }

        public Builder workerPriority(WorkerPriority workerPriority) {
            this.workerPriority = Objects.requireNonNull(workerPriority);
            return this;
        }

        public LodWorld build() {
            // Building starts the worker threads, so every setting must be in place by now.
            return new LodWorld(this).start();
        }
    }
}
