// Stand-in for the game's noise router: the density functions a noise generator and its biomes read.
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.levelgen.densityfunction.DensityFunction;

/**
 * {@code depth} is the height above the terrain surface; {@code finalDensity} decides solid (positive)
 * from open.
 */
public record NoiseRouter(DensityFunction temperature, DensityFunction vegetation, DensityFunction depth,
        DensityFunction finalDensity) {
}
