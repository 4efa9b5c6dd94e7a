package dev.quanovan.lod.stream;

import dev.quanovan.lod.TileKey;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.function.ToDoubleFunction;

/**
 * The tiles whose meshes the caller holds, with the generation and priority they were uploaded at.
 * Changed on the render thread; {@link #get} and {@link #containsPacked} are safe from any thread,
 * since workers and the selection thread ask them.
 */
final class Residency {
    static final class Resident {
        final TileKey key;
        final long generation;
        final double priority;
        final long bytes;
        /** Last frame the tile was drawn (or uploaded); workers read it to decide whether it is still wanted. */
        volatile long lastVisibleFrame;

        private Resident(TileKey key, long bytes, long generation, double priority, long frame) {
            this.key = key;
            this.bytes = bytes;
            this.generation = generation;
            this.priority = priority;
            this.lastVisibleFrame = frame;
        }
    }

    /** The default eviction order: longest unseen first, and among equals the least wanted (highest priority). */
    private static final Comparator<Resident> UNSEEN_FIRST = Comparator
            .comparingLong((Resident resident) -> resident.lastVisibleFrame)
            .thenComparing(Comparator.comparingDouble((Resident resident) -> resident.priority).reversed());

    private final ConcurrentHashMap<Long, Resident> residents = new ConcurrentHashMap<>();
    private final AtomicLong bytes = new AtomicLong();

    boolean containsPacked(long packed) {
        return residents.containsKey(packed);
    }

    Resident get(TileKey key) {
        return residents.get(key.pack());
    }

    /** Stamps the frame on every resident among {@code keys} and returns those. */
    Iterable<Resident> markVisible(List<TileKey> keys, long frame) {
        List<Resident> found = new ArrayList<>();
        for (TileKey key : keys) {
            Resident resident = residents.get(key.pack());
            if (resident == null) continue;
            resident.lastVisibleFrame = frame;
            found.add(resident);
        }
        return found;
    }

    /** Records an upload, replacing the key's earlier mesh. */
    void put(TileKey key, long size, long generation, double priority, long frame) {
        Resident replaced = residents.put(key.pack(), new Resident(key, size, generation, priority, frame));
        bytes.addAndGet(size - (replaced == null ? 0 : replaced.bytes));
    }

    /** Drops residents, longest unseen first, until at most {@code maxBytes} remain. */
    int evict(long maxBytes, Consumer<TileKey> evicted) {
        if (bytes.get() <= maxBytes) return 0;
        List<Resident> order = new ArrayList<>(residents.values());
        order.sort(UNSEEN_FIRST);
        return evict(order, maxBytes, evicted);
    }

    /** Drops residents, lowest {@code keep} first, until at most {@code maxBytes} remain. */
    int evict(long maxBytes, ToDoubleFunction<TileKey> keep, Consumer<TileKey> evicted) {
        if (bytes.get() <= maxBytes) return 0;
        List<Resident> order = new ArrayList<>(residents.values());
        // Each key is ranked once, not once per comparison.
        java.util.Map<Resident, Double> rank = new java.util.IdentityHashMap<>(order.size());
        for (Resident resident : order) rank.put(resident, keep.applyAsDouble(resident.key));
        order.sort(Comparator.comparingDouble(rank::get));
        return evict(order, maxBytes, evicted);
    }

    private int evict(List<Resident> order, long maxBytes, Consumer<TileKey> evicted) {
        int dropped = 0;
        for (Resident resident : order) {
            if (bytes.get() <= maxBytes) break;
            if (!residents.remove(resident.key.pack(), resident)) continue;
            bytes.addAndGet(-resident.bytes);
            dropped++;
            evicted.accept(resident.key);
        }
        return dropped;
    }

    long bytes() {
        return bytes.get();
    }

    int count() {
        return residents.size();
    }
}
