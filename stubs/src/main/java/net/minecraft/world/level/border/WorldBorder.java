// Stand-in for the game's world border of a level: a square around the origin, the edge of the playable world.
package net.minecraft.world.level.border;

public class WorldBorder {
    private static final double SIZE = 60_000_000.0;

    public double getMinX() {
        return -SIZE / 2;
    }

    public double getMinZ() {
        return -SIZE / 2;
    }

    public double getMaxX() {
        return SIZE / 2;
    }

    public double getMaxZ() {
        return SIZE / 2;
    }
}
