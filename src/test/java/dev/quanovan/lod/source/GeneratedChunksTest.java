/*
 * Generates one level-0 tile through GeneratedChunks and checks that its surface, water, material
 * and surface colour arrays equal a tile assembled from the level's own chunks over the same area.
 * It also checks that the generated tile is kept as the recent tile for its key and is counted in
 * the stats line.
 */
package dev.quanovan.lod.source;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.quanovan.lod.ColumnTile;
import dev.quanovan.lod.TileKey;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GeneratedChunksTest {
    @Test
    void generatedTilesMatchTheLevelsOwnChunks(@TempDir Path world) {
        ServerLevel level = new MinecraftServer(world, 7L).overworld();
        BlockColors colors = BlockColors.create();
        GeneratedChunks chunks = GeneratedChunks.forLevel(level, colors).orElseThrow();
        // Tile x -3 and z 5 span chunks -12..-9 and 20..23, four chunks per side, which the loops
        // below load.
        TileKey key = new TileKey(0, -3, 5);
        ColumnTile tile = chunks.generate(key, 1);

        List<ChunkColumns> loaded = new ArrayList<>();
        for (int z = 20; z < 24; z++) {
            for (int x = -12; x < -8; x++) {
                // Snapshots are taken with no light engine and generation 1, the same generation
                // passed to generate.
                loaded.add(ChunkSnapshots.fromChunk(level.getChunk(x, z), colors, null, 1));
            }
        }
        ColumnTile expected = TileAssembler.assemble(key, level.getMinY(), loaded, null, 1);
        assertArrayEquals(expected.surfaceArray(), tile.surfaceArray());
        assertArrayEquals(expected.waterArray(), tile.waterArray());
        assertArrayEquals(expected.materialArray(), tile.materialArray());
        assertArrayEquals(expected.surfaceColorArray(), tile.surfaceColorArray());
        // The very instance returned by generate must be the one kept for the key.
        assertSame(tile, chunks.recent(key));
        assertTrue(chunks.statsLine().startsWith("generated 1 tiles"), chunks.statsLine());
    }
}
