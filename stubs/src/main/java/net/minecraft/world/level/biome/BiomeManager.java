// Stand-in for the game's biome manager: the biome at a block, zoomed from the 4x4x4 cells with a seeded
// jitter, so biome borders do not follow the cell grid.
package net.minecraft.world.level.biome;

import net.minecraft.core.Holder;

public class BiomeManager {
    private final BiomeResolver source;
    private final long seed;

    public BiomeManager(BiomeResolver source, long seed) {
        this.source = source;
        this.seed = seed;
    }

    /** The zoom seed of a world seed. */
    public static long obfuscateSeed(long seed) {
        return mix(seed ^ 0x5DEECE66DL);
    }

    /**
     * The biome of the nearest of the eight cell centres around the block, each centre moved by up to
     * 0.4 of a cell by the seed; the cells are those around {@code (block - 2) / 4}.
     */
    public Holder<Biome> getBiome(int x, int y, int z) {
        int cx = (x - 2) >> 2;
        int cy = (y - 2) >> 2;
        int cz = (z - 2) >> 2;
        double fx = ((x - 2) & 3) / 4.0;
        double fy = ((y - 2) & 3) / 4.0;
        double fz = ((z - 2) & 3) / 4.0;
        int best = 0;
        double bestDistance = Double.MAX_VALUE;
        for (int corner = 0; corner < 8; corner++) {
            int ox = corner >> 2 & 1;
            int oy = corner >> 1 & 1;
            int oz = corner & 1;
            long hash = mix(seed + 31L * (cx + ox) + 961L * (cy + oy) + 29791L * (cz + oz));
            double dx = fx - ox - jitter(hash);
            double dy = fy - oy - jitter(hash >>> 20);
            double dz = fz - oz - jitter(hash >>> 40);
            double distance = dx * dx + dy * dy + dz * dz;
            if (distance < bestDistance) {
                bestDistance = distance;
                best = corner;
            }
        }
        return source.getNoiseBiome(cx + (best >> 2 & 1), cy + (best >> 1 & 1), cz + (best & 1));
    }

    private static double jitter(long bits) {
        return ((bits & 0xFFFFF) / (double) 0x100000 - 0.5) * 0.8;
    }

    private static long mix(long z) {
        z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
        z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
        return z ^ (z >>> 31);
    }
}
