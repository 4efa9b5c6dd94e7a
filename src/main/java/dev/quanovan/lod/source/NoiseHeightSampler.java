package dev.quanovan.lod.source;

import dev.quanovan.VoxelClient;
import dev.quanovan.bridge.NoiseGeneratorAccess;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Aquifer;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseChunk;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.NoiseSettings;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraft.world.level.levelgen.densityfunction.DensityFunction;
import net.minecraft.world.level.levelgen.densityfunction.DensityFunctions;
import net.minecraft.world.level.levelgen.densityfunction.DensitySampler;
import net.minecraft.world.level.levelgen.densityfunction.DensityVolume;
import net.minecraft.world.level.levelgen.densityfunction.ScopedDensityBuffer;
import net.minecraft.world.level.levelgen.densityfunction.op.InterpolatedFunction;
import net.minecraft.world.level.levelgen.densityfunction.op.UnaryFunction;

/**
 * Batched abstract terrain heights: replays `NoiseChunk`'s block fill over a whole block of columns
 * at once, and finds the router's interpolated cell density for the corner search.
 */
final class NoiseHeightSampler {
	/** Largest step meant for the batched sampler. */
	static final int MAX_BATCHED_STEP = 4;

	/** Largest horizontal extent of one sampled volume, in blocks. */
	private static final int MAX_VOLUME_EXTENT = 128;
	/** Most columns per side of one volume, so one volume buffer stays small however fine the step is. */
	private static final int MAX_VOLUME_COLUMNS = 32;

	private final RandomState random;
	private final NoiseGeneratorSettings settings;
	private final NoiseSettings noise;
	private final Aquifer.FluidPicker fluids;
	private final BlockState defaultBlock;
	/**
	 * Water and other fluids do not count as floor, so heights stop at solids.
	 */
	private final Predicate<BlockState> floor = Heightmap.Types.OCEAN_FLOOR_WG.isOpaque();

	private InterpolatedFunction cellDensity;
	private boolean cellDensitySearched;

	private NoiseHeightSampler(RandomState random, NoiseGeneratorSettings settings, NoiseSettings noise,
			Aquifer.FluidPicker fluids) {
		this.random = random;
		this.settings = settings;
		this.noise = noise;
		this.fluids = fluids;
		defaultBlock = settings.defaultBlock();
	}

	/**
	 * Captures the generator's global fluid picker, which only exists for noise generators; empty
	 * anywhere else, and also when reading the generator fails, so callers keep their
	 * {@code getBaseHeight} path.
	 */
	static Optional<NoiseHeightSampler> create(ChunkGenerator generator, RandomState random, LevelHeightAccessor heights) {
		if (!(generator instanceof NoiseBasedChunkGenerator noiseGenerator)) {
			return Optional.empty();
		}
		try {
			// If the cast fails, the RuntimeException is handled by the catch below.
			Aquifer.FluidPicker fluids = ((NoiseGeneratorAccess) noiseGenerator).quanoVan$globalFluidPicker().get();
			NoiseGeneratorSettings settings = noiseGenerator.generatorSettings().value();
			NoiseSettings noise = settings.noiseSettings().clampToHeightAccessor(heights);
			// A clamped height of zero leaves no range to sample.
			if (noise.height() <= 0) {
				return Optional.empty();
			}
			return Optional.of(new NoiseHeightSampler(random, settings, noise, fluids));
		} catch (RuntimeException e) {
			// Tiles then fall back to getBaseHeight per column.
			VoxelClient.LOGGER.warn("Batched noise heights unavailable, using getBaseHeight per column: {}",
					e.toString());
			return Optional.empty();
		}
	}

	/**
	 * The ocean-floor top of the noise fill at sampled corner
	 * {@code (originX + i * step, originZ + k * step)} for {@code i, k < count}; {@code minY} for a
	 * column with no solid.
	 */
	void sample(int originX, int originZ, int step, int count, short[] out) {
		// Columns per side of one volume. With step 4 and count 64 this is min(128 / 4, 32) = 32,
		// giving 2×2 volumes. A step above 128 still takes one column. Count must be at least 1 or
		// the clamp throws, and step must not be 0.
		int block = Math.clamp(MAX_VOLUME_EXTENT / step, 1, Math.min(MAX_VOLUME_COLUMNS, count));
		for (int k0 = 0; k0 < count; k0 += block) {
			for (int i0 = 0; i0 < count; i0 += block) {
				// Volumes on the far edges shrink to the remaining columns.
				int sizeX = Math.min(block, count - i0);
				int sizeZ = Math.min(block, count - k0);
				sampleVolume(originX + i0 * step, originZ + k0 * step, step, sizeX, sizeZ, out, count, i0, k0);
			}
		}
	}

	private void sampleVolume(int minX, int minZ, int step, int sizeX, int sizeZ, short[] out, int rowStride, int outX,
			int outZ) {
		// The step is 1 vertically over the full clamped height, and step blocks horizontally.
		DensityVolume volume = new DensityVolume(sizeX, noise.height(), sizeZ, minX, noise.minY(), minZ, step, 1, step);
		try (NoiseChunk chunk = new NoiseChunk(random, null, settings, fluids, Blender.empty(), volume)) {
			Aquifer aquifer = chunk.aquifer();
			DensitySampler.Bound density = chunk.cachingSamplers().get(settings.noiseRouter().finalDensity());
			try (ScopedDensityBuffer buffer = density.sampleVolume(chunk.volume())) {
				for (int k = 0; k < sizeZ; k++) {
					int z = volume.blockZ(k);
					for (int i = 0; i < sizeX; i++) {
						int x = volume.blockX(i);
						int top = noise.minY();
						// Scans top down. The first floor block gives top = y + 1, the first air
						// height above it. A column with no floor stays at minY.
						for (int yi = volume.sizeY() - 1; yi >= 0; yi--) {
							int y = volume.blockY(yi);
							BlockState state = aquifer.computeSubstance(x, y, z, buffer.get(volume.indexUnchecked(i, yi, k)));
							// A null substance stands for the settings' default block.
							if (floor.test(state == null ? defaultBlock : state)) {
								top = y + 1;
								break;
							}
						}
						// The output is row-major with count columns per row.
						out[(outZ + k) * rowStride + outX + i] = (short) top;
					}
				}
			}
		}
	}

	/**
	 * Searches once, under the final density, for an interpolation found directly behind a squeeze;
	 * holders are stepped through and other nodes searched by their children. Null if there is none.
	 */
	synchronized InterpolatedFunction cellDensity() {
		if (!cellDensitySearched) {
			// The flag is separate from the result, so a search that finds nothing is not
			// repeated.
			cellDensitySearched = true;
			cellDensity = findSqueezedInterpolation(settings.noiseRouter().finalDensity(), 0);
		}
		return cellDensity;
	}

	private static InterpolatedFunction findSqueezedInterpolation(DensityFunction function, int depth) {
		// Caps recursion so a deep graph ends the search with null instead of overflowing the
		// stack.
		if (depth > 32) {
			return null;
		}
		DensityFunction node = unwrap(function);
		if (node instanceof UnaryFunction unary && unary.type() == UnaryFunction.Type.SQUEEZE
				&& unwrap(unary.input()) instanceof InterpolatedFunction interpolated) {
			return interpolated;
		}
		// An interpolation outside a squeeze ends this branch; it is not searched inside.
		if (node instanceof InterpolatedFunction) {
			return null;
		}
		List<DensityFunction> children = new ArrayList<>();
		// The rewrite only collects children. Each child is returned unchanged, and the result is
		// discarded.
		node.rewriteChildren(childNode -> {
			children.add(childNode);
			return childNode;
		});
		for (DensityFunction child : children) {
			InterpolatedFunction found = findSqueezedInterpolation(child, depth + 1);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private static DensityFunction unwrap(DensityFunction function) {
		DensityFunction node = function;
		int i = 0;
		// Follows at most 16 holder links.
		while (i < 16 && node instanceof DensityFunctions.HolderHolder holder) {
			node = holder.function().value();
			i++;
		}
		return node;
	}

	/**
	 * The ocean-floor tops at the {@code count × count} grid-{@code step} corners from the corner
	 * search over the interpolated cell density, never below {@code minY}; or {@code null} when the
	 * router has no such cells.
	 */
	CornerTileSearch.Stats sampleCorners(int originX, int originZ, int step, int count, short[] out, CornerTileSearch.Mode mode) {
		InterpolatedFunction cells = cellDensity();
		if (cells == null) {
			return null;
		}
		int cellWidth = cells.cellSizeXz();
		int cellHeight = cells.cellSizeY();
		// Corner heights are the cell-height multiples inside the world. With minY -64, height 384
		// and cellHeight 8, bottom is -64, top is floorDiv(319, 8) * 8 = 312, and corners = 376 /
		// 8 + 1 = 48.
		int bottom = Math.ceilDiv(noise.minY(), cellHeight) * cellHeight;
		int top = Math.floorDiv(noise.minY() + noise.height() - 1, cellHeight) * cellHeight;
		int corners = (top - bottom) / cellHeight + 1;
		// This one-block volume only anchors the NoiseChunk that provides the samplers. Columns
		// are sampled through their own volumes below.
		DensityVolume anchor = new DensityVolume(1, 1, 1, originX, noise.minY(), originZ);
		try (NoiseChunk chunk = new NoiseChunk(random, null, settings, fluids, Blender.empty(), anchor)) {
			DensitySampler.Bound density = chunk.cachingSamplers().get(cells.input());
			CornerTileSearch.ColumnSampler sampler = (x, z, from, to, values, offset) -> {
				// Corner indices from and to are inclusive, and corner c sits at bottom + c *
				// cellHeight.
				DensityVolume volume = new DensityVolume(1, to - from + 1, 1, x, bottom + from * cellHeight, z, 1,
						cellHeight, 1);
				try (ScopedDensityBuffer buffer = density.sampleVolume(volume)) {
					for (int c = from; c <= to; c++) {
						values[offset + c - from] = buffer.get(volume.indexUnchecked(0, c - from, 0));
					}
				}
			};
			CornerTileSearch.Stats stats = new CornerTileSearch(cellWidth, cellHeight, bottom, corners, noise.minY())
					.run(originX, originZ, step, count, sampler, mode, out);
			for (int i = 0; i < count * count; i++) {
				// Never below the bottom of the world.
				out[i] = (short) Math.max(out[i], noise.minY());
			}
			return stats;
		}
	}

}
