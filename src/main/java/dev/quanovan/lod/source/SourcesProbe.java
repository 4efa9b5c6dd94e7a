/*
 * Compares noise-built level-0 tiles with tiles generated from the seed over the 3 by 3 tiles
 * around the player. tick gets the player from ProbeStart, which hands one out just once, then
 * builds both sources for that player's level and stops after a log line if either is absent. The
 * work runs on a daemon thread: each tile is built and generated with generation 1, and every cell
 * goes into an overall Tally and into one Tally per biome. The biome tallies sit in a TreeMap, so
 * their lines log in name order.
 */
package dev.quanovan.lod.source;

import dev.quanovan.VoxelClient;
import dev.quanovan.lod.ColumnTile;
import dev.quanovan.lod.TileKey;

import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * Compares the two tile sources that need no loaded chunks: noise tiles against tiles generated from
 * the seed, over the level-0 tiles around the player, overall and per noise biome.
 *
 * On demand only, through {@code -DquanoVan.probeSources=true}; overworld only, as noise tiles are.
 */
public final class SourcesProbe {
	/** Tiles on each side of the player's tile. */
	private static final int RADIUS_TILES = 1;
	/** A column within this many blocks of the generated height counts as near. */
	private static final int NEAR = 2;

	private final ProbeStart start = new ProbeStart("quanoVan.probeSources");

	/**
	 * Called every server tick; it returns at once on every tick except the one ProbeStart picks.
	 */
	public void tick(MinecraftServer server) {
		ServerPlayer player = start.player(server);
		if (player == null) {
			return;
		}
		ServerLevel level = player.level();
		BlockColors colors = BlockColors.create();
		Optional<NoiseTileSource> noise = NoiseTileSource.forLevel(level, colors);
		Optional<GeneratedChunks> generated = GeneratedChunks.forLevel(level, colors);
		if (noise.isEmpty() || generated.isEmpty()) {
			VoxelClient.LOGGER.info("Sources probe: {} has noise tiles {}, generated tiles {}",
					level.dimension().identifier(), noise.isPresent(), generated.isPresent());
			return;
		}
		TileKey centre = TileKey.containing(0, player.getBlockX(), player.getBlockZ());
		VoxelClient.LOGGER.info("Sources probe: start at tile {}, {}; batched noise heights {}, sea level {}",
				centre.x(), centre.z(), noise.get().batched(), noise.get().seaLevel());
		Thread.ofPlatform().name("macos-voxel-sources-probe").daemon().start(() -> {
			try {
				long start = System.nanoTime();
				Tally all = new Tally();
				Map<String, Tally> biomes = new TreeMap<>();
				// With RADIUS_TILES at 1, dx and dz run from -1 to 1, giving nine tiles and 9 *
				// ColumnTile.CELLS columns in the overall tally.
				for (int dz = -RADIUS_TILES; dz <= RADIUS_TILES; dz++) {
					for (int dx = -RADIUS_TILES; dx <= RADIUS_TILES; dx++) {
						TileKey key = new TileKey(0, centre.x() + dx, centre.z() + dz);
						compare(key, noise.get(), noise.get().build(key, 1), generated.get().generate(key, 1), all,
								biomes);
					}
				}
				VoxelClient.LOGGER.info("Sources probe: noise against generated, {}", all.line());
				biomes.forEach((biome, tally) -> VoxelClient.LOGGER.info("Sources probe:   {}: {}", biome,
						tally.line()));
				VoxelClient.LOGGER.info("Sources probe: finished in {} ms; {}", (System.nanoTime() - start) / 1_000_000,
						generated.get().statsLine());
			} catch (Exception | LinkageError e) {
				VoxelClient.LOGGER.error("Sources probe failed", e);
			}
		});
	}

	private static void compare(TileKey key, NoiseTileSource noise, ColumnTile noiseTile, ColumnTile generatedTile,
			Tally all, Map<String, Tally> biomes) {
		for (int i = 0; i < ColumnTile.CELLS; i++) {
			// Cells are row-major: x is i % CELLS_PER_SIDE and z is i / CELLS_PER_SIDE, both
			// offset from the tile's minimum block.
			int x = key.minBlockX() + i % TileKey.CELLS_PER_SIDE;
			int z = key.minBlockZ() + i / TileKey.CELLS_PER_SIDE;
			// A generated surface below the noise source's minY is raised to minY before
			// comparing.
			int surface = Math.max(generatedTile.surface(i), noise.minY());
			// The biome the noise tile dressed the column with: below the floor, or below the sea.
			String biome = noise.biomeAt(x, Math.max(noiseTile.surface(i), noise.seaLevel()) - 1, z).path();
			all.add(noiseTile, generatedTile, i, surface);
			// Each column counts twice: once overall and once in its biome's tally, which is
			// created the first time that biome appears.
			biomes.computeIfAbsent(biome, b -> new Tally()).add(noiseTile, generatedTile, i, surface);
		}
	}

	private static final class Tally {
		long columns;
		long equal;
		long near;
		long errors;
		long water;
		long materials;

		void add(ColumnTile noise, ColumnTile generated, int i, int surface) {
			columns++;
			// For example, a noise height of 70 against a generated 67 adds 3 to errors and counts
			// as neither equal nor near, since NEAR is 2.
			int error = Math.abs(noise.surface(i) - surface);
			errors += error;
			if (error == 0) {
				equal++;
			}
			if (error <= NEAR) {
				near++;
			}
			// Only the presence of water is compared, with Short.MIN_VALUE marking no water; the
			// water heights themselves are not.
			if ((noise.water(i) == Short.MIN_VALUE) == (generated.water(i) == Short.MIN_VALUE)) {
				water++;
			}
			if (noise.material(i) == generated.material(i)) {
				materials++;
			}
		}

		String line() {
			// columns is never zero here, because every tally is created on its first add.
			double share = 100.0 / columns;
			return String.format(Locale.ROOT,
					"%d columns: heights %.1f%% equal, %.1f%% within %d, mean error %.1f; water %.1f%% agree,"
							+ " materials %.1f%% agree",
					columns, equal * share, near * share, NEAR, errors / (double) columns, water * share,
					materials * share);
		}
	}
}
