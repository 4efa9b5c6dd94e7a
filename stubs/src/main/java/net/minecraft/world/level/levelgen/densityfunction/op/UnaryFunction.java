// Stand-in for the game's one-input density nodes.
package net.minecraft.world.level.levelgen.densityfunction.op;

import java.util.function.UnaryOperator;

import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.densityfunction.DensityFunction;
import net.minecraft.world.level.levelgen.densityfunction.DensityVolume;

/**
 * Passes each value from the input, for one point or a whole volume, through the squeeze curve.
 * Rewriting visits only the input.
 */
public record UnaryFunction(Type type, DensityFunction input) implements DensityFunction {
    public enum Type {
        /** Clamped to [-1, 1], then eased towards the ends; the sign is kept. */
        SQUEEZE
    }

    private double apply(double value) {
        double clamped = Math.clamp(value, -1, 1);
        return clamped / 2 - clamped * clamped * clamped / 24;
    }

    @Override
    public double compute(int x, int y, int z, RandomState random) {
        return apply(input.compute(x, y, z, random));
    }

    @Override
    public void fillVolume(DensityVolume volume, RandomState random, double[] out) {
        input.fillVolume(volume, random, out);
        for (int i = 0; i < volume.size(); i++) {
            out[i] = apply(out[i]);
        }
    }

    @Override
    public DensityFunction rewriteChildren(UnaryOperator<DensityFunction> visitor) {
        return new UnaryFunction(type, visitor.apply(input));
    }
}
