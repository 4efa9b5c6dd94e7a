package dev.quanovan.client;

import dev.quanovan.VoxelClient;
import dev.quanovan.dev.BenchStats;
import dev.quanovan.lod.ColumnTile;
import dev.quanovan.lod.TileKey;
import dev.quanovan.lod.TileSource;
import dev.quanovan.lod.source.GeneratedChunks;
import dev.quanovan.lod.store.StoredTile;
import dev.quanovan.lod.store.TileStore;
import dev.quanovan.lod.stream.BackgroundProducer;
import dev.quanovan.lod.stream.TileProducer;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.LongAdder;
import java.util.function.BooleanSupplier;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

/**
 * Drives the generation stage of the voxel LOD backend.
 *
 * <p>A client-side {@link BackgroundProducer}: once enabled, it walks the radius
 * around the camera nearest-first (favouring the camera heading) and hands out
 * tiles that exact chunks do not fully cover. Orders are built off-thread in
 * windows of growing rank; per-block bitmasks track which tiles are done.
 */
final class GenerationDriver implements BackgroundProducer {

    /** Index of the parts slot that marks a tile as generated. */
    static final int BASE_SLOT = 16;

    /** Value written into {@link #BASE_SLOT} of generated tiles' parts. */
    static final long BASE_PART = 7887605482720854017L;

    /** Tiles per block side. */
    static final int BLOCK_TILES = 4;

    /** Blocks and covered tiles examined per poll. */
    static final int SCAN_BUDGET = 2048;

    /** {@link #radiusMask} of a block whose tiles all lie inside the radius. */
    static final int FULL_MASK = (1 << BLOCK_TILES * BLOCK_TILES) - 1;

    /** Blocks whose done masks are read per lock acquisition while counting. */
    static final int COUNT_SEGMENT = 1 << 10;

    /** Default number of blocks per order window. */
    static final int WINDOW_BLOCKS = 1 << 14;

    /** Rank multiplier for blocks behind the camera heading. */
    static final double BEHIND_FACTOR = 2;

    /** Half-angle of the forward cone, in degrees. */
    static final double FRONT_HALF_ANGLE_DEG = 70;

    /** Area factor converting a window's block count into its rank radius. */
    static final double RANK_AREA_FACTOR = 1.7016960206944716;

    /** Rank of a window's outer edge, in world blocks. */
    double windowRank(int window) {
        int blockSize = 256;
        // Each window adds about windowBlocks blocks. A rank radius of r block widths covers
        // roughly RANK_AREA_FACTOR times r squared blocks, which is π·(140/360 + 220/360/4): the
        // 140° cone at full rank plus the rest at doubled rank. With the default 16384 blocks,
        // window 0 ends near 256·√9628, about 25,100 world blocks.
        return blockSize * Math.sqrt((window + 1.0) * windowBlocks / RANK_AREA_FACTOR);
    }

    private final Generator generator;

    /** Fallback producer for tiles without a recent generated tile; nullable. */
    private final TileProducer noise;

    private final int radiusBlocks;

    /** Wired right after construction; null until the backend hands them over. */
    private volatile ExactChunks exact;

    private volatile TileStore store;

    /**
     * Per-block completion bitmasks, one bit per tile of the block. A monitor
     * guards it because updates are read-modify-write.
     */
    private final Long2IntOpenHashMap doneMasks = new Long2IntOpenHashMap();

    /**
     * Net number of tiles marked done (unmarks subtract) — lets an order's
     * {@link Order#doneAtBuild()} be advanced without recounting.
     */
    private volatile int doneEvents;

    /** Tiles submitted and not yet retired — keeps re-enqueues out of the queue. */
    private final Set<TileKey> inFlight = ConcurrentHashMap.newKeySet();

    /** Construction time. */
    private final long createdNanos = System.nanoTime();

    /** When generation was enabled. */
    private long enabledNanos;

    /** Set once the completion message has been logged by {@link #next()}. */
    private volatile boolean finishedLogged;

    private volatile boolean enabled;

    /** Set when a done tile is regenerated; consumed by {@link #refreshOrder()}. */
    private volatile boolean rescan;

    private volatile double cameraX;
    private volatile double cameraZ;

    /** Degrees, Minecraft convention: 0 = south (+Z), 90 = west (-X). */
    private volatile float cameraYaw;

    private volatile boolean cameraKnown;

    // Scan state, touched only inside next().
    private long[] order = new long[0];
    private int blockIndex;
    private int tileIndex;
    private int blockMask = -1;
    private double orderCenterX;
    private double orderCenterZ;

    /** Number of scan restarts. */
    private volatile long scans;

    /** Order builds run here instead of inline on the calling thread. */
    private Executor orderExecutor = task -> Thread.ofVirtual()
            .name("macos_voxel generation order").start(task);

    /** Order build count and timing. */
    private final LongAdder orderBuilds = new LongAdder();
    private final LongAdder orderBuildNanos = new LongAdder();
    private volatile long orderBuildMaxNanos;

    /** From the first camera move the order lacks to the first build that has it. */
    private long orderNeededSince;
    private volatile long orderLagMaxNanos;
    private final LongAdder orderLagNanos = new LongAdder();
    private final LongAdder orderLags = new LongAdder();

    /** Display name of the priority node, reported in status and bench output. */
    private volatile String priorityName = "unchanged";

    // Counters read by status and bench callers.
    private final LongAdder produced = new LongAdder();
    private final LongAdder produceNanos = new LongAdder();
    /** Tiles retired because exact chunks already resolve them. */
    private final LongAdder skippedCovered = new LongAdder();
    /** Tiles retired because the store already holds what generation would write. */
    private final LongAdder skippedStored = new LongAdder();
    /** Done tiles unmarked again by {@link #baseTile}. */
    private final LongAdder regenerations = new LongAdder();

    /** Surface agreement counters filled by {@link ExactChunks#compareSurface}. */
    private final LongAdder[] agreement = {
            new LongAdder(),
            new LongAdder(),
            new LongAdder(),
            new LongAdder(),
            new LongAdder()};

    /** True while the server has unfinished work regular chunks are waiting on. */
    private volatile BooleanSupplier serverBusy;
    private volatile boolean paused;
    private long lastServerSample;
    private long pausedSince;
    private final LongAdder pausedNanos = new LongAdder();

    /** Server-busy re-sampling period (nanos). */
    static final long SERVER_SAMPLE_NANOS = 250_000_000L;

    /** Cumulative pacing-hold counter; nullable. */
    private volatile LongSupplier holds;

    GenerationDriver(Generator generator, TileProducer noise, int radiusBlocks) {
        this.generator = generator;
        this.noise = noise;
        this.radiusBlocks = radiusBlocks;
    }

    /** Adapts the backend's chunk generator, keeping its stats as ours. */
    static GenerationDriver over(GeneratedChunks chunks, TileProducer noise, int radiusBlocks) {
        return new GenerationDriver(new Generator() {
            @Override
            public ColumnTile generate(TileKey key) {
                return chunks.generate(key, 0);
            }

            @Override
            public ColumnTile recent(TileKey key) {
                return chunks.recent(key);
            }

            @Override
            public String statsLine() {
                return chunks.statsLine();
            }
        }, noise, radiusBlocks);
    }

    /** Wired once the backend holds its store. */
    void attach(ExactChunks exact, TileStore store) {
        this.exact = exact;
        this.store = store;
    }

    /** Supplies the "is the server busy" sample used to pause generation. */
    void watchServer(BooleanSupplier busy) {
        this.serverBusy = busy;
    }

    /** Starts generating. */
    void enable() {
        enabledNanos = System.nanoTime();
        enabled = true;
        // requestOrder does nothing while disabled, so a camera reported before enabling needs
        // this request.
        if (cameraKnown) requestOrder(cameraX, cameraZ, cameraYaw);
    }

    /** Sets the number of blocks per order window. */
    void windowBlocks(int blocks) {
        this.windowBlocks = blocks;
    }
    private int windowBlocks = WINDOW_BLOCKS;

    /** Order-thread injection for tests; production leaves the virtual default. */
    void orderExecutor(Executor executor) {
        this.orderExecutor = executor;
    }

    /** The pacing meter's cumulative counter. */
    void pacingHolds(LongSupplier holds) {
        this.holds = holds;
    }

    void priorityName(String name) {
        this.priorityName = name;
    }

    boolean enabled() {
        return enabled;
    }

    boolean paused() {
        return paused;
    }

    /** Camera report, Minecraft-convention yaw; requests a fresh order when needed. */
    void camera(double x, double z, float yawDegrees) {
        cameraX = x;
        cameraZ = z;
        cameraYaw = yawDegrees;
        cameraKnown = true;
        requestOrder(x, z, yawDegrees);

        // Re-sample the server state on a slow clock.
        BooleanSupplier busy = serverBusy;
        long now = System.nanoTime();
        // The server is sampled at most every 250 ms, and only when a camera report arrives.
        // pausedNanos collects finished pauses; the running pause is added when reported.
        if (busy != null && now - lastServerSample >= SERVER_SAMPLE_NANOS) {
            lastServerSample = now;
            boolean nowPaused = busy.getAsBoolean();
            if (nowPaused && !paused) pausedSince = now;
            if (!nowPaused && paused) pausedNanos.add(now - pausedSince);
            paused = nowPaused;
        }
    }

    /**
     * The base tile for a key: the generator's recent tile if it has one,
     * otherwise the noise producer's (null without one).
     */
    ColumnTile baseTile(TileKey key, long generation) {
        ColumnTile tile = generator.recent(key);
        if (tile != null) return tile;

        // No recent generated tile: the key must be generated again.
        if (unmarkDone(key)) {
            regenerations.increment();
            rescan = true;
        }
        return noise == null ? null : noise.produce(key, generation);
    }

    /**
     * Next tile to generate, walking the current order. Fully covered tiles are
     * marked done without being submitted.
     */
    @Override
    public synchronized TileKey next() {
        ExactChunks snapshots = exact;
        if (!enabled || !cameraKnown || snapshots == null) return null;
        if (!refreshOrder()) return null;
        boolean hold = paused;

        int budget = SCAN_BUDGET;
        while (budget > 0) {
            if (blockIndex >= order.length) {
                // End of this window: build the next one unless this was the last.
                if (current.last()) break;
                Order passed = current;
                startBuild(() -> buildOrder(
                        passed.centerX(), passed.centerZ(), passed.yaw(), passed.window() + 1, passed));
                // Builds run on the executor, so the next window is usually not published yet, or
                // startBuild was refused because another build is running. In that case this
                // returns and a later poll resumes with blockIndex still past the end. With an
                // inline executor the new order is adopted at once and the scan continues.
                if (latest == passed || !refreshOrder()) return null;
                continue;
            }
            long block = order[blockIndex];
            int blockX = (int) (block >> 32);
            int blockZ = (int) block;
            budget--;

            // -1 means the mask is not yet computed for this block, since real masks lie in
            // 0..0xFFFF. The mask is taken around the order's centre, not the current camera.
            if (blockMask < 0) {
                blockMask = radiusMask(blockX, blockZ, orderCenterX, orderCenterZ);
            }
            int open = blockMask & ~doneMask(block);
            while (tileIndex < BLOCK_TILES * BLOCK_TILES && open != 0) {
                int t = tileIndex;
                if ((open & 1 << t) == 0) {
                    tileIndex++;
                    continue;
                }
                // Tile t sits at column t % 4 and row t / 4 of its block, the same layout bitOf
                // uses (bit = x + 4·z).
                TileKey key = new TileKey(0, blockX * BLOCK_TILES + t % BLOCK_TILES, blockZ * BLOCK_TILES + t / BLOCK_TILES);
                if (inFlight.contains(key)) {
                    tileIndex++;
                    continue;
                }
                // Covered tiles also spend budget, so a long run of covered tiles cannot keep one
                // poll scanning indefinitely.
                if (snapshots.fullyCovered(key)) {
                    markDone(key);
                    skippedCovered.increment();
                    tileIndex++;
                    budget--;
                    continue;
                }
                // Coverage is checked first, so covered tiles are still retired while paused.
                // tileIndex stays on this tile so the next poll reconsiders it.
                if (hold) return null;   // server busy — resume scanning later
                inFlight.add(key);
                tileIndex++;
                return key;
            }
            blockIndex++;
            tileIndex = 0;
            blockMask = -1;
        }

        // Logged once: when the last window has been walked and no tile is still in flight.
        if (blockIndex >= order.length && current.last() && inFlight.isEmpty() && !finishedLogged) {
            finishedLogged = true;
            VoxelClient.LOGGER.info(
                    "LOD generation finished the radius {} s after hole-free coverage ({} s after the session opened): {} tiles generated, {} exact, {} already stored",
                    String.format(Locale.ROOT, "%.1f", (System.nanoTime() - enabledNanos) / 1e9),
                    String.format(Locale.ROOT, "%.1f", (System.nanoTime() - createdNanos) / 1e9),
                    produced.sum(), skippedCovered.sum(), skippedStored.sum());
        }
        return null;
    }

    /** Generates a tile and assembles exact chunks over it; the key is always retired. */
    @Override
    public BackgroundProducer.Produced produce(TileKey key) {
        long start = System.nanoTime();
        try {
            // Skip tiles the store already holds as generation would write them.
            if (storedAsGenerated(key)) {
                skippedStored.increment();
                return null;
            }
            // Non-null here, because next() hands out keys only after attach has run.
            ExactChunks snapshots = exact;
            // Copying to BASE_SLOT + 1 entries pads with zeros or drops extra entries.
            long[] parts = Arrays.copyOf(snapshots.parts(key), BASE_SLOT + 1);
            parts[BASE_SLOT] = BASE_PART;   // marks the tile as generated
            ColumnTile generatedTile = generator.generate(key);

            // Compare the generated surface against real chunks before assembly.
            snapshots.compareSurface(key, generatedTile, agreement);

            ColumnTile tile = snapshots.assembleOver(key, generatedTile, 0);
            produced.increment();
            produceNanos.add(System.nanoTime() - start);
            return new BackgroundProducer.Produced(tile, parts);
        } finally {
            // Marking done before leaving inFlight means next() never sees the tile as neither
            // done nor in flight, which would submit it again. Skipped and throwing tiles are
            // marked done as well, so they are not retried until unmarked.
            markDone(key);
            inFlight.remove(key);
        }
    }

    /**
     * True when the store already holds this tile as generated (the base slot
     * carries {@link #BASE_PART}), or holds a fresh exact tile with non-zero parts.
     */
    private boolean storedAsGenerated(TileKey key) {
        TileStore tiles = store;
        if (tiles == null) return false;
        Optional<long[]> parts = tiles.readParts(key);
        if (parts.isEmpty()) return false;
        long[] stored = parts.get();
        // The length check keeps parts arrays of 16 or fewer entries from being indexed past their
        // end.
        if (stored.length > BASE_SLOT && stored[BASE_SLOT] == BASE_PART) return true;
        boolean some = false;
        for (long part : stored) some |= part != 0;
        // All-zero parts count as nothing stored, and the tile is generated.
        if (!some) return false;

        // Non-zero parts: accept only a non-stale exact tile.
        Optional<StoredTile> tile = tiles.read(key);
        return tile.isPresent() && !tile.get().stale()
                && tile.get().tile().source() == TileSource.EXACT;
    }

    @Override
    public double progress() {
        if (!enabled) return Double.NaN;
        Order order = latest;
        if (order == null) return 0;
        return Math.clamp((double) doneInRadius(order) / order.total(), 0, 1);
    }

    /**
     * Tiles of the order's radius that are done: the count at build time plus
     * done events since, capped at the total.
     */
    private int doneInRadius(Order order) {
        // Done events anywhere are counted, including ones outside this order's radius, hence the
        // cap at the total. Unmarks can push the sum below zero, which progress() clamps.
        return Math.min(order.total(), order.doneAtBuild() + doneEvents - order.eventsAtBuild());
    }

    // ---- Done-masks ----------------------------------------------------------

    static long pack(int blockX, int blockZ) {
        // The mask keeps a negative blockZ from sign-extending over blockX. pack(-1, -1) is all
        // ones and unpacks back to (-1, -1) through >> 32 and an int cast.
        return (long) blockX << 32 | blockZ & 0xFFFFFFFFL;
    }

    static long blockOf(TileKey key) {
        return pack(Math.floorDiv(key.x(), BLOCK_TILES), Math.floorDiv(key.z(), BLOCK_TILES));
    }

    static int bitOf(TileKey key) {
        // floorMod keeps tiles at negative coordinates in range: tile x = -1 is column 3 of block
        // -1.
        return 1 << Math.floorMod(key.x(), BLOCK_TILES) + BLOCK_TILES * Math.floorMod(key.z(), BLOCK_TILES);
    }

    private int doneMask(long block) {
        synchronized (doneMasks) {
            return doneMasks.get(block);
        }
    }

    /** True when this call stamped the tile — the count must not learn a stamp twice. */
    private boolean markDone(TileKey key) {
        long block = blockOf(key);
        int bit = bitOf(key);
        synchronized (doneMasks) {
            int mask = doneMasks.get(block);
            if ((mask & bit) != 0) return false;
            doneMasks.put(block, mask | bit);
            // Every write to doneEvents happens under the doneMasks lock, so concurrent increments
            // and decrements are not lost; readers only see the volatile value.
            doneEvents++;
            return true;
        }
    }

    /** Marks every tile within the radius of the origin done — test-bench control. */
    void markDoneForProbe(int radius) {
        // In tile units of 64 blocks: radius 200 gives 3, which marks the 29 tiles with x² + z² ≤
        // 9.
        int tiles = radius / 64;
        for (int z = -tiles; z <= tiles; z++) {
            for (int x = -tiles; x <= tiles; x++) {
                if ((long) x * x + (long) z * z <= (long) tiles * tiles) {
                    markDone(new TileKey(0, x, z));
                }
            }
        }
    }

    /** True when this call cleared the stamp — the event was the count's to undo. */
    private boolean unmarkDone(TileKey key) {
        long block = blockOf(key);
        int bit = bitOf(key);
        synchronized (doneMasks) {
            int mask = doneMasks.get(block);
            if ((mask & bit) == 0) return false;
            // An empty block's entry is removed. Absent keys read as 0 from the map, the same as
            // an empty mask.
            if (mask == bit) doneMasks.remove(block); else doneMasks.put(block, mask & ~bit);
            doneEvents--;
            return true;
        }
    }

    /** Generation behind the driver. */
    interface Generator {
        /** Generates the tile for a key. */
        ColumnTile generate(TileKey key);

        /** Recent generation's value for the same key, without re-generating. */
        ColumnTile recent(TileKey key);

        String statsLine();
    }

    // ---- Order construction and windowed expansion ----------------------------

    /** One window of blocks to walk, plus the counts needed for progress. */
    record Order(
            long[] blocks,       // packed block coordinates, lowest rank first
            int blockX, int blockZ, int octant, float yaw,
            double centerX, double centerZ,
            int window,
            boolean last,        // the window reaches past the radius: no further windows
            int total, int doneAtBuild, int eventsAtBuild) {}

    /** Builds the first window's order synchronously. */
    Order buildOrder(double x, double z, float yaw) {
        return buildOrder(x, z, yaw, 0, null);
    }

    /**
     * Builds the order for one window. With a basis the radius totals are taken
     * from it and advanced by the done events since; otherwise they are counted.
     */
    Order buildOrder(double x, double z, float yaw, int window, Order basis) {
        int blockSize = 256;
        int total;
        int finished;
        int events = doneEvents;
        if (basis != null) {
            // Same region as the basis: only the done stamps moved since.
            total = basis.total();
            finished = Math.min(total, basis.doneAtBuild() + events - basis.eventsAtBuild());
        } else {
            int[] counts = count(x, z);
            // At least 1, so progress() never divides by zero on an empty radius.
            total = Math.max(1, counts[0]);
            finished = counts[1];
        }
        double from = window == 0 ? -1 : windowRank(window - 1);
        double to = windowRank(window);
        // A block within the radius has its centre at most the radius plus half a block diagonal
        // (about 181) away, and that is doubled behind the camera. So no rank exceeds 2·(radius +
        // 256); a window reaching that far is the last one and gets an unbounded top.
        boolean last = to >= 2.0 * (radiusBlocks + blockSize);
        long[] blocks = window(
                x, z, yaw, radiusBlocks, from, last ? Double.POSITIVE_INFINITY : to);
        return new Order(blocks,
                Math.floorDiv((int) Math.floor(x), blockSize),
                Math.floorDiv((int) Math.floor(z), blockSize),
                octant(yaw), yaw, x, z, window, last, total, finished, events);
    }

    /**
     * Tiles inside the radius around the point, total and done. Done masks are
     * read in segments of {@link #COUNT_SEGMENT} blocks.
     */
    private int[] count(double x, double z) {
        int blockSize = 256;
        int minX = Math.floorDiv((int) Math.floor(x - radiusBlocks), blockSize);
        int maxX = Math.floorDiv((int) Math.floor(x + radiusBlocks), blockSize);
        int minZ = Math.floorDiv((int) Math.floor(z - radiusBlocks), blockSize);
        int maxZ = Math.floorDiv((int) Math.floor(z + radiusBlocks), blockSize);
        long[] keys = new long[COUNT_SEGMENT];
        int[] masks = new int[COUNT_SEGMENT];
        int count = 0, total = 0, done = 0;
        for (int z2 = minZ; z2 <= maxZ; z2++) {
            for (int x2 = minX; x2 <= maxX; x2++) {
                // A block within the radius has at least one tile within it, because its nearest
                // point lies in some tile, so its mask is non-zero.
                if (distanceToRect(x, z, x2 * blockSize, z2 * blockSize, blockSize) > radiusBlocks) continue;
                int mask = radiusMask(x2, z2, x, z);
                total += Integer.bitCount(mask);
                keys[count] = pack(x2, z2);
                masks[count++] = mask;

                // Flushing every COUNT_SEGMENT blocks bounds how long the lock is held. The call
                // after the loops covers the last partial segment when the box's last block lies
                // outside the radius; right after a flush it gets a count of zero and adds
                // nothing.
                if (count == keys.length || (z2 == maxZ && x2 == maxX)) {
                    done += countDone(keys, masks, count);
                    count = 0;
                }
            }
        }
        done += countDone(keys, masks, count);
        return new int[]{total, done};
    }

    /** Done tiles among the given blocks' masks. */
    private int countDone(long[] keys, int[] masks, int count) {
        int done = 0;
        synchronized (doneMasks) {
            for (int i = 0; i < count; i++) done += Integer.bitCount(masks[i] & doneMasks.get(keys[i]));
        }
        return done;
    }

    /** Heading quantized to 8 sectors of 45°. */
    private static int octant(float yaw) {
        // Rounding centres each sector on a multiple of 45°. Yaw 350 rounds to 8 and wraps to 0;
        // yaw -30 rounds to -1 and wraps to 7.
        return Math.floorMod(Math.round(yaw / 45f), 8);
    }

    /**
     * Requests a new order when the camera entered another block or another
     * octant; otherwise records how long the camera waited for the current one.
     * Builds run on {@link #orderExecutor}.
     */
    private void requestOrder(double x, double z, float yaw) {
        if (!enabled) return;

        Order known = latest;
        int blockSize = 256;
        long now = System.nanoTime();
        boolean sameBlock = known != null
                && known.blockX() == Math.floorDiv((int) Math.floor(x), blockSize)
                && known.blockZ() == Math.floorDiv((int) Math.floor(z), blockSize);
        // Same block and same octant means the published order already fits, so nothing is built.
        // Until then every camera report retries the build, because startBuild refuses while
        // another build runs.
        if (sameBlock && known.octant() == octant(yaw)) {
            // Covered: the order the camera waited for has arrived.
            if (orderNeededSince != 0) {
                long lag = now - orderNeededSince;
                orderLagNanos.add(lag);
                orderLags.increment();
                if (lag > orderLagMaxNanos) orderLagMaxNanos = lag;
                orderNeededSince = 0;
            }
            return;
        }
        if (orderNeededSince == 0) orderNeededSince = now;

        // A heading change within the same block keeps the known center and counts.
        if (sameBlock) {
            // The known centre is kept so that the basis's total still describes the same region.
            startBuild(() -> buildOrder(known.centerX(), known.centerZ(), yaw, 0, known));
        } else {
            startBuild(() -> buildOrder(x, z, yaw, 0, null));
        }
    }

    /** At most one order build in flight. */
    private final AtomicBoolean building = new AtomicBoolean();

    /** Produced on the order executor, consumed by {@link #next()}. */
    private volatile Order latest;
    private Order current;

    private boolean startBuild(Supplier<Order> build) {
        // Only one build runs at a time, so the max-time update below has a single writer.
        if (!building.compareAndSet(false, true)) return false;
        orderExecutor.execute(() -> {
            long start = System.nanoTime();
            try {
                latest = build.get();
            } finally {
                // build and publication both count toward the measurement
                long elapsed = System.nanoTime() - start;
                orderBuilds.increment();
                orderBuildNanos.add(elapsed);
                if (elapsed > orderBuildMaxNanos) orderBuildMaxNanos = elapsed;
                // Cleared in finally so a throwing build does not block all later builds; latest
                // then keeps its previous order.
                building.set(false);
            }
        });
        return true;
    }

    /**
     * Adopts the newest published order, or restarts the scan when a rescan was
     * requested. A rescan past the first window rebuilds from window 0. False
     * while no usable order exists.
     */
    private boolean refreshOrder() {
        Order next = latest;
        if (next == null) return false;
        // Same order and no rescan: the scan position is kept.
        if (next == current && !rescan) return true;

        if (next == current) {
            if (current.window() > 0) {
                // Start over from the first window around the same center.
                Order passed = current;
                // rescan stays set when another build is already running, so the restart is tried
                // again on the next poll.
                if (startBuild(() -> buildOrder(passed.centerX(), passed.centerZ(), passed.yaw(), 0, passed))) {
                    rescan = false;
                }
                // False until the rebuilt window 0 is published. Once it is, the recursive call
                // adopts it through the other branch and returns true.
                return latest != current && refreshOrder();
            }
            // A rescan within window 0 only rewinds the existing order.
            rescan = false;
        } else {
            current = next;
            order = next.blocks();
            orderCenterX = next.centerX();
            orderCenterZ = next.centerZ();
        }
        blockIndex = 0;
        tileIndex = 0;
        blockMask = -1;
        scans++;
        return true;
    }

    /**
     * The tiles of the block that lie within the radius of the point, as a
     * 16-bit mask. Blocks entirely inside the radius cost one distance.
     */
    private int radiusMask(int blockX, int blockZ, double x, double z) {
        int blockSize = 256;
        // If the farthest corner is within the radius, every tile is. Otherwise each 64-block tile
        // is tested on its own.
        if (farthest(x, z, blockX * blockSize, blockZ * blockSize, blockSize) <= radiusBlocks) {
            return FULL_MASK;
        }

        int mask = 0;
        for (int t = 0; t < BLOCK_TILES * BLOCK_TILES; t++) {
            int tileX = blockX * BLOCK_TILES + t % BLOCK_TILES;
            int tileZ = blockZ * BLOCK_TILES + t / BLOCK_TILES;
            if (distanceToRect(x, z, tileX * 64, tileZ * 64, 64) <= radiusBlocks) {
                mask |= 1 << t;
            }
        }
        return mask;
    }

    // ---- Window ranking --------------------------------------------------------

    private static double farthest(double x, double z, int minX, int minZ, int size) {
        double dx = Math.max(Math.abs(minX - x), Math.abs(minX + size - x));
        double dz = Math.max(Math.abs(minZ - z), Math.abs(minZ + size - z));
        return Math.sqrt(dx * dx + dz * dz);
    }

    /** Ordering of the whole radius in one array. */
    static long[] order(double x, double z, float yawDegrees, int radiusBlocks) {
        return window(x, z, yawDegrees, radiusBlocks, -1, Double.POSITIVE_INFINITY);
    }

    /**
     * One window of the frontier: the radius's blocks whose rank lies in
     * {@code (fromRank, toRank]}, lowest rank first, ties broken by position.
     *
     * <p>The rank is the distance to the block centre, doubled for blocks
     * outside the forward cone; the camera's own block ranks zero. The first
     * pass counts, the second fills an exactly sized array.
     */
    static long[] window(double x, double z, float yawDegrees, int radiusBlocks,
                         double fromRank, double toRank) {
        int blockSize = 256;
        // A rank is never below the ring distance, because the centre distance is at least that
        // and the behind factor is at least 1. So blocks farther than toRank can be cut from the
        // box and skipped below.
        int minX = Math.floorDiv((int) Math.floor(x - Math.min(radiusBlocks, toRank)), blockSize);
        int maxX = Math.floorDiv((int) Math.floor(x + Math.min(radiusBlocks, toRank)), blockSize);
        int minZ = Math.floorDiv((int) Math.floor(z - Math.min(radiusBlocks, toRank)), blockSize);
        int maxZ = Math.floorDiv((int) Math.floor(z + Math.min(radiusBlocks, toRank)), blockSize);
        int width = maxX - minX + 1;

        // The first window passes -1 so that a rank of zero is included. The upper bound of one
        // window and the lower bound of the next both go through this same float cast, so each
        // block falls in exactly one window.
        float exclusive = (float) fromRank;
        // An unbounded window is capped at the largest float.
        float top = (float) Math.min(toRank, Float.MAX_VALUE);
        double heading = Math.toRadians(yawDegrees);
        // Yaw 0 gives a forward vector of (0, 1), which is +Z; yaw 90 gives (-1, 0), which is -X,
        // matching the camera convention.
        double forwardX = -Math.sin(heading);
        double forwardZ = Math.cos(heading);
        double halfCos = Math.cos(Math.toRadians(FRONT_HALF_ANGLE_DEG));

        int count = 0;
        for (int pass = 0; pass < 2; pass++) {
            long[] packed = pass == 0 ? null : new long[count];
            int written = 0;
            for (int z2 = minZ; z2 <= maxZ; z2++) {
                for (int x2 = minX; x2 <= maxX; x2++) {
                    double ring = distanceToRect(x, z, x2 * blockSize, z2 * blockSize, blockSize);
                    if (ring > radiusBlocks || ring > toRank) continue;

                    // Front = block centre within the cone's half-angle of the heading.
                    double forward = ((x2 + 0.5) * blockSize - x) * forwardX
                            + ((z2 + 0.5) * blockSize - z) * forwardZ;
                    double centreDistance = Math.sqrt(
                            ((x2 + 0.5) * blockSize - x) * ((x2 + 0.5) * blockSize - x)
                            + ((z2 + 0.5) * blockSize - z) * ((z2 + 0.5) * blockSize - z));
                    // The camera's own block ranks zero and counts as front whatever the heading.
                    // The cone test is cos(angle) ≥ cos 70°, written without dividing by the
                    // distance.
                    boolean onFront = ring == 0 || forward >= halfCos * centreDistance;
                    float rank = ring == 0 ? 0
                            : (float) (centreDistance * (onFront ? 1 : BEHIND_FACTOR));
                    if (!(rank > exclusive && rank <= top)) continue;

                    if (packed == null) {
                        count++;
                    } else {
                        // Ranks are never negative, so their raw float bits sort in the same order
                        // as the floats. The rank sits in the high half and the non-negative block
                        // slot in the low half, so one long sort orders by rank and then by
                        // position.
                        packed[written++] = (long) Float.floatToRawIntBits(rank) << 32
                                | (z2 - minZ) * width + (x2 - minX);
                    }
                }
            }
            if (packed == null) continue;

            Arrays.sort(packed);   // rank bits, then block slot
            for (int i = 0; i < count; i++) {
                int slot = (int) packed[i];
                packed[i] = pack(minX + slot % width, minZ + slot / width);
            }
            return packed;
        }
        throw new AssertionError();
    }

    private static double distanceToRect(double x, double z, int minX, int minZ, int size) {
        double dx = Math.max(0.0, Math.max(minX - x, x - (minX + size)));
        double dz = Math.max(0.0, Math.max(minZ - z, z - (minZ + size)));
        return Math.sqrt(dx * dx + dz * dz);
    }

    /** Number of tiles generated so far. */
    long produced() {
        return produced.sum();
    }

    /** Diagnostics line for the status meter. */
    String statusLine() {
        long count = produced.sum();
        long compared = agreement[0].sum();
        long pausedTotal = pausedNanos.sum() + (paused ? System.nanoTime() - pausedSince : 0);
        return String.format(
                Locale.ROOT,
                "generation %s: %.1f%% of radius (%d of %d tiles done, %d in flight), "
                        + "produced %d (%.0f ms/tile), skipped %d exact, %d stored, regenerations %d, "
                        + "scans %d, order window %d, builds %d (%.1f ms mean, %.1f max; camera waited %.1f ms mean, %.1f max), "
                        + "priority %s, paused for server %.1f s (%s), "
                        + "surface vs real chunks: open ground %d cells, %.1f%% same height, %.1f%% within 2; "
                        + "canopy %d cells, %.1f%% generated leaves within 2 | %s",
                paused ? "paused (server busy with chunks)" : enabled ? "on" : "waiting for hole-free coverage",
                100.0 * Math.max(0, progressOrZero()),
                latest == null ? 0 : doneInRadius(latest), latest == null ? 0 : latest.total(), inFlight.size(),
                count, count == 0 ? 0 : produceNanos.sum() / 1e6 / count,
                skippedCovered.sum(), skippedStored.sum(), regenerations.sum(),
                scans, latest == null ? 0 : latest.window(),
                orderBuilds.sum(), orderBuildMs(), orderBuildMaxNanos / 1e6,
                orderLagMs(), orderLagMaxNanos / 1e6,
                priorityName, pausedTotal / 1e9, serverBusy,
                compared,
                compared == 0 ? 0 : 100.0 * agreement[1].sum() / compared,
                compared == 0 ? 0 : 100.0 * agreement[2].sum() / compared,
                agreement[3].sum(),
                agreement[3].sum() == 0 ? 0 : 100.0 * agreement[4].sum() / agreement[3].sum(),
                generator.statsLine());
    }

    private double orderBuildMs() {
        long builds = orderBuilds.sum();
        return builds == 0 ? 0 : orderBuildNanos.sum() / 1e6 / builds;
    }

    private double orderLagMs() {
        long lags = orderLags.sum();
        return lags == 0 ? 0 : orderLagNanos.sum() / 1e6 / lags;
    }

    /** Measurements for the dev bench. */
    Map<String, Object> benchSnapshot() {
        Map<String, Object> values = new LinkedHashMap<>();
        Order order = latest;
        double seconds = enabled ? (System.nanoTime() - enabledNanos) / 1e9 : 0;
        values.put("priority", priorityName);
        values.put("enabled", enabled);
        values.put("secondsSinceHoleFree", Math.round(seconds * 10.0) / 10.0);
        values.put("produced", produced.sum());
        values.put("tilesPerSecond", seconds <= 0 ? 0.0 : Math.round(produced.sum() / seconds * 10.0) / 10.0);
        values.put("radiusTiles", order == null ? 0 : order.total());
        values.put("doneTiles", order == null ? 0 : doneInRadius(order));
        values.put("pausedForServerSeconds", Math.round(
                (pausedNanos.sum() + (paused ? System.nanoTime() - pausedSince : 0)) / 1e8) / 10.0);
        values.put("pacingHolds", holds == null ? 0L : holds.getAsLong());
        values.put("orderWindow", order == null ? 0 : order.window());
        values.put("orderBuilds", orderBuilds.sum());
        values.put("orderBuildMsMean", Math.round(orderBuildMs() * 10.0) / 10.0);
        values.put("orderBuildMsMax", Math.round(orderBuildMaxNanos / 1e5) / 10.0);
        values.put("orderLagMsMax", Math.round(orderLagMaxNanos / 1e5) / 10.0);
        return values;
    }

    private static volatile GenerationDriver benchCurrent;
    private static final AtomicBoolean BENCH_REGISTERED
            = new AtomicBoolean();

    /**
     * Registers the bench source once per process; the most recently published
     * driver is the one the bench reports.
     */
    void publishForBench() {
        // The latest publish wins. The bench source is registered only once and always reads the
        // newest driver.
        benchCurrent = this;
        if (!BENCH_REGISTERED.compareAndSet(false, true)) return;
        BenchStats.register(new BenchStats() {
            @Override
            public String name() {
                return "generation";
            }

            @Override
            public Map<String, Object> snapshot() {
                GenerationDriver driver = benchCurrent;
                return driver == null ? Map.of() : driver.benchSnapshot();
            }
        });
    }

    private double progressOrZero() {
        double progress = progress();
        return Double.isNaN(progress) ? 0 : progress;
    }
}
