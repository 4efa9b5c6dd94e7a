/*
 * Converts a chunk (loaded, still generating, or read from a save) into a ChunkColumns snapshot.
 * For each of the 256 columns it records surface and water tops, colours, materials, packed light,
 * an optional lower layer and wall layer colours, plus optional vine and top-overlay layers. The
 * three entry points differ only in how they gather sections, scan start heights and light, and
 * all hand these to build. build wraps the sections in SectionBlocks, runs ColumnScanner.scan once
 * per column, and turns each scan result into colours through BlockColors. SectionBlocks and
 * lazily fetching LightLayers hold per-call caches, so each build creates its own.
 */
package dev.quanovan.lod.source;

import dev.quanovan.lod.color.ColorSpace;

import java.util.Arrays;
import java.util.Map;

import net.minecraft.core.SectionPos;
import net.minecraft.util.Mth;
import net.minecraft.util.SimpleBitStorage;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.storage.SerializableChunkData;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.lighting.LayerLightEventListener;
import net.minecraft.world.level.lighting.LevelLightEngine;

/** Reduces loaded, generated or saved chunks to per-column snapshots. */
public final class ChunkSnapshots {
    // Packed light returned where no light data covers a position: full sky light, no block light.
    private static final byte NO_LIGHT_DATA_SKY = 15;
    // Sky light level given to a floor seen through a gap under open sky.
    static final int GAP_SKY = 12;

    /**
     * Static helper class; the private constructor stops instances from being made.
     */
    private ChunkSnapshots() {}

    /**
     * Snapshots a loaded chunk. Sky and block light are read lazily through the engine's layer
     * listeners; a null engine means LightLayers.NONE, which gives full sky light and no block
     * light everywhere. Open sky follows the dimension's hasSkyLight.
     */
    public static ChunkColumns fromChunk(LevelChunk chunk, BlockColors colors, LevelLightEngine light, long generation) {
        int chunkX = chunk.getPos().x();
        int chunkZ = chunk.getPos().z();
        LevelChunkSection[] sections = chunk.getSections();
        int minSectionY = chunk.getMinSectionY();
        int[] startY = null;
        // Without a primed heightmap, startY stays null and build starts every column at the top
        // of the highest non-empty section.
        if (chunk.hasPrimedHeightmap(Heightmap.Types.WORLD_SURFACE)) {
            startY = new int[ChunkColumns.CELLS];
            for (int z = 0; z < 16; z++) {
                for (int x = 0; x < 16; x++) {
                    startY[ChunkColumns.index(x, z)] = chunk.getHeight(Heightmap.Types.WORLD_SURFACE, x, z);
                }
            }
        }
        LightLayers layers = light == null ? LightLayers.NONE
                : new LightLayers(light.getLayerListener(LightLayer.SKY), light.getLayerListener(LightLayer.BLOCK),
                        chunkX, chunkZ, minSectionY, sections.length);
        return build(chunkX, chunkZ, chunk.getMinY(), minSectionY, sections, startY,
                layers, colors, generation, chunk.getLevel().dimensionType().hasSkyLight());
    }

    /**
     * Same path as fromChunk for a chunk still being generated, but no light is read and the
     * caller decides whether the sky is open.
     */
    static ChunkColumns fromGenerated(ChunkAccess chunk, BlockColors colors, boolean openSky, long generation) {
        int chunkX = chunk.getPos().x();
        int chunkZ = chunk.getPos().z();
        int[] startY = null;
        if (chunk.hasPrimedHeightmap(Heightmap.Types.WORLD_SURFACE)) {
            startY = new int[ChunkColumns.CELLS];
            for (int z = 0; z < 16; z++) {
                for (int x = 0; x < 16; x++) {
                    startY[ChunkColumns.index(x, z)] = chunk.getHeight(Heightmap.Types.WORLD_SURFACE, x, z);
                }
            }
        }
        return build(chunkX, chunkZ, chunk.getMinY(), chunk.getMinSectionY(), chunk.getSections(), startY,
                LightLayers.NONE, colors, generation, openSky);
    }

    /**
     * Builds a snapshot from {@linkplain SerializableChunkData saved chunk data}. Colors come from the block
     * ids, light from the section nibbles, and the top is bounded by the saved {@code WORLD_SURFACE} heightmap; without
     * one the scan starts from the highest non-empty section.
     */
    public static ChunkColumns fromSaved(SerializableChunkData data, LevelHeightAccessor level, boolean openSky,
            BlockColors colors, long generation) {
        int minSectionY = level.getMinSectionY();
        int count = level.getSectionsCount();
        LevelChunkSection[] sections = new LevelChunkSection[count];
        DataLayer[] sky = new DataLayer[count];
        DataLayer[] block = new DataLayer[count];
        // Saved sections are slotted by their section Y relative to the level's lowest section.
        // Entries outside the level's section range are skipped, and slots with no saved entry
        // stay null, which SectionBlocks treats as empty.
        for (SerializableChunkData.SectionData section : data.sectionData()) {
            int index = section.y() - minSectionY;
            if (index < 0 || index >= count) {
                continue;
            }
            sections[index] = section.chunkSection();
            sky[index] = section.skyLight();
            block[index] = section.blockLight();
        }
        // A null result, from a missing or malformed heightmap, makes build fall back to the
        // highest non-empty section.
        int[] startY = decodeHeightmap(data.heightmaps(), level);
        return build(data.chunkPos().x(), data.chunkPos().z(), level.getMinY(), minSectionY,
                sections, startY, new LightLayers(sky, block, minSectionY), colors, generation, openSky);
    }

    /**
     * Reads the saved {@code WORLD_SURFACE} column heights, or {@code null} when the save carries none or they are
     * malformed. The heightmap is packed with {@code ceillog2(height + 1)} bits per value.
     */
    static int[] decodeHeightmap(Map<Heightmap.Types, long[]> heightmaps, LevelHeightAccessor level) {
        long[] raw = heightmaps.get(Heightmap.Types.WORLD_SURFACE);
        if (raw == null) {
            return null;
        }
        try {
            // For a level 384 blocks tall, ceillog2(385) gives 9 bits per value. A raw array whose
            // length does not match 256 values at that width makes SimpleBitStorage throw, which
            // the catch below turns into null.
            SimpleBitStorage storage = new SimpleBitStorage(Mth.ceillog2(level.getHeight() + 1),
                    ChunkColumns.CELLS, raw);
            int[] startY = new int[ChunkColumns.CELLS];
            for (int z = 0; z < 16; z++) {
                for (int x = 0; x < 16; x++) {
                    // Stored values count up from the world's bottom and are shifted by minY minus
                    // one. For example, a stored 128 with minY -64 gives 63.
                    startY[ChunkColumns.index(x, z)] = storage.get(x + z * 16)
                            + level.getMinY() - 1;
                }
            }
            return startY;
        } catch (RuntimeException malformed) {
            return null;
        }
    }

    /**
     * Fills the snapshot column by column. Each column is scanned downward from its start height,
     * and the scanner's surface, water, cover, vine, wall and lower-layer findings are then
     * resolved to colours, materials and packed light. Sky light comes from lightLayers except
     * where openSky pins it.
     */
    static ChunkColumns build(int chunkX, int chunkZ, int minY, int minSectionY,
            LevelChunkSection[] sections, int[] startY, LightLayers lightLayers, BlockColors colors,
            long generation, boolean openSky) {
        ChunkColumns columns = ChunkColumns.empty(chunkX, chunkZ, generation);
        SectionBlocks blocks = new SectionBlocks(sections, minSectionY, colors);
        int highest = blocks.highestNonEmptyY();
        // highestNonEmptyY returns Integer.MIN_VALUE when every section flag is 0. An all-air or
        // all-null chunk therefore returns the empty snapshot without scanning any column.
        if (highest < minY) {
            return columns;
        }
        // These are the snapshot's own backing arrays, written in place and indexed by
        // ChunkColumns.index(x, z).
        short[] surface = columns.surfaceArray();
        short[] water = columns.waterArray();
        int[] surfaceColor = columns.surfaceColorArray();
        int[] waterColor = columns.waterColorArray();
        byte[] material = columns.materialArray();
        byte[] light = columns.lightArray();
        short[] bottom = columns.bottomArray();
        short[] ground = columns.groundArray();
        int[] groundColor = columns.groundColorArray();
        byte[] groundMaterial = columns.groundMaterialArray();
        byte[] groundLight = columns.groundLightArray();
        ChunkColumns.Walls walls = columns.walls();
        int blockX0 = chunkX << 4;
        int blockZ0 = chunkZ << 4;
        ColorSpace space = colors.space();
        // Neighbouring columns often share a biome, so the water colour is recomputed only when
        // the biome object differs by reference from the previous water column.
        Biome lastWaterBiome = null;
        int lastWaterColor = 0;
        // Allocated on the first column that needs them; a chunk with no vines or separate tops
        // keeps them null.
        ChunkColumns.Vines vines = null;
        ChunkColumns.Tops tops = null;
        ColumnScanner.Column column = new ColumnScanner.Column();
        for (int z = 0; z < 16; z++) {
            for (int x = 0; x < 16; x++) {
                int index = ChunkColumns.index(x, z);
            // Takes the lower of the heightmap value and the section top. For example, a heightmap
            // of 70 with a section top of 79 starts the scan at 70.
            int start = startY == null ? highest : Math.min(startY[index], highest);
            ColumnScanner.scan(blocks, x, z, start, minY, column);
            int surfaceTop = column.surface;
            int waterTop = column.water;
            // Short.MIN_VALUE marks that the scanner found no water in this column. The same
            // marker is used for surface, bottom and ground below.
            if (waterTop != Short.MIN_VALUE) {
                water[index] = (short) waterTop;
                // Tops name the Y just above the topmost block, so the biome and block state are
                // read one block lower.
                Biome biome = blocks.biome(x, waterTop - 1, z);
                if (biome != lastWaterBiome) {
                    lastWaterBiome = biome;
                    lastWaterColor = colors.water(biome);
                }
                waterColor[index] = lastWaterColor;
            }
            if (surfaceTop != Short.MIN_VALUE) {
                int y = surfaceTop - 1;
                BlockState state = blocks.state(x, y, z);
                Biome surfaceBiome = blocks.biome(x, y, z);
                surface[index] = (short) surfaceTop;
                surfaceColor[index] = colors.surfaceColor(state, surfaceBiome, blockX0 + x, blockZ0 + z);
                material[index] = colors.material(state);
                // A non-zero onSurface means a cover block sits on the surface. Its state at
                // surfaceTop supplies the overlay colour, and its role decides the material
                // through coverMaterial.
                if (column.onSurface != 0) {
                    int overlay = colors.overlayColor(
                            blocks.state(x, surfaceTop, z),
                            surfaceBiome, blockX0 + x, blockZ0 + z);
                    int role = SurfaceRules.role(column.onSurface);
                    // With a lower slab in the column, a visible overlay goes to a separate top layer
                    // instead of being blended into the surface colour.
                    if (column.bottom != Short.MIN_VALUE && space.visible(overlay)) {
                        if (tops == null) {
                            tops = ChunkColumns.Tops.empty();
                        }
                        // The blended colour is forced opaque for the separate top layer. In the
                        // else branch the blend replaces the surface colour directly.
                        tops.color()[index] = space.opaque(space.blend(surfaceColor[index], overlay));
                        tops.material()[index] = coverMaterial(role, material[index]);
                    } else {
                        surfaceColor[index] = space.blend(surfaceColor[index], overlay);
                        material[index] = coverMaterial(role, material[index]);
                    }
                }
                if (column.hasVines()) {
                    if (vines == null) {
                        vines = ChunkColumns.Vines.empty();
                    }
                    vines.low()[index] = (short) column.vineLow;
                    vines.high()[index] = (short) column.vineHigh;
                    vines.sides()[index] = (byte) column.vineSides;
                    // The vine colour is taken from the block state and biome at the vine run's
                    // upper Y.
                    vines.color()[index] = colors.overlayColor(
                            blocks.state(x, column.vineHigh, z),
                            blocks.biome(x, column.vineHigh, z), blockX0 + x, blockZ0 + z);
                }
                // Light is sampled at surfaceTop, the block space just above the surface block.
                byte packed = lightLayers.packed(x, surfaceTop, z);
                // Under open sky, the block-light nibble is kept and the sky nibble is forced to
                // 15. For example, packed 0x38 becomes 0x3F.
                light[index] = openSky ? (byte) ((packed & 0xF0) | 0xF) : packed;
                // Integer.MIN_VALUE means the scanner found no wall top, so the wall arrays for
                // this column are left unwritten.
                if (column.wallTopY != Integer.MIN_VALUE) {
                    wallColors(blocks, colors, walls, index, x, z, column, blockX0, blockZ0);
                }
                if (column.bottom != Short.MIN_VALUE) {
                    bottom[index] = (short) column.bottom;
                    ground[index] = (short) column.ground;
                    // A column can have a lower bottom without any ground below it. In that case
                    // only the two heights are stored and the ground colour, material and light
                    // stay at their defaults or take the copies below.
                    if (column.ground != Short.MIN_VALUE) {
                        int gy = column.ground - 1;
                        BlockState below = blocks.state(x, gy, z);
                        Biome biome = blocks.biome(x, gy, z);
                        // A floor seen through a gap is coloured like a top surface; otherwise it takes the side colour.
                        groundColor[index] = column.hasGap()
                                ? colors.surfaceColor(below, biome, blockX0 + x, blockZ0 + z)
                                : colors.sideColor(below, biome, blockX0 + x, blockZ0 + z);
                        groundMaterial[index] = colors.material(below);
                        if (column.onGround != 0) {
                            int role = SurfaceRules.role(column.onGround);
                            groundColor[index] = space.blend(groundColor[index], colors.overlayColor(
                                    blocks.state(x, column.ground, z),
                                    biome, blockX0 + x, blockZ0 + z));
                            groundMaterial[index] = coverMaterial(role, groundMaterial[index]);
                        }
                    }
                    if (column.hasGap()) {
                        // Light is read at the floor's top. When there is no floor, it is read one
                        // block below the bottom.
                        int ly = column.ground != Short.MIN_VALUE ? column.ground : column.bottom - 1;
                        groundLight[index] = gapLight(lightLayers.packed(x, ly, z), openSky);
                    } else {
                        // Without a gap, the lower layer reuses the surface light already computed
                        // for this column.
                        groundLight[index] = light[index];
                    }
                }
            }
            }
        }
        // A new snapshot is made with with() only when at least one optional layer was allocated.
        return vines == null && tops == null ? columns : columns.with(vines, tops);
    }

    /** Material for a covered top: role 4 maps to material 8, any other role keeps the top material. */
    static byte coverMaterial(int role, byte topMaterial) {
        return role == SurfaceRules.SNOW ? (byte) 8 : topMaterial;
    }

    // Records the side colour at the wall top and the colours, materials and depths of the sub-surface and rock
    // layers below it; a depth of 255 means the layer was not found and the colour above is reused.
    private static void wallColors(SectionBlocks blocks, BlockColors colors, ChunkColumns.Walls walls,
                                   int index, int x, int z, ColumnScanner.Column column, int blockX0, int blockZ0) {
        // Each layer falls back to the one above, so every column with a wall top gets a colour
        // and material for all three layers.
        int top = column.wallTopY;
        BlockState topState = blocks.state(x, top, z);
        Biome biome = blocks.biome(x, top, z);
        int side = colors.sideColor(topState, biome, blockX0 + x, blockZ0 + z);
        int subColor = side; byte subMaterial = colors.material(topState); int subDepth = 255;
        if (column.subY != Integer.MIN_VALUE) {
            BlockState sub = blocks.state(x, column.subY, z);
            subColor = colors.sideColor(sub, biome, blockX0 + x, blockZ0 + z); subMaterial = colors.material(sub);
            // The depth counts down from the wall top. For example, a top of 70 and subY 66 give a
            // depth of 4.
            subDepth = top - column.subY;
        }
        int rockColor = subColor; byte rockMaterial = subMaterial; int rockDepth = 255;
        if (column.rockY != Integer.MIN_VALUE) {
            BlockState rock = blocks.state(x, column.rockY, z);
            rockColor = colors.sideColor(rock, biome, blockX0 + x, blockZ0 + z); rockMaterial = colors.material(rock);
            rockDepth = top - column.rockY;
        }
        walls.sideColor()[index] = side;
        walls.subColor()[index] = subColor; walls.subMaterial()[index] = subMaterial; walls.subDepth()[index] = (byte) subDepth;
        walls.rockColor()[index] = rockColor; walls.rockMaterial()[index] = rockMaterial; walls.rockDepth()[index] = (byte) rockDepth;
    }

    /// Packed light for a floor seen through a gap. Under open sky the sky nibble is pinned to [#GAP_SKY] and the
    /// block-light nibble kept; otherwise the packed value is returned unchanged.
    static byte gapLight(byte packed, boolean openSky) {
        // For example, packed 0x5F under open sky becomes 0x5C, meaning block light 5 and sky
        // light 12.
        return openSky ? (byte) ((packed & 0xF0) | GAP_SKY) : packed;
    }

    /**
     * Per-section sky and block light, either fully supplied as arrays (saved data) or pulled on
     * demand from the light engine's listeners (loaded chunks). packed combines the two into one
     * byte.
     */
    static final class LightLayers {
        /**
         * Null arrays make packed return NO_LIGHT_DATA_SKY for every position.
         */
        static final LightLayers NONE = new LightLayers(null, null, 0);
        private final DataLayer[] sky;
        private final DataLayer[] block;
        // Null when the layers are supplied up front; otherwise sections are fetched lazily from the listeners.
        private final boolean[] fetched;
        private final LayerLightEventListener skyListener;
        private final LayerLightEventListener blockListener;
        private final int chunkX;
        private final int chunkZ;
        private final int minSectionY;

        LightLayers(DataLayer[] sky, DataLayer[] block, int minSectionY) {
            this.sky = sky;
            this.block = block;
            this.fetched = null;
            this.skyListener = null;
            this.blockListener = null;
            this.chunkX = 0;
            this.chunkZ = 0;
            this.minSectionY = minSectionY;
        }

        LightLayers(LayerLightEventListener skyListener, LayerLightEventListener blockListener,
                int chunkX, int chunkZ, int minSectionY, int sections) {
            // Arrays start empty and are filled a section at a time on first access by packed.
            this.sky = new DataLayer[sections];
            this.block = new DataLayer[sections];
            this.fetched = new boolean[sections];
            this.skyListener = skyListener;
            this.blockListener = blockListener;
            this.chunkX = chunkX;
            this.chunkZ = chunkZ;
            this.minSectionY = minSectionY;
        }

        byte packed(int x, int y, int z) {
            if (sky == null) {
                return NO_LIGHT_DATA_SKY;
            }
            // The shift floors negative Y values; for example, y = -1 falls in section -1.
            // Positions outside the covered sections return full sky light and no block light.
            int index = (y >> 4) - minSectionY;
            if (index < 0 || index >= sky.length) {
                return NO_LIGHT_DATA_SKY;
            }
            // Each section is fetched once. A null layer returned by a listener is cached too,
            // because fetched records the attempt rather than the result.
            if (fetched != null && !fetched[index]) {
                SectionPos pos = SectionPos.of(chunkX, minSectionY + index, chunkZ);
                sky[index] = skyListener.getDataLayerData(pos);
                block[index] = blockListener.getDataLayerData(pos);
                fetched[index] = true;
            }
            // A missing sky layer counts as full sky light (15), and a missing block layer as
            // darkness (0).
            int skyLight = sky[index] == null ? 15 : sky[index].get(x, y & 15, z);
            int blockLight = block[index] == null ? 0 : block[index].get(x, y & 15, z);
            // Sky light goes in the low nibble and block light in the high nibble. For example,
            // sky 12 with block 7 gives 0x7C.
            return (byte) (skyLight | (blockLight << 4));
        }
    }

    /**
     * ColumnScanner.Blocks view over the section array. It caches palette-derived section flags,
     * whole-section uniform block ids and the last id lookup in mutable fields, so each instance
     * serves a single build call.
     */
    private static final class SectionBlocks implements ColumnScanner.Blocks {
        private static final int UNKNOWN = -1;
        private final LevelChunkSection[] sections;
        /** Lowest sectionY; offsets every {@code sectionY} lookup into the parallel-array slots below. */
        private final int minSectionY;
        private static final int NOT_COMPUTED = Integer.MAX_VALUE;
        private final BlockColors colors;
        /**
         * Per-section ColumnScanner bit flags, UNKNOWN until first computed.
         */
        private final int[] flags;
        /**
         * Per-section uniform block id, NOT_COMPUTED until first asked for. It holds
         * Integer.MIN_VALUE when the section is null or holds more than one state.
         */
        private final int[] uniform;
        // One-block memo of the last id lookup.
        private int lastX = UNKNOWN;
        private int lastY;
        private int lastZ;
        private int lastId;

        SectionBlocks(LevelChunkSection[] sections, int minSectionY, BlockColors colors) {
            this.sections = sections;
            this.minSectionY = minSectionY;
            this.colors = colors;
            this.flags = new int[sections.length];
            this.uniform = new int[sections.length];
            Arrays.fill(flags, UNKNOWN);
            Arrays.fill(uniform, NOT_COMPUTED);
        }

        // Section flags are computed lazily and cached, since each one walks the section's palette.
        private int flags(int index) {
            int value = flags[index];
            if (value != UNKNOWN) {
                return value;
            }
            // Null and all-air sections get 0, which highestNonEmptyY and sectionFlags callers
            // treat as empty.
            value = 0;
            LevelChunkSection section = sections[index];
            if (section != null && !section.hasOnlyAir()) {
                // maybeHas checks the section palette, so a bit can be set for a state the palette
                // lists even if no block currently uses it. The flags can over-report but never
                // miss a palette state.
                if (section.maybeHas(colors::isSurface)) {
                    value |= ColumnScanner.SURFACE;
                }
                if (section.maybeHas(colors::isWater)) {
                    value |= ColumnScanner.WATER;
                }
                if (section.maybeHas(colors::isVine)) {
                    value |= ColumnScanner.VINE;
                }
                if (section.maybeHas(colors::isThin)) {
                    value |= ColumnScanner.THIN;
                }
                // The value 4 is added when every palette state passes isSurface.
                if (!section.maybeHas(s -> !colors.isSurface(s))) {
                    value |= 4;
                }
            }
            flags[index] = value;
            return value;
        }

        int highestNonEmptyY() {
            for (int i = sections.length - 1; i >= 0; i--) {
                if (flags(i) != 0) {
                    // Returns the top Y of the section. For example, minSectionY -4 and i = 8 give
                    // ((−4 + 8) << 4) + 15 = 79.
                    return ((minSectionY + i) << 4) + 15;
                }
            }
            return Integer.MIN_VALUE;
        }

        @Override
        public int sectionFlags(int sectionY) {
            int i = sectionY - minSectionY;
            // Section Y values outside the chunk report 0, the same as empty sections.
            return i < 0 || i >= flags.length ? 0 : flags(i);
        }

        @Override
        public int info(int x, int y, int z) {
            return colors.infoById(id(x, y, z));
        }

        @Override
        public int id(int x, int y, int z) {
            // The scanner can query the same block through both id and info, so repeated lookups
            // at one position reuse the memo instead of reading the section again.
            if (x != lastX || y != lastY || z != lastZ) {
                lastX = x;
                lastY = y;
                lastZ = z;
                lastId = Block.getId(state(x, y, z));
            }
            return lastId;
        }

        @Override
        public int uniformId(int sectionY) {
            int i = sectionY - minSectionY;
            if (i < 0 || i >= uniform.length) {
                return Integer.MIN_VALUE;
            }
            int value = uniform[i];
            if (value != NOT_COMPUTED) {
                return value;
            }
            value = Integer.MIN_VALUE;
            LevelChunkSection section = sections[i];
            if (section != null) {
                // The section is uniform only if its palette holds no state other than the one at
                // local (0, 0, 0), compared by reference. That state's block id is then cached.
                BlockState first = section.getBlockState(0, 0, 0);
                if (!section.maybeHas(s -> s != first)) {
                    value = Block.getId(first);
                }
            }
            uniform[i] = value;
            return value;
        }

        BlockState state(int x, int y, int z) {
            // No bounds or null check is done here; callers pass a Y inside a present section.
            return sections[(y >> 4) - minSectionY].getBlockState(x, y & 15, z);
        }

        /**
         * Returns the biome at a position, read from the section holding {@code y} (clamped to the chunk's sections);
         * if that section is missing, the first present section is used instead.
         */
        Biome biome(int x, int y, int z) {
            // Y is clamped into the chunk's section range. Biomes are stored at quarter
            // resolution, so each coordinate is divided by 4 within the section.
            int index = Math.clamp((y >> 4) - minSectionY, 0, sections.length - 1);
            LevelChunkSection section = sections[index];
            if (section == null) {
                for (LevelChunkSection candidate : sections) {
                    if (candidate != null) {
                        section = candidate;
                        break;
                    }
                }
            }
            return section.getNoiseBiome(x >> 2, (y & 15) >> 2, z >> 2).value();
        }
    }
}
