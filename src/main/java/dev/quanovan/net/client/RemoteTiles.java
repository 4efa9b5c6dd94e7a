package dev.quanovan.net.client;

import dev.quanovan.VoxelClient;
import dev.quanovan.lod.ColumnTile;
import dev.quanovan.lod.LookTiles;
import dev.quanovan.lod.TileKey;
import dev.quanovan.lod.color.LookCodec;
import dev.quanovan.lod.color.LookResolver;
import dev.quanovan.lod.color.ReceivedLooks;
import dev.quanovan.lod.source.BlockColors;
import dev.quanovan.lod.store.TileRecords;
import dev.quanovan.lod.stream.TileProducer;
import dev.quanovan.net.ClientLink;
import dev.quanovan.net.LodCodec;
import dev.quanovan.net.LodMessage;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.function.IntFunction;
import java.util.function.LongSupplier;
import java.util.function.Predicate;

import net.minecraft.world.level.biome.Biome;

/**
 * The client half of LOD served by the server: it asks for the tiles the stream could not make
 * locally, receives them, reads the shared look definitions, resolves the looks against the
 * player's own biomes and colours, stamps the local generation, and answers through the same
 * producer contract as the local build.
 *
 * <p>{@link #produce} never blocks and never asks the server: it serves what has been received or
 * cached and records what was wanted. {@link #tick()} turns those wants into batched asks, oldest
 * first, cancels asks that are no longer wanted and re-sends asks that went unanswered for
 * {@link #RESEND_NANOS}.</p>
 *
 * <p>Every received tile is checked against the configured height band after it is decoded; one
 * outside it is dropped and asked again later.</p>
 */
public final class RemoteTiles implements TileProducer, AutoCloseable {
    /** Most asks kept in flight for ordinary strips. */
    static final int WINDOW = 1024;
    /**
     * An in-flight ask idle for more than 3 s is cancelled, unless keepAsking holds for its key.
     */
    static final long CANCEL_NANOS = 3_000_000_000L;
    /** Extra headroom above {@link #WINDOW} that only urgent asks may use. */
    static final int URGENT_WINDOW = 256;
    /**
     * Bound on the asked map; past 65,536 keys the oldest ask is forgotten, and a late answer to
     * it counts as unasked.
     */
    static final int ASKED_KEYS = 65_536;
    /** An ask unanswered this long is sent again. */
    static final long RESEND_NANOS = 20_000_000_000L;
    /**
     * At most 2,048 resolved tiles are held; the least recently used one is evicted and must come
     * from the cache or the server again.
     */
    private static final int READY_TILES = 2_048;
    private static final int MAX_DEFINITIONS = 1 << 23;
    /** Most entries put into one Want or Cancel message. */
    private static final int MAX_WANT = LodCodec.MAX_KEYS;

    private final ClientLink link;
    private final String dimension;
    private final BlockColors colors;
    private final IntFunction<Biome> biomes;
    private final Consumer<byte[]> transport;

    /** Every wanted strip with when it was first and last wanted. The oldest is asked first. */
    private final ConcurrentHashMap<TileKey, long[]> wanted = new ConcurrentHashMap<>();

    /**
     * Key to the time its ask was last sent, in insertion order.
     */
    private final Map<TileKey, Long> inFlight = new LinkedHashMap<>();
    /** Recent asks, bounded, so an answer that arrives after its ask left {@link #inFlight} is still
     *  recognised as one that was asked for. */
    private final Map<TileKey, Long> asked = new LinkedHashMap<>(WINDOW, 0.75f, false) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<TileKey, Long> eldest) {
            return size() > ASKED_KEYS;
        }
    };

    /** When a key may be asked again after an unusable or unavailable answer. */
    private final ConcurrentHashMap<TileKey, Long> retryAt = new ConcurrentHashMap<>();
    /**
     * Access order is on, so a get counts as a use for eviction.
     */
    private final Map<TileKey, ColumnTile> ready =
            Collections.synchronizedMap(new LinkedHashMap<>(256, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<TileKey, ColumnTile> eldest) {
                    return size() > READY_TILES;
                }
            });
    /** A single thread, so definitions are always read before the tiles that reference them. */
    private final ExecutorService resolver = Executors.newSingleThreadExecutor(
            Thread.ofPlatform().name("macos_voxel LOD resolver").daemon().factory());

    private final ReceivedLooks looks = new ReceivedLooks(MAX_DEFINITIONS);
    /**
     * Guarded by the looks lock; created either when the cache opens or when the first tile is
     * resolved, whichever comes first.
     */
    private LookResolver lookResolver;
    /** Told about a key whose tile has arrived or changed, so it gets rebuilt. */
    private volatile Consumer<TileKey> invalidate = key -> {};
    /** Strips the base producer missed; they are asked urgently until answered. */
    private final Set<TileKey> baseMisses = ConcurrentHashMap.newKeySet();

    /**
     * Only misses above level 0 are remembered here.
     */
    private final Set<TileKey> misses = ConcurrentHashMap.newKeySet();
    /**
     * Until onResident is called, no key counts as rendered, so remembered misses are never asked
     * urgently.
     */
    private volatile Predicate<TileKey> resident = key -> false;
    private final AtomicLong rebuiltAfterArrival = new AtomicLong();
    private long lastSweepNanos;
    /** Ticks are counted and every other one is acted upon. */
    private long ticks;
    private volatile boolean closed;
    private final AtomicLong rejectedUnasked = new AtomicLong();
    private final AtomicLong rejectedHeights = new AtomicLong();
    private int minY = -2048;

    private final AtomicLong tilesReceived = new AtomicLong();
    private final AtomicLong bytesReceived = new AtomicLong();
    private final AtomicLong unavailable = new AtomicLong();
    private final AtomicLong resolveNanos = new AtomicLong();
    private final AtomicLong notices = new AtomicLong();
    private long wantsSent;

    /** Widen the plausibility check to the configured height band, so terrain outside the default
     *  band is not rejected as glitched. */
    public RemoteTiles heights(int minY, int maxY) {
        this.minY = minY;
        this.maxY = maxY;
        return this;
    }

    private int maxY = 2048;
    private long cancelsSent;
    private long urgentSent;
    private long resent;
    private final long openedNanos = System.nanoTime();
    private volatile long firstTileNanos;
    private final Path cacheRoot;
    private final String serverAddress;
    private final String version;

    private final long fingerprint;
    private volatile RemoteCache cache;
    /**
     * Only touched on the tick thread.
     */
    private boolean cacheRequested;
    /** A cached strip's hash, while the server is being asked whether it still holds. */
    private final ConcurrentHashMap<TileKey, Long> revalidating = new ConcurrentHashMap<>();
    private final AtomicLong fromCache = new AtomicLong();
    private final AtomicLong unchangedAnswers = new AtomicLong();
    private final AtomicLong replaced = new AtomicLong();

    /**
     * All ask, cancel and retry timing reads this supplier; the first-tile time and resolve time
     * use System.nanoTime directly.
     */
    private LongSupplier clock = System::nanoTime;

    RemoteTiles clock(LongSupplier clock) {
        this.clock = clock;
        return this;
    }

    /** Waits until everything queued on the resolver so far has run. */
    void awaitResolved() throws Exception {
        // This holds because the resolver is single-threaded and runs tasks in the order they were
        // submitted.
        resolver.submit(() -> {}).get();
    }

    long unavailableAnswers() {
        return unavailable.get();
    }

    long rejectedUnasked() {
        return rejectedUnasked.get();
    }

    long rejectedHeights() {
        return rejectedHeights.get();
    }

    public RemoteTiles(ClientLink link, String dimension, BlockColors colors,
                       IntFunction<Biome> biomes, Consumer<byte[]> transport,
                       Path cacheRoot, String serverAddress, String version,
                       long fingerprint) {
        this.link = link;
        this.dimension = dimension;
        this.colors = colors;
        this.biomes = biomes;
        this.transport = transport;
        this.cacheRoot = cacheRoot;
        this.serverAddress = serverAddress;
        this.version = version;
        this.fingerprint = fingerprint;
    }

    public void onInvalidate(Consumer<TileKey> waker) {
        this.invalidate = waker;
    }

    /** Tell the producer whether a key is rendered now: a missed strip that is no longer rendered
     *  is not asked for urgently. */
    public void onResident(Predicate<TileKey> isResident) {
        this.resident = isResident;
    }

    /** Never blocks, never asks the server: a strip not yet received is recorded as wanted and
     *  healed later by the invalidation from {@link #onTiles}. */
    @Override
    public ColumnTile produce(TileKey key, long generation) {
        ColumnTile tile = ready.get(key);
        if (tile != null) {
            return restamp(tile, generation);
        }
        RemoteCache opened = cache;
        // While a revalidation is pending, a strip that has dropped out of ready is not read back
        // from the cache; it falls through and is recorded as wanted.
        if (opened != null && !revalidating.containsKey(key)) {
            Optional<RemoteCache.Cached> cached = opened.read(key);
            if (cached.isPresent()) {
                ColumnTile resolved;
                // The looks lock is taken because the resolver thread adds definitions and may
                // create lookResolver.
                synchronized (looks) {
                    resolved = lookResolver == null ? null : resolveCached(cached.get().look());
                }
                if (resolved != null) {
                    fromCache.incrementAndGet();
                    // Entering the key in revalidating makes keepAsking hold and makes addWant
                    // send the cached hash, so the server can answer UNCHANGED.
                    revalidating.put(key, cached.get().hash());
                    ready.put(key, resolved);
                    long now = clock.getAsLong();
                    // Marks the key wanted so the next acted tick asks the server whether the
                    // cached copy still holds.
                    wanted.compute(key, (k, v) -> v == null ? new long[]{now, now} : new long[]{v[0], now});
                    return restamp(resolved, generation);
                }
            }
        }
        Long retryAt = this.retryAt.get(key);
        long now = clock.getAsLong();
        // Inside a retry delay the key is neither recorded as wanted nor remembered as a miss.
        if (retryAt != null && now < retryAt) {
            return null;
        }
        // Record the want; misses above the finest level are remembered for the periodic sweep.
        wanted.compute(key, (k, v) -> v == null ? new long[]{now, now} : new long[]{v[0], now});
        if (key.level() > 0) {
            misses.add(key);
        }
        return null;
    }

    /** The same producer, except that every miss is remembered and asked for urgently until it is
     *  answered. */
    public TileProducer asBase() {
        return (key, generation) -> {
            ColumnTile tile = produce(key, generation);
            if (tile == null) {
                baseMisses.add(key);
            }
            return tile;
        };
    }

    /** Whether a key must stay asked even when it is no longer wanted. */
    private boolean keepAsking(TileKey key) {
        return revalidating.containsKey(key)
                || baseMisses.contains(key) || (misses.contains(key) && resident.test(key));
    }

    /** All or nothing: a cached look whose shared definitions are not known is discarded and its
     *  tile asked of the server like any other miss. Caller holds the look lock. */
    private ColumnTile resolveCached(ColumnTile look) {
        // Every handle the look references must be defined, or nothing of it is used.
        for (int handle : LookTiles.handles(look)) {
            if (!looks.defined(handle)) {
                return null;
            }
        }
        return LookTiles.resolve(look, lookResolver);
    }

    private static ColumnTile restamp(ColumnTile tile, long generation) {
        // The same instance is returned when the generation already matches; otherwise the same
        // arrays go into a new tile with the new stamp.
        if (tile.generation() == generation) {
            return tile;
        }
        return new ColumnTile(tile.key(), tile.minY(), tile.surfaceArray(), tile.waterArray(),
                tile.surfaceColorArray(), tile.waterColorArray(), tile.materialArray(),
                tile.lightArray(), tile.runs(), tile.walls(), tile.tops(), tile.source(), generation);
    }

    private int session() {
        LodMessage.Welcome welcome = link.welcome();
        // Returns -1 when the link is not active, has no welcome, or serves another dimension; the
        // callers do nothing on a negative session.
        return link.state() == ClientLink.State.ACTIVE && welcome != null
                && welcome.dimension().equals(dimension) ? welcome.session() : -1;
    }

    public void tick() {
        int session = session();
        if (session < 0 || closed) {
            return;
        }
        // Act on every other tick only.
        if ((++ticks & 1) != 0) {
            return;
        }
        if (!cacheRequested && cacheRoot != null) {
            // Set before the open is queued, so a cache is opened at most once per instance, and
            // not tried again if opening fails.
            cacheRequested = true;
            // welcome is non-null here because session() returned a non-negative session.
            String worldId = link.welcome().worldId();
            resolver.execute(() -> openCache(worldId));
        }
        long now = clock.getAsLong();
        // Periodically put remembered misses back into the wanted set.
        if (now - lastSweepNanos > 2_000_000_000L) {
            lastSweepNanos = now;
            for (TileKey key : misses) {
                if (!wanted.containsKey(key) && resident.test(key)) {
                    wanted.put(key, new long[]{now, now});
                }
            }
            for (TileKey key : baseMisses) {
                wanted.putIfAbsent(key, new long[]{now, now});
            }
        }
        // Cancel asks that are no longer wanted, unless the key must stay asked.
        List<TileKey> cancel = new ArrayList<>();
        inFlight.entrySet().removeIf(entry -> {
            if (keepAsking(entry.getKey())) {
                return false;
            }
            long[] times = this.wanted.get(entry.getKey());
            // A key still wanted is judged by when it was last wanted; a key no longer wanted, by
            // when it was sent.
            boolean stale = times == null
                    ? now - entry.getValue() > CANCEL_NANOS : now - times[1] > CANCEL_NANOS;
            if (stale) {
                cancel.add(entry.getKey());
                // Dropped from wanted as well, so the next pass does not ask for it again at once.
                this.wanted.remove(entry.getKey());
            }
            return stale;
        });
        // For example, 2,500 cancels go out as messages of 1,024, 1,024 and 452 keys.
        for (int from = 0; from < cancel.size(); from += MAX_WANT) {
            transport.accept(LodCodec.encode(new LodMessage.Cancel(session,
                    cancel.subList(from, Math.min(cancel.size(), from + MAX_WANT)))));
            cancelsSent += Math.min(MAX_WANT, cancel.size() - from);
        }
        // Re-send asks that went unanswered for too long, under new ids.
        List<LodMessage.WantEntry> entries = new ArrayList<>();
        for (Map.Entry<TileKey, Long> sent : inFlight.entrySet()) {
            // At most 256 re-sends per acted tick; the rest wait for a later tick.
            if (entries.size() >= 256) {
                break;
            }
            if (now - sent.getValue() < RESEND_NANOS) {
                continue;
            }
            TileKey key = sent.getKey();
            // A revalidation keeps its cached hash on the re-send.
            Long cachedHash = revalidating.get(key);
            // The id is the running count of sent entries plus the position in this message, cast
            // to int.
            entries.add(new LodMessage.WantEntry(key, (int) wantsSent + entries.size(),
                    baseMisses.contains(key) || (misses.contains(key) && resident.test(key)),
                    cachedHash == null ? 0L : cachedHash));
            resent++;
        }
        for (LodMessage.WantEntry resend : entries) {
            // A re-send only refreshes the send time; the asked map keeps its earlier entry.
            inFlight.put(resend.key(), now);
        }
        if (!wanted.isEmpty() && inFlight.size() < WINDOW + URGENT_WINDOW) {
            // Urgent asks may use the extra headroom; both queues are served oldest want first.
            List<Map.Entry<TileKey, long[]>> urgent = new ArrayList<>();
            List<Map.Entry<TileKey, long[]>> candidates = new ArrayList<>();
            for (var entry : wanted.entrySet()) {
                TileKey key = entry.getKey();
                // A key inside its retry delay waits, even when it is still wanted.
                Long retry = retryAt.get(key);
                if (inFlight.containsKey(key) || retry != null && now < retry) {
                    continue;
                }
                if (baseMisses.contains(key) || (misses.contains(key) && resident.test(key))) {
                    urgent.add(entry);
                } else if (now - entry.getValue()[1] <= CANCEL_NANOS || keepAsking(key)) {
                    candidates.add(entry);
                }
            }
            Comparator<Map.Entry<TileKey, long[]>> oldestFirst =
                    Comparator.comparingLong((Map.Entry<TileKey, long[]> entry) -> entry.getValue()[0]);
            urgent.sort(oldestFirst);
            candidates.sort(oldestFirst);
            for (Map.Entry<TileKey, long[]> entry : urgent) {
                // Urgent asks may fill up to 1,280 in flight, ordinary ones only up to 1,024; with
                // 1,100 in flight, only urgent keys are added, at most 180.
                if (entries.size() >= MAX_WANT || inFlight.size() >= WINDOW + URGENT_WINDOW) {
                    break;
                }
                addWant(entries, entry.getKey(), true, now);
            }
            for (Map.Entry<TileKey, long[]> entry : candidates) {
                if (entries.size() >= MAX_WANT || inFlight.size() >= WINDOW) {
                    break;
                }
                addWant(entries, entry.getKey(), false, now);
            }
        }
        // Re-sends and new asks travel in one message; the up-to-256 re-sends count against its
        // MAX_WANT limit.
        sendWants(session, entries);
    }

    private void sendWants(int session, List<LodMessage.WantEntry> entries) {
        if (entries.isEmpty()) {
            return;
        }
        transport.accept(LodCodec.encode(new LodMessage.Want(session, entries)));
        wantsSent += entries.size();
    }

    private void addWant(List<LodMessage.WantEntry> entries, TileKey key, boolean hole, long now) {
        // The hash rides along only on a revalidation; a plain ask carries none.
        Long cachedHash = revalidating.get(key);
        entries.add(new LodMessage.WantEntry(key, (int) wantsSent + entries.size(), hole,
                cachedHash == null ? 0L : cachedHash));
        inFlight.put(key, now);
        asked.put(key, now);
        if (hole) {
            urgentSent++;
        }
    }

    public void onTiles(LodMessage.Tiles tiles) {
        if (tiles.session() != session() || closed) {
            return;
        }
        // Only answers to asks this client made are accepted, checked key by key.
        Set<TileKey> asked = new HashSet<>();
        for (LodMessage.TileEntry entry : tiles.entries()) {
            // Both maps are cleared for the key; either one proves it was asked.
            boolean wasInFlight = inFlight.remove(entry.key()) != null;
            // The non-short-circuit | makes sure both inFlight and the bounded asked map lose the
            // key, even when inFlight alone already proves the ask.
            if ((this.asked.remove(entry.key()) != null) | wasInFlight) {
                asked.add(entry.key());
            }
        }
        if (asked.size() < tiles.entries().size()) {
            rejectedUnasked.addAndGet(tiles.entries().size() - asked.size());
        }
        // Each entry is counted as its record length plus 16, and an absent record as 16; unasked
        // entries count too.
        bytesReceived.addAndGet(tiles.definitions().length + tiles.entries().stream()
                .mapToLong(e -> e.record() == null ? 16 : e.record().length + 16).sum());
        // Queued on the single resolver thread, so this message's definitions are read before its
        // tiles and before any later message.
        resolver.execute(() -> resolve(tiles, asked));
    }

    /** Every height inside the configured vertical band, or the empty sentinel. */
    private boolean plausible(ColumnTile tile) {
        for (int i = 0; i < ColumnTile.CELLS; i++) {
            // -32768 is the empty sentinel and passes whatever the band.
            if (inside(tile.surface(i), Short.MIN_VALUE) && inside(tile.water(i), Short.MIN_VALUE)) {
                // Bottom and ground are only checked when the tile carries runs.
                if (tile.runs() != null && !inside(tile.bottom(i), Short.MIN_VALUE)
                        || tile.runs() != null && !inside(tile.ground(i), Short.MIN_VALUE)) {
                    return false;
                }
                continue;
            }
            return false;
        }
        return true;
    }

    private boolean inside(short y, short empty) {
        // The top accepts maxY + 1 as well; with a band of -64..320, 321 passes and 322 is
        // rejected.
        return y == empty || y >= minY && y <= maxY + 1;
    }

    private void openCache(String worldId) {
        try {
            RemoteCache opened;
            synchronized (looks) {
                opened = RemoteCache.open(cacheRoot, serverAddress, worldId, fingerprint,
                        dimension, version, looks, VoxelClient.LOGGER::warn);
                // Created here so cached looks can be resolved before the first tile arrives.
                if (lookResolver == null) {
                    // Made here under the looks lock so cached looks resolve before any tile
                    // arrives.
                    lookResolver = new LookResolver(looks, colors.lookBases(biomes));
                }
            }
            cache = opened;
            VoxelClient.LOGGER.info("LOD server cache: {} ({} look definitions from earlier sessions)",
                    opened.directory(), looks.size());
        } catch (IOException | RuntimeException e) {
            VoxelClient.LOGGER.warn("LOD server cache unavailable; tiles are kept in memory only: {}",
                    e.toString());
        }
    }

    private void resolve(LodMessage.Tiles tiles, Set<TileKey> asked) {
        synchronized (looks) {
            resolveLocked(tiles, asked);
        }
    }

    private void resolveLocked(LodMessage.Tiles tiles, Set<TileKey> asked) {
        long start = System.nanoTime();
        try {
            // Definitions are read and appended to the cache before any tile of this message is
            // resolved or written.
            if (tiles.definitions().length > 0) {
                LookCodec.read(tiles.definitions(), 0, tiles.definitions().length, looks);
                // Kept verbatim for later sessions, written before the tiles that use them.
                RemoteCache opened = cache;
                if (opened != null) {
                    opened.appendDefinitions(tiles.definitions());
                }
            }
        } catch (RuntimeException e) {
            // Unreadable definitions would make every later look wrong: the session is ended.
            VoxelClient.LOGGER.warn("LOD server sent unusable look definitions; ending the LOD session: {}",
                    e.toString());
            // From here tick, onTiles and onChanged return at once; the rest of this message is
            // dropped too.
            closed = true;
            return;
        }
        for (LodMessage.TileEntry entry : tiles.entries()) {
            if (!asked.contains(entry.key())) {
                // Unasked answers are dropped without touching the cache.
                continue;
            }
            switch (entry.status()) {
                case TILE -> {
                    try {
                        ColumnTile look = TileRecords.decode(entry.record(), entry.key()).tile();
                        if (!plausible(look)) {
                            // Never cached; asked again after a delay.
                            rejectedHeights.incrementAndGet();
                            // An implausible tile is never cached and the key is not asked again
                            // for 60 s.
                            retryAt.put(entry.key(), clock.getAsLong() + 60_000_000_000L);
                            continue;
                        }
                        if (lookResolver == null) {
                            lookResolver = new LookResolver(looks, colors.lookBases(biomes));
                        }
                        ColumnTile tile = LookTiles.resolve(look, lookResolver);
                        ready.put(entry.key(), tile);
                        // Removed from wanted so tick neither asks for nor cancels the key.
                        wanted.remove(entry.key());
                        RemoteCache opened = cache;
                        if (opened != null) {
                            // The unresolved look is cached, not the resolved tile, so a later
                            // session resolves it against its own colours and biomes.
                            opened.write(look, entry.hash());
                        }
                        // A replaced cached strip, a base miss, or a still rendered miss gets rebuilt.
                        if (revalidating.remove(entry.key()) != null) {
                            replaced.incrementAndGet();
                            invalidate.accept(entry.key());
                        }
                        if (baseMisses.remove(entry.key())) {
                            invalidate.accept(entry.key());
                        } else if (misses.remove(entry.key()) && resident.test(entry.key())) {
                            rebuiltAfterArrival.incrementAndGet();
                            invalidate.accept(entry.key());
                        }
                        tilesReceived.incrementAndGet();
                        if (firstTileNanos == 0) {
                            firstTileNanos = System.nanoTime();
                        }
                    } catch (IOException | RuntimeException e) {
                        VoxelClient.LOGGER.warn("LOD server tile {} unusable: {}", entry.key(), e.toString());
                        // A tile that fails to decode or resolve is not asked again for 30 s.
                        retryAt.put(entry.key(), clock.getAsLong() + 30_000_000_000L);
                    }
                }
                case UNAVAILABLE -> {
                    unavailable.incrementAndGet();
                    wanted.remove(entry.key());
                    baseMisses.remove(entry.key());
                    misses.remove(entry.key());
                    // Wait as long as the server suggests, at least two seconds, ten minutes if it
                    // suggests nothing.
                    retryAt.put(entry.key(), clock.getAsLong()
                            + Math.max(2_000, entry.retryMillis() == 0 ? 600_000 : entry.retryMillis())
                            * 1_000_000L);
                }
                case UNCHANGED -> {
                    // The cached tile stays valid; nothing needs rebuilding.
                    wanted.remove(entry.key());
                    // unchangedAnswers counts only answers to a pending revalidation.
                    if (revalidating.remove(entry.key()) != null) {
                        unchangedAnswers.incrementAndGet();
                    }
                }
                default -> { }
            }
        }
        resolveNanos.addAndGet(System.nanoTime() - start);
    }

    /** Changed strips are dropped from memory, their retry delay is cleared, and they are
     *  invalidated so they get asked for again. */
    public void onChanged(LodMessage.Changed changed) {
        if (changed.session() != session() || closed) {
            return;
        }
        for (TileKey key : changed.keys()) {
            ready.remove(key);
            // The retry delay is cleared so the next produce records the key as wanted straight
            // away.
            retryAt.remove(key);
            notices.incrementAndGet();
            invalidate.accept(key); // build from the new truth
        }
    }

    public String statusLine() {
        return String.format(Locale.ROOT,
                "LOD from the server: %d tiles, %.1f MiB, %d in flight, %d wanted, %d unavailable, "
                        + "%d changed, %d rebuilt on arrival, %d urgent, %d re-sent, %d unasked, %d bad heights; "
                        + "cache %d drawn, %d unchanged, %d replaced; "
                        + "resolve %.2f ms/tile",
                tilesReceived.get(), bytesReceived.get() / 1048576.0, inFlight.size(), wanted.size(),
                unavailable.get(), notices.get(),
                rebuiltAfterArrival.get(), urgentSent, resent, rejectedUnasked.get(),
                rejectedHeights.get(), fromCache.get(), unchangedAnswers.get(), replaced.get(),
                tilesReceived.get() == 0 ? 0.0 : resolveNanos.get() / 1_000_000.0 / tilesReceived.get());
    }

    public long firstTileMillis() {
        // -1 until a tile has been resolved.
        return firstTileNanos == 0 ? -1 : (firstTileNanos - openedNanos) / 1_000_000;
    }

    public long tilesReceived() {
        return tilesReceived.get();
    }

    public long bytesReceived() {
        return bytesReceived.get();
    }

    @Override
    public void close() {
        closed = true;
        resolver.shutdown();
        try {
            // Waits at most 2 s; a resolve still running after that can overlap the cache close
            // below.
            resolver.awaitTermination(2, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // Closed only after the resolver stopped: a decode that started before the shutdown still
        // appends to the cache.
        RemoteCache opened = cache;
        if (opened != null) {
            opened.close();
        }

        // Cancel whatever is still in flight.
        int session = session();
        // Cancels are only sent while the session is still active for this dimension.
        if (session >= 0 && !inFlight.isEmpty()) {
            List<TileKey> keys = new ArrayList<>(inFlight.keySet());
            for (int from = 0; from < keys.size(); from += MAX_WANT) {
                transport.accept(LodCodec.encode(new LodMessage.Cancel(session,
                        keys.subList(from, Math.min(keys.size(), from + MAX_WANT)))));
            }
        }
        inFlight.clear();
    }
}
