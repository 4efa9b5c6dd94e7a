/*
 * Runs a dedicated server on a world with one saved chunk that holds a stone pillar, then checks
 * that an LOD player receives tiles from each source. The test asks for tiles from a saved chunk,
 * from noise only, at spawn within the generation radius of 1 chunk, and beyond the player's 32
 * chunks. It then edits the saved chunk while background work is held, checks that nothing is
 * rebuilt, and releases the hold. Noise heights are compared column by column with a separately
 * generated reference world. Finally it waits for the changed announcements and asks again,
 * expecting the rebuilt pillar and an exact spawn tile.
 */
package dev.quanovan.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.quanovan.game.RunningServer;
import dev.quanovan.lod.ColumnTile;
import dev.quanovan.lod.TileKey;
import dev.quanovan.lod.TileSource;
import dev.quanovan.lod.source.BlockColors;
import dev.quanovan.lod.source.ChunkColumns;
import dev.quanovan.lod.source.ChunkSnapshots;
import dev.quanovan.lod.source.Worlds;
import dev.quanovan.lod.store.TileRecords;
import dev.quanovan.net.LodMessage;

import java.nio.file.Path;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.dedicated.DedicatedServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.LevelChunk;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** One dimension's tiles as a player gets them: from saved regions, the seed's noise and exact generation. */
@Tag("game")
class DimensionServiceTest {
    /** Saved chunk (9, 1) of tile (2, 0) has a stone pillar at block (149, 21). */
    private static final TileKey SAVED = new TileKey(0, 2, 0);
    /**
     * Tile 2 starts at block x 128, so block (149, 21) is cell (21, 21) of that tile.
     */
    private static final int PILLAR = ColumnTile.index(149 - 128, 21);
    /** No saved chunk and beyond the generation radius: noise only. */
    private static final TileKey NOISE = new TileKey(0, -4, 0);
    /** Where the player stands, within the generation radius. */
    private static final TileKey SPAWN = new TileKey(0, 0, 0);
    /** Beyond the player's 32 chunks. */
    private static final TileKey FAR = new TileKey(0, 9, 0);

    /**
     * Stone runs from 100 up to top and air from there up to 250. The reported surface is one
     * above the top block: 251 for top 250, and 200 for top 199.
     */
    private static LevelChunk pillar(LevelChunk chunk, int top) {
        for (int y = 100; y <= 250; y++) {
            chunk.setBlockState(new BlockPos(149, y, 21),
                    (y <= top ? Blocks.STONE : Blocks.AIR).defaultBlockState());
        }
        return chunk;
    }

    private static ColumnTile tile(LodMessage.TileEntry entry) throws Exception {
        assertEquals(LodMessage.Status.TILE, entry.status(), entry::toString);
        return TileRecords.decode(entry.record(), entry.key()).tile();
    }

    private static String dimensionStatus(RunningServer running) throws Exception {
        // The third status line is the one the checks below read for this dimension.
        return running.statusLines().get(2);
    }

    @Test
    void tilesComeFromSavedChunksNoiseAndExactGenerationAndSavesAreRebuiltOutsideAPause(@TempDir Path dir)
            throws Exception {
        ServerLevel before = Worlds.overworld(dir.resolve("world"));
        LevelChunk saved = pillar(before.getChunkSource().getChunk(9, 1), 250);
        before.getChunkSource().close();

        try (RunningServer running = RunningServer.start(dir, DedicatedServer::new, "generationRadiusChunks=1,workers=2")) {
            LodPlayer lod = LodPlayer.join(running, "Alex", 0);
            int session = ((LodMessage.Welcome) lod.hello(32)).session();
            Map<TileKey, LodMessage.TileEntry> answers = lod.want(session, SAVED, NOISE, SPAWN, FAR);
            // FAR is outside the player's 32 chunks and is answered as unavailable, with a 3000 ms
            // retry.
            assertEquals(LodMessage.Status.UNAVAILABLE, answers.get(FAR).status());
            assertEquals(3000, answers.get(FAR).retryMillis());
            assertEquals(251, tile(answers.get(SAVED)).surface(PILLAR));
            // Sent from the noise while exact generation plans it.
            assertTrue(answers.get(SPAWN).provisional());

            // While an operator holds the background work, a saved chunk is not rebuilt.
            running.call(() -> LodServerHooks.current().hold(true));
            // Pauses after the hold before saving.
            Thread.sleep(100);
            running.call(() -> {
                ServerLevel level = running.server.overworld();
                // The chunk is rebuilt from the saved sections, with the pillar lowered to 199.
                LevelChunk again = pillar(new LevelChunk(level, new ChunkPos(9, 1), saved.getSections()), 199);
                return level.getChunkSource().chunkMap.save(again).join();
            });
            Thread.sleep(300);
            // No rebuild is counted while the hold is on.
            assertTrue(dimensionStatus(running).contains(" saves rebuilt 0"), dimensionStatus(running));
            running.call(() -> LodServerHooks.current().hold(false));

            // Noise heights: within 2 blocks of the chunks the same seed generates.
            ColumnTile noise = tile(answers.get(NOISE));
            assertEquals(TileSource.NOISE, noise.source());
            ServerLevel reference = Worlds.overworld(dir.resolve("reference"));
            BlockColors colors = BlockColors.create();
            int near = 0;
            for (int chunkZ = 0; chunkZ < 4; chunkZ++) {
                // Chunks x -16..-13 and z 0..3 span blocks x -256..-193 and z 0..63, which is
                // exactly tile (-4, 0). The x offset (chunkX + 16) * 16 maps each column into the
                // tile's 0..63 range.
                for (int chunkX = -16; chunkX < -12; chunkX++) {
                    ChunkColumns real = ChunkSnapshots.fromChunk(reference.getChunkSource().getChunk(chunkX, chunkZ),
                            colors, reference.getLightEngine(), 0);
                    for (int i = 0; i < ChunkColumns.CELLS; i++) {
                        int x = (chunkX + 16) * 16 + i % 16, z = chunkZ * 16 + i / 16;
                        near += Math.abs(real.surface(i) - noise.surface(ColumnTile.index(x, z))) <= 2 ? 1 : 0;
                    }
                }
            }
            // 95% of 4096 columns rounds down to 3891.
            assertTrue(near >= ColumnTile.CELLS * 95 / 100, near + " of 4096 columns within 2 blocks");

            // The rebuilt saved tile and the exactly generated spawn tile are announced as changed.
            Set<TileKey> changed = new HashSet<>();
            // Announcements arrive in any order and split across messages, so they are gathered
            // until both keys have appeared.
            while (!changed.containsAll(Set.of(SAVED, SPAWN))) {
                changed.addAll(lod.next(LodMessage.Changed.class).keys());
            }
            answers = lod.want(session, SAVED, SPAWN);
            assertEquals(200, tile(answers.get(SAVED)).surface(PILLAR));
            assertEquals(TileSource.EXACT, tile(answers.get(SPAWN)).source());
            // The dimension line must show one imported and built save, generation progress out of
            // 5, and one save rebuilt now that the hold is released.
            assertTrue(dimensionStatus(running).matches(
                    "minecraft:overworld .* import 1/1 \\(built 1, cached 0\\) generation ./5 .* saves rebuilt 1.*"),
                    dimensionStatus(running));
        }
    }
}
