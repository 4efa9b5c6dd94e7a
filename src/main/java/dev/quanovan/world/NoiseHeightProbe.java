/*
 * Measures how closely the noise source's predicted surface heights match the real surface of
 * loaded chunks near a player. tick runs on the server thread: it gets a player from the
 * ProbeStart, builds the level's noise source, and snapshots the loaded chunks in a 9 by 9 chunk
 * square around the player. It then hands the noise source and the snapshots to compare on a new
 * daemon thread. compare builds each noise tile once per key, checks every column against it, and
 * logs one summary line.
 */
package dev.quanovan.world;

import dev.quanovan.VoxelClient;
import dev.quanovan.lod.ColumnTile;
import dev.quanovan.lod.TileKey;
import dev.quanovan.lod.source.BlockColors;
import dev.quanovan.lod.source.ChunkColumns;
import dev.quanovan.lod.source.ChunkSnapshots;
import dev.quanovan.lod.source.NoiseTileSource;
import dev.quanovan.lod.source.ProbeStart;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.chunk.LevelChunk;

/**
 * Compares the surface heights the noise source predicts with the real surface of the chunks the integrated
 * server has loaded around the player, and logs how well they agree. Switched on with
 * {@code -DquanoVan.probeNoiseHeights=true}; it runs once, after the player has been in the world a while.
 */
public final class NoiseHeightProbe {
    /** Chunks around the player's own, in each direction. */
    private static final int RADIUS_CHUNKS = 4;

    private final ProbeStart start = new ProbeStart("quanoVan.probeNoiseHeights");

    public void tick(MinecraftServer server) {
        // Without a player from the start gate the tick does nothing, because everything below
        // depends on that player's level and position.
        ServerPlayer player = start.player(server);
        if (player == null) {
            return;
        }
        ServerLevel level = player.level();
        BlockColors colors = BlockColors.create();
        Optional<NoiseTileSource> noise = NoiseTileSource.forLevel(level, colors);
        if (noise.isEmpty()) {
            VoxelClient.LOGGER.info("Noise height probe: {} has no noise source", level.dimension().identifier());
            return;
        }
        // The chunks are read here on the server thread; the noise tiles are built off it.
        int centerX = player.getBlockX() >> 4;
        int centerZ = player.getBlockZ() >> 4;
        List<ChunkColumns> real = new ArrayList<>();
        for (int x = centerX - RADIUS_CHUNKS; x <= centerX + RADIUS_CHUNKS; x++) {
            for (int z = centerZ - RADIUS_CHUNKS; z <= centerZ + RADIUS_CHUNKS; z++) {
                // getChunkNow returns only chunks that are already loaded, so unloaded ones are
                // skipped and real holds at most 81 snapshots.
                LevelChunk chunk = level.getChunkSource().getChunkNow(x, z);
                if (chunk != null) {
                    // Generation 0 is passed because these snapshots are only compared here and
                    // never ranked against other snapshots.
                    real.add(ChunkSnapshots.fromChunk(chunk, colors, level.getLightEngine(), 0));
                }
            }
        }
        String where = player.getBlockX() + ", " + player.getBlockZ() + " in " + level.dimension().identifier();
        // A daemon thread does not keep the process running if the comparison is still going at
        // exit.
        Thread.ofPlatform().name("macos_voxel noise height probe").daemon()
                .start(() -> compare(noise.get(), real, where));
    }

    private static void compare(NoiseTileSource noise, List<ChunkColumns> real, String where) {
        Map<TileKey, ColumnTile> tiles = new HashMap<>();
        long compared = 0, equal = 0, near = 0, leaves = 0, totalDifference = 0;
        for (ChunkColumns columns : real) {
            for (int z = 0; z < 16; z++) {
                for (int x = 0; x < 16; x++) {
                    int index = ChunkColumns.index(x, z);
                    int surface = columns.surface(index);
                    if (surface == Short.MIN_VALUE) {
                        continue;
                    }
                    // The noise knows no trees, so leaf columns are counted apart.
                    if (columns.material(index) == 1) {
                        leaves++;
                        continue;
                    }
                    int blockX = (columns.chunkX() << 4) + x;
                    int blockZ = (columns.chunkZ() << 4) + z;
                    TileKey key = TileKey.containing(0, blockX, blockZ);
                    // The map keeps one built tile per key, so the many columns that fall in one
                    // tile cause a single noise build.
                    ColumnTile tile = tiles.computeIfAbsent(key, k -> noise.build(k, 0));
                    // The tile is indexed by the column's offset from the tile's minimum corner.
                    int predicted = tile.surface(ColumnTile.index(blockX - key.minBlockX(), blockZ - key.minBlockZ()));
                    if (predicted == Short.MIN_VALUE) {
                        continue;
                    }
                    int difference = Math.abs(predicted - surface);
                    compared++;
                    totalDifference += difference;
                    if (difference == 0) equal++;
                    // This is not an else: an exact match also counts as near, so near is never
                    // below equal.
                    if (difference <= 2) near++;
                }
            }
        }
        // Dividing by at least 1 keeps the figures finite when nothing was compared, and they all
        // come out 0. With 200 columns compared and 50 equal, the line reports 25.0% equal.
        double count = Math.max(1, compared);
        VoxelClient.LOGGER.info(String.format(Locale.ROOT,
                "Noise height probe around %s: %d columns of %d chunks, %.1f%% equal, %.1f%% within 2 blocks,"
                        + " mean difference %.2f blocks; %d leaf columns left out",
                where, compared, real.size(), 100 * equal / count, 100 * near / count, totalDifference / count, leaves));
    }
}
