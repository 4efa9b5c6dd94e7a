/*
 * Tests that the importer hands out only saved-chunk tiles the store lacks. Three chunks are saved
 * into three level-0 tiles, and two of those tiles are pre-written to a memory store: one as a
 * whole tile, one with the exact-generation marker. The importer then yields only the third tile,
 * reports the other two as cached, and ends its walk with null. After the player position moves
 * and the rescan interval passes, the rescanned catalogue offers the third tile again, and the
 * importer does not report itself finished.
 */
package dev.quanovan.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.quanovan.lod.SyntheticTiles;
import dev.quanovan.lod.TileKey;
import dev.quanovan.lod.source.Worlds;
import dev.quanovan.lod.store.MemoryTileStore;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ImportProducerTest {
    @Test
    void tilesStoredWholeOrByExactGenerationAreNotImportedAgain(@TempDir Path dir) throws Exception {
        ServerLevel level = Worlds.overworld(dir);
        // One saved chunk in each of the level-0 tiles x = 0, 1 and 2.
        for (int chunkX : new int[] {0, 4, 8}) {
            level.getChunkSource().chunkMap.save(new LevelChunk(level, new ChunkPos(chunkX, 0))).join();
        }
        // The chunk map is closed so the saved chunks are on disk before the region index scans
        // the folder.
        level.getChunkSource().chunkMap.close();
        MemoryTileStore store = new MemoryTileStore(16);
        // Tile 0 gets a plain 16-long array, which the importer counts as stored whole.
        store.write(SyntheticTiles.tile(new TileKey(0, 0, 0)), false, new long[16]);
        // The array is sized so that MARKER_SLOT is its last index; the marker there stands for a
        // tile built by exact generation.
        long[] generated = new long[GenerationProducer.MARKER_SLOT + 1];
        generated[GenerationProducer.MARKER_SLOT] = GenerationProducer.MARKER;
        store.write(SyntheticTiles.tile(new TileKey(0, 1, 0)), false, generated);
        Path regions = dir.resolve("region");
        int[] player = {0, 0};
        ImportProducer importer = new ImportProducer(null, new RegionIndex(regions), store, regions,
                () -> List.of(player), 64);
        assertEquals(new TileKey(0, 2, 0), importer.next());
        assertNull(importer.next());
        assertTrue(importer.statusLine().endsWith("(built 0, cached 2)"), importer.statusLine());

        // The player moves on: the catalogue rescanned at the end of the walk holds tile 2 alone,
        // and the tiles done before do not make it finished.
        player[0] = 74;
        player[1] = 2;
        // RESCAN_NANOS / 6 is converted to milliseconds by dividing by 1,000,000, and 100 ms of
        // margin is added so that a rescan is due by the next call.
        Thread.sleep(ImportProducer.RESCAN_NANOS / 6 / 1_000_000 + 100);
        assertEquals(new TileKey(0, 2, 0), importer.next());
        assertFalse(importer.finished());
    }
}
