package dev.quanovan.server;

import dev.quanovan.lod.TileKey;
import dev.quanovan.lod.store.TileStore;
import dev.quanovan.lod.stream.BackgroundProducer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Imports saved regions into the tile store in the background. The catalogue of tiles near the
 * players whose regions carry saved chunks ({@link RegionIndex}) is scanned from the region
 * directory, nearest first. Tiles whose parts are already stored are skipped, so an interrupted run
 * resumes where it stopped.
 */
final class ImportProducer implements BackgroundProducer {
    /** How often the catalogue is rescanned while work remains. */
    static final long RESCAN_NANOS = 30_000_000_000L;

    /**
     * Region file names are "r.<x>.<z>.mca" with signed integer coordinates. Each region covers 8
     * by 8 level-0 tiles.
     */
    private static final Pattern REGION = Pattern.compile("r\\.(-?\\d+)\\.(-?\\d+)\\.mca");

    private final SavedTiles saved;
    private final RegionIndex index;
    private final TileStore store;
    private final Path regionDirectory;
    private final Supplier<List<int[]>> playerChunks;
    private final int radiusChunks;

    private final Set<TileKey> done = ConcurrentHashMap.newKeySet();
    private final AtomicLong produced = new AtomicLong();
    private final AtomicLong skipped = new AtomicLong();

    /** The current catalogue and the cursor walking it, guarded by this monitor. */
    private List<TileKey> order = List.of();
    private int cursor;
    /**
     * Starts far in the past, so the first next() scans at once.
     */
    private long scannedNanos = Long.MIN_VALUE / 2;
    private volatile int total;
    /** The current catalogue's keys and how many of them are done (done also keeps keys from
     *  earlier catalogues), kept as keys are marked so finished() stays cheap; guarded by this. */
    private Set<TileKey> catalogue = Set.of();
    private volatile int doneInCatalogue;

    ImportProducer(SavedTiles saved, RegionIndex index, TileStore store, Path regionDirectory,
                   Supplier<List<int[]>> playerChunks, int radiusChunks) {
        this.saved = saved;
        this.index = index;
        this.store = store;
        this.regionDirectory = regionDirectory;
        this.playerChunks = playerChunks;
        this.radiusChunks = radiusChunks;
    }

    /** The next tile not yet built, nearest first; null when there is none right now. */
    @Override
    public TileKey next() {
        List<TileKey> snapshot;
        int from;
        synchronized (this) {
            long now = System.nanoTime();
            // The catalogue is rescanned every 30 s. Once the cursor has run off the end, it is
            // rescanned after only a sixth of that (5 s), so newly saved regions are picked up
            // sooner.
            if (now - scannedNanos >= RESCAN_NANOS
                    || (cursor >= order.size() && now - scannedNanos >= RESCAN_NANOS / 6)) {
                scannedNanos = now;
                order = scan();
                cursor = 0;
                total = order.size();
                catalogue = new HashSet<>(order);
                doneInCatalogue = (int) order.stream().filter(done::contains).count();
            }
            snapshot = order;
            from = cursor;
        }
        // The walk runs outside the monitor, so other callers are not blocked while the store is
        // read.
        for (int i = from; i < snapshot.size(); i++) {
            TileKey key = snapshot.get(i);
            synchronized (this) {
                // A rescan replaced the catalogue mid-walk, so this walk's position is
                // meaningless. The caller gets nothing now and asks again.
                if (order != snapshot) return null; // a rescan replaced the list under this take
                // The cursor moves before the store check, so concurrent callers never take the
                // same index.
                cursor = i + 1;
            }
            if (done.contains(key)) continue;
            // Only a tile with all 16 parts counts as already stored, or with 17 when exact
            // generation built it (its marker in the last slot). One with fewer parts is built again.
            if (store.readParts(key).map(parts -> parts.length >= 16).orElse(false)) {
                markDone(key);
                skipped.incrementAndGet();
                continue;
            }
            return key;
        }
        return null;
    }

    /** Builds the tile from the saved data; null when nothing could be built. */
    @Override
    public BackgroundProducer.Produced produce(TileKey key) {
        // Marked done before building, so next() never hands this key out again in this run, even
        // when the build yields null.
        markDone(key);
        SavedTiles.WithParts built = saved.build(key, 0L);
        if (built == null) return null;
        produced.incrementAndGet();
        return new BackgroundProducer.Produced(built.tile(), built.parts());
    }

    @Override
    public double progress() {
        int all = total;
        // NaN until a scan finds something. Capped at 1 because a rescan may change the catalogue
        // between the two reads.
        return all == 0 ? Double.NaN : Math.min(1d, doneInCatalogue / (double) all);
    }

    synchronized boolean finished() {
        // An empty catalogue never counts as finished.
        return total > 0 && doneInCatalogue >= total;
    }

    private synchronized void markDone(TileKey key) {
        if (done.add(key) && catalogue.contains(key)) doneInCatalogue++;
    }

    String statusLine() {
        return "import " + done.size() + "/" + total
                + " (built " + produced.get() + ", cached " + skipped.get() + ")";
    }

    /** The tiles within the radius of a player whose regions carry saved chunks
     * ({@link RegionIndex#anySaved}), nearest first by distance from the closest player. */
    private List<TileKey> scan() {
        List<int[]> players = playerChunks.get();
        if (players.isEmpty() || !Files.isDirectory(regionDirectory)) return List.of();
        List<long[]> found = new ArrayList<>(); // distance, x, z
        // Widened to long so a large radius cannot overflow when squared.
        long radiusSquared = (long) radiusChunks * radiusChunks;
        try (Stream<Path> files = Files.list(regionDirectory)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Matcher match = REGION.matcher(file.getFileName().toString());
                if (!match.matches()) continue;
                int regionX = Integer.parseInt(match.group(1));
                int regionZ = Integer.parseInt(match.group(2));
                for (int tz = 0; tz < 8; tz++) {
                    for (int tx = 0; tx < 8; tx++) {
                        TileKey key = new TileKey(0, regionX * 8 + tx, regionZ * 8 + tz);
                        long best = Long.MAX_VALUE;
                        for (int[] player : players) {
                            // A tile spans 4 chunks, so its centre is 4x + 2 in chunk units. For
                            // example, tile 3 covers chunks 12 to 15 and its centre is 14. The
                            // result is a squared chunk distance to the nearest player.
                            long dx = key.x() * 4L + 2 - player[0];
                            long dz = key.z() * 4L + 2 - player[1];
                            best = Math.min(best, dx * dx + dz * dz);
                        }
                        if (best <= radiusSquared && index.anySaved(key))
                            found.add(new long[]{best, key.x(), key.z()});
                    }
                }
            }
        } catch (IOException | RuntimeException failed) {
            // Also catches region numbers too large for an int, and failures raised while
            // iterating the listing.
            return List.of(); // an unreadable directory yields an empty catalogue
        }
        // List.sort is stable, so equally distant tiles keep their listing order.
        found.sort((a, b) -> Long.compare(a[0], b[0]));
        List<TileKey> keys = new ArrayList<>(found.size());
        for (long[] f : found) keys.add(new TileKey(0, (int) f[1], (int) f[2]));
        return keys;
    }
}
