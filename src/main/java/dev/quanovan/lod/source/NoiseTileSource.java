/*
 * Builds overworld level-of-detail tiles straight from the world generator, without loaded chunks.
 * sampleFloors fills a grid of ocean-floor heights at cell centres, through the batched sampler,
 * its corner search or per-cell generator calls, depending on the tile level and on whether a
 * batched sampler exists. build then walks every cell, resolves its noise biome, and decides
 * between open water, an ice cap or dry ground. It asks NoiseSurfaceRules for a ground, band and
 * canopy pick, colours it through BlockColors and fills the wall layers via wallColors. The
 * block-state maps are filled once in the constructor. The biome traits cache is shared across
 * threads, while biome resolvers and the last floor stats are kept per thread.
 */
package dev.quanovan.lod.source;

import dev.quanovan.lod.ColumnTile;
import dev.quanovan.lod.TileKey;
import dev.quanovan.lod.TileSource;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BiomeTags;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeResolver;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;

/**
 * Colors a whole tile straight from world generation: the ocean-floor height
 * the generator reports, dressed with the material the surface rules pick
 * (grass, sand, terracotta, ice...) with biome tints and biome water applied.
 *
 * <p>Heights come from the shared generator's
 * {@link ChunkGenerator#getBaseHeight(int, int, Heightmap.Types, LevelHeightAccessor, RandomState)},
 * optionally batched through {@link NoiseHeightSampler}.
 */
public final class NoiseTileSource {
    /** Noise tiles carry no light data; every column reads as fully lit. */
    private static final byte NOISE_LIGHT = 15;
    /** Slope cut: a rise of at least this many blocks per block of cell reads
     *  as steep. */
    private static final int STEEP_RISE_PER_BLOCK = 2;

    private final ChunkGenerator generator;
    private final RandomState random;
    private final LevelHeightAccessor heights;
    private final int seaLevel;
    private final BlockColors colors;
    /**
     * Null when NoiseHeightSampler.create returns empty; in that case every HeightPath, BATCHED
     * included, ends in the per-cell loop of sampleFloors.
     */
    private final NoiseHeightSampler batched;
    /**
     * Each thread that calls resolvers.get() gets its own uncached resolver, created on its first
     * call, so build and biomeAt never share one resolver instance across threads.
     */
    private final ThreadLocal<BiomeResolver> resolvers;
    /**
     * Shared by build and biomeAt on any thread; computeIfAbsent lets each biome holder's tag
     * lookups in traitsOf be reused instead of repeated per cell.
     */
    private final Map<Holder<Biome>, NoiseSurfaceRules.BiomeTraits> biomeTraits = new ConcurrentHashMap<>();
    // Block states resolved once per source.
    private final Map<NoiseSurfaceRules.Ground, BlockState> groundBlocks = new EnumMap<>(NoiseSurfaceRules.Ground.class);
    private final Map<NoiseSurfaceRules.Band, BlockState> bandBlocks = new EnumMap<>(NoiseSurfaceRules.Band.class);
    private final Map<NoiseSurfaceRules.Canopy, BlockState> canopyBlocks = new EnumMap<>(NoiseSurfaceRules.Canopy.class);
    /**
     * These four maps are written only in the constructor and only read afterwards.
     * WallBlock.TERRACOTTA_BAND is never put here; wallBlock routes it to bandBlocks instead, and
     * a get on any other unmapped constant returns null.
     */
    private final Map<NoiseSurfaceRules.WallBlock, BlockState> wallBlocks = new EnumMap<>(NoiseSurfaceRules.WallBlock.class);
    /**
     * Flag threshold handed to SuspectCells.find for the CORNERS_CHECKED path; every cell it
     * returns is re-sampled exactly.
     */
    static final int SUSPECT_THRESHOLD = 8;
    /**
     * Under HeightPath.AUTO, tile levels 1 through this value use CORNERS_CHECKED, and higher
     * levels use CORNERS_RESEEDED.
     */
    static final int CHECKED_MAX_LEVEL = 2;

    private NoiseTileSource(ChunkGenerator generator, RandomState random, LevelHeightAccessor heights, int seaLevel, BlockColors colors) {
        this.generator = generator;
        this.random = random;
        this.heights = heights;
        this.seaLevel = seaLevel;
        this.colors = colors;
        // A sampler that cannot be created leaves batched null rather than failing construction.
        this.batched = NoiseHeightSampler.create(generator, random, heights).orElse(null);
        // One uncached resolver per thread.
        BiomeSource biomes = generator.getBiomeSource();
        // The lambda captures the generator's biome source and random state, so each per-thread
        // resolver sees the same noise as the height sampling.
        this.resolvers = ThreadLocal.withInitial(() -> biomes.createUncachedResolver(random));
        // Enum-to-block mappings used by build and wallColors; Ground.TERRACOTTA is mapped but
        // build takes terracotta from bandBlocks instead.
        groundBlocks.put(NoiseSurfaceRules.Ground.GRASS, Blocks.GRASS_BLOCK.defaultBlockState());
        groundBlocks.put(NoiseSurfaceRules.Ground.SAND, Blocks.SAND.defaultBlockState());
        groundBlocks.put(NoiseSurfaceRules.Ground.RED_SAND, Blocks.RED_SAND.defaultBlockState());
        groundBlocks.put(NoiseSurfaceRules.Ground.TERRACOTTA, Blocks.TERRACOTTA.defaultBlockState());
        groundBlocks.put(NoiseSurfaceRules.Ground.SNOW, Blocks.SNOW_BLOCK.defaultBlockState());
        groundBlocks.put(NoiseSurfaceRules.Ground.ICE, Blocks.ICE.defaultBlockState());
        groundBlocks.put(NoiseSurfaceRules.Ground.STONE, Blocks.STONE.defaultBlockState());
        groundBlocks.put(NoiseSurfaceRules.Ground.GRAVEL, Blocks.GRAVEL.defaultBlockState());
        groundBlocks.put(NoiseSurfaceRules.Ground.MUD, Blocks.MUD.defaultBlockState());
        groundBlocks.put(NoiseSurfaceRules.Ground.MYCELIUM, Blocks.MYCELIUM.defaultBlockState());
        groundBlocks.put(NoiseSurfaceRules.Ground.PODZOL, Blocks.PODZOL.defaultBlockState());
        groundBlocks.put(NoiseSurfaceRules.Ground.COARSE_DIRT, Blocks.COARSE_DIRT.defaultBlockState());
        groundBlocks.put(NoiseSurfaceRules.Ground.DIRT, Blocks.DIRT.defaultBlockState());
        wallBlocks.put(NoiseSurfaceRules.WallBlock.DIRT, Blocks.DIRT.defaultBlockState());
        wallBlocks.put(NoiseSurfaceRules.WallBlock.STONE, Blocks.STONE.defaultBlockState());
        wallBlocks.put(NoiseSurfaceRules.WallBlock.SANDSTONE, Blocks.SANDSTONE.defaultBlockState());
        wallBlocks.put(NoiseSurfaceRules.WallBlock.MUD, Blocks.MUD.defaultBlockState());
        bandBlocks.put(NoiseSurfaceRules.Band.PLAIN, Blocks.TERRACOTTA.defaultBlockState());
        bandBlocks.put(NoiseSurfaceRules.Band.ORANGE, Blocks.DYED_TERRACOTTA.orange().defaultBlockState());
        bandBlocks.put(NoiseSurfaceRules.Band.YELLOW, Blocks.DYED_TERRACOTTA.yellow().defaultBlockState());
        bandBlocks.put(NoiseSurfaceRules.Band.BROWN, Blocks.DYED_TERRACOTTA.brown().defaultBlockState());
        bandBlocks.put(NoiseSurfaceRules.Band.RED, Blocks.DYED_TERRACOTTA.red().defaultBlockState());
        bandBlocks.put(NoiseSurfaceRules.Band.WHITE, Blocks.DYED_TERRACOTTA.white().defaultBlockState());
        bandBlocks.put(NoiseSurfaceRules.Band.LIGHT_GRAY, Blocks.DYED_TERRACOTTA.lightGray().defaultBlockState());
        canopyBlocks.put(NoiseSurfaceRules.Canopy.OAK, Blocks.OAK_LEAVES.defaultBlockState());
        canopyBlocks.put(NoiseSurfaceRules.Canopy.SPRUCE, Blocks.SPRUCE_LEAVES.defaultBlockState());
        canopyBlocks.put(NoiseSurfaceRules.Canopy.BIRCH, Blocks.BIRCH_LEAVES.defaultBlockState());
        canopyBlocks.put(NoiseSurfaceRules.Canopy.JUNGLE, Blocks.JUNGLE_LEAVES.defaultBlockState());
        canopyBlocks.put(NoiseSurfaceRules.Canopy.ACACIA, Blocks.ACACIA_LEAVES.defaultBlockState());
        canopyBlocks.put(NoiseSurfaceRules.Canopy.DARK_OAK, Blocks.DARK_OAK_LEAVES.defaultBlockState());
        canopyBlocks.put(NoiseSurfaceRules.Canopy.MANGROVE, Blocks.MANGROVE_LEAVES.defaultBlockState());
        canopyBlocks.put(NoiseSurfaceRules.Canopy.CHERRY, Blocks.CHERRY_LEAVES.defaultBlockState());
        canopyBlocks.put(NoiseSurfaceRules.Canopy.PALE_OAK, Blocks.PALE_OAK_LEAVES.defaultBlockState());
        canopyBlocks.put(NoiseSurfaceRules.Canopy.POPLAR, Blocks.ORANGE_POPLAR_LEAVES.defaultBlockState());
    }

    /**
     * Returns empty for any dimension but the overworld. Otherwise it takes the generator, random
     * state, height range and sea level from the level's chunk source.
     */
    public static Optional<NoiseTileSource> forLevel(ServerLevel level, BlockColors colors) {
        // Only the overworld is sampled from noise.
        if (level.dimension() != Level.OVERWORLD) {
            return Optional.empty();
        }
        ChunkGenerator generator = level.getChunkSource().getGenerator();
        RandomState random = level.getChunkSource().randomState();
        // Captures the level's min Y and height so generator height queries and the tile's minY
        // use the same vertical range.
        LevelHeightAccessor heights = LevelHeightAccessor.create(level.getMinY(), level.getHeight());
        return Optional.of(new NoiseTileSource(generator, random, heights, level.getSeaLevel(), colors));
    }

    public int seaLevel() {
        return seaLevel;
    }

    public int minY() {
        return heights.getMinY();
    }

    /**
     * False means the grid and corner paths are unavailable and floors come from one generator
     * call per cell.
     */
    public boolean batched() {
        return batched != null;
    }

    /**
     * Which surface-height sampling strategy {@link #sampleFloors} uses.
     * {@link #AUTO} reproduces {@link #build}'s per-level choice.
     */
    enum HeightPath { AUTO, PER_CELL, BATCHED, CORNERS_EXHAUSTIVE, CORNERS_SEEDED, CORNERS_RESEEDED, CORNERS_CHECKED }

    /**
     * Per-search stats from the last {@link #sampleFloors} call on this thread
     * (null for non-corner paths) — what the corner search reported, and for
     * {@link HeightPath#CORNERS_CHECKED} how many suspect cells it re-sampled
     * exactly.
     */
    record FloorStats(CornerTileSearch.Stats corners, int rechecked) {}

    /**
     * Thread-local so concurrent tile builds on different threads each keep their own last result.
     */
    private static final ThreadLocal<FloorStats> LAST_STATS = new ThreadLocal<>();

    /**
     * Meaningful only on the thread that just ran sampleFloors; null when that call used a
     * per-cell or batched path, or when the corner search returned no stats.
     */
    static FloorStats lastStats() {
        return LAST_STATS.get();
    }

    /**
     * 64x64 heightfield of ocean-floor heights at cell centres — the base
     * sampling step of {@link #build}.
     */
    short[] sampleFloors(TileKey key, HeightPath path) {
        int cell = key.cellBlocks();
        // Sample points sit at cell centres; for example, with cell 4 and minBlockX 128, originX
        // is 130, and cell x samples block 130 + 4x.
        int originX = key.minBlockX() + cell / 2;
        int originZ = key.minBlockZ() + cell / 2;
        short[] floor = new short[ColumnTile.CELLS];
        // Clears stats from this thread's previous call, so a call that ends on a non-corner path
        // reports null.
        LAST_STATS.remove();
        if (path == HeightPath.AUTO) {
            // Level 0 samples the batched grid; levels up to CHECKED_MAX_LEVEL
            // use the corner search with suspect rechecks; coarser levels use
            // the reseeded corner search.
            path = key.level() == 0
                    ? HeightPath.BATCHED
                    : (key.level() <= CHECKED_MAX_LEVEL
                            ? HeightPath.CORNERS_CHECKED
                            : HeightPath.CORNERS_RESEEDED);
        }
        // Without a batched sampler, the switch is skipped entirely and the per-cell loop below
        // handles every path.
        if (batched != null) {
            switch (path) {
                case BATCHED -> {
                    batched.sample(originX, originZ, cell, TileKey.CELLS_PER_SIDE, floor);
                    return floor;
                }
                case CORNERS_EXHAUSTIVE, CORNERS_SEEDED, CORNERS_RESEEDED, CORNERS_CHECKED -> {
                    // CORNERS_CHECKED runs the same search mode as CORNERS_RESEEDED (the default
                    // arm) and differs only by the exact rechecks that follow.
                    CornerTileSearch.Mode mode = switch (path) {
                        case CORNERS_EXHAUSTIVE -> CornerTileSearch.Mode.EXHAUSTIVE;
                        case CORNERS_SEEDED -> CornerTileSearch.Mode.SEEDED;
                        default -> CornerTileSearch.Mode.RESEEDED;
                    };
                    CornerTileSearch.Stats stats = batched.sampleCorners(
                            originX, originZ, cell, TileKey.CELLS_PER_SIDE, floor, mode);
                    // Null stats drop out of the switch into the per-cell loop, which overwrites
                    // every index, so whatever the search wrote is replaced.
                    if (stats != null) {
                        // Re-sample exactly, in place, every cell the suspect
                        // finder flags at SUSPECT_THRESHOLD.
                        int rechecked = 0;
                        if (path == HeightPath.CORNERS_CHECKED) {
                            int[] suspects = SuspectCells.find(
                                    floor, TileKey.CELLS_PER_SIDE, SUSPECT_THRESHOLD);
                            for (int index : suspects) {
                                // Decodes the flat index as x = index % CELLS_PER_SIDE and z =
                                // index / CELLS_PER_SIDE. With 64 per side, index 130 is x 2, z 2,
                                // sampled at originX + 2 * cell, originZ + 2 * cell.
                                floor[index] = (short) baseHeight(
                                        originX + (index % TileKey.CELLS_PER_SIDE) * cell,
                                        originZ + (index / TileKey.CELLS_PER_SIDE) * cell);
                            }
                            rechecked = suspects.length;
                        }
                        LAST_STATS.set(new FloorStats(stats, rechecked));
                        return floor;
                    }
                    // no corner stats: fall back to per-cell sampling
                }
                // PER_CELL lands here, since AUTO has already been replaced above.
                default -> {
                }
            }
        }
        // Same centre spacing as the batched path, one generator call per cell.
        for (int z = 0; z < TileKey.CELLS_PER_SIDE; z++) {
            for (int x = 0; x < TileKey.CELLS_PER_SIDE; x++) {
                floor[ColumnTile.index(x, z)] = (short) baseHeight(originX + x * cell, originZ + z * cell);
            }
        }
        return floor;
    }

    private int baseHeight(int x, int z) {
        // Uses the worldgen ocean-floor heightmap, which ignores water, so submerged columns
        // report their seabed rather than sea level.
        return generator.getBaseHeight(x, z, Heightmap.Types.OCEAN_FLOOR_WG, heights, random);
    }

    /** The noise biome's traits at one block position, through the same
     * {@link NoiseSurfaceRules} traits cache {@link #build} uses. */
    NoiseSurfaceRules.BiomeTraits biomeAt(int x, int y, int z) {
        // QuartPos.fromBlock turns block coordinates into the 4-block biome grid that
        // getNoiseBiome expects.
        Holder<Biome> holder = resolvers.get().getNoiseBiome(
                QuartPos.fromBlock(x),
                QuartPos.fromBlock(y),
                QuartPos.fromBlock(z));
        return biomeTraits.computeIfAbsent(holder, NoiseTileSource::traitsOf);
    }

    public ColumnTile build(TileKey key, long generation) {
        int cell = key.cellBlocks();
        int half = cell / 2;
        int originX = key.minBlockX() + half;
        int originZ = key.minBlockZ() + half;
        short[] floor = sampleFloors(key, HeightPath.AUTO);
        short[] surface = new short[ColumnTile.CELLS];
        short[] water = new short[ColumnTile.CELLS];
        int[] surfaceColor = new int[ColumnTile.CELLS];
        int[] waterColor = new int[ColumnTile.CELLS];
        byte[] material = new byte[ColumnTile.CELLS];
        byte[] light = new byte[ColumnTile.CELLS];
        // Short.MIN_VALUE marks a column without water; only open-water columns below overwrite
        // it.
        Arrays.fill(water, Short.MIN_VALUE);
        Arrays.fill(light, NOISE_LIGHT);
        ColumnTile.Walls walls = ColumnTile.Walls.empty();
        BiomeResolver resolver = resolvers.get();
        // One mutable position reused for every coldEnoughToSnow check in the loop, avoiding a new
        // BlockPos per cell.
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int z = 0; z < TileKey.CELLS_PER_SIDE; z++) {
            for (int x = 0; x < TileKey.CELLS_PER_SIDE; x++) {
                int index = ColumnTile.index(x, z);
                int blockX = originX + x * cell;
                int blockZ = originZ + z * cell;
                int floorTop = floor[index];
                // Strictly below sea level; with sea level 63, a floor of 62 is underwater but a
                // floor of 63 is dry.
                boolean underwater = floorTop < seaLevel;
                // The biome is sampled just below the floor, or just below sea
                // level for submerged columns.
                int biomeY = Math.max(floorTop, seaLevel) - 1;
                Holder<Biome> holder = resolver.getNoiseBiome(
                        QuartPos.fromBlock(blockX),
                        QuartPos.fromBlock(biomeY),
                        QuartPos.fromBlock(blockZ));
                Biome biome = holder.value();
                NoiseSurfaceRules.BiomeTraits traits = biomeTraits.computeIfAbsent(holder, NoiseTileSource::traitsOf);
                if (underwater) {
                    // frozen water shows as an ice cap at sea level
                    boolean frozen = NoiseSurfaceRules.freezesOver(traits,
                            biome.coldEnoughToSnow(pos.set(blockX, seaLevel - 1, blockZ), seaLevel));
                    // A frozen column becomes an ice surface at sea level with no water height.
                    // continue skips the ground pick and wallColors, so its wall entries keep
                    // whatever Walls.empty() started with.
                    if (frozen) {
                        BlockState ice = groundBlocks.get(NoiseSurfaceRules.Ground.ICE);
                        surface[index] = (short) seaLevel;
                        surfaceColor[index] = colors.surfaceColor(ice, biome, blockX, blockZ);
                        material[index] = colors.material(ice);
                        continue;
                    }
                    water[index] = (short) seaLevel;
                    waterColor[index] = colors.water(biome);
                }
                // Snow coldness is tested only for dry columns at the floor height; underwater
                // columns pass false.
                boolean cold = !underwater
                        && biome.coldEnoughToSnow(pos.set(blockX, floorTop, blockZ), seaLevel);
                // Slope is tested only on dry columns; seabed cells always pass false for steep.
                NoiseSurfaceRules.Pick pick = NoiseSurfaceRules.pick(
                        traits, floorTop, seaLevel, cold, !underwater && steep(floor, x, z, cell));
                // A terracotta pick takes its block from the colour band the pick names, not from
                // groundBlocks.
                BlockState ground = pick.ground() == NoiseSurfaceRules.Ground.TERRACOTTA
                        ? bandBlocks.get(pick.band())
                        : groundBlocks.get(pick.ground());
                int color = colors.surfaceColor(ground, biome, blockX, blockZ);
                byte groundMaterial = colors.material(ground);
                int leafColor = 0;
                float share = 0f;
                // The top colour blends ground toward leaves by the canopy share; once the share
                // reaches one half, material is set to 1 in place of the ground's material.
                if (pick.canopy() != NoiseSurfaceRules.Canopy.NONE && pick.canopyShare() > 0f) {
                    BlockState leaves = canopyBlocks.get(pick.canopy());
                    leafColor = colors.surfaceColor(leaves, biome, blockX, blockZ);
                    share = pick.canopyShare();
                    color = colors.space().lerp(color, leafColor, share);
                    if (share >= 0.5f) {
                        groundMaterial = 1;
                    }
                }
                // Receives the unblended ground state plus the leaf colour and share, so walls
                // apply their own canopy tint.
                wallColors(walls, index, pick, ground, floorTop, biome, blockX, blockZ, leafColor, share);
                surface[index] = (short) floorTop;
                surfaceColor[index] = color;
                material[index] = groundMaterial;
            }
        }
        // The floor array's heights become surface only for dry and open-water cells; frozen cells
        // hold sea level instead.
        return new ColumnTile(key, heights.getMinY(), surface, water, surfaceColor, waterColor,
                material, light, null, walls, TileSource.NOISE, generation);
    }

    /**
     * Fill the tile walls for one column: the surface block's side colour,
     * then the sub-layer and rock layer below it. Canopy tints the side fully
     * and the sub-layer at half share.
     */
    private void wallColors(
            ColumnTile.Walls walls, int index, NoiseSurfaceRules.Pick pick, BlockState ground,
            int floorTop, Biome biome, int blockX, int blockZ, int leafColor, float share
    ) {
        // The subsurface layout depends only on the picked ground kind; a null sub or rock means
        // that layer repeats the one above it.
        NoiseSurfaceRules.Subsurface below = NoiseSurfaceRules.subsurface(pick.ground());
        int side = colors.sideColor(ground, biome, blockX, blockZ);
        int subColor = side; // no sub-layer: the whole slab is the surface block
        byte subMaterial = colors.material(ground);
        if (below.sub() != null) {
            // The block is chosen at the layer's depth below the top; for example, floorTop 80
            // with subDepth 3 picks the band at y 76.
            BlockState sub = wallBlock(below.sub(), floorTop - 1 - below.subDepth());
            subColor = colors.sideColor(sub, biome, blockX, blockZ);
            subMaterial = colors.material(sub);
        }
        // Without a rock layer, the rock colour and material repeat the sub-layer, which may
        // itself repeat the surface block.
        int rockColor = subColor;
        byte rockMaterial = subMaterial;
        if (below.rock() != null) {
            BlockState rock = wallBlock(below.rock(), floorTop - 1 - below.rockDepth());
            rockColor = colors.sideColor(rock, biome, blockX, blockZ);
            rockMaterial = colors.material(rock);
        }
        // Canopy tint reaches the side at full share and the sub-layer at half; the rock layer is
        // never tinted.
        if (share > 0f) {
            side = colors.space().lerp(side, leafColor, share);
            subColor = colors.space().lerp(subColor, leafColor, share * 0.5f);
        }
        walls.sideColor()[index] = side;
        walls.subColor()[index] = subColor;
        walls.subMaterial()[index] = subMaterial;
        // Depths are narrowed to byte when stored.
        walls.subDepth()[index] = (byte) below.subDepth();
        walls.rockColor()[index] = rockColor;
        walls.rockMaterial()[index] = rockMaterial;
        walls.rockDepth()[index] = (byte) below.rockDepth();
    }

    /**
     * Terracotta walls take a y-dependent band, so neighbouring depths can show different band
     * colours.
     */
    private BlockState wallBlock(NoiseSurfaceRules.WallBlock block, int y) {
        return block == NoiseSurfaceRules.WallBlock.TERRACOTTA_BAND
                ? bandBlocks.get(NoiseSurfaceRules.terracottaBand(y))
                : wallBlocks.get(block);
    }

    /** True when any in-tile neighbour differs by at least
     * {@link #STEEP_RISE_PER_BLOCK} blocks per block of cell. */
    private static boolean steep(short[] floor, int x, int z, int cell) {
        // Only in-tile neighbours are compared, so edge and corner cells check three or two sides
        // and never look across into the next tile.
        int here = floor[ColumnTile.index(x, z)];
        int rise = 0;
        if (x > 0) {
            rise = Math.max(rise, Math.abs(here - floor[ColumnTile.index(x - 1, z)]));
        }
        if (x < TileKey.CELLS_PER_SIDE - 1) {
            rise = Math.max(rise, Math.abs(here - floor[ColumnTile.index(x + 1, z)]));
        }
        if (z > 0) {
            rise = Math.max(rise, Math.abs(here - floor[ColumnTile.index(x, z - 1)]));
        }
        if (z < TileKey.CELLS_PER_SIDE - 1) {
            rise = Math.max(rise, Math.abs(here - floor[ColumnTile.index(x, z + 1)]));
        }
        // The cut scales with cell size; with cell 4 the limit is 8, so a height of 70 next to 61
        // (a rise of 9) counts as steep.
        return rise >= STEEP_RISE_PER_BLOCK * cell;
    }

    private static NoiseSurfaceRules.BiomeTraits traitsOf(Holder<Biome> biome) {
        // Holders without a registry key get the path "unknown"; every boolean trait comes from a
        // vanilla biome tag test.
        String path = biome.unwrapKey().map(key -> key.identifier().getPath()).orElse("unknown");
        return new NoiseSurfaceRules.BiomeTraits(
                path,
                biome.is(BiomeTags.IS_OCEAN),
                biome.is(BiomeTags.IS_DEEP_OCEAN),
                biome.is(BiomeTags.IS_BEACH),
                biome.is(BiomeTags.IS_RIVER),
                biome.is(BiomeTags.IS_BADLANDS),
                biome.is(BiomeTags.IS_MOUNTAIN),
                biome.is(BiomeTags.IS_FOREST),
                biome.is(BiomeTags.IS_TAIGA),
                biome.is(BiomeTags.IS_JUNGLE),
                biome.is(BiomeTags.IS_SAVANNA));
    }
}
