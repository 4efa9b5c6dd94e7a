// Stand-in for the game's density samplers: density functions bound to one noise chunk's seeded world.
package net.minecraft.world.level.levelgen.densityfunction;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.world.level.levelgen.RandomState;

public final class DensitySampler {
    private final RandomState random;
    private final Map<DensityFunction, Bound> bound = new IdentityHashMap<>();
    private boolean closed;

    public DensitySampler(RandomState random) {
        this.random = random;
    }

    /** The sampler of {@code function}, made once per function. */
    public synchronized Bound get(DensityFunction function) {
        if (closed) {
            throw new IllegalStateException("Noise chunk closed");
        }
        return bound.computeIfAbsent(function, Bound::new);
    }

    /** Ends this sampler's use: later samples fail. */
    public synchronized void close() {
        closed = true;
    }

    public final class Bound {
        private final DensityFunction function;

        private Bound(DensityFunction function) {
            this.function = function;
        }

        public ScopedDensityBuffer sampleVolume(DensityVolume volume) {
            synchronized (DensitySampler.this) {
                if (closed) {
                    throw new IllegalStateException("Noise chunk closed");
                }
            }
            double[] values = new double[volume.size()];
            function.fillVolume(volume, random, values);
            return new ScopedDensityBuffer(values);
        }
    }
}
