package dev.quanovan.lod.stream;

import dev.quanovan.lod.TileKey;

import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.TreeSet;
import java.util.function.Predicate;

/**
 * The scheduler's requests, one entry per key, from queued through running to ready. Queued
 * entries are taken by urgency, then lowest priority, then age. Guarded by the scheduler lock.
 */
final class RequestQueue {
    /** Why a key is wanted; earlier constants are taken first. */
    enum Urgency {
        /** Nothing resident covers the place. */
        COVER,
        /** Refines a visible covered place. */
        VISIBLE,
        /** Refines a place out of view. */
        HIDDEN
    }

    private enum State {
        QUEUED,
        RUNNING,
        READY,
        REMOVED
    }

    static final class Entry {
        final TileKey key;
        Urgency urgency;
        double priority;
        long lastRequestedFrame;
        /** The generation the entry is produced for, stamped when a worker claims it. */
        long generation;
        /** A refinement: rebuilt from its children rather than read back. */
        boolean deep;
        private State state = State.QUEUED;
        private final long order;

        private Entry(TileKey key, Urgency urgency, double priority, long frame, boolean deep, long order) {
            this.key = key;
            this.urgency = urgency;
            this.priority = priority;
            this.lastRequestedFrame = frame;
            this.deep = deep;
            this.order = order;
        }
    }

    private static final Comparator<Entry> ORDER = Comparator.<Entry, Urgency>comparing(entry -> entry.urgency)
            .thenComparingDouble(entry -> entry.priority)
            .thenComparingLong(entry -> entry.order);

    private final HashMap<TileKey, Entry> entries = new HashMap<>();
    private final TreeSet<Entry> queued = new TreeSet<>(ORDER);
    /** Queued entries, least recently requested first: where cancellation looks. */
    private final LinkedHashSet<Entry> recency = new LinkedHashSet<>();
    private long nextOrder;
    private int running;
    private int ready;
    private int queuedRefinements;
    private int runningRefinements;

    /**
     * Priorities this near count as equal, so a request that moved a little keeps its place: within
     * a thousandth, and never more than one apart.
     */
    static boolean close(double a, double b) {
        return Math.abs(a - b) <= Math.min(1.0, 1e-3 * Math.max(Math.abs(a), Math.abs(b)));
    }

    Entry get(TileKey key) {
        return entries.get(key);
    }

    void enqueue(TileKey key, Urgency urgency, double priority, long frame, boolean deep) {
        Entry entry = new Entry(key, urgency, priority, frame, deep, nextOrder++);
        Entry replaced = entries.put(key, entry);
        if (replaced != null) drop(replaced);
        addQueued(entry);
    }

    /** A refinement of a recently visible resident: queued as visible work. */
    void enqueue(TileKey key, double priority, long frame, boolean deep) {
        enqueue(key, Urgency.VISIBLE, priority, frame, deep);
    }

    /** The entry was requested again: it moves to the back of the cancellation scan. */
    void promote(Entry entry) {
        if (entry.state == State.QUEUED && recency.remove(entry)) recency.add(entry);
    }

    void reprioritize(Entry entry, Urgency urgency, double priority) {
        if (entry.state != State.QUEUED) {
            entry.urgency = urgency;
            entry.priority = priority;
            return;
        }
        // Changed only while out of the sorted set, whose order depends on these fields.
        queued.remove(entry);
        entry.urgency = urgency;
        entry.priority = priority;
        queued.add(entry);
    }

    /**
     * Looks at up to {@code maxScan} queued entries, least recently requested first, and removes
     * those no longer wanted; the wanted ones go to the back. Returns how many were removed.
     */
    int cancelSome(Predicate<Entry> wanted, int maxScan) {
        int scan = Math.min(maxScan, recency.size());
        int cancelled = 0;
        for (int i = 0; i < scan; i++) {
            Entry entry = recency.removeFirst();
            if (wanted.test(entry)) {
                recency.addLast(entry);
            } else {
                remove(entry);
                cancelled++;
            }
        }
        return cancelled;
    }

    int queuedCount() {
        return queued.size();
    }

    int runningCount() {
        return running;
    }

    int readyCount() {
        return ready;
    }

    /** True when every queued entry (if any) is a refinement. */
    boolean onlyRefinementsQueued() {
        return queuedRefinements == queued.size();
    }

    /** The set is ordered urgency first, so a queued cover, if any, comes first. */
    boolean coverQueued() {
        return !queued.isEmpty() && queued.first().urgency == Urgency.COVER;
    }

    /**
     * Claims the first queued entry, passing over refinements while {@code maxRefinementsRunning}
     * of them run; null when nothing can be claimed.
     */
    Entry pollNext(int maxRefinementsRunning) {
        boolean refinementsAllowed = runningRefinements < maxRefinementsRunning;
        if (!refinementsAllowed && onlyRefinementsQueued()) return null;
        for (Entry entry : queued) {
            if (entry.deep && !refinementsAllowed) continue;
            removeQueued(entry);
            entry.state = State.RUNNING;
            running++;
            if (entry.deep) runningRefinements++;
            return entry;
        }
        return null;
    }

    /** A claimed entry has its mesh waiting for the render thread. */
    void markReady(Entry entry) {
        if (entry.state != State.RUNNING) return;
        leaveRunning(entry);
        entry.state = State.READY;
        ready++;
    }

    /** A claimed entry goes back to the queue, in its old place. */
    void requeue(Entry entry) {
        if (entry.state != State.RUNNING) return;
        leaveRunning(entry);
        addQueued(entry);
    }

    /** Forgets an entry in whatever state it is; a newer entry of the same key stays. */
    void remove(Entry entry) {
        entries.remove(entry.key, entry);
        drop(entry);
    }

    private void drop(Entry entry) {
        switch (entry.state) {
            case QUEUED -> removeQueued(entry);
            case RUNNING -> leaveRunning(entry);
            case READY -> ready--;
            case REMOVED -> { }
        }
        entry.state = State.REMOVED;
    }

    private void addQueued(Entry entry) {
        entry.state = State.QUEUED;
        queued.add(entry);
        recency.add(entry);
        if (entry.deep) queuedRefinements++;
    }

    private void removeQueued(Entry entry) {
        queued.remove(entry);
        recency.remove(entry);
        if (entry.deep) queuedRefinements--;
    }

    private void leaveRunning(Entry entry) {
        running--;
        if (entry.deep) runningRefinements--;
    }
}
