// Stand-in for the game's biome sources: which biome each 4x4x4 cell of a dimension has, for a seeded world.
package net.minecraft.world.level.biome;

import net.minecraft.core.Holder;
import net.minecraft.world.level.levelgen.RandomState;

public abstract class BiomeSource {
    /** The biome of the cell at quart coordinates {@code x, y, z}. */
    public abstract Holder<Biome> getNoiseBiome(int x, int y, int z, RandomState random);

    /** A resolver for the world of {@code random}; it keeps nothing between calls. */
    public BiomeResolver createUncachedResolver(RandomState random) {
        return (x, y, z) -> getNoiseBiome(x, y, z, random);
    }
}
