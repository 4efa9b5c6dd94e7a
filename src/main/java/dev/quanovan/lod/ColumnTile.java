package dev.quanovan.lod;

/**
 * One LOD tile: 64x64 columns, each a surface height with colour, material and light, an optional
 * water level, and optional layers (runs for columns split by an overhang, walls for the cut faces,
 * tops for a cover on the surface). Cell {@code (x, z)} lives at {@link #index}; an absent height is
 * {@code Short.MIN_VALUE}. The arrays are shared, not copied: every stage hands them on as they are.
 */
public final class ColumnTile {
    public static final int CELLS = TileKey.CELLS_PER_SIDE * TileKey.CELLS_PER_SIDE;

    private final TileKey key;
    private final int minY;
    private final short[] surface;
    private final short[] water;
    private final int[] surfaceColor;
    private final int[] waterColor;
    private final byte[] material;
    private final byte[] light;
    private final Runs runs;
    private final Walls walls;
    private final Tops tops;
    private final TileSource source;
    private final long generation;

    public ColumnTile(TileKey key, int minY, short[] surface, short[] water, int[] surfaceColor, int[] waterColor,
            byte[] material, byte[] light, TileSource source, long generation) {
        this(key, minY, surface, water, surfaceColor, waterColor, material, light, null, null, null, source,
                generation);
    }

    public ColumnTile(TileKey key, int minY, short[] surface, short[] water, int[] surfaceColor, int[] waterColor,
            byte[] material, byte[] light, Runs runs, Walls walls, TileSource source, long generation) {
        this(key, minY, surface, water, surfaceColor, waterColor, material, light, runs, walls, null, source,
                generation);
    }

    public ColumnTile(TileKey key, int minY, short[] surface, short[] water, int[] surfaceColor, int[] waterColor,
            byte[] material, byte[] light, Runs runs, Walls walls, Tops tops, TileSource source, long generation) {
        this.key = key;
        this.minY = minY;
        this.surface = surface;
        this.water = water;
        this.surfaceColor = surfaceColor;
        this.waterColor = waterColor;
        this.material = material;
        this.light = light;
        this.runs = runs;
        this.walls = walls;
        this.tops = tops;
        this.source = source;
        this.generation = generation;
    }

    /** Rows run along z: cell {@code (x, z)} is {@code x + 64 * z}. */
    public static int index(int x, int z) {
        return x + TileKey.CELLS_PER_SIDE * z;
    }

    /** The same tile with its runs and walls replaced; everything else is shared. */
    public ColumnTile with(Runs runs, Walls walls) {
        return new ColumnTile(key, minY, surface, water, surfaceColor, waterColor, material, light, runs, walls, tops,
                source, generation);
    }

    /**
     * The same tile stamped with another generation: this instance when the generation already matches,
     * otherwise the same arrays in a new tile with the new stamp.
     */
    public ColumnTile withGeneration(long generation) {
        if (this.generation == generation) {
            return this;
        }
        return new ColumnTile(key, minY, surface, water, surfaceColor, waterColor, material, light, runs, walls, tops,
                source, generation);
    }

    public TileKey key() {
        return key;
    }

    public int minY() {
        return minY;
    }

    public long generation() {
        return generation;
    }

    public TileSource source() {
        return source;
    }

    public short[] surfaceArray() {
        return surface;
    }

    public short[] waterArray() {
        return water;
    }

    public int[] surfaceColorArray() {
        return surfaceColor;
    }

    public int[] waterColorArray() {
        return waterColor;
    }

    public byte[] materialArray() {
        return material;
    }

    public byte[] lightArray() {
        return light;
    }

    public Runs runs() {
        return runs;
    }

    public Walls walls() {
        return walls;
    }

    public Tops tops() {
        return tops;
    }

    public short surface(int i) {
        return surface[i];
    }

    public short water(int i) {
        return water[i];
    }

    public int surfaceColor(int i) {
        return surfaceColor[i];
    }

    public int waterColor(int i) {
        return waterColor[i];
    }

    public byte material(int i) {
        return material[i];
    }

    public byte light(int i) {
        return light[i];
    }

    /** Lower edge of the upper slab, or {@code Short.MIN_VALUE} without one (and without runs). */
    public short bottom(int i) {
        return runs == null ? Short.MIN_VALUE : runs.bottom[i];
    }

    /** Top of the floor under the slab, or {@code Short.MIN_VALUE} without one (and without runs). */
    public short ground(int i) {
        return runs == null ? Short.MIN_VALUE : runs.ground[i];
    }

    public int groundColor(int i) {
        return runs == null ? 0 : runs.groundColor[i];
    }

    public byte groundMaterial(int i) {
        return runs == null ? 0 : runs.groundMaterial[i];
    }

    public byte groundLight(int i) {
        return runs == null ? 0 : runs.groundLight[i];
    }

    /** The top face's colour: the cover when there is one, else the surface colour. */
    public int topColor(int i) {
        return tops != null && tops.has(i) ? tops.color[i] : surfaceColor[i];
    }

    public byte topMaterial(int i) {
        return tops != null && tops.has(i) ? tops.material[i] : material[i];
    }

    /**
     * The column is split (an upper slab {@code [bottom, surface)} over a floor at ground) and the floor
     * lies strictly below the slab, so there is open space between them.
     */
    public boolean hasGap(int i) {
        if (runs == null) {
            return false;
        }
        short b = runs.bottom[i];
        return surface[i] != Short.MIN_VALUE && b != Short.MIN_VALUE && b < surface[i] && runs.ground[i] < b;
    }

    /** Per-column second run: the floor under an overhang. */
    public record Runs(short[] bottom, short[] ground, int[] groundColor, byte[] groundMaterial,
            byte[] groundLight) {
        /** Every column a single run: no bottom, no ground. */
        public static Runs allOneRun() {
            short[] bottom = new short[CELLS];
            short[] ground = new short[CELLS];
            java.util.Arrays.fill(bottom, Short.MIN_VALUE);
            java.util.Arrays.fill(ground, Short.MIN_VALUE);
            return new Runs(bottom, ground, new int[CELLS], new byte[CELLS], new byte[CELLS]);
        }

        /** Columns that have a bottom, i.e. are split. */
        public int splitCells() {
            int n = 0;
            for (short b : bottom) {
                if (b != Short.MIN_VALUE) {
                    n++;
                }
            }
            return n;
        }
    }

    /**
     * The layers seen on a column's cut face: side colour, a sub layer under the surface and the rock
     * below it. Depths are unsigned bytes; 255 means the layer was not found.
     */
    public record Walls(int[] sideColor, int[] subColor, byte[] subMaterial, byte[] subDepth, int[] rockColor,
            byte[] rockMaterial, byte[] rockDepth) {
        public static Walls empty() {
            return new Walls(new int[CELLS], new int[CELLS], new byte[CELLS], new byte[CELLS], new int[CELLS],
                    new byte[CELLS], new byte[CELLS]);
        }

        public Walls copy() {
            return new Walls(sideColor.clone(), subColor.clone(), subMaterial.clone(), subDepth.clone(),
                    rockColor.clone(), rockMaterial.clone(), rockDepth.clone());
        }

        /** Copies one column's layers from {@code from}. */
        public void copy(Walls from, int fromCell, int toCell) {
            sideColor[toCell] = from.sideColor[fromCell];
            subColor[toCell] = from.subColor[fromCell];
            subMaterial[toCell] = from.subMaterial[fromCell];
            subDepth[toCell] = from.subDepth[fromCell];
            rockColor[toCell] = from.rockColor[fromCell];
            rockMaterial[toCell] = from.rockMaterial[fromCell];
            rockDepth[toCell] = from.rockDepth[fromCell];
        }

        /** Only the sub depth decides whether a column has walls. */
        public boolean has(int i) {
            return subDepth[i] != 0;
        }
    }

    /** A cover on the surface (snow, a carpet of leaves): colour 0 means none. */
    public record Tops(int[] color, byte[] material) {
        public static Tops empty() {
            return new Tops(new int[CELLS], new byte[CELLS]);
        }

        public boolean has(int i) {
            return color[i] != 0;
        }

        public int count() {
            int n = 0;
            for (int c : color) {
                if (c != 0) {
                    n++;
                }
            }
            return n;
        }
    }
}
