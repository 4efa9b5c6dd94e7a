package dev.quanovan.server;

import dev.quanovan.lod.ColumnTile;
import dev.quanovan.lod.TileKey;
import dev.quanovan.lod.source.GeneratedChunks;
import dev.quanovan.lod.store.TileStore;
import dev.quanovan.lod.stream.BackgroundProducer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;

/**
 * Generates exact columns for the terrain around the players.
 *
 * <p>The wanted set is the generation radius around the players, tile by tile, scanned at most
 * every twenty seconds. Each scan starts over from the nearest tiles; tiles already built are
 * recognised by their marker and skipped.
 */
final class GenerationProducer implements BackgroundProducer {
    static final long RESCAN_NANOS = 20_000_000_000L;

    /** Marks a tile's parts as built by exact generation. */
    static final long MARKER = 7887618732835930113L;
    /**
     * Parts arrays hold 17 slots: slots 0 to 15 carry saved parts and slot 16 holds the marker.
     */
    static final int MARKER_SLOT = 16;

    private final GeneratedChunks generated;
    private final SavedTiles saved;
    private final TileStore store;
    private final Supplier<List<int[]>> playerChunks;
    private final int radiusChunks;
    private final Set<TileKey> done = ConcurrentHashMap.newKeySet();
    private final AtomicLong produced = new AtomicLong();
    private final AtomicLong skipped = new AtomicLong();
    private final AtomicLong nanos = new AtomicLong();
    private List<TileKey> order = List.of();
    private int cursor;
    /**
     * Half of Long.MIN_VALUE makes the first call rescan without the subtraction wrapping, which
     * the full minimum would do for a non-negative now.
     */
    private long scannedNanos = Long.MIN_VALUE / 2;
    private volatile int total;

    GenerationProducer(GeneratedChunks generated, SavedTiles saved, TileStore store,
                       Supplier<List<int[]>> playerChunks, int radiusChunks) {
        this.generated = generated;
        this.saved = saved;
        this.store = store;
        this.playerChunks = playerChunks;
        this.radiusChunks = radiusChunks;
    }

    @Override
    public TileKey next() {
        List<TileKey> current;
        int i;
        // Only the list and cursor are read under the lock; store reads happen outside it.
        synchronized (this) {
            long now = System.nanoTime();
            if (now - scannedNanos >= RESCAN_NANOS) {
                scannedNanos = now;
                order = scan();
                cursor = 0;
                total = order.size();
            }
            current = order;
            i = cursor;
        }
        for (; i < current.size(); i++) {
            TileKey key = current.get(i);
            // A rescan may have replaced the list meanwhile; stop rather than move the new scan's
            // cursor with a stale index.
            synchronized (this) {
                if (order != current) {
                    return null;
                }
                // The cursor moves past the key before it is checked, so this scan never hands the
                // same key out twice.
                cursor = i + 1;
            }
            if (done.contains(key)) {
                continue;
            }
            // Tiles whose stored parts carry the marker were already generated; they are
            // remembered in done and skipped.
            boolean built = store.readParts(key)
                    .map(parts -> parts.length > MARKER_SLOT && parts[MARKER_SLOT] == MARKER)
                    .orElse(false);
            if (built) {
                done.add(key);
                skipped.incrementAndGet();
                continue;
            }
            return key;
        }
        // An empty scan, e.g. with no players, also parks here until the rescan 20 seconds later.
        return null; // the whole list is settled: park until the next rescan is due
    }

    @Override
    public Produced produce(TileKey key) {
        // Marked done before generating, so next() skips it and plans() stops counting a finest
        // tile even if generate throws.
        done.add(key);
        long start = System.nanoTime();
        ColumnTile tile = generated.generate(key, 0L);
        long[] parts = new long[MARKER_SLOT + 1];
        // Saved chunks, where there are any, are laid over the generated terrain.
        SavedTiles.WithParts over = saved == null ? null : saved.buildOver(key, 0L, tile);
        if (over != null) {
            tile = over.tile();
            // Only the first 16 slots are copied; slot 16 is always overwritten with the marker
            // below.
            System.arraycopy(over.parts(), 0, parts, 0, MARKER_SLOT);
        }
        parts[MARKER_SLOT] = MARKER;
        produced.incrementAndGet();
        nanos.addAndGet(System.nanoTime() - start);
        return new Produced(tile, parts);
    }

    /**
     * Does the wanted set contain {@code key}, and would generation still build it? Coarser tiles
     * within the radius always count; a finest-level tile counts until it is done.
     */
    boolean plans(TileKey key) {
        // A level-0 tile spans 4 chunks per side, a level-2 tile 16.
        int chunks = 4 << key.level();
        for (int[] player : playerChunks.get()) {
            // Distance to the tile's span, not its centre.
            long dx = Math.max(0L, Math.max((long) key.x() * chunks - player[0],
                    player[0] - ((long) key.x() * chunks + chunks)));
            long dz = Math.max(0L, Math.max((long) key.z() * chunks - player[1],
                    player[1] - ((long) key.z() * chunks + chunks)));
            // Compared squared: a radius of 32 chunks allows dx*dx + dz*dz up to 1024.
            if (dx * dx + dz * dz <= (long) radiusChunks * radiusChunks) {
                // Coarser tiles in range always stay planned; finest tiles only until done.
                return key.level() > 0 || !done.contains(key);
            }
        }
        return false;
    }

    @Override
    public double progress() {
        int all = total;
        // Capped at 1 because done keeps keys from earlier scans and can outgrow the current
        // total.
        return all == 0 ? Double.NaN : Math.min(1, done.size() / (double) all);
    }

    String statusLine() {
        long count = produced.get();
        return String.format(Locale.ROOT, "generation %d/%d (made %d, %.0f ms each, cached %d)",
                done.size(), total, count, count == 0 ? 0 : nanos.get() / 1e6 / count,
                skipped.get());
    }

    private List<TileKey> scan() {
        List<int[]> players = playerChunks.get();
        if (players.isEmpty()) {
            return List.of();
        }
        // Radius in tiles, rounded up: a radius of 10 chunks gives 3 tiles.
        int tiles = (radiusChunks + 3) / 4;
        // Nearest player wins, so tiles shared by several players appear once, at their smallest distance.
        Map<TileKey, Long> best = new HashMap<>();
        for (int[] player : players) {
            // floorDiv maps chunk -1 to tile -1, where plain division would give 0.
            int centreX = Math.floorDiv(player[0], 4);
            int centreZ = Math.floorDiv(player[1], 4);
            for (int dz = -tiles; dz <= tiles; dz++) {
                for (int dx = -tiles; dx <= tiles; dx++) {
                    long distance = (long) dx * dx + (long) dz * dz;
                    // Keeps a disc of tiles around each player, not the full square.
                    if (distance <= (long) tiles * tiles) {
                        best.merge(new TileKey(0, centreX + dx, centreZ + dz), distance, Math::min);
                    }
                }
            }
        }
        List<Map.Entry<TileKey, Long>> entries = new ArrayList<>(best.entrySet());
        // Ascending distance, so the nearest tiles are generated first.
        entries.sort(Map.Entry.comparingByValue());
        List<TileKey> keys = new ArrayList<>(entries.size());
        for (Map.Entry<TileKey, Long> entry : entries) {
            keys.add(entry.getKey());
        }
        return keys;
    }
}
