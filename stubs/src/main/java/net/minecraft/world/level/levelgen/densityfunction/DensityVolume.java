// Stand-in for the game's density volumes: a grid of block positions, a start and a step on each axis,
// whose densities are sampled at once.
package net.minecraft.world.level.levelgen.densityfunction;

public final class DensityVolume {
    private final int sizeX;
    private final int sizeY;
    private final int sizeZ;
    private final int minX;
    private final int minY;
    private final int minZ;
    private final int stepX;
    private final int stepY;
    private final int stepZ;

    public DensityVolume(int sizeX, int sizeY, int sizeZ, int minX, int minY, int minZ) {
        this(sizeX, sizeY, sizeZ, minX, minY, minZ, 1, 1, 1);
    }

    public DensityVolume(int sizeX, int sizeY, int sizeZ, int minX, int minY, int minZ, int stepX, int stepY,
            int stepZ) {
        if (sizeX <= 0 || sizeY <= 0 || sizeZ <= 0 || stepX <= 0 || stepY <= 0 || stepZ <= 0) {
            throw new IllegalArgumentException("Empty density volume " + sizeX + "x" + sizeY + "x" + sizeZ);
        }
        this.sizeX = sizeX;
        this.sizeY = sizeY;
        this.sizeZ = sizeZ;
        this.minX = minX;
        this.minY = minY;
        this.minZ = minZ;
        this.stepX = stepX;
        this.stepY = stepY;
        this.stepZ = stepZ;
    }

    public int sizeX() {
        return sizeX;
    }

    public int sizeY() {
        return sizeY;
    }

    public int sizeZ() {
        return sizeZ;
    }

    public int size() {
        return sizeX * sizeY * sizeZ;
    }

    public int blockX(int i) {
        return minX + i * stepX;
    }

    public int blockY(int y) {
        return minY + y * stepY;
    }

    public int blockZ(int k) {
        return minZ + k * stepZ;
    }

    /** The index of point {@code (i, y, k)}; y varies fastest. Not checked against the sizes. */
    public int indexUnchecked(int i, int y, int k) {
        return (k * sizeX + i) * sizeY + y;
    }
}
