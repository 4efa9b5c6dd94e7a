// Stand-in for the game's chunk generators: the biomes, terrain, surface and features of a dimension, filled
// into a chunk step by step.
package net.minecraft.world.level.chunk;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.QuartPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.biome.BiomeResolver;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.FeatureSorter;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;

public abstract class ChunkGenerator {
    protected final BiomeSource biomeSource;
    /** Vegetation, then the frozen top layer. */
    private final Supplier<List<FeatureSorter.StepFeatureData>> featuresPerStep;

    protected ChunkGenerator(BiomeSource biomeSource) {
        this.biomeSource = biomeSource;
        List<FeatureSorter.StepFeatureData> steps = List.of(
                new FeatureSorter.StepFeatureData(List.of(PlacedFeature.TREES)),
                new FeatureSorter.StepFeatureData(List.of(PlacedFeature.FREEZE_TOP_LAYER)));
        this.featuresPerStep = () -> steps;
    }

    public BiomeSource getBiomeSource() {
        return biomeSource;
    }

    /** The first y above the column's highest block that {@code type} counts, as generated terrain has it. */
    public abstract int getBaseHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor heights,
            RandomState random);

    public abstract int getSeaLevel();

    /** Fills every 4x4x4 biome cell of the chunk from the biome source. */
    public void createBiomes(RandomState random, ChunkAccess chunk) {
        BiomeResolver biomes = biomeSource.createUncachedResolver(random);
        int qx = QuartPos.fromBlock(chunk.getPos().getMinBlockX());
        int qz = QuartPos.fromBlock(chunk.getPos().getMinBlockZ());
        LevelChunkSection[] sections = chunk.getSections();
        for (int s = 0; s < sections.length; s++) {
            int qy = QuartPos.fromBlock((chunk.getMinSectionY() + s) << 4);
            for (int y = 0; y < 4; y++) {
                for (int z = 0; z < 4; z++) {
                    for (int x = 0; x < 4; x++) {
                        sections[s].setBiome(x, y, z, biomes.getNoiseBiome(qx + x, qy + y, qz + z));
                    }
                }
            }
        }
    }

    /** Places the default block where the noise is solid and the fluids where it is open. */
    public abstract void fillFromNoise(Blender blender, RandomState random, ChunkAccess chunk);

    /** Replaces the top of the terrain with the blocks its biomes have there. */
    public abstract void buildSurface(ChunkAccess chunk, BiomeManager biomes, RandomState random);

    /** Places the features of every step, with the level's biomes and randomness from its seed and the chunk. */
    public void applyBiomeDecoration(WorldGenLevel level, ChunkAccess chunk) {
        for (FeatureSorter.StepFeatureData step : featuresPerStep.get()) {
            for (PlacedFeature feature : step.features()) {
                feature.place(chunk, level.getBiomeManager(), getSeaLevel(), level.getSeed());
            }
        }
    }
}
