// Stand-in for the game's world-generation view of a level: what a generator's features read around a chunk.
package net.minecraft.world.level;

import net.minecraft.world.level.biome.BiomeManager;

public interface WorldGenLevel {
    long getSeed();

    BiomeManager getBiomeManager();
}
