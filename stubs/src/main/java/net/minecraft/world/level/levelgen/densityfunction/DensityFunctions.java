// Stand-in for the game's density node types: holders, scaling, and the stand-in world's noises (its terrain
// height and two climate fields), each a plain function of the seed and the column.
package net.minecraft.world.level.levelgen.densityfunction;

import java.util.function.UnaryOperator;

import net.minecraft.core.Holder;
import net.minecraft.world.level.levelgen.RandomState;

public final class DensityFunctions {
    private DensityFunctions() {
    }

    /** A node that stands for a registered function. */
    public record HolderHolder(Holder<DensityFunction> function) implements DensityFunction {
        @Override
        public double compute(int x, int y, int z, RandomState random) {
            return function.value().compute(x, y, z, random);
        }

        @Override
        public void fillVolume(DensityVolume volume, RandomState random, double[] out) {
            function.value().fillVolume(volume, random, out);
        }

        @Override
        public DensityFunction rewriteChildren(UnaryOperator<DensityFunction> visitor) {
            return new HolderHolder(Holder.direct(visitor.apply(function.value())));
        }
    }

    /** The input times a constant. */
    public record Scale(DensityFunction input, double factor) implements DensityFunction {
        @Override
        public double compute(int x, int y, int z, RandomState random) {
            return input.compute(x, y, z, random) * factor;
        }

        @Override
        public void fillVolume(DensityVolume volume, RandomState random, double[] out) {
            input.fillVolume(volume, random, out);
            for (int i = 0; i < volume.size(); i++) {
                out[i] *= factor;
            }
        }

        @Override
        public DensityFunction rewriteChildren(UnaryOperator<DensityFunction> visitor) {
            return new Scale(visitor.apply(input), factor);
        }
    }

    /**
     * Blocks above the terrain's surface: y minus a height of continents (oceans down to about 50
     * blocks below {@code base}, land above), hills, and ridged mountains on the highest land.
     */
    public record TerrainDepth(double base) implements DensityFunction {
        @Override
        public double compute(int x, int y, int z, RandomState random) {
            long seed = random.seed();
            double continent = Math.clamp(1.7 * octaves(seed ^ 0x1F2E3D4CL, x / 700.0, z / 700.0, 3), -1, 1);
            double hills = octaves(seed ^ 0x6A09E667L, x / 110.0, z / 110.0, 3);
            double ridge = 1 - Math.abs(octaves(seed ^ 0x3C6EF372L, x / 180.0, z / 180.0, 2));
            double height = base + 50 * continent + 16 * hills * (0.5 + Math.max(continent, 0))
                    + Math.max(0, continent - 0.3) * 200 * ridge * ridge;
            return y - height;
        }

        @Override
        public DensityFunction rewriteChildren(UnaryOperator<DensityFunction> visitor) {
            return this;
        }
    }

    /** A smooth field in [-1, 1] over the columns, changing over about {@code scale} blocks. */
    public record Climate(long salt, double scale) implements DensityFunction {
        @Override
        public double compute(int x, int y, int z, RandomState random) {
            return Math.clamp(1.5 * octaves(random.seed() ^ salt, x / scale, z / scale, 3), -1, 1);
        }

        @Override
        public DensityFunction rewriteChildren(UnaryOperator<DensityFunction> visitor) {
            return this;
        }
    }

    /** Value noise summed over octaves of halving size and weight, in [-1, 1]. */
    private static double octaves(long seed, double x, double z, int count) {
        double sum = 0;
        double weight = 1;
        double total = 0;
        for (int octave = 0; octave < count; octave++) {
            sum += weight * valueNoise(seed + octave * 0x9E3779B97F4A7C15L, x, z);
            total += weight;
            weight /= 2;
            x *= 2;
            z *= 2;
        }
        return sum / total;
    }

    /** Random values in [-1, 1] on the integer lattice, blended with a smoothstep. */
    private static double valueNoise(long seed, double x, double z) {
        long x0 = (long) Math.floor(x);
        long z0 = (long) Math.floor(z);
        double fx = x - x0;
        double fz = z - z0;
        double sx = fx * fx * (3 - 2 * fx);
        double sz = fz * fz * (3 - 2 * fz);
        double a = lattice(seed, x0, z0);
        double b = lattice(seed, x0 + 1, z0);
        double c = lattice(seed, x0, z0 + 1);
        double d = lattice(seed, x0 + 1, z0 + 1);
        double near = a + (b - a) * sx;
        double far = c + (d - c) * sx;
        return near + (far - near) * sz;
    }

    private static double lattice(long seed, long x, long z) {
        long h = seed ^ x * 0x9E3779B97F4A7C15L ^ z * 0xC2B2AE3D27D4EB4FL;
        h = (h ^ (h >>> 30)) * 0xBF58476D1CE4E5B9L;
        h = (h ^ (h >>> 27)) * 0x94D049BB133111EBL;
        h ^= h >>> 31;
        return (h >>> 11) / (double) (1L << 52) - 1;
    }
}
