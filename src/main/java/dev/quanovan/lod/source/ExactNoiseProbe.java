package dev.quanovan.lod.source;

import dev.quanovan.VoxelClient;
import dev.quanovan.lod.TileKey;

import java.util.Locale;
import java.util.Optional;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Measures the noise tiles' height paths against the exact one: the player's tile at each level is
 * sampled per cell through the generator, then through the batched sampler and every corner search,
 * and each path is logged with its time and how far it strays.
 *
 * On demand only, through {@code -DquanoVan.probeExactNoise=true}; overworld only, as noise tiles are.
 */
public final class ExactNoiseProbe {
	/** Levels 0 to this are probed; coarser tiles take the exact path too long. */
	private static final int MAX_LEVEL = 4;
	/** A column within this many blocks of the exact height counts as near. */
	private static final int NEAR = 2;

	private final ProbeStart start = new ProbeStart("quanoVan.probeExactNoise");

	public void tick(MinecraftServer server) {
		ServerPlayer player = start.player(server);
		if (player == null) {
			return;
		}
		Optional<NoiseTileSource> found = NoiseTileSource.forLevel(player.level(), BlockColors.create());
		if (found.isEmpty()) {
			VoxelClient.LOGGER.info("Exact noise probe: no noise tiles in {}", player.level().dimension().identifier());
			return;
		}
		NoiseTileSource noise = found.get();
		int blockX = player.getBlockX();
		int blockZ = player.getBlockZ();
		VoxelClient.LOGGER.info("Exact noise probe: start at {}, {}; batched sampler {}", blockX, blockZ,
				noise.batched());
		Thread.ofPlatform().name("macos-voxel-exact-noise-probe").daemon().start(() -> {
			try {
				for (int level = 0; level <= MAX_LEVEL; level++) {
					TileKey key = TileKey.containing(level, blockX, blockZ);
					long start = System.nanoTime();
					short[] exact = noise.sampleFloors(key, NoiseTileSource.HeightPath.PER_CELL);
					VoxelClient.LOGGER.info("Exact noise probe: L{} {} exact per cell in {} ms", level, key,
							(System.nanoTime() - start) / 1_000_000);
					for (NoiseTileSource.HeightPath path : NoiseTileSource.HeightPath.values()) {
						if (path == NoiseTileSource.HeightPath.PER_CELL) {
							continue;
						}
						start = System.nanoTime();
						short[] heights = noise.sampleFloors(key, path);
						long millis = (System.nanoTime() - start) / 1_000_000;
						VoxelClient.LOGGER.info("Exact noise probe: L{} {} in {} ms: {}{}", level, path, millis,
								compare(exact, heights), stats(NoiseTileSource.lastStats()));
					}
				}
			} catch (Exception | LinkageError e) {
				VoxelClient.LOGGER.error("Exact noise probe failed", e);
			}
		});
	}

	private static String compare(short[] exact, short[] heights) {
		int equal = 0;
		int near = 0;
		int worst = 0;
		int worstCell = 0;
		for (int i = 0; i < exact.length; i++) {
			int error = Math.abs(heights[i] - exact[i]);
			if (error == 0) {
				equal++;
			}
			if (error <= NEAR) {
				near++;
			}
			if (error > worst) {
				worst = error;
				worstCell = i;
			}
		}
		return String.format(Locale.ROOT, "%d of %d equal, %d within %d, worst %d at cell %d, %d", equal, exact.length,
				near, NEAR, worst, worstCell % TileKey.CELLS_PER_SIDE, worstCell / TileKey.CELLS_PER_SIDE);
	}

	private static String stats(NoiseTileSource.FloorStats stats) {
		return stats == null ? "" : "; corner search " + stats.corners() + ", " + stats.rechecked() + " rechecked";
	}
}
