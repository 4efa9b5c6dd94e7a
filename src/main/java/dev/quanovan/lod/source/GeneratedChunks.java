package dev.quanovan.lod.source;

import dev.quanovan.bridge.ChunkGeneratorAccess;
import dev.quanovan.lod.ColumnTile;
import dev.quanovan.lod.TileKey;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.LongAdder;
import java.util.function.Supplier;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.biome.BiomeResolver;
import net.minecraft.world.level.biome.FeatureSorter;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.PalettedContainerFactory;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;

/**
 * Generates the chunks of level-0 tiles from the seed, on the calling thread, and turns them into
 * exact tiles. The chunks are private proto chunks that never reach the level: the level's generator
 * fills them step by step, and its features are placed straight from the generator's per-step list,
 * since the generator's own decoration needs the level around the chunk.
 */
public final class GeneratedChunks {
    /** Generated tiles kept for {@link #recent}: a few rings of a generation pass. */
    private static final int RECENT_TILES = 128;

    private final ChunkGenerator generator;
    private final Supplier<List<FeatureSorter.StepFeatureData>> features;
    private final RandomState random;
    private final LevelHeightAccessor heights;
    private final PalettedContainerFactory containers;
    private final BlockColors colors;
    private final boolean openSky;
    private final long seed;
    private final long zoomSeed;
    /** One uncached resolver per thread, as chunks are generated on several at once. */
    private final ThreadLocal<BiomeResolver> resolvers;
    private final Map<TileKey, ColumnTile> recent = new LinkedHashMap<>(RECENT_TILES, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<TileKey, ColumnTile> eldest) {
            return size() > RECENT_TILES;
        }
    };
    private final LongAdder tiles = new LongAdder();
    private final LongAdder nanos = new LongAdder();
    private final LongAdder biomeShortcuts = new LongAdder();
    private final LongAdder biomeZooms = new LongAdder();

    private GeneratedChunks(ServerLevel level, ChunkGenerator generator,
            Supplier<List<FeatureSorter.StepFeatureData>> features, BlockColors colors) {
        this.generator = generator;
        this.features = features;
        this.random = level.getChunkSource().randomState();
        // A fixed copy of the level's vertical range, as the noise tiles keep one.
        this.heights = LevelHeightAccessor.create(level.getMinY(), level.getHeight());
        this.containers = level.palettedContainerFactory();
        this.colors = colors;
        this.openSky = level.dimensionType().hasSkyLight();
        this.seed = level.getSeed();
        this.zoomSeed = BiomeManager.obfuscateSeed(seed);
        this.resolvers = ThreadLocal.withInitial(() -> generator.getBiomeSource().createUncachedResolver(random));
    }

    /**
     * Empty when the level's generator does not carry the feature bridge (its mixin did not apply),
     * since chunks without their features would not match the world.
     */
    public static Optional<GeneratedChunks> forLevel(ServerLevel level, BlockColors colors) {
        ChunkGenerator generator = level.getChunkSource().getGenerator();
        if (!(generator instanceof ChunkGeneratorAccess access)) {
            return Optional.empty();
        }
        return Optional.of(new GeneratedChunks(level, generator, access.quanoVan$featuresPerStep(), colors));
    }

    /** The level-0 tile {@code key} from its 16 chunks, generated now; it is kept for {@link #recent}. */
    public ColumnTile generate(TileKey key, long generation) {
        long start = System.nanoTime();
        List<ChunkColumns> columns = new ArrayList<>(TileAssembler.CHUNKS_PER_SIDE * TileAssembler.CHUNKS_PER_SIDE);
        for (int dz = 0; dz < TileAssembler.CHUNKS_PER_SIDE; dz++) {
            for (int dx = 0; dx < TileAssembler.CHUNKS_PER_SIDE; dx++) {
                ProtoChunk chunk = generateChunk(new ChunkPos(key.x() * TileAssembler.CHUNKS_PER_SIDE + dx,
                        key.z() * TileAssembler.CHUNKS_PER_SIDE + dz));
                columns.add(ChunkSnapshots.fromGenerated(chunk, colors, openSky, generation));
            }
        }
        ColumnTile tile = TileAssembler.assemble(key, heights.getMinY(), columns, null, generation, colors.space());
        synchronized (recent) {
            recent.put(key, tile);
        }
        tiles.increment();
        nanos.add(System.nanoTime() - start);
        return tile;
    }

    /** The last tile generated for {@code key} while it is still kept, or null. */
    public ColumnTile recent(TileKey key) {
        synchronized (recent) {
            return recent.get(key);
        }
    }

    public String statsLine() {
        long count = tiles.sum();
        long shortcuts = biomeShortcuts.sum();
        long samples = shortcuts + biomeZooms.sum();
        return String.format(Locale.ROOT, "generated %d tiles, %.0f ms each, biome shortcuts %.0f%%", count,
                count == 0 ? 0 : nanos.sum() / 1e6 / count, samples == 0 ? 0 : 100.0 * shortcuts / samples);
    }

    /** Biomes, noise, surface and features, as the level generates a chunk. */
    private ProtoChunk generateChunk(ChunkPos pos) {
        ProtoChunk chunk = new ProtoChunk(pos, heights, containers, null);
        generator.createBiomes(random, chunk);
        generator.fillFromNoise(Blender.empty(), random, chunk);
        // Surface and features ask for a biome per block; within one chunk most cells are uniform.
        UniformZoomBiomeManager biomes = new UniformZoomBiomeManager(resolvers.get(), zoomSeed, pos.x(), pos.z(),
                heights.getMinY(), heights.getMaxY());
        generator.buildSurface(chunk, biomes, random);
        for (FeatureSorter.StepFeatureData step : features.get()) {
            for (PlacedFeature feature : step.features()) {
                feature.place(chunk, biomes, generator.getSeaLevel(), seed);
            }
        }
        biomeShortcuts.add(biomes.shortcuts);
        biomeZooms.add(biomes.zooms);
        return chunk;
    }
}
