/*
 * Runs LodWorld end to end: requests go to a tile producer, coarser tiles are combined from their
 * stored children, worker meshers turn tiles into meshes, and the tests collect the results by
 * polling drainReady as a render loop would. The tests cover generation counts after invalidate,
 * ranked eviction, background production held back by holdBackground, and a producer that throws.
 * Each test builds its own MemoryTileStore and closes its world at the end through
 * try-with-resources.
 */
package dev.quanovan.lod.stream;

import dev.quanovan.lod.SyntheticTiles;
import dev.quanovan.lod.TileDownsampler;
import dev.quanovan.lod.TileKey;
import dev.quanovan.lod.TileMesh;
import dev.quanovan.lod.TileMesher;
import dev.quanovan.lod.store.MemoryTileStore;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.jupiter.api.Assertions.*;

class LodWorldTest {
    /** A source of level-0 terrain only, so coarser tiles must be combined. */
    private static final TileProducer LEVEL_ZERO = (key, generation) ->
            key.level() == 0 ? SyntheticTiles.tile(key, generation) : null;

    /**
     * Shared setup with two workers. Each call of the mesher supplier makes a new TileMesher.
     * Tests that need a counting or failing producer build their own world instead.
     */
    private static LodWorld.Builder world(MemoryTileStore store) {
        return LodWorld.builder().store(store).producer(LEVEL_ZERO).combiner(TileDownsampler::downsample)
                .mesherPerWorker(() -> new TileMesher()::mesh).workers(2);
    }

    /** Drains meshes as the render loop does until {@code count} arrived. */
    private static List<TileMesh> drain(LodWorld world, int count) throws InterruptedException {
        List<TileMesh> meshes = new ArrayList<>();
        // Ten seconds in nanoseconds. When it passes, the assertion fails and reports how many
        // meshes arrived.
        long deadline = System.nanoTime() + 10_000_000_000L;
        while (meshes.size() < count) {
            assertTrue(System.nanoTime() < deadline, "only " + meshes.size() + " of " + count + " meshes");
            // Each pass hands every mesh drainReady gives to meshes::add. The 2 ms sleep keeps the
            // loop from spinning while workers run.
            world.drainReady(Long.MAX_VALUE, Long.MAX_VALUE, meshes::add);
            Thread.sleep(2);
        }
        return meshes;
    }

    /**
     * The same ten-second deadline and 2 ms poll as drain, for conditions that are not mesh
     * counts, such as the background counter.
     */
    private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        long deadline = System.nanoTime() + 10_000_000_000L;
        while (!done.getAsBoolean()) {
            assertTrue(System.nanoTime() < deadline, "timed out");
            Thread.sleep(2);
        }
    }

    @Test
    void requestedTilesArriveMeshedAndTheParentIsCombinedFromItsChildren() throws InterruptedException {
        MemoryTileStore store = new MemoryTileStore(64);
        // fine is a level-0 tile and coarse is the level-1 tile at the same origin, so fine is one
        // of the children the combiner needs.
        TileKey fine = new TileKey(0, 0, 0), coarse = new TileKey(1, 0, 0);
        try (LodWorld world = world(store).build()) {
            // LEVEL_ZERO cannot make coarse, so all four of its level-0 children have to be
            // produced and stored before the combiner can build it.
            assertTrue(world.request(List.of(new LodWorld.Request(fine, 1), new LodWorld.Request(coarse, 2)), 1));
            List<TileMesh> meshes = drain(world, 2);
            // Workers finish in any order, so the two keys are compared as sets, not by position.
            assertEquals(java.util.Set.of(fine, coarse), java.util.Set.of(meshes.get(0).key(), meshes.get(1).key()));
            assertTrue(meshes.get(0).opaqueIndexCount() > 0 && meshes.get(1).opaqueIndexCount() > 0);
            assertTrue(world.isResident(fine) && world.isResident(coarse));
            LodWorld.Stats stats = world.stats();
            // Only coarse is combined, and only the two requested keys are uploaded as meshes,
            // although four children were produced.
            assertEquals(1, stats.combined());
            assertEquals(2, stats.uploaded());
            for (int quadrant = 0; quadrant < 4; quadrant++) {
                // All four children reach the store, even the three that were never requested as
                // meshes.
                assertTrue(store.read(coarse.child(quadrant)).isPresent(), "child " + quadrant + " stored");
            }
            // The trailing space keeps a value such as uploaded=20 from matching.
            assertTrue(world.statsLine().contains("uploaded=2 "), world.statsLine());
            assertTrue(world.statsLine().contains("combined=1 "), world.statsLine());
            // Asked again while resident at its generation, nothing is queued.
            world.request(List.of(new LodWorld.Request(fine, 1)), 2);
            assertEquals(0, world.stats().queued());
        }
    }

    @Test
    void invalidatedTilesAreMadeAgainAndEvictionKeepsTheMostWanted() throws InterruptedException {
        MemoryTileStore store = new MemoryTileStore(64);
        // Counts producer calls, which shows whether a tile was made again or read from the store.
        AtomicInteger made = new AtomicInteger();
        try (LodWorld world = LodWorld.builder().store(store)
                .producer((key, generation) -> {
                    made.incrementAndGet();
                    return SyntheticTiles.tile(key, generation);
                })
                .mesherPerWorker(() -> new TileMesher()::mesh).workers(2).build()) {
            List<LodWorld.Request> requests = new ArrayList<>();
            // Six level-0 tiles along x. The request value of each is its x.
            for (int x = 0; x < 6; x++) requests.add(new LodWorld.Request(new TileKey(0, x, 0), x));
            world.request(requests, 1);
            drain(world, 6);
            // One producer call per tile. Nothing above level 0 was asked for, so nothing is
            // combined.
            assertEquals(6, made.get());

            TileKey changed = new TileKey(0, 2, 0);
            world.invalidate(changed);
            // The generation of the key goes from 0 to 1 on invalidate.
            assertEquals(1, world.generation(changed));
            // Its ancestors wait for a rebuild from their children.
            assertTrue(world.isOutdated(changed.parent()));
            // The stored copy stays, but it is marked stale rather than served as current.
            assertTrue(store.read(changed).orElseThrow().stale());
            // Marking the key visible queues it again at its new generation.
            world.markVisible(List.of(changed), 2);
            TileMesh again = drain(world, 1).get(0);
            assertEquals(changed, again.key());
            assertEquals(1, again.generation());
            // Made by the producer again, not read back from the store.
            assertEquals(7, made.get());
            assertFalse(store.read(changed).orElseThrow().stale());

            // Half of what is resident, so about half of the six tiles have to go.
            long limit = world.residentBytes() / 2;
            List<TileKey> evicted = new ArrayList<>();
            // The keep score is -x, so x=5 scores -5, the lowest, and x=0 scores 0, the highest.
            // The returned count has to match the callback count.
            int dropped = world.evict(limit, key -> -key.x(), evicted::add);
            assertEquals(dropped, evicted.size());
            assertTrue(world.residentBytes() <= limit);
            for (int x = 0; x < 6; x++) {
                TileKey key = new TileKey(0, x, 0);
                // Every key ends up either resident or evicted, never both and never neither.
                assertNotEquals(world.isResident(key), evicted.contains(key));
            }
            // The farthest (lowest keep) go first.
            assertTrue(evicted.contains(new TileKey(0, 5, 0)));
            assertTrue(world.isResident(new TileKey(0, 0, 0)));
        }
    }

    @Test
    void backgroundTilesAreStoredOnlyOutsideAHold() throws InterruptedException {
        MemoryTileStore store = new MemoryTileStore(64);
        // Three level-0 keys. The producer polls them one at a time and returns null once they run
        // out.
        ConcurrentLinkedQueue<TileKey> backlog = new ConcurrentLinkedQueue<>(
                List.of(new TileKey(0, 7, 7), new TileKey(0, 8, 7), new TileKey(0, 9, 7)));
        // Counts calls of next(), which must stay at zero while the hold lasts.
        AtomicInteger asked = new AtomicInteger();
        BackgroundProducer producer = new BackgroundProducer() {
            @Override
            public TileKey next() {
                asked.incrementAndGet();
                return backlog.poll();
            }

            @Override
            public Produced produce(TileKey key) {
                return new Produced(SyntheticTiles.tile(key, 0), new long[] { key.x() });
            }

            @Override
            public double progress() {
                // Drops from 0 through 1/3 and 2/3 to 1.0 as the backlog empties.
                return 1 - backlog.size() / 3.0;
            }
        };
        try (LodWorld world = world(store).build()) {
            // The end of the hold is taken just before holdBackground starts the same 2 s hold, so
            // it errs early.
            long holdEnds = System.nanoTime() + 2_000_000_000L;
            world.holdBackground(2_000_000_000L);
            world.background(producer);
            Thread.sleep(200);
            // The check runs only while still inside the hold. A slow machine may pass 2 s during
            // the 200 ms sleep.
            if (System.nanoTime() < holdEnds) assertEquals(0, asked.get());
            // This can only be reached after the hold ends and all three keys have been produced.
            waitFor(() -> world.backgroundProduced() == 3);
            assertArrayEquals(new long[] { 8 }, store.readParts(new TileKey(0, 8, 7)).orElseThrow());
            assertEquals(1.0, world.backgroundProgress());
            // A supplied tile outdates the tiles above it.
            assertTrue(world.isOutdated(new TileKey(1, 4, 3)));
        }
    }

    @Test
    void aThrowingProducerIsReportedAndTheWorkerGoesOn() throws InterruptedException {
        TileKey broken = new TileKey(0, 0, 0), fine = new TileKey(0, 1, 0);
        Map<String, Throwable> errors = new ConcurrentHashMap<>();
        // With a single worker, the good key can only arrive if that same worker carries on after
        // the throw.
        try (LodWorld world = LodWorld.builder().store(new MemoryTileStore(8))
                .producer((key, generation) -> {
                    if (key.equals(broken)) throw new IllegalStateException("no terrain");
                    return SyntheticTiles.tile(key, generation);
                })
                .mesherPerWorker(() -> new TileMesher()::mesh).workers(1)
                .errorSink(errors::put).build()) {
            world.request(List.of(new LodWorld.Request(broken, 0), new LodWorld.Request(fine, 1)), 1);
            assertEquals(fine, drain(world, 1).get(0).key());
            // The message names the failed key, so the lookup builds the same string.
            assertEquals("no terrain", errors.get("LOD tile " + broken + " failed").getMessage());
            assertEquals(1, world.stats().failures());
            // A failed key is not asked again before its retry delay.
            world.request(List.of(new LodWorld.Request(broken, 0)), 2);
            assertEquals(0, world.stats().queued());
        }
    }
}
