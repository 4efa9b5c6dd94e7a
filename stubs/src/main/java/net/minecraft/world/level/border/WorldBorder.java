// Stand-in for the game's world border of a level: a square around a centre, the edge of the playable world.
package net.minecraft.world.level.border;

public class WorldBorder {
    private volatile double centerX;
    private volatile double centerZ;
    private volatile double size = 60_000_000.0;

    public double getMinX() {
        return centerX - size / 2;
    }

    public double getMinZ() {
        return centerZ - size / 2;
    }

    public double getMaxX() {
        return centerX + size / 2;
    }

    public double getMaxZ() {
        return centerZ + size / 2;
    }

    public void setCenter(double x, double z) {
        this.centerX = x;
        this.centerZ = z;
    }

    public void setSize(double size) {
        this.size = size;
    }
}
