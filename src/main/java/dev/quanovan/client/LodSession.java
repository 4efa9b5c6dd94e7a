/*
 * Keeps the far-terrain level of detail for one client level, from picking tile sources through to
 * handing draw lists to the renderer. open chooses a tile source, which is a generation driver, a
 * seed-noise source or a remote source, and chooses a store, a disk cache in singleplayer or a
 * memory store otherwise. It then builds a LodWorld whose worker meshers register occlusion
 * summaries and prepare meshes for Metal, and it creates the Vitrail or Metal renderer. Each frame
 * drains dirty exact tiles, installs selections computed by background jobs, sends the missing
 * tiles as requests, uploads and evicts meshes, culls the draw list and hands it to the renderer.
 * Counters and per-second windows feed the log, the debug overlay and snapshot; close shuts the
 * parts down in dependency order.
 */
package dev.quanovan.client;

import com.mojang.blaze3d.pipeline.RenderTarget;

import dev.quanovan.VoxelClient;
import dev.quanovan.lod.HorizonCuller;
import dev.quanovan.lod.LodSelector;
import dev.quanovan.lod.OcclusionRegistry;
import dev.quanovan.lod.TileDownsampler;
import dev.quanovan.lod.TileKey;
import dev.quanovan.lod.TileMesh;
import dev.quanovan.lod.TileMesher;
import dev.quanovan.lod.TileOcclusion;
import dev.quanovan.lod.source.BlockColors;
import dev.quanovan.lod.source.ChunkColumns;
import dev.quanovan.lod.source.GeneratedChunks;
import dev.quanovan.lod.source.NoiseTileSource;
import dev.quanovan.lod.source.SavedChunkSource;
import dev.quanovan.lod.store.MemoryTileStore;
import dev.quanovan.lod.store.TileCache;
import dev.quanovan.lod.store.TileStore;
import dev.quanovan.lod.stream.LodWorld;
import dev.quanovan.lod.stream.TileProducer;
import dev.quanovan.lod.stream.WorkerPriority;
import dev.quanovan.net.client.ClientNetworking;
import dev.quanovan.net.client.RemoteTiles;
import dev.quanovan.render.LodRenderer;
import dev.quanovan.render.metal.MetalFrameHooks;
import dev.quanovan.render.metal.MetalLodRenderer;
import dev.quanovan.render.vitrail.VitrailLodRenderer;
import dev.quanovan.world.BlockChangeTracker;
import dev.quanovan.world.ChunkIntake;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import net.fabricmc.fabric.api.client.rendering.v1.level.LevelTerrainRenderContext;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.SharedConstants;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.fog.FogData;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.storage.LevelResource;

import org.joml.FrustumIntersection;
import org.joml.Matrix4f;
import org.joml.Matrix4fc;

/**
 * LOD state for one client level: the exact chunks from the intake, the background tile world,
 * the renderer, and the per-frame selection that decides which tiles to draw.
 */
final class LodSession implements AutoCloseable {
    /** The summary lines go to the log at most this often. */
    private static final long LOG_INTERVAL_NANOS = 10_000_000_000L;
    /** Dirty tiles are drained every this many frames, or every frame while a backlog remains. */
    private static final int INVALIDATE_EVERY_FRAMES = 10;
    /** Time budget for draining dirty tiles in one frame. */
    private static final long DIRTY_NANOS_PER_FRAME = 500_000;
    /** The last drain ran out of time, so the next frame drains again. */
    private boolean dirtyBacklog;
    /**
     * Time the dirty drain took in the current frame, zero on frames that skip it; it is passed to
     * FrameCosts.lodStages together with the other stage costs.
     */
    private long frameDirtyNanos;
    /** Ticks the Vitrail renderer may decline to draw before the session counts as declined. */
    private static final int VITRAIL_DECLINE_TICKS = 100;
    /** Clearance around the camera in blocks, capped by the vanilla render distance. */
    private static final int LOD_CAMERA_CLEARANCE_BLOCKS = 32;
    /** {@code -DquanoVan.benchSeconds=N} adds the view-detail window of the last N seconds to the snapshot. */
    private static final int BENCH_SECONDS = Integer.getInteger("quanoVan.benchSeconds", 0);

    private final ClientLevel level;
    private LodSettings settings;
    private final ChunkIntake intake;
    private final LodRenderer renderer;
    /**
     * True for the Vitrail renderer. Uploads then move from frame to tick, with a larger budget
     * there, and frame never calls upload.
     */
    private final boolean uploadsOnTick;
    /** Consecutive ticks with tiles selected while Vitrail has never drawn and no pack is active. */
    private int vitrailDeclinedTicks;
    private final TileStore store;
    private final LodWorld world;
    private final ExactChunks exact;
    private final ImporterFactory importerFactory;
    /**
     * One importer per ring of radius; each growth of the radius in apply adds another, and close
     * closes them all.
     */
    private final List<SavedChunkImporter> importers = new ArrayList<>();
    /**
     * Outer radius, in chunks, already handed to an importer; it only ever grows, so shrinking and
     * regrowing the distance imports only beyond the largest radius reached.
     */
    private int importRadiusChunks;
    /**
     * The selection of the last frame, read by the overlay's ready-detail percentage.
     */
    private LodSelector.Selection lastSelection;

    /**
     * Runs the selector off the render thread; it reads residency from the world and occlusion
     * summaries from the registry, and the selector's vertical range ends one past the level's
     * highest block.
     */
    private final SelectionJobs jobs;
    /** Per-tile occlusion summaries, used by the horizon culler and for the triangle counts. */
    private final OcclusionRegistry occlusion;

    /**
     * Whether a seed-noise producer was available at open; reported as is by snapshot.
     */
    private final boolean noise;
    /**
     * Reference time for every millisecond milestone logged or reported.
     */
    private final long openedNanos = System.nanoTime();
    /**
     * Frame counter; it advances only on frames that had a ready camera, and it drives the
     * dirty-drain interval and the request and visibility refresh intervals.
     */
    private long frame;
    private long lastLog = System.nanoTime();
    /**
     * {@code -DquanoVan.lodReselectEveryFrame}: the selection is not reused between frames, every
     * frame requests the whole missing list, and the exact frustum cull is skipped.
     */
    private static final boolean RESELECT_EVERY_FRAME = Boolean.getBoolean("quanoVan.lodReselectEveryFrame");
    /** Requests and visibility marks are sent again at least this often, in frames. */
    private static final int REQUEST_REFRESH_FRAMES = 8;

    /**
     * Decides whether the installed selection still fits the camera or should be refreshed; it is
     * built with false when the reselect-every-frame property is set.
     */
    private final SelectionReuse reuse = new SelectionReuse(!RESELECT_EVERY_FRAME);
    /**
     * The installed selection; null until the first job finishes, and frames before that draw
     * nothing.
     */
    private LodSelector.Selection selection;
    /**
     * Horizon-cull result that came with the installed selection; when it is null, or culling is
     * off this frame, the whole draw list goes on to the frustum test.
     */
    private HorizonCuller.Result culled;
    /** The culling mode the installed selection was made under; a change starts a new selection. */
    private boolean installedCull;
    /** The occluder distance the installed selection was culled under; a change starts a new selection. */
    private double installedOccluderDistance = Double.NaN;
    /** The split factor of the installed selection. */
    private double installedSplit = Double.NaN;
    /** Root level of the installed selection. */
    private int installedRoot = TileKey.MAX_LEVEL;
    /**
     * Hands out the missing requests of the installed selection in batches, filling sendBuffer in
     * request.
     */
    private final RequestCursor cursor = new RequestCursor();
    /** Reused batch of requests handed to the world. */
    private final ArrayList<LodSelector.Request> sendBuffer = new ArrayList<>();
    /** The world did not accept the last batch; it is kept and sent again. */
    private boolean requestPending;
    /**
     * Selection-job counters since the last log line; jobLine reads and resets them.
     */
    private long jobsInstalled, syncSelections, jobNanos, jobMaxNanos;
    private long cullNanos;
    /** Installed selections that carried a cull result, measured in {@link #cullNanos}. */
    private int cullFrames;
    /**
     * Installed cull results that reported themselves inactive; horizonLine reads and resets this
     * with cullNanos and cullFrames.
     */
    private int cullInactiveFrames;
    /**
     * {@code -DquanoVan.horizonCullAlternate} switches horizon culling on and off every other
     * second; the windows are kept per mode, so each mode measures only its own frames.
     */
    private static final boolean ALTERNATE = Boolean.getBoolean("quanoVan.horizonCullAlternate");
    /**
     * Culling mode of the last recorded frame; when a new second starts, the Metal stats of the
     * second that ended go to this mode's window.
     */
    private boolean previousMode;
    /**
     * Second number of the last triangle sample; the starting minimum marks that no second was
     * sampled, so the first second adds no GPU stats.
     */
    private long sampledSecond = Long.MIN_VALUE;
    /** Indices of the per-second sums in each {@link SecondBuckets}. */
    private static final int W_FRAMES = 0, W_SELECTED = 1, W_DRAWN = 2, W_HIDDEN = 3, W_CULL_NANOS = 4, W_CULL_OFF = 5;
    private static final int W_SECONDS = 6, W_SELECTED_TRIANGLES = 7, W_DRAWN_TRIANGLES = 8;
    private static final int W_GPU_MS = 9, W_GPU_FRAMES = 10, W_GPU_MAX = 11, W_METAL_TRIANGLES = 12, W_METAL_SAMPLES = 13;
    private static final int W_SELECT_NANOS = 14, W_REQUEST_NANOS = 15, W_UPLOAD_NANOS = 16;
    private static final int W_STREAM_NANOS = 17;
    private static final int W_RESELECTS = 18;
    /**
     * W_COUNT is one past the last index and sizes each SecondBuckets, so a new slot needs a new
     * index below it and a larger W_COUNT.
     */
    private static final int W_JOB_NANOS = 19, W_JOBS = 20, W_SYNC = 21, W_COUNT = 22;
    /** Seconds averaged by the snapshot, from {@code quanoVan.benchSeconds} (default 10), clamped to 1..60. */
    private static final int REPORT_SECONDS = Math.clamp(Integer.getInteger("quanoVan.benchSeconds", 10), 1, 60);
    /**
     * Milestone times; zero means not reached yet, and snapshot reports such a milestone as null.
     */
    private long firstCoverageNanos, coarseCoverageNanos, holeFreeNanos;
    /** Stream costs of the current frame. */
    private long frameSelectNanos, frameRequestNanos, frameUploadNanos, frameCullNanos;
    /** Drain and eviction time of the last upload pass. */
    private long frameDrainNanos, frameEvictNanos;
    /**
     * Whether a selection was installed this frame, counted as a reselect in the log and the
     * windows.
     */
    private boolean frameReselected;
    /**
     * Sums since the last log line, averaged and reset by costLine.
     */
    private long logSelectNanos, logRequestNanos, logUploadNanos, logCullNanos, logWorstNanos;
    private int logReselects, logFrames;
    /**
     * Counts of the last frame: tiles selected, tiles missing, tiles drawn after culling, and
     * tiles hidden by the horizon cull.
     */
    private int lastDrawn, lastMissing, lastVisible, lastHidden;
    /** Triangle counts of the hidden and the still drawn part of the culled selection. */
    private long lastHiddenTriangles, lastVisibleTriangles;
    /** Occluder distance of the last culled selection, in blocks. */
    private double lastOccluderDistance;
    /** Per-second sums: index 0 for frames without culling, 1 for culled frames. */
    private final SecondBuckets[] windows = {new SecondBuckets(W_COUNT), new SecondBuckets(W_COUNT)};

    /** View detail and completed levels are checked at most this often unless nothing is missing. */
    private static final long VIEW_DETAIL_NANOS = 100_000_000L;

    /**
     * {@code -DquanoVan.horizonCullCheck} culls the selection again every culled frame and counts
     * tiles inside the frustum that the installed cull result does not show.
     */
    private static final boolean CULL_CHECK = Boolean.getBoolean("quanoVan.horizonCullCheck");
    /**
     * Present only with the cull check enabled; checkCulling is called only then, so it never
     * meets a null culler.
     */
    private final HorizonCuller checkCuller = CULL_CHECK ? new HorizonCuller() : null;
    /**
     * Visible set of the cull result named by checkVisibleOf; it is rebuilt only when a result
     * with a different identity is installed.
     */
    private Set<TileKey> checkVisible;
    private HorizonCuller.Result checkVisibleOf;
    /**
     * Cull-check totals since open, reported in the log line and the snapshot.
     */
    private long checkFrames, checkLateFrames, checkLateTiles, checkMaxLate;
    /**
     * Time of the last view-detail check, throttled to VIEW_DETAIL_NANOS.
     */
    private long lastViewDetailNanos;

    /** Side planes only: the near and far planes are not tested. */
    private static final int SIDE_PLANES = FrustumIntersection.PLANE_MASK_NX | FrustumIntersection.PLANE_MASK_PX
            | FrustumIntersection.PLANE_MASK_NY | FrustumIntersection.PLANE_MASK_PY;
    /**
     * Frustum built from the projection times the view rotation; checkCulling reuses whatever
     * inExactFrustum last set here.
     */
    private final FrustumIntersection exactFrustum = new FrustumIntersection();
    private final Matrix4f exactMatrix = new Matrix4f();
    /**
     * Matrix under which frustumOutput was computed, compared against exactMatrix to decide
     * whether the cached result still holds.
     */
    private final Matrix4f frustumMatrix = new Matrix4f();
    /** Two buffers used in turn, so the previous output stays intact while the next one is built. */
    private final ArrayList<TileKey>[] frustumLists = new ArrayList[] {new ArrayList<>(), new ArrayList<>()};
    /**
     * Input list, compared by identity, and the output of the last frustum pass.
     */
    private List<TileKey> frustumInput, frustumOutput;
    /**
     * NaN never compares equal, so the first call to inExactFrustum always computes.
     */
    private double frustumX = Double.NaN, frustumY, frustumZ;

    /** Steps the effective radius in and out so the resident meshes stay inside the memory budget. */
    private final RadiusGovernor governor = new RadiusGovernor();
    /** Fraction of the budget an eviction pass evicts down to. */
    private static final double EVICT_TO = 0.97;
    /** Lower bound of the governed radius in blocks, raised to twice the vanilla distance when that is larger. */
    private static final int MIN_GOVERNED_RADIUS_BLOCKS = 64 * 16;
    /**
     * NaN until the first frame gives a camera; upload skips eviction while cameraX is NaN, since
     * near would be NaN for every tile.
     */
    private double cameraX = Double.NaN, cameraZ = Double.NaN;
    /**
     * Floor passed to the governor; for example, a vanilla distance of 48 chunks gives 2 × 768 =
     * 1536 blocks, above the 1024 default.
     */
    private int minimumRadius = MIN_GOVERNED_RADIUS_BLOCKS;

    /** Frame of the last accepted request; half of the minimum so the difference to a frame number cannot overflow. */
    private long lastRequestFrame = Long.MIN_VALUE / 2;
    /**
     * Frame of the last visibility mark, refreshed on every reselection or after
     * REQUEST_REFRESH_FRAMES.
     */
    private long lastVisibleFrame = Long.MIN_VALUE / 2;
    /** Bumped whenever tiles are uploaded or evicted. */
    private long residencyVersion;

    /**
     * Horizontal distance from the camera to the nearest point of the tile's square, zero when the
     * camera is above the tile; for a tile at x 0 of size 64 and camera x 100, dx = max(−100, 36,
     * 0) = 36, and with z inside the tile the result is 36.
     */
    private double near(TileKey key) {
        double minX = key.minBlockX(), minZ = key.minBlockZ(), size = key.sizeBlocks();
        double dx = Math.max(Math.max(minX - cameraX, cameraX - (minX + size)), 0.0);
        double dz = Math.max(Math.max(minZ - cameraZ, cameraZ - (minZ + size)), 0.0);
        return Math.sqrt(dx * dx + dz * dz);
    }

    /**
     * Generation driver; set only with exact generation enabled and an integrated server level,
     * and null otherwise.
     */
    private GenerationDriver generation;
    /** Remote tile source, used when there is no integrated server level. */
    private RemoteTiles remote;
    /**
     * Exists exactly when a generation driver does; frame and apply use it only in that case.
     */
    private GenerationPacer pacer;
    /** {@code -DquanoVan.generationPacing=N}: a frame gap of more than N ms holds background generation for {@link #PACING_HOLD_NANOS}. 0, the default, turns it off. */
    private static final long PACING_NANOS = Math.max(0, Long.getLong("quanoVan.generationPacing", 0L)) * 1_000_000L;
    private static final long PACING_HOLD_NANOS = 250_000_000L;
    /**
     * Zero until the first paced frame, so that frame cannot trigger a hold.
     */
    private long lastFrameNanos;
    /** Peak of the pending intake and the time it first drained. */
    private int intakePeak;
    /**
     * When the intake first reported nothing pending with live chunks present; zero until then.
     */
    private long intakeDrainedNanos;

    /** Level from which on the far detail counts as complete. */
    private static final int COARSE_LEVEL = 3;

    /**
     * Starts an importer for the ring of saved chunks between the inner and the outer radius, both
     * in chunks.
     */
    @FunctionalInterface
    interface ImporterFactory {
        SavedChunkImporter start(int inner, int outer);
    }

    /** Starts the first saved-chunk import when an importer factory is given. */
    private LodSession(ClientLevel level, LodSettings settings, ChunkIntake intake,
                       LodRenderer renderer, TileStore store, LodWorld world, ExactChunks exact,
                       ImporterFactory importerFactory, boolean noise, OcclusionRegistry occlusion) {
        // Fixed for the session's lifetime, since the renderer is final.
        uploadsOnTick = renderer instanceof VitrailLodRenderer;
        this.level = level;
        this.settings = settings;
        this.intake = intake;
        this.renderer = renderer;
        this.store = store;
        this.world = world;
        this.exact = exact;
        this.importerFactory = importerFactory;
        // Only sessions with a server level get a factory, and the first ring covers everything
        // from the center out to the configured radius.
        if (importerFactory != null) {
            importRadiusChunks = settings.radiusChunks();
            importers.add(importerFactory.start(0, importRadiusChunks));
        }
        this.noise = noise;
        this.occlusion = occlusion;
        jobs = new SelectionJobs(new LodSelector(1.5, level.getMinY(), level.getMaxY() + 1),
                world::isResident, occlusion::get);
    }

    /**
     * Opens all LOD pieces for a level, or returns {@code null} when the intake has no block
     * colors yet or there is no player.
     */
    static LodSession open(Minecraft minecraft, ClientLevel level, ChunkIntake intake, LodSettings settings,
                           RenderTarget main, boolean useVitrail) throws Exception {
        // Without block colors no tile can be colored, so no session is opened yet.
        BlockColors colors = intake.colors();
        if (colors == null || minecraft.player == null) return null;
        Path gameDir = FabricLoader.getInstance().getGameDir();
        IntegratedServer integratedServer = minecraft.getSingleplayerServer();
        // Null in multiplayer, which rules out the noise source, the generation driver, the disk
        // cache and saved-chunk import.
        ServerLevel noiseLevel = integratedServer == null ? null : integratedServer.getLevel(level.dimension());
        Optional<NoiseTileSource> realInput = noiseLevel == null
                ? Optional.empty() : NoiseTileSource.forLevel(noiseLevel, colors);
        final TileProducer noiseProducer = realInput.<TileProducer>map(source -> source::build).orElse(null);
        // A driver needs the exact-generation setting, a server level and generated-chunk access;
        // it takes the noise producer, which may be null, for areas it cannot cover.
        GenerationDriver driver = !settings.exactGeneration() || noiseLevel == null ? null
                : GeneratedChunks.forLevel(noiseLevel, colors).map(chunks ->
                GenerationDriver.over(chunks, noiseProducer, settings.radiusBlocks())).orElse(null);
        boolean realInputAvailable = noiseProducer != null;
        // Remote tiles are opened only when there is no local server level.
        RemoteTiles remote = noiseLevel == null ? ClientNetworking.openRemote(level, colors) : null;
        // Base tiles for ExactChunks come from the driver first, then the noise producer, then the
        // remote source; with none of these the base producer is null.
        TileProducer baseProducer = driver != null ? driver::baseTile
                : realInputAvailable ? noiseProducer : remote != null ? remote.asBase() : null;
        ExactChunks exact = new ExactChunks(level.getMinY(), baseProducer);

        String dimension = level.dimension().identifier().toString();
        TileStore store;
        // The disk cache is keyed by game directory, world folder name and dimension, and tagged
        // with the game version name.
        if (integratedServer != null) {
            store = TileCache.open(TileCache.directoryFor(gameDir, worldName(integratedServer), dimension),
                    SharedConstants.getCurrentVersion().name(), dimension,
                    TileCache.Options.defaults()
                            .withErrorSink((message, error) -> VoxelClient.LOGGER.warn(message, error)));
        } else {
            // Multiplayer keeps tiles in a MemoryTileStore sized 8192 and keeps nothing on disk.
            store = new MemoryTileStore(8192);
        }
        OcclusionRegistry occlusion = new OcclusionRegistry();
        // Shared with worker threads; it stays empty for Vitrail and is set only after the Metal
        // renderer has been created further down.
        AtomicReference<MetalLodRenderer> preparer = new AtomicReference<>();
        LodWorld.Builder worldBuilder = LodWorld.builder()
                .store(store)
                .producer(exact)
                .combiner(TileDownsampler::downsample)
                .mesherPerWorker(() -> {
                    TileMesher mesher = new TileMesher(settings.debugLevels());
                    return tile -> {
                        TileMesh mesh = occlusion.register(mesher.mesh(tile), tile);
                        MetalLodRenderer prepareRenderer = preparer.get();
                        // Meshes built before the Metal renderer exists are not prepared.
                        if (prepareRenderer != null) prepareRenderer.prepare(mesh);
                        return mesh;
                    };
                })
                .meshDiscarded(mesh -> {
                    // A discarded mesh releases what the renderer prepared for it.
                    MetalLodRenderer readyRenderer = preparer.get();
                    if (readyRenderer != null) readyRenderer.discard(mesh);
                })
                .errorSink((message, error) -> VoxelClient.LOGGER.warn(message, error))
                .workers(settings.workers())
                .nonBlockingRenderThread(true)
                .threadNamePrefix("macos_voxel lod ");
        // Without a generation driver the workers keep their default priority.
        WorkerPriority workerPriority = driver == null ? WorkerPriority.NONE : ThreadQos.fromProperty();
        worldBuilder.workerPriority(workerPriority);
        // Extra producers are passed to the builder when noise or remote input exists; remote
        // input also gets a retry setting of 10 frames.
        if (realInputAvailable) worldBuilder.producer(noiseProducer);
        if (remote != null) {
            worldBuilder.producer(remote);
            worldBuilder.retryUnavailableFrames(10);
        }
        LodWorld world = worldBuilder.build();
        // The remote source's callbacks need the built world, so they are wired after build.
        if (remote != null) {
            remote.onInvalidate(world::invalidate);
            remote.onResident(world::isResident);
        }
        // The driver is connected to the exact chunks and store, gets the world's hold check and a
        // view of server chunk activity, and is registered as the world's background work.
        if (driver != null) {
            driver.attach(exact, store);
            driver.priorityName(workerPriority.toString());
            driver.publishForBench();
            driver.pacingHolds(world::backgroundHolds);
            driver.watchServer(new ServerChunkActivity(noiseLevel));
            world.background(driver);
        }
        LodRenderer renderer;
        // On any failure the world, store and remote opened above are closed before the exception
        // is rethrown, so a failed open leaves nothing running.
        try {
            if (useVitrail) renderer = VitrailLodRenderer.create();
            else {
                MetalLodRenderer metal = MetalLodRenderer.create(main, gameDir);
                metal.setMsaaSamples(settings.msaaSamples());
                metal.setSlopePrefilter(settings.slopePrefilter());
                MetalFrameHooks.activate(metal);
                // From here on, meshes finished by workers are prepared for Metal; earlier ones
                // are not.
                preparer.set(metal);
                renderer = metal;
            }
        } catch (Exception | LinkageError exception) {
            world.close();
            store.close();
            ClientNetworking.closeRemote(remote);
            throw exception;
        }

        // Columns queued before the listener is set are drained here; only those from this level's
        // start generation on are kept, so columns from a previous level are dropped.
        long levelStartGeneration = intake.levelStartGeneration();
        ChunkColumns column;
        while ((column = intake.poll()) != null) {
            if (column.generation() >= levelStartGeneration) exact.offer(column, true);
        }
        // Later columns arrive through the listener with the same generation filter, which reads
        // the start generation again on each call.
        intake.setListener(chunkColumns -> {
            if (chunkColumns.generation() >= intake.levelStartGeneration()) exact.offer(chunkColumns, true);
        });
        ImporterFactory importerFactory = null;
        if (settings.importSaved()) {
            if (noiseLevel != null) {
                Path chunkRoot = DimensionType.getStorageFolder(
                        level.dimension(), integratedServer.getWorldPath(LevelResource.ROOT)).resolve("region");
                SavedChunkSource savedChunkSource = SavedChunkSource.forLevel(noiseLevel, colors);
                // Each importer is centered on the player's chunk at the moment it starts, or on
                // chunk 0,0 when there is no player.
                importerFactory = (innerChunks, outerChunks) -> {
                    LocalPlayer player = minecraft.player;
                    int centerX = player == null ? 0 : player.chunkPosition().x();
                    int centerZ = player == null ? 0 : player.chunkPosition().z();
                    SavedChunkImporter started = new SavedChunkImporter(savedChunkSource, chunkRoot, exact,
                            centerX, centerZ, innerChunks, outerChunks);
                    started.start();
                    return started;
                };
            }
        }

        VoxelClient.LOGGER.info(
                "LOD session opened for {}: renderer {}, radius {} chunks, noise {}, cache {}, saved import {}, {} workers, generation {}",
                dimension, renderer.name(), settings.radiusChunks(), realInputAvailable, integratedServer != null,
                importerFactory != null, world.workerCount(), driver != null);
        LodSession session = new LodSession(level, settings, intake, renderer, store, world, exact,
                importerFactory, realInputAvailable, occlusion);
        session.generation = driver;
        // Allows at least one task; for example 8 workers give 6 allowed and 2 workers give 1.
        session.pacer = driver == null ? null : new GenerationPacer(Math.max(1, world.workerCount() - 2),
                GenerationPacer.gcPauseMillis(), settings.smoothGeneration(), System.nanoTime());
        // Applies the initial producer cap before the first frame.
        if (session.pacer != null) session.pace();
        session.remote = remote;
        return session;
    }

    private static String worldName(IntegratedServer server) {
        // The world folder's own name; normalize drops a trailing "." segment, so a root such as
        // saves/World/. yields World.
        return server.getWorldPath(LevelResource.ROOT).toAbsolutePath().normalize().getFileName().toString();
    }

    /** The tile cache directory of the current singleplayer world, or {@code null} without one. */
    static Path worldCacheDirectory(Minecraft minecraft) {
        IntegratedServer server = minecraft.getSingleplayerServer();
        if (server == null) return null;
        // Builds the cache path for a fixed dimension name and returns its parent.
        return TileCache.directoryFor(FabricLoader.getInstance().getGameDir(), worldName(server), "dimension")
                .getParent();
    }

    /**
     * Applies settings changed in the menu to the running session; a grown radius starts an
     * importer for the saved chunks of the new ring.
     */
    void apply(LodSettings next) {
        // Later frames read the new settings directly; the pacer, the Metal options and the import
        // radius need the explicit updates below.
        settings = next;
        if (pacer != null) {
            pacer.setSmooth(next.smoothGeneration(), System.nanoTime());
            pace();
        }
        if (renderer instanceof MetalLodRenderer metal) {
            metal.setMsaaSamples(next.msaaSamples());
            metal.setSlopePrefilter(next.slopePrefilter());
        }
        // Only growth starts an importer; going from 32 to 48 chunks imports the ring 32..48 and
        // moves importRadiusChunks to 48.
        if (importerFactory != null && next.importSaved() && next.radiusChunks() > importRadiusChunks) {
            importers.add(importerFactory.start(importRadiusChunks, next.radiusChunks()));
            VoxelClient.LOGGER.info(
                    "LOD distance grew from {} to {} chunks: importing the saved chunks of the new ring",
                    importRadiusChunks, next.radiusChunks());
            importRadiusChunks = next.radiusChunks();
        }
    }

    /** Tiles the last selection asked for that are not resident yet. */
    int missingTiles() {
        return lastMissing;
    }

    /** Debug overlay lines. */
    void debugLines(List<String> out) {
        // Vitrail sessions show the pack detail pixels, Metal sessions the plain detail pixels.
        out.add(String.format(Locale.ROOT,
                "LOD %s: %d chunks, cell <= %s px (split %.1f), horizon cull %s",
                renderer.name(), settings.radiusChunks(),
                trim(renderer instanceof VitrailLodRenderer ? settings.packDetailPixels() : settings.detailPixels()),
                installedSplit, settings.horizonCull() ? "on" : "off"));
        out.add(String.format(Locale.ROOT,
                "LOD tiles: %d drawn, %d hidden, %d missing; %d%% of the wanted detail ready",
                lastVisible, lastHidden, lastMissing, detailReadyPercent()));
        LodWorld.Stats worldStats = world.stats();
        // The budget is shown in whole GiB by shifting right 30 bits, so a 1.5 GiB budget reads as
        // 1.
        out.add(String.format(Locale.ROOT, "LOD memory: %d tiles, %.2f of %d GiB",
                worldStats.residentTiles(), renderer.residentBytes() / (1024.0 * 1024 * 1024),
                settings.residentBudgetBytes() >> 30));
        int memoryLimited = LodStatus.memoryLimitedRadiusChunks();
        if (memoryLimited >= 0) out.add(String.format(Locale.ROOT,
                "LOD distance limited by memory to %d of %d chunks", memoryLimited, settings.radiusChunks()));
        // A NaN progress means there is no background generation, and the seed-terrain part of the
        // line is left out.
        double progress = world.backgroundProgress();
        out.add(String.format(Locale.ROOT,
                "LOD generation: queue %d, running %d on %d threads, exact tiles %d%s%s",
                world.queueLength(), worldStats.running(), worldStats.workers(), exact.tileCount(),
                importProgress(), Double.isNaN(progress) ? "" : String.format(Locale.ROOT,
                        ", terrain from the seed %.1f%% of the radius%s", 100 * progress,
                        generation != null && generation.paused() ? " (paused: server busy)" : "")));
    }

    /** Share of the wanted detail that is ready; a drawn parent standing in for a missing tile does not count. */
    private int detailReadyPercent() {
        // The ready share is ready / (ready + missing), where ready excludes drawn tiles that
        // stand in for missing ones.
        LodSelector.Selection current = lastSelection;
        if (current == null) return 0;
        if (current.missing().isEmpty()) return 100;
        Set<TileKey> resident = new HashSet<>(current.draw());
        Set<TileKey> standIns = new HashSet<>();
        for (LodSelector.Request request : current.missing()) {
            TileKey key = request.key();
            // Walks up from each missing tile to its first drawn ancestor; a set counts a parent
            // that covers several missing children only once.
            while (key.level() < TileKey.MAX_LEVEL) {
                key = key.parent();
                if (resident.contains(key)) {
                    standIns.add(key);
                    break;
                }
            }
        }
        int ready = resident.size() - standIns.size();
        return (int) Math.floor(100.0 * ready / Math.max(1, ready + current.missing().size()));
    }

    private static String trim(double value) {
        // Whole numbers print without a fraction: 2.0 becomes 2, while 2.5 stays 2.5.
        return value == Math.rint(value) ? Long.toString((long) value) : Double.toString(value);
    }

    ClientLevel level() {
        return level;
    }

    /**
     * One render frame: drains dirty tiles, keeps the selection current, requests and uploads
     * tiles, culls the draw list and hands it to the renderer.
     */
    void frame(Minecraft minecraft, LevelTerrainRenderContext context) {
        CameraRenderState camera = context.levelState().cameraRenderState;
        // Nothing runs and the frame counter does not advance until the camera is ready.
        if (camera == null || !camera.initialized || camera.pos == null) return;
        // Drains every tenth frame, or on every frame while the last drain ran out of its 0.5 ms
        // budget; drainDirty returns whether work was left over.
        boolean periodicDirtyCheck = dirtyBacklog || frame % INVALIDATE_EVERY_FRAMES == 0;
        if (periodicDirtyCheck) {
            long dirtyStart = System.nanoTime();
            dirtyBacklog = exact.drainDirty(key -> world.invalidateIfChanged(key, exact.parts(key)),
                    DIRTY_NANOS_PER_FRAME);
            frameDirtyNanos = System.nanoTime() - dirtyStart;
        } else {
            frameDirtyNanos = 0;
        }

        long setupStart = System.nanoTime();
        Matrix4fc projection = MetalFrameHooks.levelProjection(camera.projectionMatrix);
        // Vanilla distance in blocks; clearance is min(32, that), so a 2-chunk distance gives 32
        // and a 12-chunk distance also gives 32.
        int vanillaBlocks = minecraft.options.getEffectiveRenderDistance() * 16;
        int clearanceBlocks = Math.min(LOD_CAMERA_CLEARANCE_BLOCKS, vanillaBlocks);
        int radius = governor.radius(settings.radiusBlocks());
        cameraX = camera.pos.x;
        cameraZ = camera.pos.z;
        // Generation pacing: the pacer is updated and applied, the driver follows the camera, and
        // a frame gap over PACING_NANOS holds background work.
        if (generation != null) {
            pacer.update(System.nanoTime());
            pace();
            generation.camera(camera.pos.x, camera.pos.z, camera.yRot);
            long now = System.nanoTime();
            if (PACING_NANOS > 0 && lastFrameNanos != 0 && now - lastFrameNanos > PACING_NANOS)
                world.holdBackground(PACING_HOLD_NANOS);
            lastFrameNanos = now;
        }
        minimumRadius = Math.max(MIN_GOVERNED_RADIUS_BLOCKS, 2 * vanillaBlocks);
        // The split factor depends on the target height, the vertical projection scale and the
        // renderer type.
        double split = settings.splitFactorFor(context.gameRenderer().mainRenderTarget().height,
                projection.m11(), renderer instanceof VitrailLodRenderer);
        // A forced-off switch overrides the setting.
        boolean cullWanted = settings.horizonCull() && !HorizonCullDev.forcedOff();
        double occluderDistance = occluderDistance(projection, vanillaBlocks);
        long start = System.nanoTime();
        FrameCosts.add(23, start - setupStart);
        boolean installed = false;
        // Non-blocking; a job that finished since the last frame is installed before anything
        // else.
        SelectionJobs.Output done = jobs.poll();
        if (done != null) {
            install(done, false);
            installed = true;
        }
        // The first selection is submitted asynchronously; uploads still run and the renderer gets
        // an empty frame.
        if (selection == null) {
            // No selection yet: start the first one and draw nothing this frame.
            if (!jobs.busy()) jobs.submit(selectionInput(start, camera, projection, clearanceBlocks, radius, split,
                    cullWanted, occluderDistance));
            if (!uploadsOnTick) upload(settings.uploadBytesPerFrame(), settings.uploadNanosPerFrame());
            renderer.setFrame(LodFrames.capture(frame, minecraft, context.gameRenderer().mainRenderTarget(), camera,
                    projection, vanillaBlocks, radius, settings.fog()), List.of(), List.of());
            frame++;
            return;
        }
        // When the selection no longer fits, the frame first waits for the running job and then
        // selects synchronously if that result does not fit either, so it never draws a misfit
        // selection.
        if (reuse.mustReselect(camera.pos.x, camera.pos.y, camera.pos.z, camera.viewRotationMatrix, projection)) {
            // The installed selection does not fit the camera: wait for the running job, and
            // select synchronously if that one does not fit either.
            done = jobs.await();
            if (done != null) {
                install(done, false);
                installed = true;
            }
            if (reuse.mustReselect(camera.pos.x, camera.pos.y, camera.pos.z, camera.viewRotationMatrix, projection)) {
                install(jobs.run(selectionInput(start, camera, projection, clearanceBlocks, radius, split,
                        cullWanted, occluderDistance)), true);
                installed = true;
            }
        } else if (!jobs.busy() && (reuse.wantsRefresh(frame, start, camera.pos.x, camera.pos.y, camera.pos.z,
                camera.viewRotationMatrix, projection, clearanceBlocks, radius, split, residencyVersion)
                || cullWanted != installedCull || cullWanted && occluderDistance != installedOccluderDistance)) {
            jobs.submit(selectionInput(start, camera, projection, clearanceBlocks, radius, split, cullWanted,
                    occluderDistance));
        }
        long selected = System.nanoTime();
        request(installed);
        long requested = System.nanoTime();
        if (!uploadsOnTick) upload(settings.uploadBytesPerFrame(), settings.uploadNanosPerFrame());
        long uploaded = System.nanoTime();
        frameSelectNanos = selected - start;
        frameRequestNanos = requested - selected;
        frameUploadNanos = uploaded - requested;
        frameReselected = installed;
        // Published for the overlay and other readers; lastDrawn and lastMissing describe the
        // selection before culling.
        lastSelection = selection;
        lastDrawn = selection.draw().size();
        lastMissing = selection.missing().size();
        if (installed) milestones(selection);

        List<TileKey> drawn = selection.draw();
        long frameNanos = System.nanoTime();
        // With the alternate property, culling applies in even wall-clock seconds only, so each
        // mode fills its own window.
        boolean cull = cullWanted && (!ALTERNATE || frameNanos / 1_000_000_000L % 2 == 0);
        // A cull flag without a cull result is cleared, so the frame is recorded in the no-cull
        // window.
        if (cull && culled != null) {
            drawn = culled.visible();
            lastVisible = culled.visible().size();
            lastHidden = culled.hidden();
            lastHiddenTriangles = culled.hiddenTriangles();
            lastVisibleTriangles = culled.visibleTriangles();
        } else {
            cull = false;
            lastVisible = lastDrawn;
            lastHidden = 0;
            lastHiddenTriangles = 0;
            lastVisibleTriangles = 0;
        }
        long frustumStart = System.nanoTime();
        // The exact frustum pass is skipped when reselecting every frame.
        if (!RESELECT_EVERY_FRAME) drawn = inExactFrustum(drawn, projection, camera);
        frameCullNanos = System.nanoTime() - frustumStart;
        if (CULL_CHECK && cull && culled != null) checkCulling(camera, occluderDistance);

        FrameCosts.lodStages(frameDirtyNanos, frameSelectNanos, frameRequestNanos, frameDrainNanos,
                frameEvictNanos, frameCullNanos, world.takeRenderLockWaitNanos(), installed);
        // lastVisible is set again here because the frustum pass may have removed tiles.
        lastVisible = drawn.size();
        long finishStart = System.nanoTime();
        HorizonCullDev.publish(lastDrawn, lastHidden);
        RenderTarget mainTarget = context.gameRenderer().mainRenderTarget();
        // The renderer gets both the culled list to draw and the full selection.
        renderer.setFrame(LodFrames.capture(frame, minecraft, mainTarget, camera, projection, vanillaBlocks, radius,
                settings.fog()), drawn, selection.draw());
        record(selection.draw(), drawn, cull, frameNanos);
        frame++;
        long now = System.nanoTime();
        // The summary is formatted on this thread because costLine, jobLine and horizonLine reset
        // their counters; the world, driver and cache lines are read and written on a virtual
        // thread.
        if (now - lastLog >= LOG_INTERVAL_NANOS) {
            lastLog = now;
            FogData fog = camera.fogData;
            VoxelClient.LOGGER.info("LOD fog seen by the frame: renderDistance {}..{}, environmental {}..{}, sky {}{}",
                    fog.renderDistanceStart, fog.renderDistanceEnd, fog.environmentalStart,
                    fog.environmentalEnd, fog.skyEnd, SodiumFog.describe(minecraft));
            String summary = String.format(Locale.ROOT,
                    "LOD: drawn %d (selected %d) missing %d split %.2f | select+stream %s | %s | %s | "
                            + "exact tiles %d (live %d, saved %d chunks%s, block re-snapshots %d)",
                    lastVisible, lastDrawn, lastMissing, installedSplit, costLine(),
                    jobLine(), rendererLine() + " | " + horizonLine(), exact.tileCount(),
                    exact.liveChunks(), exact.savedChunks(), importProgress(),
                    BlockChangeTracker.requested());
            String pacing = (pacer == null ? "" : " | " + pacer.line()) + (remote == null ? "" : " | " + remote.statusLine());
            String lateCheck = CULL_CHECK ? String.format(Locale.ROOT,
                    " | cull check: %d of %d frames showed %d late tiles (max %d in a frame), margin %.1f",
                    checkLateFrames, checkFrames, checkLateTiles, checkMaxLate, SelectionJobs.CULL_MARGIN) : "";
            GenerationDriver driver = generation;
            Thread.ofVirtual().name("macos_voxel log").start(() -> VoxelClient.LOGGER.info(
                    "{} | {}{}{}{}{}", summary, world.statsLine(), pacing,
                    driver == null ? "" : " | " + driver.statusLine(), lateCheck,
                    store instanceof TileCache cache ? " | " + cache.statsLine() : ""));
        }
        FrameCosts.add(24, System.nanoTime() - finishStart);
    }

    /** Mean per-frame stream costs since the last log line, with the worst frame; resets the sums. */
    private String costLine(){
        // Means use at least one frame; for example 60 frames with 30 ms of select time give 0.500
        // ms per frame.
        double frames=Math.max(1,logFrames);
        String line=String.format(Locale.ROOT,"%.3f ms/frame (select %.3f, request %.3f, upload %.3f, cull %.3f; worst %.2f; reselected %d/%d frames)",
                (logSelectNanos+logRequestNanos+logUploadNanos+logCullNanos)/1_000_000.0/frames,logSelectNanos/1_000_000.0/frames,
                logRequestNanos/1_000_000.0/frames,logUploadNanos/1_000_000.0/frames,logCullNanos/1_000_000.0/frames,
                logWorstNanos/1_000_000.0,logReselects,logFrames);
        logWorstNanos=logCullNanos=logUploadNanos=logRequestNanos=logSelectNanos=0;
        logFrames=logReselects=0;
        return line;
    }

    private void request(boolean reselected) {
        // In reselect-every-frame mode the whole missing list is sent and the draw list marked
        // visible on every frame, bypassing the cursor.
        if (RESELECT_EVERY_FRAME) {
            world.request(selection.missing(), LodSelector.Request::key, LodSelector.Request::distance, LodSelector.Request::visible, frame);
            world.markVisible(selection.draw(), frame);
            return;
        }
        // A rejected batch is kept and sent again before the cursor moves on.
        if (!requestPending) cursor.next(sendBuffer);
        // An empty batch is still sent once REQUEST_REFRESH_FRAMES frames have passed since the
        // last accepted one, which keeps requests alive while the cursor has nothing new.
        if (!sendBuffer.isEmpty() || frame - lastRequestFrame >= REQUEST_REFRESH_FRAMES) {
            requestPending = !world.request(sendBuffer, LodSelector.Request::key, LodSelector.Request::distance, LodSelector.Request::visible, frame);
            if (!requestPending) lastRequestFrame = frame;
        }
        if (!requestPending) sendBuffer.clear();
        // Visibility marks are sent on each reselection and at least every REQUEST_REFRESH_FRAMES
        // frames.
        if (reselected || frame - lastVisibleFrame >= REQUEST_REFRESH_FRAMES) {
            long markStart = System.nanoTime();
            world.markVisible(selection.draw(), frame);
            FrameCosts.add(22, System.nanoTime() - markStart);
            lastVisibleFrame = frame;
        }
    }

    private SelectionJobs.Input selectionInput(long nanos, CameraRenderState camera,
            Matrix4fc projection, int clearanceBlocks, int radiusBlocks, double split,
            boolean cull, double occluderDistance) {
        // Captures the camera state together with the reuse turn margin and the current residency
        // version, so a finished job can be checked against the frame it was made for.
        return SelectionJobs.Input.capture(frame, nanos, camera.pos.x, camera.pos.y,
                camera.pos.z, camera.viewRotationMatrix, projection, clearanceBlocks, radiusBlocks, split,
                reuse.turnMarginRadians(), residencyVersion, cull, occluderDistance);
    }

    /**
     * The reuse state, the cull result, the installed parameters and the cursor all switch to the
     * new selection together.
     */
    private void install(SelectionJobs.Output output, boolean synchronous) {
        SelectionJobs.Input input = output.input();
        selection = output.selection();
        reuse.selected(input.frame(), input.nanos(), input.x(), input.y(), input.z(), input.viewRotation(),
                input.projection(), input.clearance(), input.radius(), input.split(), input.residencyVersion());
        culled = output.culled();
        installedCull = input.cull();
        installedOccluderDistance = input.occluderDistance();
        installedSplit = input.split();
        // The root level follows from the input's radius; milestones and logCompletedLevels use it
        // as the coarsest level.
        installedRoot = TileKey.rootLevel(input.radius());
        cursor.newSelection(selection.missing(), output.fresh());

        long now = System.nanoTime();
        // Job costs go to the window of the job's own culling mode, but cull costs and cull-off
        // counts go to the culled window.
        SecondBuckets bucket = windows[input.cull() ? 1 : 0];
        bucket.add(now, W_JOB_NANOS, output.nanos());
        bucket.add(now, W_JOBS, 1);
        if (synchronous) bucket.add(now, W_SYNC, 1);
        jobsInstalled++;
        if (synchronous) syncSelections++;
        jobNanos += output.nanos();
        jobMaxNanos = Math.max(jobMaxNanos, output.nanos());
        if (culled != null) {
            cullNanos += output.cullNanos();
            cullFrames++;
            windows[1].add(now, W_CULL_NANOS, output.cullNanos());
            if (!culled.active()) {
                cullInactiveFrames++;
                windows[1].add(now, W_CULL_OFF, 1);
            }
            lastOccluderDistance = input.occluderDistance();
        }
    }

    private void checkCulling(CameraRenderState camera, double occluderDistance) {
        // The visible set is rebuilt only when a new cull result was installed, compared by
        // identity.
        if (checkVisibleOf != culled) {
            checkVisible = new HashSet<>(culled.visible());
            checkVisibleOf = culled;
        }
        double cx = camera.pos.x, cy = camera.pos.y, cz = camera.pos.z;
        // The reference cull gets the selection sorted by horizontal distance from the camera.
        List<TileKey> input = new ArrayList<>(selection.draw());
        // Sorted by squared horizontal distance, using the same nearest-point measure as near.
        input.sort(Comparator.comparingDouble(tile -> {
            double dx = Math.max(Math.max(tile.minBlockX() - cx, cx - (tile.minBlockX() + tile.sizeBlocks())), 0);
            double dz = Math.max(Math.max(tile.minBlockZ() - cz, cz - (tile.minBlockZ() + tile.sizeBlocks())), 0);
            return dx * dx + dz * dz;
        }));
        // Culls again from the current camera and counts tiles it shows that the installed result
        // hides but that lie inside the frustum inExactFrustum last built.
        HorizonCuller.Result exact = checkCuller.cull(input, cx, cy, cz,
                occluderDistance, occlusion::get);
        int minY = level.getMinY(), maxY = level.getMaxY() + 1;
        int late = 0;
        for (TileKey tile : exact.visible()) {
            if (checkVisible.contains(tile)) continue;
            double x = tile.minBlockX() - cx, z = tile.minBlockZ() - cz, size = tile.sizeBlocks();
            int inside = exactFrustum.intersectAab((float) x, (float) (minY - cy), (float) z,
                    (float) (x + size), (float) (maxY - cy), (float) (z + size), SIDE_PLANES);
            if (inside == FrustumIntersection.INSIDE || inside == FrustumIntersection.INTERSECT) late++;
        }
        checkFrames++;
        if (late > 0) checkLateFrames++;
        checkLateTiles += late;
        checkMaxLate = Math.max(checkMaxLate, late);
    }

    /** Caps the background producers at the pacer's allowance in smooth mode. */
    private void pace() {
        // In smooth mode producers are capped at the pacer's allowance; otherwise the cap is
        // Integer.MAX_VALUE.
        world.limitBackgroundProducers(pacer.smooth() ? pacer.allowed() : Integer.MAX_VALUE);
    }

    private String jobLine() {
        // The mean divides by at least one job; all four counters reset after formatting.
        String line = String.format(Locale.ROOT, "selections %d (%d synchronous), job %.2f ms mean, %.2f max",
                jobsInstalled, syncSelections, jobNanos / 1_000_000.0 / Math.max(1, jobsInstalled),
                jobMaxNanos / 1_000_000.0);
        jobMaxNanos = jobNanos = syncSelections = jobsInstalled = 0;
        return line;
    }

    /**
     * Distance of the horizon culler's occluders: 32 blocks scaled to the frustum's corner
     * direction, on Vitrail at least the vanilla render distance.
     */
    private double occluderDistance(Matrix4fc projection, int distanceBlocks) {
        // For a perspective matrix, 1 / m00 and 1 / m11 are the tangents of the half angles; for
        // example m00 = m11 = 1 gives 32 × √3 ≈ 55.4 blocks.
        double tanX = 1 / Math.abs(projection.m00());
        double tanY = 1 / Math.abs(projection.m11());
        double unbounded = 32.0 * Math.sqrt(1 + tanX * tanX + tanY * tanY);
        return renderer instanceof VitrailLodRenderer ? Math.max(unbounded, distanceBlocks) : unbounded;
    }

    /**
     * Culls the draw list against the side planes of the exact camera frustum. The previous
     * result is returned while the list, the matrix and the camera position are unchanged.
     */
    private List<TileKey> inExactFrustum(List<TileKey> keys,
                                                   Matrix4fc projection, CameraRenderState camera) {
        // The result is cached on list identity, matrix equality and exact camera position; a new
        // list from a refreshed selection always recomputes.
        exactMatrix.set(projection).mul(camera.viewRotationMatrix);
        if (keys == frustumInput && exactMatrix.equals(frustumMatrix)
                && camera.pos.x == frustumX && camera.pos.y == frustumY && camera.pos.z == frustumZ)
            return frustumOutput;
        exactFrustum.set(exactMatrix, false);
        // Writes into the buffer not currently returned, so a list still held by the renderer from
        // the last frame is not cleared under it.
        var kept = frustumOutput == frustumLists[0] ? frustumLists[1] : frustumLists[0];
        kept.clear();
        int minY = level.getMinY(), maxY = level.getMaxY() + 1;
        for (TileKey key : keys) {
            // Box corners are taken relative to the camera before the float cast, which keeps far
            // coordinates precise; the box spans the level's full height.
            double x = key.minBlockX() - camera.pos.x, z = key.minBlockZ() - camera.pos.z;
            double size = key.sizeBlocks();
            int inside = exactFrustum.intersectAab((float) x, (float) (minY - camera.pos.y), (float) z,
                    (float) (x + size), (float) (maxY - camera.pos.y), (float) (z + size), SIDE_PLANES);
            if (inside == FrustumIntersection.INSIDE || inside == FrustumIntersection.INTERSECT) kept.add(key);
        }
        frustumInput = keys;
        frustumMatrix.set(exactMatrix);
        frustumX = camera.pos.x;
        frustumY = camera.pos.y;
        frustumZ = camera.pos.z;
        frustumOutput = kept;
        return frustumOutput;
    }

    /** Logs the coverage milestones of a newly installed selection. */
    private void milestones(LodSelector.Selection selection){
        // The first selection without a missing tile at the root level enables generation.
        if(holeFreeNanos==0&&lastDrawn>0&&missingAtOrAbove(selection,installedRoot)==0){
            holeFreeNanos=System.nanoTime();
            VoxelClient.LOGGER.info("LOD radius covered without holes after {} ms ({} tiles drawn, root level {})",
                    (holeFreeNanos-openedNanos)/1_000_000,lastDrawn,installedRoot);
            if(generation!=null)generation.enable();
        }
        // The far-detail milestone, counting missing tiles of level 3 or coarser.
        if(coarseCoverageNanos==0&&lastDrawn>0&&missingAtOrAbove(selection,COARSE_LEVEL)==0){
            coarseCoverageNanos=System.nanoTime();
            VoxelClient.LOGGER.info("LOD far detail complete after {} ms: no tile of level {} or coarser missing, {} tiles drawn",
                    (coarseCoverageNanos-openedNanos)/1_000_000,COARSE_LEVEL,lastDrawn);
        }
        long clock=System.nanoTime();
        // Level completion and view detail are checked at most every 100 ms, or at once when
        // nothing is missing.
        if(lastDrawn>0&&(clock-lastViewDetailNanos>=VIEW_DETAIL_NANOS||lastMissing==0)){
            lastViewDetailNanos=clock;
            logCompletedLevels(selection);
            trackViewDetail(selection);
        }
        // Full coverage is set on the shared status once, and is cleared only by close.
        if(firstCoverageNanos==0&&lastMissing==0&&lastDrawn>0){
            firstCoverageNanos=System.nanoTime();
            LodStatus.setFullCoverage(true);
            VoxelClient.LOGGER.info("LOD full coverage after {} ms: {} tiles drawn, {} MB resident",
                    (firstCoverageNanos-openedNanos)/1_000_000,lastDrawn,renderer.residentBytes()>>20);
            VoxelClient.LOGGER.info("LOD work per level: {}",world.levelLine());
        }
    }

    /**
     * Adds this frame's counts and costs to the window of its culling mode. Once per second it
     * also adds the triangle counts, and the Metal GPU stats of the previous second to the
     * window of the previous frame's mode.
     */
    private void record(List<TileKey> selected, List<TileKey> drawn, boolean cullFrame, long now) {
        SecondBuckets bucket = windows[cullFrame ? 1 : 0];
        // Stream cost is select, request, upload and frustum cull together; the worst value goes
        // to the log.
        long streamNanos = frameSelectNanos + frameRequestNanos + frameUploadNanos + frameCullNanos;
        bucket.add(now, W_SELECT_NANOS, frameSelectNanos);
        bucket.add(now, W_REQUEST_NANOS, frameRequestNanos);
        bucket.add(now, W_UPLOAD_NANOS, frameUploadNanos);
        bucket.add(now, W_STREAM_NANOS, streamNanos);
        if (frameReselected) bucket.add(now, W_RESELECTS, 1);
        logSelectNanos += frameSelectNanos;
        logRequestNanos += frameRequestNanos;
        logUploadNanos += frameUploadNanos;
        logCullNanos += frameCullNanos;
        logWorstNanos = Math.max(logWorstNanos, streamNanos);
        if (frameReselected) logReselects++;
        logFrames++;

        bucket.add(now, W_FRAMES, 1);
        bucket.add(now, W_SELECTED, selected.size());
        bucket.add(now, W_DRAWN, drawn.size());
        bucket.add(now, W_HIDDEN, cullFrame ? lastHidden : 0);

        // Triangle counts are sampled once per wall-clock second, on the first frame recorded in
        // that second.
        long second = now / 1_000_000_000L;
        if (second == sampledSecond) {
            previousMode = cullFrame;
            return;
        }
        // The elapsed second's Metal stats are stamped one second back into the window of the mode
        // active then; GPU milliseconds are stored as mean times frames so they can be averaged
        // again.
        if (renderer instanceof MetalLodRenderer metal && sampledSecond != Long.MIN_VALUE) {
            MetalLodRenderer.Stats stats = metal.stats();
            SecondBuckets owner = windows[previousMode ? 1 : 0];
            long ownerNow = now - 1_000_000_000L;
            if (stats != null && stats.windowFrames() > 0) {
                owner.add(ownerNow, W_GPU_MS, stats.avgGpuMs() * stats.windowFrames());
                owner.add(ownerNow, W_GPU_FRAMES, stats.windowFrames());
                owner.add(ownerNow, W_GPU_MAX, stats.maxGpuMs());
            }
            if (stats != null) {
                owner.add(ownerNow, W_METAL_TRIANGLES, stats.lastTriangles());
                owner.add(ownerNow, W_METAL_SAMPLES, 1);
            }
        }
        sampledSecond = second;
        previousMode = cullFrame;
        bucket.add(now, W_SECONDS, 1);
        bucket.add(now, W_SELECTED_TRIANGLES, triangles(selected));
        // When no culling cut the list, the selected sum is reused for the drawn count.
        bucket.add(now, W_DRAWN_TRIANGLES, drawn == selected ? triangles(selected) : triangles(drawn));
    }

    /** Triangle sum of the tiles' occlusion summaries; tiles without one count as zero. */
    private long triangles(List<TileKey> tiles) {
        long sum = 0;
        for (TileKey tile : tiles) {
            TileOcclusion summary = occlusion.get(tile);
            if (summary != null) sum += summary.triangles();
        }
        return sum;
    }

    /** Averages of {@code bucket} over the last {@code seconds}: per frame for tiles and costs, per sampled second for triangles. */
    private Map<String, Object> windowAverages(SecondBuckets bucket, int seconds) {
        long now = System.nanoTime();
        // Per-frame values divide by at least one frame, and triangle values by at least one
        // sampled second; for example 6000 drawn tiles over 600 frames give 10.
        double frames = Math.max(1.0, bucket.sum(now, W_FRAMES, seconds));
        double secondsSampled = Math.max(1.0, bucket.sum(now, W_SECONDS, seconds));
        Map<String, Object> values=new LinkedHashMap<>();
        values.put("seconds",seconds);
        values.put("frames", (long) bucket.sum(now, W_FRAMES, seconds));
        values.put("secondsWithFrames", (long) bucket.sum(now, W_SECONDS, seconds));
        values.put("framesPerSecond", round(bucket.sum(now, W_FRAMES, seconds) / secondsSampled));
        values.put("tilesSelected", round(bucket.sum(now, W_SELECTED, seconds) / frames));
        values.put("tilesDrawn", round(bucket.sum(now, W_DRAWN, seconds) / frames));
        values.put("tilesHidden", round(bucket.sum(now, W_HIDDEN, seconds) / frames));
        values.put("trianglesSelected", Math.round(bucket.sum(now, W_SELECTED_TRIANGLES, seconds) / secondsSampled));
        values.put("trianglesDrawn", Math.round(bucket.sum(now, W_DRAWN_TRIANGLES, seconds) / secondsSampled));
        values.put("streamMs", round(bucket.sum(now, W_STREAM_NANOS, seconds) / frames / 1_000_000.0));
        values.put("streamMsMax", round(bucket.max(now, W_STREAM_NANOS, seconds) / 1_000_000.0));
        values.put("selectMs", round(bucket.sum(now, W_SELECT_NANOS, seconds) / frames / 1_000_000.0));
        values.put("requestMs", round(bucket.sum(now, W_REQUEST_NANOS, seconds) / frames / 1_000_000.0));
        values.put("uploadMs", round(bucket.sum(now, W_UPLOAD_NANOS, seconds) / frames / 1_000_000.0));
        values.put("reselectedFrames", (long) bucket.sum(now, W_RESELECTS, seconds));
        double jobs = bucket.sum(now, W_JOBS, seconds);
        values.put("selections", (long) jobs);
        values.put("synchronousSelections", (long) bucket.sum(now, W_SYNC, seconds));
        // Null when the window holds no selection job, instead of a division by zero.
        values.put("selectionJobMs", jobs == 0 ? null : round(bucket.sum(now, W_JOB_NANOS, seconds) / jobs / 1_000_000.0));
        values.put("selectionJobMsMax", round(bucket.max(now, W_JOB_NANOS, seconds) / 1_000_000.0));
        // Cull fields are reported only for the culled window, where install puts them.
        if (bucket == windows[1]) {
            values.put("cullMs", jobs == 0 ? null : round(bucket.sum(now, W_CULL_NANOS, seconds) / jobs / 1_000_000.0));
            values.put("cullMsMax", round(bucket.max(now, W_CULL_NANOS, seconds) / 1_000_000.0));
            values.put("cullOffFrames", (long) bucket.sum(now, W_CULL_OFF, seconds));
        }
        if (renderer instanceof MetalLodRenderer) {
            double gpuFrames = bucket.sum(now, W_GPU_FRAMES, seconds);
            values.put("lodGpuMsAvg", gpuFrames == 0 ? null : round(bucket.sum(now, W_GPU_MS, seconds) / gpuFrames));
            values.put("lodGpuMsMax", gpuFrames == 0 ? null : round(bucket.max(now, W_GPU_MAX, seconds)));
            values.put("metalTriangles", Math.round(bucket.sum(now, W_METAL_TRIANGLES, seconds)
                    / Math.max(1.0, bucket.sum(now, W_METAL_SAMPLES, seconds))));
        }
        return values;
    }

    private static double round(double value) {
        // Rounds to three decimals: 1.23456 becomes 1.235.
        return Math.round(value * 1000) / 1000.0;
    }

    /**
     * The horizon cull's log part: hidden tiles and triangles over the last ten seconds of the
     * culled window, the occluder distance and the cull cost since the last line, which it resets.
     */
    private String horizonLine() {
        if (!settings.horizonCull()) return "horizon cull off";
        Map<String, Object> window = windowAverages(windows[1], 10);
        // Triangle sums come from the culled window's last ten seconds; hidden triangles are
        // selected minus drawn, in thousands.
        long selected = (long) window.get("trianglesSelected");
        long drawn = (long) window.get("trianglesDrawn");
        String line = String.format("horizon hidden %.0f/%.0f tiles (%d k of %d k triangles), occluders beyond %.0f blocks, %.3f ms/frame, off in %d/%d frames",
                window.get("tilesHidden"), window.get("tilesSelected"),
                (selected - drawn) / 1000, selected / 1000,
                lastOccluderDistance, cullNanos / 1_000_000.0 / Math.max(1, cullFrames),
                cullInactiveFrames, cullFrames);
        cullNanos = 0;
        cullFrames = 0;
        cullInactiveFrames = 0;
        return line;
    }

    private void trackViewDetail(LodSelector.Selection current) {
        int visibleMissing = 0, visibleLevel0Missing = 0;
        visibleMissingKeys.clear();
        // Only missing requests flagged visible count, and level 0 is counted separately for its
        // own milestone.
        for (LodSelector.Request request : current.missing()) {
            if (!request.visible()) continue;
            visibleMissing++;
            visibleMissingKeys.add(request.key());
            if (request.key().level() == 0) visibleLevel0Missing++;
        }
        long now = System.nanoTime();
        ViewDetail.Milestones reached = viewDetail.frame(now, visibleMissing, visibleLevel0Missing);
        // Wait tracking checks residency with the renderer rather than with the world.
        viewDetail.trackWaits(now, visibleMissingKeys, renderer::isResident);
        if (reached.level0Complete()) VoxelClient.LOGGER.info(
                "LOD visible level-0 tiles complete after {} ms ({} live, {} saved chunks{})",
                viewDetail.level0CompleteMs(), exact.liveChunks(), exact.savedChunks(), importProgress());
        if (reached.viewComplete()) VoxelClient.LOGGER.info(
                "LOD view detail complete after {} ms: every visible tile at its desired level, {} tiles drawn ({} live,"
                        + " {} saved chunks{})", viewDetail.viewCompleteMs(), lastDrawn,
                exact.liveChunks(), exact.savedChunks(), importProgress());
        int pending = intake.pending();
        intakePeak = Math.max(intakePeak, pending);
        // Logged once, the first time the intake is empty after at least one live chunk arrived;
        // the peak keeps rising until then and after.
        if (intakeDrainedNanos == 0 && pending == 0 && exact.liveChunks() > 0) {
            intakeDrainedNanos = now;
            VoxelClient.LOGGER.info("LOD chunk intake drained after {} ms (peak {} pending, {} live chunks)",
                    (now - openedNanos) / 1_000_000, intakePeak, exact.liveChunks());
        }
    }

    private String importProgress() {
        if (importers.isEmpty()) return "";
        // Sums requested and candidate chunks over every importer started so far.
        long requested = 0, total = 0;
        for (SavedChunkImporter importer : importers) {
            requested += importer.requested();
            total += importer.candidates();
        }
        return ", import " + requested + "/" + total;
    }

    /** Time each level first had no missing tile in the selection. */
    private final long[] levelCompleteNanos = new long[TileKey.MAX_LEVEL + 1];
    private void logCompletedLevels(LodSelector.Selection selection) {
        int[] missing = new int[levelCompleteNanos.length];
        for (LodSelector.Request request : selection.missing()) missing[request.key().level()]++;
        // Only levels from the installed root down to 0 are checked, so coarser levels never get a
        // time.
        for (int level = installedRoot; level >= 0; level--) {
            if (levelCompleteNanos[level] == 0 && missing[level] == 0) {
                levelCompleteNanos[level] = System.nanoTime();
                VoxelClient.LOGGER.info("LOD level {} has no missing tile after {} ms", level, (levelCompleteNanos[level] - openedNanos) / 1_000_000);
            }
        }
    }

    /** Missing tiles of this level and coarser. */
    private static int missingAtOrAbove(LodSelector.Selection selection, int level) {
        int count = 0;
        for (LodSelector.Request request : selection.missing()) {
            if (request.key().level() >= level) count++;
        }
        return count;
    }

    /**
     * Field initializers run in source order, so openedNanos is already set here.
     */
    private final ViewDetail viewDetail = new ViewDetail(openedNanos);
    private final ArrayList<TileKey> visibleMissingKeys = new ArrayList<>();

    private void upload(long maxBytes, long maxNanos) {
        long drainStart = System.nanoTime();
        // Ready meshes go to the renderer and the occlusion registry within the byte and time
        // limits; the count decides whether residency changed.
        int uploaded = world.drainReady(maxBytes, maxNanos, mesh -> {
            renderer.upload(mesh);
            occlusion.uploaded(mesh);
        });
        long evictStart = System.nanoTime();

        frameDrainNanos = evictStart - drainStart;
        int base = settings.radiusBlocks();
        int radius = governor.radius(base);
        int[] insideRadius = {0};
        long residentBudget=settings.residentBudgetBytes();
        boolean evict = !Double.isNaN(cameraX) && world.residentBytes() > residentBudget;
        // Evicts the farthest tiles first, counting those still inside the radius for the governor.
        int evicted = evict ? world.evict((long) (residentBudget * EVICT_TO),
                key -> -near(key), key -> {
            // Evicted tiles inside the governed radius tell the governor that memory, not
            // distance, is dropping tiles.
            if (near(key) < radius) insideRadius[0]++;
            renderer.remove(key);
            occlusion.removed(key);
        }) : 0;
        if (uploaded > 0 || evicted > 0) residencyVersion++;
        // The governor returns true when the radius changed; the status shows the limited radius
        // in chunks, or -1 when the radius is back to normal.
        if (governor.update(System.nanoTime(), cameraX, cameraZ, base, minimumRadius, insideRadius[0],
                lastMissing, renderer.residentBytes(), settings.residentBudgetBytes())) {
            int effective = governor.radius(base);
            LodStatus.setMemoryLimitedRadiusChunks(governor.limited() ? effective / 16 : -1);
            VoxelClient.LOGGER.info(governor.limited()
                    ? "LOD mesh budget: radius limited to {} of {} chunks ({} MiB resident of {} MiB)"
                    : "LOD mesh budget: radius back to {} of {} chunks ({} MiB resident of {} MiB)",
                    effective / 16, base / 16, renderer.residentBytes() >> 20, settings.residentBudgetBytes() >> 20);
        }
        frameEvictNanos = System.nanoTime() - evictStart;
    }

    /**
     * Client tick: with Vitrail, uploads run here with four times the bytes and twice the time
     * of a frame, and ticks in which Vitrail declines to draw are counted.
     */
    void tick() {
        // With Vitrail, uploads run per tick with four times the per-frame bytes and twice the
        // per-frame time.
        if (uploadsOnTick) upload(settings.uploadBytesPerFrame() * 4L, settings.uploadNanosPerFrame() * 2L);
        // Counting runs only while tiles are selected; ticks with nothing selected leave the count
        // unchanged, and a draw or an active pack resets it.
        if (renderer instanceof VitrailLodRenderer vitrail && lastDrawn > 0) {
            boolean declining = !vitrail.everDrew() && !VitrailLodRenderer.packActive();
            vitrailDeclinedTicks = declining ? vitrailDeclinedTicks + 1 : 0;
        }
    }

    /** Whether Vitrail has declined to draw for {@link #VITRAIL_DECLINE_TICKS} ticks in a row. */
    boolean vitrailDeclined() {
        return vitrailDeclinedTicks >= VITRAIL_DECLINE_TICKS;
    }

    private String rendererLine() {
        if (renderer instanceof MetalLodRenderer) {
            // GPU time and triangles over the last 10 seconds of both windows.
            long now = System.nanoTime();
            // Both culling windows are summed, so the line covers every frame of the last ten
            // seconds; triangles are averaged per sample.
            double frames = 0, gpuSum = 0, triangles = 0, samples = 0;
            for (SecondBuckets bucket : windows) {
                frames += bucket.sum(now, W_GPU_FRAMES, 10);
                gpuSum += bucket.sum(now, W_GPU_MS, 10);
                triangles += bucket.sum(now, W_METAL_TRIANGLES, 10);
                samples += bucket.sum(now, W_METAL_SAMPLES, 10);
            }
            return "metal GPU " + String.format("%.2f", frames == 0 ? 0 : gpuSum / frames)
                    + " ms, " + (Math.round(triangles / Math.max(1.0, samples) / 1000)) + " k triangles";
        }
        if (renderer instanceof VitrailLodRenderer vitrail) {
            return "vitrail drew=" + vitrail.drewLastFrame();
        }
        return renderer.name();
    }

    /** Metrics of the session for automated probes. */
    Map<String, Object> snapshot() {
        Map<String, Object> metrics = new LinkedHashMap<>();
        metrics.put("renderer", renderer.name());
        metrics.put("radiusChunks", settings.radiusChunks());
        metrics.put("memoryLimitedRadiusChunks", LodStatus.memoryLimitedRadiusChunks());
        metrics.put("splitFactor", installedSplit);
        metrics.put("detailPixels", settings.detailPixels());
        metrics.put("tilesSelected", lastDrawn);
        metrics.put("tilesDrawn", lastVisible);
        metrics.put("horizonCull", settings.horizonCull());
        if (settings.horizonCull()) {
            metrics.put("tilesHidden", lastHidden);
            metrics.put("trianglesHidden", lastHiddenTriangles);
            metrics.put("trianglesOfSelected", lastHiddenTriangles + lastVisibleTriangles);
            metrics.put("occluderDistance", lastOccluderDistance);
            metrics.put("occlusionFallbacks", occlusion.fallbacks());
        }
        metrics.put("tilesMissing", lastMissing);
        // The reported window is the one matching the current culling setting; with the alternate
        // property both windows are reported.
        Map<String, Object> interval = windowAverages(windows[settings.horizonCull() ? 1 : 0], REPORT_SECONDS);
        if (renderer instanceof MetalLodRenderer) {
            metrics.put("lodGpuMsAvg", interval.get("lodGpuMsAvg"));
            metrics.put("lodGpuMsMax", interval.get("lodGpuMsMax"));
            metrics.put("triangles", interval.get("metalTriangles"));
        }
        if (ALTERNATE) {
            metrics.put("windowCullOn", interval);
            metrics.put("windowCullOff", windowAverages(windows[0], REPORT_SECONDS));
        } else metrics.put("window", interval);
        if (renderer instanceof VitrailLodRenderer vitrail) metrics.put("vitrailDrewLastFrame", vitrail.drewLastFrame());
        metrics.put("residentMiB", renderer.residentBytes() >> 20);
        metrics.put("fullCoverageMs", firstCoverageNanos != 0 ? (firstCoverageNanos - openedNanos) / 1_000_000 : null);
        metrics.put("holeFreeMs",
                holeFreeNanos == 0 ? null : (holeFreeNanos - openedNanos) / 1_000_000);
        metrics.put("farDetailMs",
                coarseCoverageNanos == 0 ? null : (coarseCoverageNanos - openedNanos) / 1_000_000);
        List<Long> levels = new ArrayList<>();
        // Levels not yet complete appear as null in their slot.
        for (long done : levelCompleteNanos) levels.add(done == 0 ? null : (done - openedNanos) / 1_000_000);
        metrics.put("levelCompleteMs", levels);
        metrics.put("viewDetailMs", viewDetail.viewCompleteMs());
        metrics.put("visibleLevel0Ms", viewDetail.level0CompleteMs());
        metrics.put("intakeDrainedMs",
                intakeDrainedNanos == 0 ? null : (intakeDrainedNanos - openedNanos) / 1_000_000);
        metrics.put("intakePeakPending", intakePeak);
        if (BENCH_SECONDS > 0) {
            metrics.put("viewDuringBench", viewDetail.window(System.nanoTime(), BENCH_SECONDS * 1_000_000_000L));
        }
        metrics.put("levelWork", world.levelLine());
        metrics.put("noise", noise);
        metrics.put("exactTiles", exact.tileCount());
        metrics.put("liveChunks", exact.liveChunks());
        metrics.put("savedChunks", exact.savedChunks());
        metrics.put("scheduler", world.statsLine());
        if (CULL_CHECK) {
            Map<String, Object> check = new LinkedHashMap<>();
            check.put("margin", SelectionJobs.CULL_MARGIN);
            check.put("frames", checkFrames);
            check.put("framesWithLateTiles", checkLateFrames);
            check.put("lateTiles", checkLateTiles);
            check.put("maxLateInAFrame", checkMaxLate);
            metrics.put("cullCheck", check);
        }
        if (pacer != null) {
            Map<String, Object> pacing = new LinkedHashMap<>();
            pacing.put("speed", pacer.smooth() ? "smooth" : "fast");
            pacing.put("allowedTasks", pacer.allowed());
            pacing.put("meanAllowedTasks", round(pacer.meanAllowed()));
            pacing.put("slower", pacer.decreases());
            pacing.put("faster", pacer.increases());
            pacing.put("pauseMsLast10s", pacer.windowMillis());
            metrics.put("generationPacing", pacing);
        }
        return metrics;
    }

    @Override
    public void close() {
        // Shared status is reset first so no stale values outlive the session.
        LodStatus.setFullCoverage(false);
        LodStatus.setMemoryLimitedRadiusChunks(-1);
        // Removing the listener stops new columns being offered to the exact chunks while
        // everything shuts down.
        intake.setListener(null);
        jobs.close();
        ClientNetworking.closeRemote(remote);
        for (SavedChunkImporter importer : importers) importer.close();
        // The world's workers close before the store they write to, the renderer last.
        try {
            // Nested finally blocks close the store and the renderer even when an earlier close
            // throws.
            world.close();
        } finally {
            try {
                store.close();
            } finally {
                renderer.close();
            }
        }
        VoxelClient.LOGGER.info("LOD session closed");
    }
}
