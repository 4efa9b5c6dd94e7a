/*
 * Writes chunks to the level's own storage and reads them back through SavedChunkSource. The chunk
 * at (33, -7) is finished, (34, -7) is a proto-chunk stopped at NOISE, (35, -7) is a record marked
 * full but holding nothing beyond its data version, and (36, -7) is never written. The finished
 * chunk must decode to the same column arrays and content hash as a snapshot of the live chunk,
 * while the other three reads each come back empty and leave skipped, failed and missing at one
 * apiece. readParsed reads from the same storage but leaves those counters untouched.
 */
package dev.quanovan.lod.source;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.EnumSet;
import java.util.Optional;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;

class SavedChunkSourceTest {
    @Test
    void savedChunksReadBackAsTheirColumns(@TempDir Path dir) {
        ServerLevel level = Worlds.overworld(dir);
        BlockColors colors = BlockColors.create();
        LevelChunk chunk = Worlds.flat(level, 33, -7);
        // Logs fill 64..66 and leaves fill 67..68 in column (3, 4), so the top block is at 68 and
        // the surface is reported as 69, one above it.
        Worlds.fill(chunk, 3, 4, 64, 66, Blocks.OAK_LOG.defaultBlockState());
        Worlds.fill(chunk, 3, 4, 67, 68, Blocks.OAK_LEAVES.defaultBlockState());
        Worlds.set(chunk, 9, 63, 9, Blocks.GLOWSTONE.defaultBlockState());
        // Blocks were set directly, so the WORLD_SURFACE heightmap is rebuilt before lighting and
        // saving.
        Heightmap.primeHeightmaps(chunk, EnumSet.of(Heightmap.Types.WORLD_SURFACE));
        // The chunk is lit before saving so the stored light matches what the expected snapshot
        // reads from the same light engine.
        level.getLightEngine().lightChunk(chunk);
        // join waits for the write to finish so the reads below find the chunk.
        level.getChunkSource().chunkMap.save(chunk).join();
        // A chunk still in generation, and one whose saved sections are broken.
        ProtoChunk proto = new ProtoChunk(new ChunkPos(34, -7), level, level.palettedContainerFactory(), null);
        proto.setPersistedStatus(ChunkStatus.NOISE);
        level.getChunkSource().chunkMap.save(proto).join();
        // This tag carries only a data version and a full status.
        CompoundTag broken = NbtUtils.addCurrentDataVersion(new CompoundTag());
        broken.putString("Status", "full");
        level.getChunkSource().chunkMap.write(new ChunkPos(35, -7), broken).join();

        SavedChunkSource saved = SavedChunkSource.forLevel(level, colors);
        // Runnable::run does the work on the calling thread, so join returns an already finished
        // result.
        Optional<ChunkColumns> read = saved.read(33, -7, 4, Runnable::run).join();

        assertTrue(read.isPresent());
        // The expected snapshot uses the level's light engine and generation 4, the same
        // generation passed to read and echoed back below.
        ChunkColumns expected = ChunkSnapshots.fromChunk(chunk, colors, level.getLightEngine(), 4);
        ChunkColumns columns = read.get();
        assertEquals(33, columns.chunkX());
        assertEquals(-7, columns.chunkZ());
        assertEquals(4, columns.generation());
        assertArrayEquals(expected.surfaceArray(), columns.surfaceArray());
        assertArrayEquals(expected.surfaceColorArray(), columns.surfaceColorArray());
        assertArrayEquals(expected.lightArray(), columns.lightArray());
        assertArrayEquals(expected.bottomArray(), columns.bottomArray());
        assertArrayEquals(expected.groundColorArray(), columns.groundColorArray());
        assertEquals(expected.contentHash(), columns.contentHash());
        assertEquals(69, columns.surface(ChunkColumns.index(3, 4)));
        // The glowstone column at (9, 9) must carry this exact light byte.
        assertEquals((byte) 0xEF, columns.lightArray()[ChunkColumns.index(9, 9)]);

        assertTrue(saved.read(34, -7, 4, Runnable::run).join().isEmpty());
        assertTrue(saved.read(35, -7, 4, Runnable::run).join().isEmpty());
        // Chunk 36 was never written, which accounts for the single missing count.
        assertTrue(saved.read(36, -7, 4, Runnable::run).join().isEmpty());
        assertEquals(1, saved.skipped());
        assertEquals(1, saved.failed());
        assertEquals(1, saved.missing());
        // The parsed form asks for FULL chunks and counts nothing.
        assertTrue(saved.readParsed(33, -7, Runnable::run).join().isPresent());
        assertTrue(saved.readParsed(34, -7, Runnable::run).join().isEmpty());
        // The proto-chunk read through readParsed leaves skipped at one.
        assertEquals(1, saved.skipped());
    }
}
