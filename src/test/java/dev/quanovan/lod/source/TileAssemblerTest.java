/*
 * Builds the sixteen chunks of one level-0 tile, each raised by its own slot number, and checks
 * TileAssembler's slot mapping, coverage mask, cell placement, source tag and generation. It then
 * drops one chunk to get a mixed tile with absent cells. Next it reassembles over the full tile as
 * a base, showing that a missing slot is inherited from the base and that a newer snapshot
 * replaces its slot. Last, it checks that a chunk outside the tile, or an empty list, is rejected.
 */
package dev.quanovan.lod.source;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import dev.quanovan.lod.ColumnTile;
import dev.quanovan.lod.TileKey;
import dev.quanovan.lod.TileSource;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.LevelChunk;

class TileAssemblerTest {
    @Test
    void sixteenChunksMakeALevelZeroTile(@TempDir Path dir) {
        ServerLevel level = Worlds.overworld(dir);
        BlockColors colors = BlockColors.create();
        // Chunk (-4, 5) falls in tile (-1, 1), four chunks per tile side: -4 / 4 = -1 and 5 / 4
        // rounds down to 1.
        TileKey key = TileAssembler.tileOf(-4, 5);
        assertEquals(new TileKey(0, -1, 1), key);
        List<ChunkColumns> chunks = new ArrayList<>();
        for (int cz = 4; cz < 8; cz++) {
            for (int cx = -4; cx < 0; cx++) {
                LevelChunk chunk = Worlds.flat(level, cx, cz);
                // Each chunk's height tells it apart: 64 + its slot.
                int slot = TileAssembler.slot(key, cx, cz);
                for (int z = 0; z < 16; z++) {
                    for (int x = 0; x < 16; x++) {
                        // Stone fills up to 63 + slot, so the surface is 64 + slot; for slot 0 the
                        // range 64..63 is empty and the surface stays 64, just above the grass.
                        Worlds.fill(chunk, x, z, 64, 63 + slot, Blocks.STONE.defaultBlockState());
                    }
                }
                chunks.add(ChunkSnapshots.fromChunk(chunk, colors, null, 1));
            }
        }
        // Coverage sets one bit per slot, and all sixteen are present here.
        assertEquals(TileAssembler.FULL_COVERAGE, TileAssembler.coverage(key, chunks));
        ColumnTile tile = TileAssembler.assemble(key, level.getMinY(), chunks, null, 3);
        assertEquals(TileSource.EXACT, tile.source());
        assertEquals(3, tile.generation());
        // Chunk (-3, 6) is slot 1 + 4 * 2 = 9, at cells (16..31, 32..47).
        assertEquals(64 + 9, tile.surface(ColumnTile.index(20, 40)));
        assertEquals(2, tile.material(ColumnTile.index(20, 40)));
        assertEquals(64, tile.surface(ColumnTile.index(0, 0)));
        assertEquals(13, tile.material(ColumnTile.index(0, 0)));
        assertEquals(1, tile.walls().subDepth()[ColumnTile.index(0, 0)]);
        assertEquals(null, tile.runs());

        // Without chunk (-3, 6) its cells stay absent, filled with material 14, and the tile is mixed.
        ChunkColumns missing = chunks.remove(9);
        assertEquals(TileAssembler.FULL_COVERAGE & ~(1 << 9), TileAssembler.coverage(key, chunks));
        ColumnTile partial = TileAssembler.assemble(key, level.getMinY(), chunks, null, 4);
        assertEquals(TileSource.MIXED, partial.source());
        // Short.MIN_VALUE marks absent surface and water.
        assertEquals(Short.MIN_VALUE, partial.surface(ColumnTile.index(20, 40)));
        assertEquals(14, partial.material(ColumnTile.index(20, 40)));
        assertEquals(Short.MIN_VALUE, partial.water(ColumnTile.index(20, 40)));
        // Over an exact base the missing slot is inherited; a newer snapshot of a slot wins over an older one.
        ChunkColumns newer = ChunkSnapshots.fromChunk(Worlds.flat(level, -3, 6), colors, null, 2);
        // Both snapshots cover slot 9: the newer plain flat chunk at generation 2 beats the raised
        // one at generation 1, so the surface drops to 64. Every other slot comes from the base;
        // cell (63, 63) is slot 15, giving 79.
        ColumnTile update = TileAssembler.assemble(key, level.getMinY(), List.of(newer, missing), tile, 5);
        assertEquals(TileSource.EXACT, update.source());
        assertEquals(64, update.surface(ColumnTile.index(20, 40)));
        assertEquals(64 + 15, update.surface(ColumnTile.index(63, 63)));
        // Assembling over a base leaves the base tile's own values unchanged.
        assertEquals(64 + 9, tile.surface(ColumnTile.index(20, 40)));

        // Chunk (0, 5) lies in tile (0, 1), so it has no slot in this tile.
        assertEquals(-1, TileAssembler.slot(key, 0, 5));
        assertThrows(IllegalArgumentException.class,
                () -> TileAssembler.assemble(key, 0, List.of(ChunkColumns.empty(0, 0, 0)), null, 0));
        assertThrows(IllegalArgumentException.class, () -> TileAssembler.assemble(key, 0, List.of(), null, 0));
    }
}
