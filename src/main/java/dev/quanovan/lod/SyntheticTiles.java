package dev.quanovan.lod;

/// Deterministic procedural heightfield standing in for world data: rolling waves, broad raised ridges
/// and a lake bowl, painted by elevation. [#height] is public so tests can check it directly.
public final class SyntheticTiles {
    public static final int SEA_LEVEL = 63;
    public static final int MIN_Y = -64;
    public static final byte OPEN_SKY_LIGHT = 15;
    public static final int WATER_COLOR = 0xb43f76e4;

    /// A lake bowl: centre, radius and floor height.
    static final double LAKE_X = 192, LAKE_Z = 160, LAKE_RADIUS = 120;
    private static final double LAKE_FLOOR = 40;
    private SyntheticTiles() {
    }

    public static ColumnTile tile(TileKey key) {
        return tile(key, 0);
    }

    public static ColumnTile tile(TileKey key, long generation) {
        short[] surface = new short[ColumnTile.CELLS];
        short[] water = new short[ColumnTile.CELLS];
        int[] surfaceColor = new int[ColumnTile.CELLS];
        int[] waterColor = new int[ColumnTile.CELLS];
        byte[] material = new byte[ColumnTile.CELLS];
        byte[] light = new byte[ColumnTile.CELLS];
        int cell = key.cellBlocks();
        for (int z = 0; z < TileKey.CELLS_PER_SIDE; z++) {
            // Heights are sampled at cell centres: a 4-block cell at x = 0 samples block 2.
            double wz = key.minBlockZ() + (z + 0.5) * cell;
            for (int x = 0; x < TileKey.CELLS_PER_SIDE; x++) {
                double wx = key.minBlockX() + (x + 0.5) * cell;
                int i = ColumnTile.index(x, z);
                int top = surfaceAt(wx, wz);
                surface[i] = (short) top;
                light[i] = OPEN_SKY_LIGHT;
                // Water fills to sea level. More than 5 blocks deep is mud, so a top of 57 (depth
                // 6) is mud and 58 is wet sand.
                if (top < SEA_LEVEL) {
                    water[i] = SEA_LEVEL;
                    waterColor[i] = WATER_COLOR;
                    boolean deep = SEA_LEVEL - top > 5;
                    surfaceColor[i] = deep ? MUD : SAND_WET;
                    material[i] = deep ? (byte) 5 : (byte) 9;
                } else {
                    // Short.MIN_VALUE marks a column without water.
                    water[i] = Short.MIN_VALUE; // no water
                    fillLand(wx, wz, top, i, surfaceColor, material);
                }
            }
        }
        return new ColumnTile(key, MIN_Y, surface, water, surfaceColor, waterColor, material, light,
                TileSource.NOISE, generation);
    }

    /// Returns the surface height at world block `(x, z)`, rounded down.
    public static int surfaceAt(double x, double z) {
        return (int) Math.floor(height(x, z));
    }

    /// Returns the raw continuous height.
    public static double height(double x, double z) {
        // The waves alone span 36 to 108. Ridges add up to 45 and the lake pulls toward 40.
        double h = 72
                + 22 * Math.sin(x / 311) * Math.cos(z / 257)
                + 10 * Math.sin((x + 0.6 * z) / 97)
                + 4 * Math.sin(x / 23) * Math.sin(z / 29);
        // Broad ridges raise the land where their pattern is positive.
        double plateau = Math.sin(x / 1733 + 1) * Math.sin(z / 1511 + 0.5);
        if (plateau > 0) {
            // Squaring lets the ridge rise from zero without a step at its edge.
            h += 45 * plateau * plateau;
        }
        // Inside the lake radius the height is pulled toward the lake floor, fully at the centre and
        // fading smoothly to nothing at the rim.
        double lakeX = (x - LAKE_X) / LAKE_RADIUS;
        double lakeZ = (z - LAKE_Z) / LAKE_RADIUS;
        double r2 = lakeX * lakeX + lakeZ * lakeZ;
        if (r2 < 1) {
            // Blend is 1 at the centre, 0.25 at r2 = 0.5 and 0 at the rim, so the bowl meets the
            // land without a seam.
            double blend = (1 - r2) * (1 - r2);
            h += (LAKE_FLOOR - h) * blend;
        }
        return h;
    }

    /// Paints one land cell by elevation, with leaf and grass patches chosen by position.
    private static void fillLand(double x, double z, int top, int i, int[] color, byte[] material) {
        // The bands are tested in order: sand up to 65, snow from 125, stone from 104. Snow must
        // come before stone.
        if (top <= SEA_LEVEL + 2) {
            color[i] = SAND;
            material[i] = 9;
        } else if (top >= SEA_LEVEL + 62) {
            color[i] = SNOW;
            material[i] = 8;
        } else if (top >= SEA_LEVEL + 41) {
            color[i] = STONE;
            material[i] = 2;
        } else if (Math.sin(x / 151) * Math.cos(z / 173) > 0.55) {
            color[i] = LEAVES;
            material[i] = 1;
        } else {
            double patch = Math.sin(x / 419 + 2) + Math.cos(z / 367);
            // The patch lies in -2..2, so the band lies in 0..3. Scaling by 0.999 keeps a patch of
            // exactly 2 from reaching 4.
            int band = (int) Math.floor((patch + 2) * 0.999);
            color[i] = GRASS[Math.clamp(band, 0, GRASS.length - 1)];
            material[i] = 13;
        }
    }

    private static final int SAND = 0xffdbd3a0;
    private static final int SAND_WET = 0xffc2b280;
    private static final int MUD = 0xff6b5a43;
    private static final int STONE = 0xff7d7d7d;
    private static final int SNOW = 0xfff0f5fa;
    private static final int LEAVES = 0xff3f7a2a;

    /// Grass shades, one per band of a slow position pattern.
    private static final int[] GRASS = {0xff79c05a, 0xff6a9f45, 0xff5e8c3a, 0xff8db360};
}
