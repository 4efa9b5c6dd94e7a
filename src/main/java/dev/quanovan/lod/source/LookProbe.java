/*
 * Runs a one-off comparison on an integrated server once a player has been online for a settling
 * period, then works on a daemon thread so the server tick returns at once. tick only sets up the
 * shared colour forms, look table, resolver and sources, which both colour forms then use. Context
 * recursively builds four subtrees. Each level-0 tile is assembled from saved chunks, each higher
 * tile is downsampled from its four children, and every ARGB/look pair is added to that level's
 * comparison. Context keeps the level-0 pairs for dump, which must run after the subtrees. Noise
 * and seed-generated tiles are compared last, and all comparisons share one session of known
 * handles.
 */
package dev.quanovan.lod.source;

import dev.quanovan.VoxelClient;
import dev.quanovan.lod.ColumnTile;
import dev.quanovan.lod.LookTiles;
import dev.quanovan.lod.TileDownsampler;
import dev.quanovan.lod.TileKey;
import dev.quanovan.lod.color.ColorSpace;
import dev.quanovan.lod.color.IntSet;
import dev.quanovan.lod.color.LookCodec;
import dev.quanovan.lod.color.LookResolver;
import dev.quanovan.lod.color.LookSpaces;
import dev.quanovan.lod.color.LookTable;
import dev.quanovan.lod.store.StoredTile;
import dev.quanovan.lod.store.TileRecords;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.IdMap;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.storage.SerializableChunkData;

/**
 * Compares ARGB tiles with look tiles built from the same sources around the player.
 *
 * The experiment rebuilds a grid of tiles at every level under the player twice over: level 0
 * assembled from saved chunks over the noise base, levels 1 and above downsampled, once in ARGB and
 * once as looks. It also compares the two forms on noise tiles and on tiles generated from the seed.
 *
 * On demand only, through a system property. The level-0 tiles and their look definitions are also
 * written to {@code <gameDir>/look-probe/}.
 */
public final class LookProbe {
	/**
	 * Counted only on ticks with a player online, because the player check short-circuits the
	 * increment, so the ticks need not be consecutive.
	 */
	private static final int SETTLE_TICKS = 100;
	/** Level of the four subtree roots rebuilt around the player. */
	private static final int SUBTREE_LEVEL = 3;
	/** Level-0 tiles generated from the seed, in a row offset from the player. */
	private static final int GENERATED_TILES = 4;

	/**
	 * Read once when the probe is constructed; Boolean.getBoolean is true only for the value
	 * "true", ignoring case.
	 */
	private final boolean enabled = Boolean.getBoolean("quanoVan.probeLooks");

	private int seenTicks;
	/**
	 * Set before the thread starts, so the probe runs at most once per instance and later ticks
	 * return at once.
	 */
	private boolean started;

	public void tick(MinecraftServer server) {
		if (!enabled || started || !(server instanceof IntegratedServer)) {
			return;
		}
		List<ServerPlayer> players = server.getPlayerList().getPlayers();
		// With SETTLE_TICKS at 100, the probe starts on the 100th tick that sees a player.
		if (players.isEmpty() || ++seenTicks < SETTLE_TICKS) {
			return;
		}
		started = true;
		// Only the first listed player's position and level are used.
		ServerPlayer player = players.getFirst();
		ServerLevel level = player.level();
		BlockColors argb = BlockColors.create();
		Registry<Biome> biomes = level.registryAccess().lookupOrThrow(Registries.BIOME);
		LookTable table = new LookTable(1 << 22);
		LookSpaces spaces = new LookSpaces(table);
		// Look colours map blocks into the level-0 look space and key biomes by their registry id.
		BlockColors looks = argb.withLooks(spaces.forLevel(0), biomes::getId);
		LookResolver resolver =
				new LookResolver(table, argb.lookBases(((IdMap<Biome>) biomes)::byId));
		SavedChunkSource saved = SavedChunkSource.forLevel(level, argb);
		// Each source may be empty; empty noise sources become null in Context, and the generated
		// comparison needs both forms present.
		Optional<NoiseTileSource> noiseArgb = NoiseTileSource.forLevel(level, argb);
		Optional<NoiseTileSource> noiseLooks = NoiseTileSource.forLevel(level, looks);
		Optional<GeneratedChunks> generatedArgb = GeneratedChunks.forLevel(level, argb);
		Optional<GeneratedChunks> generatedLooks = GeneratedChunks.forLevel(level, looks);
		int blockX = player.getBlockX();
		int blockZ = player.getBlockZ();
		VoxelClient.LOGGER.info("Look probe: start at {}, {} in {}; textured colours {}", blockX, blockZ,
				level.dimension().identifier(), argb.textured());
		Thread.ofPlatform().name("macos-voxel-look-probe").daemon().start(() -> {
			// Four daemon threads serve the chunk reads; closing the executor at the end of the
			// block waits for submitted tasks.
			try (ExecutorService io = Executors.newFixedThreadPool(4, Thread.ofPlatform().daemon().factory())) {
				long start = System.nanoTime();
				Context context = new Context(argb, looks, spaces, resolver, table, saved, io,
						noiseArgb.orElse(null), noiseLooks.orElse(null));
				LookComparison[] exact = new LookComparison[SUBTREE_LEVEL + 1];
				for (int i = 0; i <= SUBTREE_LEVEL; i++) {
					exact[i] = new LookComparison();
				}
				// A level-3 tile is 512 blocks wide, and subtracting 256 picks the 2×2 roots whose
				// shared corner lies nearest the player. For blockX 100, floorDiv(-156, 512) is
				// -1, so the roots cover -512..511. For blockX 300 it is 0, so they cover 0..1023.
				int rootX = Math.floorDiv(blockX - 256, 512);
				int rootZ = Math.floorDiv(blockZ - 256, 512);
				for (int r = 0; r < 4; r++) {
					// The low bit of r gives the x offset and the high bit the z offset: 0..3
					// become (0,0), (1,0), (0,1), (1,1).
					context.subtree(new TileKey(SUBTREE_LEVEL, rootX + (r & 1), rootZ + (r >> 1)), exact);
				}
				// Dump needs level0 filled, so it follows all four subtrees.
				context.dump(FabricLoader.getInstance().getGameDir().resolve("look-probe"));
				for (int i = 0; i <= SUBTREE_LEVEL; i++) {
					VoxelClient.LOGGER.info("Look probe: saved chunks over noise, {}", exact[i].line("L" + i));
					for (String example : exact[i].examples) {
						VoxelClient.LOGGER.info("Look probe:   L{} differs: {}", i, example);
					}
				}
				if (context.noiseArgb != null) {
					for (int tileLevel = 0; tileLevel <= TileKey.MAX_LEVEL; tileLevel++) {
						LookComparison noise = new LookComparison();
						for (int dx = -1; dx <= 0; dx++) {
							for (int dz = -1; dz <= 0; dz++) {
								// Tiles at this level are 64 << tileLevel blocks wide, and dx, dz
								// of -1..0 take the player's tile plus those west, north and
								// north-west. At level 0 with blockX 100, the x indices are 0 and
								// 1.
								TileKey key = new TileKey(tileLevel, Math.floorDiv(blockX, 64 << tileLevel) + dx,
										Math.floorDiv(blockZ, 64 << tileLevel) + dz);
								noise.add(context.noiseArgb.build(key, 1), context.noiseLooks.build(key, 1),
										resolver, table, context.session);
							}
						}
						VoxelClient.LOGGER.info("Look probe: noise, {}", noise.line("L" + tileLevel));
					}
				}
				if (generatedArgb.isPresent() && generatedLooks.isPresent()) {
					LookComparison generated = new LookComparison();
					for (int i = 0; i < GENERATED_TILES; i++) {
						// A row of level-0 tiles 24 to 27 tiles east and 20 north of the player's
						// tile; for blockX 100, x runs 25..28.
						TileKey key = new TileKey(0, Math.floorDiv(blockX, 64) + 24 + i,
								Math.floorDiv(blockZ, 64) - 20);
						generated.add(generatedArgb.get().generate(key, 1), generatedLooks.get().generate(key, 1),
								resolver, table, context.session);
					}
					VoxelClient.LOGGER.info("Look probe: generated from the seed, {}", generated.line("L0"));
				}
				VoxelClient.LOGGER.info("Look probe: finished in {} ms; look table {} entries, session definitions {}",
						(System.nanoTime() - start) / 1_000_000, table.size(), context.session.size());
			} catch (Exception | LinkageError e) {
				VoxelClient.LOGGER.error("Look probe failed", e);
			}
		});
	}

	/** Builds paired ARGB and look tiles bottom-up. */
	private static final class Context {
		final BlockColors argb;
		final BlockColors looks;
		final LookSpaces spaces;
		final ColorSpace space;
		final LookResolver resolver;
		final LookTable table;
		final SavedChunkSource saved;
		final ExecutorService io;
		final NoiseTileSource noiseArgb;
		final NoiseTileSource noiseLooks;
		/**
		 * The one KnownHandles passed to every comparison; its size is logged when the probe
		 * finishes.
		 */
		final LookCodec.KnownHandles session = new LookCodec.KnownHandles();
		/**
		 * Level-0 pairs in build order, read back by dump.
		 */
		final List<ColumnTile[]> level0 = new ArrayList<>();
		int minY;

		Context(BlockColors argb, BlockColors looks, LookSpaces spaces, LookResolver resolver, LookTable table,
				SavedChunkSource saved, ExecutorService io, NoiseTileSource noiseArgb, NoiseTileSource noiseLooks) {
			this.argb = argb;
			this.looks = looks;
			this.spaces = spaces;
			// Level-0 look tiles are assembled in this space, while higher levels use the space
			// for their own level.
			this.space = spaces.forLevel(0);
			this.resolver = resolver;
			this.table = table;
			this.saved = saved;
			this.io = io;
			this.noiseArgb = noiseArgb;
			this.noiseLooks = noiseLooks;
			minY = saved.heights().getMinY();
		}

		/** Builds both colour forms of a tile, accumulating per-level comparisons on the way up. */
		ColumnTile[] subtree(TileKey key, LookComparison[] stats) throws Exception {
			ColumnTile argbTile;
			ColumnTile lookTile;
			if (key.level() == 0) {
				ColumnTile[] pair = level0(key);
				argbTile = pair[0];
				lookTile = pair[1];
				level0.add(pair);
			} else {
				ColumnTile[] argbChildren = new ColumnTile[4];
				ColumnTile[] lookChildren = new ColumnTile[4];
				for (int child = 0; child < 4; child++) {
					ColumnTile[] pair = subtree(key.child(child), stats);
					argbChildren[child] = pair[0];
					lookChildren[child] = pair[1];
				}
				argbTile = TileDownsampler.downsample(key, argbChildren, 1, ColorSpace.ARGB);
				// Each form is downsampled in its own space: ARGB stays ARGB, while looks move
				// into the look space for this level.
				lookTile = TileDownsampler.downsample(key, lookChildren, 1, spaces.forLevel(key.level()));
			}
			stats[key.level()].add(argbTile, lookTile, resolver, table, session);
			return new ColumnTile[] { argbTile, lookTile };
		}

		/**
		 * Writes every level-0 pair as tile records, the definitions closing over the look handles
		 * those tiles use, and the resolved colours of the base looks.
		 */
		void dump(Path directory) throws IOException {
			Files.createDirectories(directory);
			// Collects each distinct handle used by the dumped level-0 look tiles.
			IntSet handles = new IntSet(1 << 12);
			try (DataOutputStream argbOut = stream(directory.resolve("argb.bin"));
					DataOutputStream lookOut = stream(directory.resolve("looks.bin"))) {
				for (ColumnTile[] pair : level0) {
					if (pair[0] == null) {
						continue; // No saved chunks under this tile and no noise source.
					}
					// argb.bin and looks.bin get records in the same order, so the nth record in
					// each describes the same tile.
					write(argbOut, pair[0]);
					write(lookOut, pair[1]);
					for (int handle : LookTiles.handles(pair[1])) {
						handles.add(handle);
					}
				}
			}
			int[] roots = handles.toArray();
			ByteArrayOutputStream definitions = new ByteArrayOutputStream();
			// A fresh KnownHandles, not the probe's session, so the closure over the roots is
			// written out in full.
			LookCodec.writeClosure(table, roots, roots.length, new LookCodec.KnownHandles(), definitions);
			Files.write(directory.resolve("definitions.bin"), definitions.toByteArray());
			Files.writeString(directory.resolve("format-2"),
					"look definitions with handle deltas\n");
			StringBuilder bases = new StringBuilder();
			// Handle 0 is skipped. Each kind-1 entry is written as its handle, its colour resolved
			// at position 0, 0 in hex, and 1 or 0 for whether it is positional.
			for (int handle = 1; handle < table.size(); handle++) {
				if (table.kind(handle) == 1) {
					bases.append(handle).append(' ')
							.append(Integer.toHexString(resolver.resolve(handle, 0, 0))).append(' ')
							.append(resolver.positional(handle) ? 1 : 0).append('\n');
				}
			}
			Files.writeString(directory.resolve("bases.txt"), bases);
			VoxelClient.LOGGER.info("Look probe: dumped {} level-0 pairs and {} definitions to {}",
					level0.size(), roots.length, directory);
		}

		private static DataOutputStream stream(Path file) throws IOException {
			return new DataOutputStream(new BufferedOutputStream(Files.newOutputStream(file)));
		}

		/**
		 * Record layout: level, x, z and record length as big-endian ints, then the encoded bytes.
		 */
		private static void write(DataOutputStream out, ColumnTile tile) throws IOException {
			byte[] record = TileRecords.encode(tile, false, StoredTile.NO_PARTS);
			out.writeInt(tile.key().level());
			out.writeInt(tile.key().x());
			out.writeInt(tile.key().z());
			out.writeInt(record.length);
			out.write(record);
		}

		/** Assembles both colour forms of one level-0 tile from its saved chunks over the noise base. */
		private ColumnTile[] level0(TileKey key) throws Exception {
			// All chunk reads are submitted before any is awaited, so they overlap on the io pool;
			// get then rethrows a failed read and aborts the probe.
			List<CompletableFuture<Optional<SerializableChunkData>>> reads = new ArrayList<>();
			for (int cz = 0; cz < TileAssembler.CHUNKS_PER_SIDE; cz++) {
				for (int cx = 0; cx < TileAssembler.CHUNKS_PER_SIDE; cx++) {
					reads.add(saved.readParsed(key.x() * TileAssembler.CHUNKS_PER_SIDE + cx,
							key.z() * TileAssembler.CHUNKS_PER_SIDE + cz, io));
				}
			}
			List<ChunkColumns> argbChunks = new ArrayList<>();
			List<ChunkColumns> lookChunks = new ArrayList<>();
			for (CompletableFuture<Optional<SerializableChunkData>> read : reads) {
				Optional<SerializableChunkData> data = read.get();
				// An absent saved chunk is skipped, leaving the noise base to cover it.
				if (data.isEmpty()) {
					continue;
				}
				// Both forms are built from the same parsed chunk data, so they differ only in
				// their colour mapping.
				argbChunks.add(ChunkSnapshots.fromSaved(data.get(), saved.heights(), saved.openSky(), argb, 1));
				lookChunks.add(ChunkSnapshots.fromSaved(data.get(), saved.heights(), saved.openSky(), looks, 1));
			}
			// One noise base per colour form.
			ColumnTile argbBase = noiseArgb == null ? null : noiseArgb.build(key, 1);
			ColumnTile lookBase = noiseLooks == null ? null : noiseLooks.build(key, 1);
			// With no saved chunks, the noise bases stand as the tiles; these are null when there
			// is no noise source.
			if (argbChunks.isEmpty()) {
				return new ColumnTile[] { argbBase, lookBase };
			}
			return new ColumnTile[] {
					TileAssembler.assemble(key, minY, argbChunks, argbBase, 1, ColorSpace.ARGB),
					TileAssembler.assemble(key, minY, lookChunks, lookBase, 1, space) };
		}
	}
}
