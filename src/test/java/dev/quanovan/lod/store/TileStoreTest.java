/*
 * Tests tile persistence across three stores. TileRecords must round-trip a tile with its stale
 * flag and parts array and reject damaged bytes. TileCache must keep writes, stale marks and
 * deletes across reopen, and serve nothing when opened under a different version string.
 * MemoryTileStore must drop the least recently used tile once past capacity. The tile helper fills
 * every layer from a seeded Random so each record is reproducible, and assertSameTile compares
 * every array field by content.
 */
package dev.quanovan.lod.store;

import dev.quanovan.lod.ColumnTile;
import dev.quanovan.lod.TileKey;
import dev.quanovan.lod.TileSource;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Random;

import static org.junit.jupiter.api.Assertions.*;

class TileStoreTest {
    private static final int N = ColumnTile.CELLS;

    static ColumnTile tile(TileKey key, long seed, boolean layers) {
        // The seed fixes every value, so two calls with the same seed build equal tiles.
        Random random = new Random(seed);
        short[] surface = new short[N], water = new short[N], bottom = new short[N], ground = new short[N];
        for (int i = 0; i < N; i++) {
            surface[i] = (short) (60 + random.nextInt(40));
            // Every third cell has water at 63 and the rest Short.MIN_VALUE; every seventh cell
            // has a bottom 4 and a ground 9 below its surface.
            water[i] = i % 3 == 0 ? 63 : Short.MIN_VALUE;
            bottom[i] = i % 7 == 0 ? (short) (surface[i] - 4) : Short.MIN_VALUE;
            ground[i] = i % 7 == 0 ? (short) (surface[i] - 9) : Short.MIN_VALUE;
        }
        ColumnTile.Runs runs = new ColumnTile.Runs(bottom, ground, ints(random), bytes(random), bytes(random));
        ColumnTile.Walls walls = new ColumnTile.Walls(ints(random), ints(random), bytes(random), bytes(random),
                ints(random), bytes(random), bytes(random));
        ColumnTile.Tops tops = new ColumnTile.Tops(ints(random), bytes(random));
        // With layers false, runs, walls and tops are all null; minY is -64 and generation 7.
        return new ColumnTile(key, -64, surface, water, ints(random), ints(random), bytes(random), bytes(random),
                layers ? runs : null, layers ? walls : null, layers ? tops : null, TileSource.MIXED, 7);
    }

    private static int[] ints(Random random) {
        int[] values = new int[N];
        // Every fifth value is zero, so zeros appear among the random ints.
        for (int i = 0; i < N; i++) values[i] = i % 5 == 0 ? 0 : random.nextInt();
        return values;
    }

    private static byte[] bytes(Random random) {
        byte[] values = new byte[N];
        random.nextBytes(values);
        return values;
    }

    static void assertSameTile(ColumnTile expected, ColumnTile actual) {
        assertEquals(expected.key(), actual.key());
        assertEquals(expected.minY(), actual.minY());
        assertEquals(expected.source(), actual.source());
        assertArrayEquals(expected.surfaceArray(), actual.surfaceArray());
        assertArrayEquals(expected.waterArray(), actual.waterArray());
        assertArrayEquals(expected.surfaceColorArray(), actual.surfaceColorArray());
        assertArrayEquals(expected.waterColorArray(), actual.waterColorArray());
        assertArrayEquals(expected.materialArray(), actual.materialArray());
        assertArrayEquals(expected.lightArray(), actual.lightArray());
        // Walls and tops are compared only when runs exist, since tile() sets or omits all three
        // together.
        assertEquals(expected.runs() == null, actual.runs() == null);
        if (expected.runs() != null) {
            assertArrayEquals(expected.runs().bottom(), actual.runs().bottom());
            assertArrayEquals(expected.runs().ground(), actual.runs().ground());
            assertArrayEquals(expected.runs().groundColor(), actual.runs().groundColor());
            assertArrayEquals(expected.runs().groundLight(), actual.runs().groundLight());
            assertArrayEquals(expected.walls().sideColor(), actual.walls().sideColor());
            assertArrayEquals(expected.walls().subDepth(), actual.walls().subDepth());
            assertArrayEquals(expected.walls().rockDepth(), actual.walls().rockDepth());
            assertArrayEquals(expected.tops().color(), actual.tops().color());
            assertArrayEquals(expected.tops().material(), actual.tops().material());
        }
    }

    @Test
    void recordKeepsEveryLayerAndRejectsDamage() throws IOException {
        TileKey key = new TileKey(2, -5, 9);
        ColumnTile tile = tile(key, 1, true);
        // The tile is encoded as stale with two parts, one of them negative.
        byte[] record = TileRecords.encode(tile, true, new long[] { 3, -4 });
        StoredTile back = TileRecords.decode(record, key);
        assertSameTile(tile, back.tile());
        assertTrue(back.stale());
        assertArrayEquals(new long[] { 3, -4 }, back.parts());
        // A tile built without layers must decode with null runs.
        assertNull(TileRecords.decode(TileRecords.encode(tile(key, 2, false), false, StoredTile.NO_PARTS), key)
                .tile().runs());

        // Cut inside the header, inside the parts, inside the columns, and one byte short.
        for (int length : new int[] { 3, 30, record.length / 2, record.length - 1 }) {
            byte[] cut = Arrays.copyOf(record, length);
            assertThrows(IOException.class, () -> TileRecords.decode(cut, key), "length " + length);
        }
        byte[] longer = Arrays.copyOf(record, record.length + 1);
        // A single trailing extra byte must also be rejected.
        assertThrows(IOException.class, () -> TileRecords.decode(longer, key));
        byte[] hugeCount = record.clone();
        // Overwriting byte 19 with 0x7f must also make decoding fail.
        hugeCount[19] = 0x7f;
        assertThrows(IOException.class, () -> TileRecords.decode(hugeCount, key));
    }

    @Test
    void cacheKeepsTilesStaleMarksAndDeletesAcrossReopen(@TempDir Path dir) throws IOException {
        Path folder = TileCache.directoryFor(dir, "My World", "minecraft:overworld");
        // The space in the world name becomes an underscore in the parent folder's name.
        assertEquals(dir.resolve("macos-voxel").resolve("cache").resolve("My_World"), folder.getParent());
        TileKey a = new TileKey(0, 1, 2), b = new TileKey(0, 1, 3), c = new TileKey(1, -1, 0);
        ColumnTile tileA = tile(a, 3, true);
        try (TileCache cache = TileCache.open(folder, "1.0", "minecraft:overworld", TileCache.Options.defaults())) {
            // Tile a is written fresh with two parts, and tile c is written stale.
            cache.write(tileA, false, new long[] { 11, 12 });
            cache.write(tile(b, 4, false), false, StoredTile.NO_PARTS);
            cache.write(tile(c, 5, false), true, new long[] { 1 });
            // Seen before the writer reaches the disk.
            assertArrayEquals(new long[] { 11, 12 }, cache.readParts(a).orElseThrow());
            // flush pushes the writes to disk before the cache closes, so the next open reads them
            // back.
            cache.flush();
        }
        try (TileCache cache = TileCache.open(folder, "1.0", "minecraft:overworld", TileCache.Options.defaults())) {
            StoredTile stored = cache.read(a).orElseThrow();
            assertSameTile(tileA, stored.tile());
            assertFalse(stored.stale());
            assertArrayEquals(new long[] { 11, 12 }, stored.parts());
            assertTrue(cache.read(c).orElseThrow().stale());
            // markStale keeps the parts, which the third open still finds for a.
            cache.markStale(a);
            cache.delete(b);
            assertTrue(cache.read(a).orElseThrow().stale());
            assertTrue(cache.read(b).isEmpty());
        }
        try (TileCache cache = TileCache.open(folder, "1.0", "minecraft:overworld", TileCache.Options.defaults())) {
            assertTrue(cache.read(a).orElseThrow().stale());
            assertArrayEquals(new long[] { 11, 12 }, cache.read(a).orElseThrow().parts());
            assertTrue(cache.read(b).isEmpty());
        }
        // Tiles built by another game version are not served.
        try (TileCache cache = TileCache.open(folder, "1.1", "minecraft:overworld", TileCache.Options.defaults())) {
            assertTrue(cache.read(a).isEmpty());
            // The single read under version 1.1 counts as a miss.
            assertTrue(cache.statsLine().startsWith("cache reads=1 hits=0"), cache.statsLine());
        }
    }

    @Test
    void memoryStoreDropsTheLeastRecentlyUsedPastItsCapacity() {
        // The store holds at most three tiles.
        MemoryTileStore store = new MemoryTileStore(3);
        ColumnTile[] tiles = new ColumnTile[5];
        for (int i = 0; i < 5; i++) tiles[i] = tile(new TileKey(0, i, 0), i, false);
        for (int i = 0; i < 3; i++) store.write(tiles[i], false, new long[] { i });
        // Reading tile 0 keeps it; tile 1 is the one pushed out.
        assertSame(tiles[0], store.read(tiles[0].key()).orElseThrow().tile());
        store.write(tiles[3], false, new long[] { 3 });
        store.markStale(tiles[2].key());
        assertTrue(store.read(tiles[1].key()).isEmpty());
        assertTrue(store.read(tiles[2].key()).orElseThrow().stale());
        store.write(tiles[4], false, new long[] { 4 });
        int held = 0;
        for (ColumnTile tile : tiles) held += store.read(tile.key()).isPresent() ? 1 : 0;
        assertEquals(3, held);
        assertArrayEquals(new long[] { 4 }, store.readParts(tiles[4].key()).orElseThrow());
    }
}
