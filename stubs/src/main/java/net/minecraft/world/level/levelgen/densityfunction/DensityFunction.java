// Stand-in for the game's density functions: a graph of nodes giving a density at each block of a seeded
// world; positive is solid.
package net.minecraft.world.level.levelgen.densityfunction;

import java.util.function.UnaryOperator;

import net.minecraft.world.level.levelgen.RandomState;

public interface DensityFunction {
    /** The density at a block of the world seeded by {@code random}. */
    double compute(int x, int y, int z, RandomState random);

    /** This node with each direct input replaced by what {@code visitor} returns for it. */
    DensityFunction rewriteChildren(UnaryOperator<DensityFunction> visitor);

    /** The density at every point of {@code volume}, into {@code out} by the volume's index. */
    default void fillVolume(DensityVolume volume, RandomState random, double[] out) {
        for (int k = 0; k < volume.sizeZ(); k++) {
            for (int i = 0; i < volume.sizeX(); i++) {
                for (int y = 0; y < volume.sizeY(); y++) {
                    out[volume.indexUnchecked(i, y, k)] = compute(volume.blockX(i), volume.blockY(y),
                            volume.blockZ(k), random);
                }
            }
        }
    }
}
