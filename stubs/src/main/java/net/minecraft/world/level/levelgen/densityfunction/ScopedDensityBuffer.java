// Stand-in for the game's density buffers: the densities of one sampled volume, readable until closed.
package net.minecraft.world.level.levelgen.densityfunction;

public final class ScopedDensityBuffer implements AutoCloseable {
    private double[] values;

    ScopedDensityBuffer(double[] values) {
        this.values = values;
    }

    public double get(int index) {
        if (values == null) {
            throw new IllegalStateException("Density buffer read after it was closed");
        }
        return values[index];
    }

    @Override
    public void close() {
        values = null;
    }
}
