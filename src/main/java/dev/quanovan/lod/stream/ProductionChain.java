package dev.quanovan.lod.stream;

import dev.quanovan.lod.ColumnTile;
import dev.quanovan.lod.TileKey;
import dev.quanovan.lod.store.StoredTile;
import dev.quanovan.lod.store.TileStore;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.LongAdder;
import java.util.function.BiConsumer;
import java.util.function.LongSupplier;

/**
 * Where tiles come from: the store, then each producer in order, then the combiner from the four
 * children. Everything made is written back to the store.
 *
 * <p>A changed tile is invalidated: it gets a new generation and is made again on its next
 * request, and every ancestor becomes outdated. Outdated ancestors are still served as stored
 * (marked stale in the store, so the mark survives a restart) until they are rebuilt from their
 * children, once changes under them have been quiet for a while or waited too long; coarser levels
 * wait longer, since more changes gather under them. Safe from any thread.
 */
final class ProductionChain {
    /** What registering a tile's part signatures found. */
    enum Registration {
        /** The same parts as last registered. */
        UNCHANGED,
        /** First seen this session: a worker must compare them with the stored tile's. */
        NEEDS_CHECK,
        /** Different from the last registered: the tile was invalidated. */
        INVALIDATED
    }

    /** First and latest change under an outdated tile, on the chain's clock. */
    private record Outdated(long first, long last) {}

    private static final int LEVELS = TileKey.MAX_LEVEL + 1;
    private static final ThreadMXBean THREADS = ManagementFactory.getThreadMXBean();

    final LongAdder cacheHits = new LongAdder();
    final LongAdder cacheMisses = new LongAdder();
    final LongAdder produced = new LongAdder();
    final LongAdder combined = new LongAdder();
    final LongAdder invalidations = new LongAdder();
    final LongAdder storedPartsDiffered = new LongAdder();
    final LongAdder unchangedParts = new LongAdder();
    final LongAdder checkedAbsent = new LongAdder();
    /**
     * Tiles combined while a child was missing. They are stored as they are: what arrives under
     * them later outdates them like any change.
     */
    final LongAdder provisional = new LongAdder();
    /** Outdated tiles rebuilt. */
    final LongAdder finalized = new LongAdder();
    final LatencyRecorder produceTimes = new LatencyRecorder(4096);
    final LatencyRecorder combineTimes = new LatencyRecorder(1024);
    final LongAdder[] hitsByLevel = adders();
    final LongAdder[] producedByLevel = adders();
    final LongAdder[] produceNanosByLevel = adders();
    final LongAdder[] produceCpuNanosByLevel = adders();
    final LongAdder[] combinedByLevel = adders();

    private final TileStore store;
    private final List<TileProducer> producers;
    private final TileCombiner combiner;
    private final Generations generations;
    private final LongSupplier clock;
    private final long quietBaseNanos;
    private final long maxDelayBaseNanos;
    private final BiConsumer<String, Throwable> err;
    /** Keys invalidated themselves: their stored tile is made again, not read back. */
    private final Set<TileKey> dirty = ConcurrentHashMap.newKeySet();
    private final ConcurrentHashMap<TileKey, Outdated> outdated = new ConcurrentHashMap<>();
    /** The part signatures last registered for each key. */
    private final ConcurrentHashMap<TileKey, long[]> registered = new ConcurrentHashMap<>();
    private final Set<TileKey> partsInvalidated = ConcurrentHashMap.newKeySet();
    /** Outdated children rebuilt on the way to their parent, for the scheduler to renew. */
    private final ConcurrentLinkedQueue<TileKey> finalizedChildren = new ConcurrentLinkedQueue<>();

    ProductionChain(TileStore store, List<TileProducer> producers, TileCombiner combiner, Generations generations,
            LongSupplier clock, long quietBaseNanos, long maxDelayBaseNanos, BiConsumer<String, Throwable> err) {
        this.store = store;
        this.producers = List.copyOf(producers);
        this.combiner = combiner;
        this.generations = generations;
        this.clock = clock;
        this.quietBaseNanos = quietBaseNanos;
        this.maxDelayBaseNanos = maxDelayBaseNanos;
        this.err = err;
    }

    private static LongAdder[] adders() {
        LongAdder[] adders = new LongAdder[LEVELS];
        for (int i = 0; i < LEVELS; i++) adders[i] = new LongAdder();
        return adders;
    }

    /** The tile for a request: stored, produced, or combined from its children; null when none can be had. */
    ColumnTile obtain(TileKey key, long generation) {
        Optional<StoredTile> stored = store.read(key);
        if (servable(key, stored)) return hit(key, stored.get(), generation);
        cacheMisses.increment();
        ColumnTile tile = produce(key, generation);
        if (tile == null && combiner != null && key.level() > 0) tile = combine(key, generation, false);
        // A stale tile is better than none while nothing can make the key.
        return tile != null || stored.isEmpty() ? tile : stored.get().tile().withGeneration(generation);
    }

    /**
     * Builds an outdated tile again from its children, rebuilding outdated children first; level 0,
     * or a world without a combiner, goes to the producers.
     */
    ColumnTile rebuild(TileKey key, long generation) {
        // Cleared first, so a change during the rebuild outdates the key again.
        outdated.remove(key);
        ColumnTile tile = combiner != null && key.level() > 0 ? combine(key, generation, true) : null;
        if (tile == null) tile = produce(key, generation);
        if (tile != null) finalized.increment();
        return tile;
    }

    /** A stored tile is served unless it is stale because its own key was invalidated. */
    private boolean servable(TileKey key, Optional<StoredTile> stored) {
        if (stored.isEmpty()) return false;
        if (!stored.get().stale()) return true;
        if (dirty.contains(key)) return false;
        // Outdated now, or in an earlier session that closed before its rebuild: served, and
        // rebuilt in a while.
        outdated.putIfAbsent(key, new Outdated(clock.getAsLong(), clock.getAsLong()));
        return true;
    }

    private ColumnTile hit(TileKey key, StoredTile stored, long generation) {
        cacheHits.increment();
        hitsByLevel[key.level()].increment();
        return stored.tile().withGeneration(generation);
    }

    /** The first producer's tile, written to the store with the parts registered before it was made. */
    private ColumnTile produce(TileKey key, long generation) {
        long[] parts = registered.getOrDefault(key, StoredTile.NO_PARTS);
        long start = System.nanoTime();
        long cpuStart = cpuNanos();
        try {
            for (TileProducer producer : producers) {
                ColumnTile tile = producer.produce(key, generation);
                if (tile == null) continue;
                produced.increment();
                producedByLevel[key.level()].increment();
                produceTimes.record(System.nanoTime() - start);
                settle(key, generation, tile, false, parts);
                return tile;
            }
            return null;
        } finally {
            produceNanosByLevel[key.level()].add(System.nanoTime() - start);
            long cpu = cpuNanos();
            if (cpu >= 0 && cpuStart >= 0) produceCpuNanosByLevel[key.level()].add(cpu - cpuStart);
        }
    }

    /**
     * Combines the four children. In a deep build outdated children are rebuilt first; otherwise
     * each child is read or produced, but never combined in turn, so a missing subtree costs four
     * look-ups and not a descent to level 0. With a child missing the tile is provisional.
     */
    private ColumnTile combine(TileKey key, long generation, boolean deep) {
        ColumnTile[] children = new ColumnTile[4];
        boolean missing = false;
        boolean any = false;
        for (int quadrant = 0; quadrant < 4; quadrant++) {
            TileKey child = key.child(quadrant);
            long childGeneration = generations.current(child);
            ColumnTile tile = null;
            try {
                if (deep && outdated.containsKey(child)) {
                    tile = rebuild(child, childGeneration);
                    if (tile != null) finalizedChildren.add(child);
                }
                if (tile == null) {
                    Optional<StoredTile> stored = store.read(child);
                    if (servable(child, stored)) {
                        tile = hit(child, stored.get(), childGeneration);
                    } else {
                        tile = produce(child, childGeneration);
                        if (tile == null && stored.isPresent()) tile = stored.get().tile();
                    }
                }
            } catch (RuntimeException error) {
                err.accept("LOD tile " + child + " failed", error);
            }
            children[quadrant] = tile;
            missing |= tile == null;
            any |= tile != null;
        }
        if (!any) return null;
        long start = System.nanoTime();
        ColumnTile tile = combiner.combine(key, children, generation);
        combineTimes.record(System.nanoTime() - start);
        if (tile == null) return null;
        combined.increment();
        combinedByLevel[key.level()].increment();
        if (missing) provisional.increment();
        settle(key, generation, tile, false, StoredTile.NO_PARTS);
        return tile;
    }

    /**
     * Writes a made tile, unless the key moved to a newer generation meanwhile: then the tile is
     * already outdated and the key stays to be made again.
     */
    private void settle(TileKey key, long generation, ColumnTile tile, boolean stale, long[] parts) {
        if (generations.current(key) != generation) return;
        dirty.remove(key);
        store.awaitWriteCapacity();
        store.write(tile, stale, parts);
        // An invalidation that raced the write above renews the key after it; this puts its marks
        // back in case the write landed after them.
        if (generations.current(key) != generation) {
            dirty.add(key);
            store.markStale(key);
        } else if (outdated.containsKey(key)) {
            // Outdated again while it was rebuilt: the mark must outlive a restart as well.
            store.markStale(key);
        }
    }

    /** A tile made outside the chain (a background producer): stored, shown anew, and its ancestors outdated. */
    void supply(ColumnTile tile, long[] parts) {
        TileKey key = tile.key();
        long generation = renew(key);
        settle(key, generation, tile, false, parts);
        outdateAncestors(key);
    }

    /** The key's tile changed: it is made again when next wanted, and its ancestors are outdated. */
    void invalidate(TileKey key) {
        invalidations.increment();
        generations.bump(key);
        dirty.add(key);
        store.markStale(key);
        outdateAncestors(key);
    }

    private void outdateAncestors(TileKey key) {
        long now = clock.getAsLong();
        for (TileKey up = key.parent(); up != null; up = up.parent()) {
            boolean[] first = new boolean[1];
            // The first change is kept, so the longest delay counts from it.
            outdated.compute(up, (k, since) -> {
                first[0] = since == null;
                return new Outdated(since == null ? now : since.first(), now);
            });
            if (first[0]) store.markStale(up);
        }
    }

    boolean isOutdated(TileKey key) {
        return outdated.containsKey(key);
    }

    /**
     * Records the part signatures a save site reports for a key. Different from the last ones, the
     * key is invalidated at once; first seen, a worker {@link #check}s them against the store.
     */
    Registration registerParts(TileKey key, long[] parts) {
        long[] copy = parts.clone();
        long[] previous = registered.put(key, copy);
        if (previous == null) return Registration.NEEDS_CHECK;
        if (Arrays.equals(previous, copy)) {
            unchangedParts.increment();
            return Registration.UNCHANGED;
        }
        partsInvalidated.add(key);
        invalidate(key);
        return Registration.INVALIDATED;
    }

    /** Compares the registered parts with the stored tile's; a missing or different tile is invalidated. */
    void check(TileKey key) {
        long[] parts = registered.get(key);
        if (parts == null) return;
        Optional<long[]> stored = store.readParts(key);
        if (stored.isEmpty()) {
            checkedAbsent.increment();
        } else if (samePrefix(stored.get(), parts)) {
            unchangedParts.increment();
            return;
        } else {
            storedPartsDiffered.increment();
        }
        partsInvalidated.add(key);
        invalidate(key);
    }

    /** Slots past the registered ones (a producer's marker) are not part of the signature. */
    private static boolean samePrefix(long[] stored, long[] parts) {
        return stored.length >= parts.length && Arrays.equals(stored, 0, parts.length, parts, 0, parts.length);
    }

    /** Moves the key to a new generation, so what is shown of it is made again. */
    long renew(TileKey key) {
        return generations.bump(key);
    }

    List<TileKey> drainFinalizedChildren() {
        List<TileKey> keys = new ArrayList<>();
        TileKey key;
        while ((key = finalizedChildren.poll()) != null) keys.add(key);
        return keys;
    }

    /** Outdated keys whose changes have been quiet long enough, or which waited the longest allowed. */
    List<TileKey> dueRebuilds(long now) {
        List<TileKey> due = new ArrayList<>();
        outdated.forEach((key, since) -> {
            int scale = Math.max(1, key.level());
            if (now - since.last() >= quietBaseNanos * scale || now - since.first() >= maxDelayBaseNanos * scale) {
                due.add(key);
            }
        });
        return due;
    }

    int outdatedCount() {
        return outdated.size();
    }

    int outdatedAtOrAbove(int level) {
        int count = 0;
        for (TileKey key : outdated.keySet()) {
            if (key.level() >= level) count++;
        }
        return count;
    }

    int partsInvalidatedKeys() {
        return partsInvalidated.size();
    }

    private static long cpuNanos() {
        return THREADS.isCurrentThreadCpuTimeSupported() ? THREADS.getCurrentThreadCpuTime() : -1;
    }
}
