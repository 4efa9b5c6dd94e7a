// Stand-in for the game's noise chunk generator: terrain where the router's final density is positive,
// fluids below the sea level elsewhere, and a surface of a few blocks chosen by biome (this stand-in's own
// rules: grass over dirt, sand, red sand and terracotta bands, snow on the peaks, sand or gravel under water).
package net.minecraft.world.level.levelgen;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.BiomeTags;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.biome.FixedBiomeSource;
import net.minecraft.world.level.biome.MultiNoiseBiomeSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraft.world.level.levelgen.densityfunction.DensityVolume;
import net.minecraft.world.level.levelgen.densityfunction.ScopedDensityBuffer;

public class NoiseBasedChunkGenerator extends ChunkGenerator {
    /** A rise of this many blocks to a neighbouring column bares the rock. */
    private static final int STEEP_RISE = 4;
    private static final Block[] BANDS = {
        Blocks.TERRACOTTA, Blocks.DYED_TERRACOTTA.orange(), Blocks.TERRACOTTA, Blocks.DYED_TERRACOTTA.yellow(),
        Blocks.DYED_TERRACOTTA.brown(), Blocks.TERRACOTTA, Blocks.DYED_TERRACOTTA.red(), Blocks.DYED_TERRACOTTA.white()
    };

    private final Holder<NoiseGeneratorSettings> settings;
    /** One sea for the whole dimension. */
    private final Supplier<Aquifer.FluidPicker> globalFluidPicker;

    public NoiseBasedChunkGenerator(BiomeSource biomeSource, Holder<NoiseGeneratorSettings> settings) {
        super(biomeSource);
        this.settings = settings;
        Aquifer.FluidStatus sea = new Aquifer.FluidStatus(settings.value().seaLevel(), settings.value().defaultFluid());
        // Every height gets the same sea fluid here, while the game's generator switches to lava
        // in the deepest part of the world, so no lava layer forms under the terrain.
        Aquifer.FluidPicker picker = (x, y, z) -> sea;
        this.globalFluidPicker = () -> picker;
    }

    /** The generator of a dimension of the stand-in world. */
    public static NoiseBasedChunkGenerator forDimension(ResourceKey<Level> dimension, Registry<Biome> biomes) {
        NoiseGeneratorSettings settings = NoiseGeneratorSettings.forDimension(dimension);
        BiomeSource source = dimension == Level.NETHER ? new FixedBiomeSource(biomes.getOrThrow(Biomes.NETHER_WASTES))
                : dimension == Level.END ? new FixedBiomeSource(biomes.getOrThrow(Biomes.THE_END))
                : new MultiNoiseBiomeSource(biomes, settings.seaLevel());
        return new NoiseBasedChunkGenerator(source, Holder.direct(settings));
    }

    public Holder<NoiseGeneratorSettings> generatorSettings() {
        return settings;
    }

    @Override
    public int getSeaLevel() {
        return settings.value().seaLevel();
    }

    @Override
    public int getBaseHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor heights, RandomState random) {
        NoiseSettings noise = settings.value().noiseSettings().clampToHeightAccessor(heights);
        if (noise.height() <= 0) {
            return heights.getMinY();
        }
        DensityVolume volume = new DensityVolume(1, noise.height(), 1, x, noise.minY(), z);
        BlockState[] column = new BlockState[noise.height()];
        fill(random, volume, (i, j, k, state) -> column[j] = state);
        for (int j = noise.height() - 1; j >= 0; j--) {
            if (type.isOpaque().test(column[j])) {
                return volume.blockY(j) + 1;
            }
        }
        return noise.minY();
    }

    @Override
    public void fillFromNoise(Blender blender, RandomState random, ChunkAccess chunk) {
        NoiseSettings noise = settings.value().noiseSettings().clampToHeightAccessor(chunk);
        if (noise.height() <= 0) {
            return;
        }
        DensityVolume volume = new DensityVolume(16, noise.height(), 16, chunk.getPos().getMinBlockX(), noise.minY(),
                chunk.getPos().getMinBlockZ());
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        fill(random, volume, (i, j, k, state) -> {
            if (!state.isAir()) {
                chunk.setBlockState(pos.set(volume.blockX(i), volume.blockY(j), volume.blockZ(k)), state);
            }
        });
    }

    private interface Placer {
        void place(int i, int j, int k, BlockState state);
    }

    private void fill(RandomState random, DensityVolume volume, Placer placer) {
        NoiseGeneratorSettings s = settings.value();
        // The noise chunk gets null structure density and an empty blender, so the blender passed
        // to fillFromNoise is ignored and terrain does not rise under structures; the game builds
        // its noise chunk from the chunk's structures and the given blender.
        try (NoiseChunk noise = new NoiseChunk(random, null, s, globalFluidPicker.get(), Blender.empty(), volume);
                ScopedDensityBuffer density = noise.cachingSamplers().get(s.noiseRouter().finalDensity())
                        .sampleVolume(volume)) {
            Aquifer aquifer = noise.aquifer();
            for (int k = 0; k < volume.sizeZ(); k++) {
                for (int i = 0; i < volume.sizeX(); i++) {
                    for (int j = 0; j < volume.sizeY(); j++) {
                        BlockState state = aquifer.computeSubstance(volume.blockX(i), volume.blockY(j), volume.blockZ(k),
                                density.get(volume.indexUnchecked(i, j, k)));
                        placer.place(i, j, k, state == null ? s.defaultBlock() : state);
                    }
                }
            }
        }
    }

    @Override
    public void buildSurface(ChunkAccess chunk, BiomeManager biomes, RandomState random) {
        // The surface blocks come from the fixed rules in surface() below, whereas the game
        // applies the surface rule held in the generator settings.
        int[] floor = new int[256];
        for (int z = 0; z < 16; z++) {
            for (int x = 0; x < 16; x++) {
                floor[x + 16 * z] = chunk.getHeight(Heightmap.Types.OCEAN_FLOOR_WG, x, z);
            }
        }
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int z = 0; z < 16; z++) {
            for (int x = 0; x < 16; x++) {
                int top = floor[x + 16 * z];
                if (top < chunk.getMinY()) {
                    continue;
                }
                int wx = chunk.getPos().getMinBlockX() + x;
                int wz = chunk.getPos().getMinBlockZ() + z;
                int rise = 0;
                for (int side = 0; side < 4; side++) {
                    int nx = x + (side == 0 ? -1 : side == 1 ? 1 : 0);
                    int nz = z + (side == 2 ? -1 : side == 3 ? 1 : 0);
                    if (nx >= 0 && nz >= 0 && nx < 16 && nz < 16) {
                        rise = Math.max(rise, Math.abs(floor[nx + 16 * nz] - top));
                    }
                }
                boolean underwater = chunk.getBlockState(wx, top + 1, wz).isLiquid();
                Holder<Biome> biome = biomes.getBiome(wx, top, wz);
                for (int depth = 0; depth < 6; depth++) {
                    int y = top - depth;
                    if (!chunk.getBlockState(wx, y, wz).is(settings.value().defaultBlock().getBlock())) {
                        break;
                    }
                    BlockState state = surface(biome, top, y, depth, underwater, rise >= STEEP_RISE);
                    if (state == null) {
                        break;
                    }
                    chunk.setBlockState(pos.set(wx, y, wz), state);
                }
            }
        }
    }

    /** The block {@code depth} below the top of a column whose top block is at {@code top}; null keeps the rock. */
    private BlockState surface(Holder<Biome> biome, int top, int y, int depth, boolean underwater, boolean steep) {
        int sea = getSeaLevel();
        if (biome.is(Biomes.NETHER_WASTES) || biome.is(Biomes.THE_END)) {
            return null;
        }
        if (underwater) {
            if (biome.is(BiomeTags.IS_OCEAN) || biome.is(BiomeTags.IS_BEACH) || biome.is(BiomeTags.IS_RIVER)) {
                if (top < sea - 16) {
                    return depth < 2 ? Blocks.GRAVEL.defaultBlockState() : null;
                }
                return depth < 3 ? Blocks.SAND.defaultBlockState() : null;
            }
            return depth < 2 ? Blocks.DIRT.defaultBlockState() : null;
        }
        if (biome.is(BiomeTags.IS_BADLANDS)) {
            if (!steep && top < sea + 15 && depth < 2) {
                return Blocks.RED_SAND.defaultBlockState();
            }
            return BANDS[Math.floorMod(y, BANDS.length)].defaultBlockState();
        }
        if (biome.is(BiomeTags.IS_BEACH) || biome.is(Biomes.DESERT)) {
            return depth < 3 ? Blocks.SAND.defaultBlockState() : Blocks.SANDSTONE.defaultBlockState();
        }
        if (biome.is(BiomeTags.IS_MOUNTAIN) && (steep || (biome.is(Biomes.WINDSWEPT_HILLS) && top > sea + 75))) {
            return null;
        }
        if (biome.is(Biomes.FROZEN_PEAKS)) {
            return depth < 2 ? Blocks.SNOW_BLOCK.defaultBlockState() : null;
        }
        if (depth == 0) {
            return Blocks.GRASS_BLOCK.defaultBlockState();
        }
        return depth < 4 ? Blocks.DIRT.defaultBlockState() : null;
    }
}
