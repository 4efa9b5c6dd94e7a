// Stand-in for the game's climate biome source: the overworld's biomes chosen from the terrain height and
// two climate noises of the seeded world. The thresholds are this stand-in's own.
package net.minecraft.world.level.biome;

import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.levelgen.NoiseRouter;
import net.minecraft.world.level.levelgen.RandomState;

public class MultiNoiseBiomeSource extends BiomeSource {
    private final Registry<Biome> biomes;
    private final int seaLevel;

    public MultiNoiseBiomeSource(Registry<Biome> biomes, int seaLevel) {
        this.biomes = biomes;
        this.seaLevel = seaLevel;
    }

    @Override
    public Holder<Biome> getNoiseBiome(int x, int y, int z, RandomState random) {
        // The y argument is ignored, so every cell in a column gets the same biome; the game's
        // source samples the climate at the cell's y as well, which is how its cave biomes differ
        // from the surface.
        return biomes.getOrThrow(pick(QuartPos.toBlock(x), QuartPos.toBlock(z), random));
    }

    private ResourceKey<Biome> pick(int x, int z, RandomState random) {
        NoiseRouter router = random.router();
        // Depth is the height above the terrain, so at y 0 it is minus the terrain height.
        double height = -router.depth().compute(x, 0, z, random);
        double temperature = router.temperature().compute(x, 0, z, random);
        double vegetation = router.vegetation().compute(x, 0, z, random);
        boolean frozen = temperature < -0.45;
        if (height < seaLevel - 24) {
            return frozen ? Biomes.FROZEN_OCEAN : Biomes.DEEP_OCEAN;
        }
        if (height < seaLevel - 1) {
            return frozen ? Biomes.FROZEN_OCEAN : Biomes.OCEAN;
        }
        if (height < seaLevel + 3) {
            return frozen ? Biomes.SNOWY_BEACH : temperature > 0.5 && vegetation < -0.3 ? Biomes.DESERT : Biomes.BEACH;
        }
        if (height > seaLevel + 95) {
            return Biomes.FROZEN_PEAKS;
        }
        if (height > seaLevel + 55) {
            return vegetation > 0.35 && temperature > 0 ? Biomes.CHERRY_GROVE : Biomes.WINDSWEPT_HILLS;
        }
        if (frozen) {
            return vegetation > 0 ? Biomes.SNOWY_TAIGA : Biomes.SNOWY_PLAINS;
        }
        if (temperature < -0.15) {
            return Biomes.TAIGA;
        }
        if (temperature < 0.35) {
            if (vegetation > 0.2 && height < seaLevel + 8) {
                return Biomes.SWAMP;
            }
            if (vegetation > 0.45) {
                return Biomes.DARK_FOREST;
            }
            if (vegetation > 0.1) {
                return temperature < 0.05 ? Biomes.BIRCH_FOREST : Biomes.FOREST;
            }
            return Biomes.PLAINS;
        }
        if (vegetation > 0.35) {
            return Biomes.JUNGLE;
        }
        if (vegetation < -0.35) {
            return temperature > 0.6 ? Biomes.BADLANDS : Biomes.DESERT;
        }
        return Biomes.SAVANNA;
    }
}
