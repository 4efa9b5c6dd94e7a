/*
 * Builds chunks in a temporary overworld and snapshots them with ChunkSnapshots. The first test
 * places a scene with a lake, a tree, an overhang, covers, a light, a vine and a cave, then checks
 * the column values each feature produces. The second test snapshots the same scene in ARGB and in
 * look form and resolves every look colour array against the ARGB one, with part of the chunk set
 * to swamp. The third covers an empty chunk and decoding saved WORLD_SURFACE heightmaps.
 */
package dev.quanovan.lod.source;

import static dev.quanovan.lod.source.Worlds.fill;
import static dev.quanovan.lod.source.Worlds.set;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.quanovan.lod.color.LookResolver;
import dev.quanovan.lod.color.LookSpaces;
import dev.quanovan.lod.color.LookTable;

import java.nio.file.Path;
import java.util.EnumSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.levelgen.Heightmap;

class ChunkSnapshotsTest {
    /**
     * Marks a height that is absent, such as no water or no split.
     */
    private static final short NONE = Short.MIN_VALUE;
    private final BlockColors colors = BlockColors.create();
    /**
     * Expected colours are computed for plains, the biome the tests treat the flat chunk as
     * having.
     */
    private final Biome plains = Biomes.registry().getValue(Biomes.PLAINS.identifier());

    /** Chunk (0, 0) with a lake, a tree, an overhang, covers, a light, a vine and a deep cave, lit. */
    private static LevelChunk scene(ServerLevel level) {
        LevelChunk chunk = Worlds.flat(level, 0, 0);
        BlockState air = Blocks.AIR.defaultBlockState();
        // A lake: water 61..63 over a sand floor.
        for (int z = 0; z < 4; z++) {
            for (int x = 0; x < 4; x++) {
                set(chunk, x, 60, z, Blocks.SAND.defaultBlockState());
                // With sand at 60 and water up to 63, the column's surface reads 61 and its water
                // 64, one above the highest block of each.
                fill(chunk, x, z, 61, 63, Blocks.WATER.defaultBlockState());
            }
        }
        // A tree: a trunk 64..67 under two layers of leaves, snow on one corner of the canopy.
        fill(chunk, 8, 8, 64, 67, Blocks.OAK_LOG.defaultBlockState());
        for (int z = 7; z <= 9; z++) {
            for (int x = 7; x <= 9; x++) {
                fill(chunk, x, z, 68, 69, Blocks.OAK_LEAVES.defaultBlockState());
            }
        }
        set(chunk, 9, 70, 9, Blocks.SNOW.defaultBlockState());
        // An overhang: stone 70..71 standing out over the grass.
        for (int z = 12; z < 16; z++) {
            for (int x = 12; x < 16; x++) {
                // The stone is raised over grass, so these columns have surface 72, bottom 70 and
                // ground 64.
                fill(chunk, x, z, 70, 71, Blocks.STONE.defaultBlockState());
            }
        }
        // Covers, a light, a vine on a pillar, and a cave under 40 blocks of rock.
        set(chunk, 4, 64, 10, Blocks.SNOW.defaultBlockState());
        set(chunk, 5, 64, 10, Blocks.SHORT_GRASS.defaultBlockState());
        set(chunk, 2, 63, 12, Blocks.GLOWSTONE.defaultBlockState());
        // The pillar at z 2 is on the north side of the vines at z 3, so vines facing north cling
        // to it.
        fill(chunk, 6, 2, 64, 69, Blocks.STONE.defaultBlockState());
        fill(chunk, 6, 3, 65, 68, Blocks.VINE.defaultBlockState().setValue(BlockStateProperties.NORTH, true));
        // The air pocket at 15..20 lies more than 40 blocks below the grass at 64.
        fill(chunk, 14, 4, 15, 20, air);
        // Heightmaps and light are computed only after every block change, so both reflect the
        // finished scene.
        Heightmap.primeHeightmaps(chunk, EnumSet.of(Heightmap.Types.WORLD_SURFACE));
        level.getLightEngine().lightChunk(chunk);
        return chunk;
    }

    @Test
    void snapshotsGroundLakeTreeAndOverhang(@TempDir Path dir) {
        ServerLevel level = Worlds.overworld(dir);
        LevelChunk chunk = scene(level);
        // The generation 9 passed in comes back unchanged on the snapshot.
        ChunkColumns columns = ChunkSnapshots.fromChunk(chunk, colors, level.getLightEngine(), 9);

        assertEquals(9, columns.generation());
        BlockState grass = Blocks.GRASS_BLOCK.defaultBlockState();
        int plain = ChunkColumns.index(10, 4);
        assertEquals(64, columns.surface(plain));
        assertEquals(NONE, columns.waterArray()[plain]);
        assertEquals(colors.surfaceColor(grass, plains, 10, 4), columns.surfaceColorArray()[plain]);
        assertEquals(13, columns.material(plain));
        // The low nibble is sky light 15 and the high nibble is block light 0.
        assertEquals(0x0F, columns.lightArray()[plain]);
        // An unsplit column has no bottom.
        assertEquals(NONE, columns.bottomArray()[plain]);
        // Walls: the grass block, then dirt from one block down, stone from four.
        ChunkColumns.Walls walls = columns.walls();
        assertEquals(0xFF86603F, walls.sideColor()[plain]);
        assertEquals(0xFF86603F, walls.subColor()[plain]);
        assertEquals(1, walls.subDepth()[plain]);
        assertEquals(0xFF7D7D7D, walls.rockColor()[plain]);
        assertEquals(2, walls.rockMaterial()[plain]);
        assertEquals(4, walls.rockDepth()[plain]);

        int lake = ChunkColumns.index(1, 2);
        assertEquals(61, columns.surface(lake));
        assertEquals(64, columns.waterArray()[lake]);
        assertEquals(colors.water(plains), columns.waterColorArray()[lake]);
        assertEquals(9, columns.material(lake));

        int trunk = ChunkColumns.index(8, 8);
        assertEquals(70, columns.surface(trunk));
        assertEquals(1, columns.material(trunk));
        assertEquals(68, columns.bottomArray()[trunk]);
        assertEquals(68, columns.groundArray()[trunk]);
        assertEquals(0xFF6B5331, columns.groundColorArray()[trunk]);
        int canopy = ChunkColumns.index(7, 8);
        assertEquals(68, columns.bottomArray()[canopy]);
        assertEquals(64, columns.groundArray()[canopy]);
        assertEquals(colors.surfaceColor(grass, plains, 7, 8), columns.groundColorArray()[canopy]);
        assertEquals(13, columns.groundMaterialArray()[canopy]);
        // Open sky over the gap pins its sky light.
        assertEquals(ChunkSnapshots.GAP_SKY, columns.groundLightArray()[canopy] & 0xF);
        // Snow on a split column becomes a separate top of snow.
        int snowy = ChunkColumns.index(9, 9);
        assertEquals(70, columns.surface(snowy));
        assertEquals(1, columns.material(snowy));
        assertEquals(0xFFF8FDFD, columns.tops().color()[snowy]);
        assertEquals(8, columns.tops().material()[snowy]);
        // A colour of 0 means no top, as on the canopy cell without snow.
        assertEquals(0, columns.tops().color()[canopy]);

        int overhang = ChunkColumns.index(13, 14);
        assertEquals(72, columns.surface(overhang));
        assertEquals(2, columns.material(overhang));
        assertEquals(70, columns.bottomArray()[overhang]);
        assertEquals(64, columns.groundArray()[overhang]);

        // Snow on an unsplit column is blended in and makes it snow; a plant tints it but keeps it grass.
        int snow = ChunkColumns.index(4, 10);
        assertEquals(0xFFF8FDFD, columns.surfaceColorArray()[snow]);
        // Snow makes the cell's material 8, the same material the snow top gets.
        assertEquals(8, columns.material(snow));
        int plant = ChunkColumns.index(5, 10);
        // The expected colour is the space's blend of the grass colour with the plant's overlay
        // colour, while the material stays 13.
        assertEquals(colors.space().blend(colors.surfaceColor(grass, plains, 5, 10),
                colors.overlayColor(Blocks.SHORT_GRASS.defaultBlockState(), plains, 5, 10)),
                columns.surfaceColorArray()[plant]);
        assertEquals(13, columns.material(plant));
        // Block light sits in the high nibble: glowstone gives 14 to the cell above it.
        assertEquals((byte) 0xEF, columns.lightArray()[ChunkColumns.index(2, 12)]);

        ChunkColumns.Vines vines = columns.vines();
        assertNotNull(vines);
        int vine = ChunkColumns.index(6, 3);
        assertEquals(64, columns.surface(vine));
        assertEquals(65, vines.low()[vine]);
        assertEquals(68, vines.high()[vine]);
        assertEquals(1, vines.sides()[vine]);
        assertEquals(colors.overlayColor(Blocks.VINE.defaultBlockState(), plains, 6, 3), vines.color()[vine]);

        // A cave far below the surface does not split the column.
        assertEquals(NONE, columns.bottomArray()[ChunkColumns.index(14, 4)]);
        assertEquals(1, walls.subDepth()[ChunkColumns.index(14, 4)]);
    }

    @Test
    void lookFormResolvesToTheArgbColours(@TempDir Path dir) {
        ServerLevel level = Worlds.overworld(dir);
        LevelChunk chunk = scene(level);
        // Swamp under blocks x, z 0..7, where grass colour changes with the position.
        Holder<Biome> swamp = Biomes.registry().getOrThrow(Biomes.SWAMP);
        for (LevelChunkSection section : chunk.getSections()) {
            for (int y = 0; y < 4; y++) {
                for (int z = 0; z < 2; z++) {
                    section.setBiome(0, y, z, swamp);
                    section.setBiome(1, y, z, swamp);
                }
            }
        }
        LookTable table = new LookTable(1 << 16);
        // The look form writes handles from the level-0 look space, and the resolver turns them
        // back using the bases looked up by biome id.
        BlockColors looks = colors.withLooks(new LookSpaces(table).forLevel(0), Biomes.registry()::getId);
        ChunkColumns argb = ChunkSnapshots.fromChunk(chunk, colors, level.getLightEngine(), 0);
        ChunkColumns look = ChunkSnapshots.fromChunk(chunk, looks, level.getLightEngine(), 0);
        LookResolver resolver = new LookResolver(table, colors.lookBases(Biomes.registry()::byId));

        // Both forms must give identical heights.
        assertArrayEquals(argb.surfaceArray(), look.surfaceArray());
        int[][] argbColors = colorArrays(argb);
        int[][] lookColors = colorArrays(look);
        for (int k = 0; k < argbColors.length; k++) {
            for (int i = 0; i < ChunkColumns.CELLS; i++) {
                // Each cell is resolved at its x = i % 16, z = i / 16 within the chunk.
                assertEquals(argbColors[k][i], resolver.resolve(lookColors[k][i], i % 16, i / 16), "colour " + k + " cell " + i);
            }
        }
        // Cell 6, 6 is swamp grass, whose colour depends on the position. Cell 10, 10 is plains,
        // and rock walls stay fixed even in swamp.
        assertTrue(resolver.positional(look.surfaceColorArray()[ChunkColumns.index(6, 6)]));
        assertFalse(resolver.positional(look.surfaceColorArray()[ChunkColumns.index(10, 10)]));
        assertFalse(resolver.positional(look.walls().rockColor()[ChunkColumns.index(6, 6)]));
    }

    /**
     * Reads vines().color(), so the chunk must hold a vine or vines() could be null.
     */
    private static int[][] colorArrays(ChunkColumns c) {
        ChunkColumns.Walls w = c.walls();
        return new int[][] {c.surfaceColorArray(), c.waterColorArray(), c.groundColorArray(), w.sideColor(),
            w.subColor(), w.rockColor(), c.tops().color(), c.vines().color()};
    }

    @Test
    void emptyChunkAndSavedHeightmaps(@TempDir Path dir) {
        ServerLevel level = Worlds.overworld(dir);
        LevelChunk chunk = new LevelChunk(level, new net.minecraft.world.level.ChunkPos(3, -2));
        // The empty chunk is snapshotted without a light engine.
        ChunkColumns columns = ChunkSnapshots.fromChunk(chunk, colors, null, 0);
        assertEquals(3, columns.chunkX());
        assertEquals(-2, columns.chunkZ());
        assertEquals(NONE, columns.surface(0));
        assertNull(columns.vines());
        // The hash must equal that of ChunkColumns.empty(7, 7, 5), whose arguments differ from
        // this chunk's position.
        assertEquals(columns.contentHash(), ChunkColumns.empty(7, 7, 5).contentHash());

        // Saved heights are first free y minus minY in ceillog2(385) = 9 bits; a wrong length reads as none.
        LevelChunk flat = Worlds.flat(level, 0, 0);
        Heightmap.primeHeightmaps(flat, EnumSet.of(Heightmap.Types.WORLD_SURFACE));
        long[] raw = flat.getHeightmaps().get(Heightmap.Types.WORLD_SURFACE).getRawData();
        int[] tops = ChunkSnapshots.decodeHeightmap(java.util.Map.of(Heightmap.Types.WORLD_SURFACE, raw), level);
        // The flat chunk reads 63 at cell 15, 15.
        assertEquals(63, tops[ChunkColumns.index(15, 15)]);
        // Three longs hold 192 bits, fewer than the 256 nine-bit entries need, so decoding returns
        // null.
        assertNull(ChunkSnapshots.decodeHeightmap(
                java.util.Map.of(Heightmap.Types.WORLD_SURFACE, new long[3]), level));
        // A map without WORLD_SURFACE also decodes to null.
        assertNull(ChunkSnapshots.decodeHeightmap(java.util.Map.of(), level));
    }
}
