/*
 * Runs the server-side LOD pipeline for one dimension. start() wires a region index, optional
 * saved-chunk and seed-terrain producers, a tile cache and a LodWorld whose per-worker mesher
 * turns each tile into a Built record placed in the shared built map. Each frame() passes player
 * requests to the world, drains finished carriers, moves their matching Built records into ready,
 * hands them to the caller, and evicts once resident bytes pass the budget. A Background producer,
 * when present, picks work from saves, import and exact generation, and is held back by
 * ChunkActivity, which sampleServer() updates each tick.
 */
package dev.quanovan.server;

import dev.quanovan.VoxelCommon;
import dev.quanovan.lod.TileDownsampler;
import dev.quanovan.lod.TileKey;
import dev.quanovan.lod.TileSource;
import dev.quanovan.lod.color.LookSpaces;
import dev.quanovan.lod.source.BlockColors;
import dev.quanovan.lod.source.GeneratedChunks;
import dev.quanovan.lod.source.NoiseTileSource;
import dev.quanovan.lod.source.SavedChunkSource;
import dev.quanovan.lod.store.TileCache;
import dev.quanovan.lod.stream.LodWorld;
import dev.quanovan.lod.stream.TileProducer;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.SharedConstants;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.storage.LevelResource;

/**
 * Server-side LOD for one dimension.
 */
final class DimensionService implements TileService, AutoCloseable {

    /**
     * Resident-byte ceiling of 256 MiB; once it is exceeded, frame() evicts down to 90% of it,
     * about 230 MiB.
     */
    static final long RECORD_BUDGET = 256L << 20;

    /** Soft per-frame cap on publishing ready tiles, so the response spreads across frames. */
    private static final long DRAIN_NANOS = 4_000_000L;

    final String dimension;
    private final ServerLevel level;
    private final LodWorld world;
    private final TileCache cache;
    private final ImportProducer importer;
    private final RegionIndex index;
    private final boolean noise;
    /**
     * Shared with the worker threads: meshers put records into it, and meshDiscarded or frame()
     * take them out. It is keyed by tile, so a newer build of the same key replaces the older one.
     */
    private final ConcurrentHashMap<TileKey, Built> built;
    /** Ready tiles this dimension holds in the budget. Server thread only. */
    private final Map<TileKey, Built> ready = new HashMap<>();
    /**
     * Counts frame() calls and drives the every-eighth-frame request and visibility passes.
     */
    private long frame;
    /**
     * Zero means not idle; otherwise it holds the nanoTime at which requests and held tiles both
     * became empty.
     */
    private long idleSinceNanos;
    /**
     * These three are assigned by start() right after construction rather than passed through the
     * constructor.
     */
    private GenerationProducer generation;
    private ChunkActivity activity;
    private Background background;
    /**
     * Volatile because frame() writes it on the server thread while the Background supplier reads
     * it from a worker.
     */
    private volatile boolean requestsWaiting;

    private DimensionService(ServerLevel level, String dimension, LodWorld world, TileCache cache,
                             ImportProducer importer, RegionIndex index, boolean noise,
                             ConcurrentHashMap<TileKey, Built> built) {
        this.built = built;
        this.level = level;
        this.dimension = dimension;
        this.world = world;
        this.cache = cache;
        this.importer = importer;
        this.index = index;
        this.noise = noise;
    }

    static DimensionService start(ServerLevel level, BlockColors looks, LookSpaces spaces,
                                  LookStore lookStore, ServerConfig config,
                                  ExecutorService parsers,
                                  Supplier<List<int[]>> players) throws IOException {
        String dimension = level.dimension().identifier().toString();
        Path regions = DimensionType.getStorageFolder(
                level.dimension(), level.getServer().getWorldPath(LevelResource.ROOT))
                .resolve("region");
        RegionIndex index = new RegionIndex(regions);
        Optional<NoiseTileSource> noiseSource = config.serveGeneratedTerrain()
                ? NoiseTileSource.forLevel(level, looks) : Optional.empty();
        // The noise source's build method becomes the producer. It is null when seed terrain is
        // off or the level offers no noise source.
        TileProducer noise = noiseSource.map(source -> (TileProducer) source::build).orElse(null);
        SavedTiles saved = config.serveSavedChunks()
                ? new SavedTiles(SavedChunkSource.forLevel(level, looks), index,
                        noise, level.getMinY(), spaces.forLevel(0), parsers,
                        config.exposedWallBandsOnly())
                : null;
        TileCache cache = TileCache.open(lookStore.tilesDirectory().resolve(safe(dimension)),
                SharedConstants.getCurrentVersion().name(), dimension,
                TileCache.Options.defaults().withErrorSink((message, error) ->
                        VoxelCommon.LOGGER.warn(message, error)));
        LookTileStore store = new LookTileStore(cache, lookStore, VoxelCommon.LOGGER::warn);
        // The mesher and the requests-waiting supplier are created before the service exists and
        // reach it through the holder. Until holder.service is set, they treat every tile as not
        // provisional and report no requests waiting.
        Holder holder = new Holder();
        ConcurrentHashMap<TileKey, Built> built = new ConcurrentHashMap<>();
        LodWorld.Builder builder = LodWorld.builder()
                .store(store)
                .combiner((parent, children, generationId) ->
                        TileDownsampler.downsample(parent, children, generationId, spaces.forLevel(parent.level())))
                .mesherPerWorker(() -> tile -> {
                    DimensionService owner = holder.service;
                    // The mesher never builds real geometry. It stores the Built under its key and
                    // returns a carrier with the same key and generation, which frame() later
                    // matches against.
                    boolean provisional = owner != null && owner.provisional(tile.key(), tile.source());
                    Built b = Built.of(tile, provisional);
                    built.put(tile.key(), b);
                    return b.carrier();
                })
                .meshDiscarded(mesh -> built.remove(mesh.key()))
                .errorSink((message, error) -> VoxelCommon.LOGGER.warn(message, error))
                .workers(config.workers())
                .threadNamePrefix("macos_voxel server lod " + safe(dimension) + " ");
        // Saved chunks are registered before terrain from the seed.
        if (saved != null) {
            builder.producer(saved);
        }
        if (noise != null) {
            builder.producer(noise);
        }
        LodWorld world = builder.build();
        ImportProducer importer = saved == null ? null : new ImportProducer(
                saved, index, store, regions, players, config.maxRadiusChunks());
        GenerationProducer generation = null;
        // Exact generation needs the flag, seed terrain and a positive radius. It still stays null
        // if the level offers no generated chunks.
        if (config.exactGeneration() && config.serveGeneratedTerrain() && config.generationRadiusChunks() > 0) {
            generation = GeneratedChunks.forLevel(level, looks)
                    .map(chunks -> new GenerationProducer(chunks, saved, store, players,
                            config.generationRadiusChunks()))
                    .orElse(null);
        }
        ChunkActivity activity = new ChunkActivity(level);
        Background background = null;
        // Background exists only when there is an import or generation backlog. Save notifications
        // are listened to only when saved chunks are served.
        if (importer != null || generation != null) {
            background = new Background(importer, generation, activity::busy,
                    () -> {
                        DimensionService owner = holder.service;
                        return owner != null && owner.requestsWaiting;
                    },
                    saved == null ? null : ChunkSaves.listen(level), saved, store);
            world.background(background);
        }
        DimensionService service = new DimensionService(level, dimension, world, cache, importer,
                index, noise != null, built);
        service.generation = generation;
        service.activity = activity;
        service.background = background;
        holder.service = service;
        VoxelCommon.LOGGER.info("LOD server: {} opened (saved chunks {}, terrain from the seed {}, "
                        + "exact generation {}, {} workers, cache {})",
                dimension, saved != null, noise != null, generation != null,
                world.workerCount(), cache.directory());
        return service;
    }

    private static final class Holder {
        volatile DimensionService service;
    }

    /**
     * Every character outside letters, digits, dot, underscore and hyphen becomes an underscore;
     * for example minecraft:overworld becomes minecraft_overworld.
     */
    private static String safe(String name) {
        return name.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    ServerLevel level() {
        return level;
    }

    /**
     * A build is provisional while better data may still replace it: saved regions the import has
     * not reached yet, or tiles that exact generation still plans to build.
     */
    boolean provisional(TileKey key, TileSource source) {
        // Exact-source tiles are never provisional.
        if (source == TileSource.EXACT) {
            return false;
        }
        // While the import is unfinished and a saved region covers the key, saved data may still
        // replace this build.
        if (importer != null && !importer.finished() && index.anySaved(key)) {
            return true;
        }
        GenerationProducer planned = generation;
        return planned != null && planned.plans(key);
    }

    /** Server thread, once per tick. */
    void sampleServer() {
        if (activity != null) {
            activity.sample();
        }
    }

    @Override
    public boolean servable(TileKey key) {
        // Terrain from the seed can serve any tile; otherwise only tiles with saved regions.
        return noise || index.anySaved(key);
    }

    @Override
    public Built current(TileKey key) {
        // Answers only from tiles already published by frame(); records still in the built map are
        // not visible here.
        return ready.get(key);
    }

    @Override
    public boolean outdated(TileKey key) {
        return world.isOutdated(key);
    }

    @Override
    public void frame(List<Request> requests, List<TileKey> held, boolean holdBackground,
                      Consumer<Built> produced) {
        frame++;
        requestsWaiting = !requests.isEmpty();
        // Even with no requests, ask every eighth frame so the world can re-evaluate what it keeps.
        if (!requests.isEmpty() || frame % 8 == 0) {
            world.request(requests, Request::key, Request::distance, request -> true, frame);
        }
        // Held tiles are marked visible on the same every-eighth-frame cadence as the idle
        // requests above.
        if (frame % 8 == 0 && !held.isEmpty()) {
            world.markVisible(held, frame);
        }
        if (holdBackground) {
            world.holdBackground(1_000_000_000L);
        }
        // Publishes ready carriers within a 64 << 20 limit and the DRAIN_NANOS time cap, looking
        // each one up again in the built map by key.
        world.drainReady(64L << 20, DRAIN_NANOS, mesh -> {
            Built b = built.get(mesh.key());
            // A stale record from before a drop or a replacement must never leave the server.
            if (b == null || b.generation() != mesh.generation()) {
                return;
            }
            // The two-argument remove drops the mapping only if it is still this exact record, so
            // a newer build a worker stored in the meantime survives.
            built.remove(mesh.key(), b);
            ready.put(mesh.key(), b);
            produced.accept(b);
        });
        if (world.residentBytes() > RECORD_BUDGET) {
            // Trim back to 90% of the budget.
            world.evict(RECORD_BUDGET * 9 / 10, ready::remove);
        }
        // Keeps the first idle timestamp for as long as idleness lasts and resets to 0 on any
        // request or held tile; idleNanos() measures from it.
        idleSinceNanos = requests.isEmpty() && held.isEmpty()
                ? (idleSinceNanos == 0L ? System.nanoTime() : idleSinceNanos) : 0L;
    }

    long idleNanos() {
        return idleSinceNanos == 0L ? 0L : System.nanoTime() - idleSinceNanos;
    }

    String statusLine() {
        return dimension + ": " + ready.size() + " ready, " + world.statsLine()
                + (importer == null ? "" : ", " + importer.statusLine());
    }

    /** One line for the live status window. */
    String shortStatus() {
        LodWorld.Stats stats = world.stats();
        return dimension + " queued " + stats.queued() + " running " + stats.running()
                + "/" + stats.workers() + " ready " + ready.size()
                + (importer == null ? "" : " " + importer.statusLine())
                + (generation == null ? "" : " " + generation.statusLine())
                + (background == null ? "" : " saves rebuilt " + background.rebuilt())
                + (activity != null && activity.busy() ? " (server busy with chunks)" : "");
    }

    @Override
    public void close() {
        // Save notifications stop first, so the queue is no longer filled. The finally block
        // closes the cache even if closing the world throws.
        ChunkSaves.stop(level);
        try {
            world.close();
        } finally {
            cache.close();
        }
        VoxelCommon.LOGGER.info("LOD server: {} closed", dimension);
    }

    private static List<TileKey> keys(List<Request> requests) {
        List<TileKey> keys = new ArrayList<>(requests.size());
        for (Request request : requests) {
            keys.add(request.key());
        }
        return keys;
    }
}
