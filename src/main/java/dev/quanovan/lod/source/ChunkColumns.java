package dev.quanovan.lod.source;

import java.util.Arrays;

/**
 * The per-column snapshot of one 16x16 chunk: for each column its surface with colour, material and light, an
 * optional water level, and the second run under an upper slab (bottom, and the ground below it). Walls hold
 * the layers seen on the column's cut face; vines and tops are present only when some column has them. Cell
 * {@code (x, z)} lives at {@link #index}; an absent height is {@code Short.MIN_VALUE}.
 */
public final class ChunkColumns {
    public static final int CELLS = 256;

    private final int chunkX;
    private final int chunkZ;
    private final long generation;
    private final short[] surface;
    private final short[] water;
    private final int[] surfaceColor;
    private final int[] waterColor;
    private final byte[] material;
    private final byte[] light;
    private final short[] bottom;
    private final short[] ground;
    private final int[] groundColor;
    private final byte[] groundMaterial;
    private final byte[] groundLight;
    private final Walls walls;
    private final Vines vines;
    private final Tops tops;

    private ChunkColumns(int chunkX, int chunkZ, long generation, short[] surface, short[] water,
            int[] surfaceColor, int[] waterColor, byte[] material, byte[] light, short[] bottom, short[] ground,
            int[] groundColor, byte[] groundMaterial, byte[] groundLight, Walls walls, Vines vines, Tops tops) {
        this.chunkX = chunkX;
        this.chunkZ = chunkZ;
        this.generation = generation;
        this.surface = surface;
        this.water = water;
        this.surfaceColor = surfaceColor;
        this.waterColor = waterColor;
        this.material = material;
        this.light = light;
        this.bottom = bottom;
        this.ground = ground;
        this.groundColor = groundColor;
        this.groundMaterial = groundMaterial;
        this.groundLight = groundLight;
        this.walls = walls;
        this.vines = vines;
        this.tops = tops;
    }

    /** Rows run along z: cell {@code (x, z)} is {@code x + 16 * z}. */
    public static int index(int x, int z) {
        return x + 16 * z;
    }

    /** A snapshot with every height absent and no walls, vines or tops. */
    public static ChunkColumns empty(int chunkX, int chunkZ, long generation) {
        return new ChunkColumns(chunkX, chunkZ, generation, absent(), absent(), new int[CELLS], new int[CELLS],
                new byte[CELLS], new byte[CELLS], absent(), absent(), new int[CELLS], new byte[CELLS],
                new byte[CELLS], Walls.empty(), null, null);
    }

    private static short[] absent() {
        short[] heights = new short[CELLS];
        Arrays.fill(heights, Short.MIN_VALUE);
        return heights;
    }

    /** The same snapshot with its vines and tops replaced; everything else is shared. */
    public ChunkColumns with(Vines vines, Tops tops) {
        return new ChunkColumns(chunkX, chunkZ, generation, surface, water, surfaceColor, waterColor, material,
                light, bottom, ground, groundColor, groundMaterial, groundLight, walls, vines, tops);
    }

    /**
     * A signature of the columns' content (not of the position or generation), so that two snapshots of an
     * unchanged chunk agree. Never 0, which callers keep for "no chunk".
     */
    public long contentHash() {
        long h = 0x243F6A8885A308D3L;
        for (int i = 0; i < CELLS; i++) {
            h = mix(h, surface[i] << 16 | water[i] & 0xFFFF);
            h = mix(h, surfaceColor[i]);
            h = mix(h, waterColor[i]);
            h = mix(h, (material[i] & 0xFF) << 8 | light[i] & 0xFF);
            h = mix(h, bottom[i] << 16 | ground[i] & 0xFFFF);
            h = mix(h, groundColor[i]);
            h = mix(h, (groundMaterial[i] & 0xFF) << 8 | groundLight[i] & 0xFF);
            h = mix(h, walls.sideColor[i]);
            h = mix(h, walls.subColor[i]);
            h = mix(h, walls.rockColor[i]);
            h = mix(h, (walls.subMaterial[i] & 0xFF) << 24 | (walls.subDepth[i] & 0xFF) << 16
                    | (walls.rockMaterial[i] & 0xFF) << 8 | walls.rockDepth[i] & 0xFF);
            if (vines != null) {
                h = mix(h, vines.low[i] << 16 | vines.high[i] & 0xFFFF);
                h = mix(h, vines.sides[i]);
                h = mix(h, vines.color[i]);
            }
            if (tops != null) {
                h = mix(h, tops.color[i]);
                h = mix(h, tops.material[i]);
            }
        }
        h ^= h >>> 31;
        h *= 0x94D049BB133111EBL;
        h ^= h >>> 29;
        return h == 0 ? 1 : h;
    }

    private static long mix(long h, int value) {
        return (h ^ value) * 0x9E3779B97F4A7C15L;
    }

    public int chunkX() {
        return chunkX;
    }

    public int chunkZ() {
        return chunkZ;
    }

    public long generation() {
        return generation;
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

    public short[] bottomArray() {
        return bottom;
    }

    public short[] groundArray() {
        return ground;
    }

    public int[] groundColorArray() {
        return groundColor;
    }

    public byte[] groundMaterialArray() {
        return groundMaterial;
    }

    public byte[] groundLightArray() {
        return groundLight;
    }

    public short surface(int i) {
        return surface[i];
    }

    public byte material(int i) {
        return material[i];
    }

    /** Never null: every column has a slot, and sub depth 0 marks a column without walls. */
    public Walls walls() {
        return walls;
    }

    public Vines vines() {
        return vines;
    }

    public Tops tops() {
        return tops;
    }

    /** The layers of each column's cut face, as in {@code ColumnTile.Walls}: depths are unsigned, 255 = not found. */
    public record Walls(int[] sideColor, int[] subColor, byte[] subMaterial, byte[] subDepth, int[] rockColor,
            byte[] rockMaterial, byte[] rockDepth) {
        public static Walls empty() {
            return new Walls(new int[CELLS], new int[CELLS], new byte[CELLS], new byte[CELLS], new int[CELLS],
                    new byte[CELLS], new byte[CELLS]);
        }
    }

    /**
     * Vines hanging in a column from {@code high} down to {@code low} (both inclusive), on the sides of the
     * neighbouring columns given by {@code sides}: 1 north (z - 1), 2 east (x + 1), 4 south (z + 1), 8 west (x - 1).
     */
    public record Vines(short[] low, short[] high, byte[] sides, int[] color) {
        public static Vines empty() {
            short[] low = new short[CELLS];
            short[] high = new short[CELLS];
            Arrays.fill(low, Short.MIN_VALUE);
            Arrays.fill(high, Short.MIN_VALUE);
            return new Vines(low, high, new byte[CELLS], new int[CELLS]);
        }

        public boolean has(int i) {
            return high[i] != Short.MIN_VALUE && sides[i] != 0;
        }
    }

    /** A cover drawn over the surface of a column that keeps its slab separate; colour 0 means none. */
    public record Tops(int[] color, byte[] material) {
        public static Tops empty() {
            return new Tops(new int[CELLS], new byte[CELLS]);
        }
    }
}
