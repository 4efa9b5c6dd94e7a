// Stand-in for the game's interpolated density nodes: the input is sampled at the corners of cells
// cellSizeXz wide and cellSizeY high (on multiples of those sizes) and blended trilinearly in between.
package net.minecraft.world.level.levelgen.densityfunction.op;

import java.util.function.UnaryOperator;

import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.densityfunction.DensityFunction;
import net.minecraft.world.level.levelgen.densityfunction.DensityVolume;

public record InterpolatedFunction(DensityFunction input, int cellSizeXz, int cellSizeY) implements DensityFunction {
    @Override
    public double compute(int x, int y, int z, RandomState random) {
        int x0 = Math.floorDiv(x, cellSizeXz) * cellSizeXz;
        int y0 = Math.floorDiv(y, cellSizeY) * cellSizeY;
        int z0 = Math.floorDiv(z, cellSizeXz) * cellSizeXz;
        double[] corners = new double[8];
        for (int c = 0; c < 8; c++) {
            corners[c] = input.compute(x0 + (c & 1) * cellSizeXz, y0 + (c >> 1 & 1) * cellSizeY,
                    z0 + (c >> 2) * cellSizeXz, random);
        }
        return blend(corners, (x - x0) / (double) cellSizeXz, (y - y0) / (double) cellSizeY,
                (z - z0) / (double) cellSizeXz);
    }

    /** Samples every corner of the cells the volume spans once, then blends each point from them. */
    @Override
    public void fillVolume(DensityVolume volume, RandomState random, double[] out) {
        int cx0 = Math.floorDiv(volume.blockX(0), cellSizeXz);
        int cy0 = Math.floorDiv(volume.blockY(0), cellSizeY);
        int cz0 = Math.floorDiv(volume.blockZ(0), cellSizeXz);
        int nx = Math.floorDiv(volume.blockX(volume.sizeX() - 1), cellSizeXz) - cx0 + 2;
        int ny = Math.floorDiv(volume.blockY(volume.sizeY() - 1), cellSizeY) - cy0 + 2;
        int nz = Math.floorDiv(volume.blockZ(volume.sizeZ() - 1), cellSizeXz) - cz0 + 2;
        if ((long) nx * ny * nz > 8L * volume.size()) {
            // Sparse points far apart: sampling every corner between them would cost more.
            DensityFunction.super.fillVolume(volume, random, out);
            return;
        }
        double[] grid = new double[nx * ny * nz];
        for (int gz = 0; gz < nz; gz++) {
            for (int gx = 0; gx < nx; gx++) {
                for (int gy = 0; gy < ny; gy++) {
                    grid[(gz * nx + gx) * ny + gy] = input.compute((cx0 + gx) * cellSizeXz, (cy0 + gy) * cellSizeY,
                            (cz0 + gz) * cellSizeXz, random);
                }
            }
        }
        double[] corners = new double[8];
        for (int k = 0; k < volume.sizeZ(); k++) {
            int z = volume.blockZ(k);
            int cz = Math.floorDiv(z, cellSizeXz);
            double fz = (z - cz * cellSizeXz) / (double) cellSizeXz;
            for (int i = 0; i < volume.sizeX(); i++) {
                int x = volume.blockX(i);
                int cx = Math.floorDiv(x, cellSizeXz);
                double fx = (x - cx * cellSizeXz) / (double) cellSizeXz;
                int column = ((cz - cz0) * nx + cx - cx0) * ny;
                for (int j = 0; j < volume.sizeY(); j++) {
                    int y = volume.blockY(j);
                    int cy = Math.floorDiv(y, cellSizeY);
                    int g = column + cy - cy0;
                    corners[0] = grid[g];
                    corners[1] = grid[g + ny];
                    corners[2] = grid[g + 1];
                    corners[3] = grid[g + ny + 1];
                    corners[4] = grid[g + nx * ny];
                    corners[5] = grid[g + nx * ny + ny];
                    corners[6] = grid[g + nx * ny + 1];
                    corners[7] = grid[g + nx * ny + ny + 1];
                    out[volume.indexUnchecked(i, j, k)] = blend(corners, fx, (y - cy * cellSizeY) / (double) cellSizeY,
                            fz);
                }
            }
        }
    }

    /** Corner c lies at +x for bit 0, +y for bit 1, +z for bit 2. */
    private static double blend(double[] c, double fx, double fy, double fz) {
        double y0z0 = c[0] + (c[1] - c[0]) * fx;
        double y1z0 = c[2] + (c[3] - c[2]) * fx;
        double y0z1 = c[4] + (c[5] - c[4]) * fx;
        double y1z1 = c[6] + (c[7] - c[6]) * fx;
        double z0 = y0z0 + (y1z0 - y0z0) * fy;
        double z1 = y0z1 + (y1z1 - y0z1) * fy;
        return z0 + (z1 - z0) * fz;
    }

    @Override
    public DensityFunction rewriteChildren(UnaryOperator<DensityFunction> visitor) {
        return new InterpolatedFunction(visitor.apply(input), cellSizeXz, cellSizeY);
    }
}
