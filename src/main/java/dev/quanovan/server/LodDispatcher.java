package dev.quanovan.server;

import dev.quanovan.VoxelCommon;
import dev.quanovan.lod.TileKey;
import dev.quanovan.lod.color.LookCodec;
import dev.quanovan.lod.color.LookTable;
import dev.quanovan.net.LodCodec;
import dev.quanovan.net.LodMessage;

import java.io.ByteArrayOutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;

/**
 * The dispatch thread: answers the players' tile wants and writes the answers out.
 *
 * <p>Each ~50 ms frame it takes the sessions' wants from {@link LodSessions}, answers what the tile
 * services have right now, requests builds for the rest, announces held tiles that changed, and
 * writes answers under two budgets — a global bytes/s cap across all players and a per-player
 * bytes/s cap — never with more than {@link #UNWRITTEN_BYTES} unwritten per player.
 *
 * <p>Two signals hold background work: the tick monitor's mean tick time against
 * {@link ServerConfig#pauseTickMs()}/{@link ServerConfig#resumeTickMs()} (hysteresis between the two),
 * and a manual operator hold from {@code /lod pause}.
 *
 * <p>A player's queued answers, held hashes, change notices and shipped look definitions are reset
 * when their session changes, so nothing meant for an old session reaches a new one.
 */
final class LodDispatcher implements AutoCloseable {
    /**
     * One frame per 50 ms. A frame that overruns starts the next one without sleeping.
     */
    static final long FRAME_NANOS = 50_000_000L; // ~20 Hz
    /** Upper bound on the byte budget of one Tiles message. */
    static final int MESSAGE_BYTES = 128 * 1024;
    /**
     * Bytes a player may have handed to the transport but not yet written before further sends to
     * them wait. A single message may go past it, but nothing more is queued behind it.
     */
    static final int UNWRITTEN_BYTES = 96 * 1024;
    /**
     * The slow-write signal: above it the session backs off multiplicatively; below
     * {@link #FAST_WRITE_NANOS} under an active rate limit it probes the rate back up additively.
     */
    static final long SLOW_WRITE_NANOS = 100_000_000L;
    /** Anything under this counts as an unimpeded write. */
    static final long FAST_WRITE_NANOS = 25_000_000L;
    /** Probe-down is capped: a session never drops below 5% of its configured rate. */
    static final double MIN_RATE_FACTOR = 0.05;
    /**
     * Passed to the session snapshot each frame as its limit on wants.
     */
    static final int WANTS_PER_FRAME = 256;
    /** How many held tiles are remembered per player; beyond it the least recently used are
     * forgotten, so the server's memory does not follow a player's whole movement history. */
    static final int HELD_KEYS = 32_768;
    /** The retry delay for a tile without data: saved data may still appear while the server runs. */
    private static final int RETRY_NO_DATA_MILLIS = 60_000;
    /** The retry delay for a tile beyond the player's range or the world border. */
    private static final int RETRY_OUT_OF_RANGE_MILLIS = 3_000;

    /** One answer queued to a session; the definitions for its look handles are resolved against
     * {@link Delivery#known} when the message is written. */
    private record Outgoing(LodMessage.TileEntry entry, int[] handles, int bytes) {}

    /** A player's outgoing queues and pacing state. */
    private static final class Delivery {
        int session = -1;
        String dimension;
        final ArrayDeque<Outgoing> outbox = new ArrayDeque<>();
        /**
         * Tiles answered to this player with the hash they carried. Bounded LRU, so its memory stays
         * proportional to what the player plausibly re-approaches.
         */
        final LinkedHashMap<TileKey, Long> held = new LinkedHashMap<>(256, 0.75f, true) {
            // The map is built in access order, so get() also refreshes an entry. The eldest entry
            // dropped here is the least recently used one.
            @Override protected boolean removeEldestEntry(Map.Entry<TileKey, Long> eldest) {
                return size() > HELD_KEYS;
            }
        };
        final Set<TileKey> queued = new HashSet<>();
        final ArrayDeque<TileKey> changed = new ArrayDeque<>();
        /** Look definitions already shipped to this player. */
        LookCodec.KnownHandles known = new LookCodec.KnownHandles();
        double tokens;
        long bytesSent;
        long tilesSent;
        /** Bytes written to the transport but not yet known to have left it, and the slowest such
         * write since the last rate adjustment: the two signals the per-second pacer acts on. */
        final AtomicLong unwritten = new AtomicLong();
        final AtomicLong slowestWriteNanos = new AtomicLong();
        /** The multiplicative-decrease / additive-increase factor around the player's rate budget. */
        double rateFactor = 1.0;
        /** Answers were waiting but the player's budget was empty — the condition for probing up. */
        boolean rateLimited;
        /** Per-player rate adjustments are spaced at least a second apart. */
        long adjustedNanos;
        int clientKiBps;

        /**
         * Clears everything tied to the old session, the look definitions shipped included, as on a
         * new connection: the client side of a new session may hold none of them. Tokens, rate
         * factor and pacing counters carry over.
         */
        void newSession(int session, String dimension) {
            this.session = session;
            this.dimension = dimension;
            outbox.clear();
            held.clear();
            queued.clear();
            changed.clear();
            known = new LookCodec.KnownHandles();
        }
    }

    private final LodSessions sessions;
    private final LookTable table;
    private final Function<String, ? extends TileService> services;
    private final Map<UUID, PlayerView> positions;
    private final LodSessions.Transport transport;
    private final TickMonitor ticks;
    /** Replaced by {@link #reconfigure}; read every frame. */
    private volatile ServerConfig config;

    private final Map<UUID, Delivery> deliveries = new HashMap<>();
    private final ConcurrentLinkedQueue<UUID> ended = new ConcurrentLinkedQueue<>();
    private final Thread thread;
    private volatile boolean running = true;
    private double globalTokens;
    private long lastRefill = System.nanoTime();
    private int roundRobin;
    private boolean backgroundHeld;
    private volatile boolean operatorHold;
    /** Bytes sent in each of the last ten seconds, for the status line. */
    private final long[] secondBytes = new long[10];
    private long currentSecond;
    private volatile String status = "";
    private long totalBytes;
    private long totalTiles;
    private long totalUnavailable;
    private long totalNotices;
    private long totalUnchanged;
    /** Frames in which background work was held. */
    private long pausedFrames;

    /** What the dispatcher knows of a player's position and world border. */
    record PlayerView(String dimension, double x, double z, double borderMinX, double borderMinZ,
                      double borderMaxX, double borderMaxZ) {}

    LodDispatcher(LodSessions sessions, LookTable table, ServerConfig config,
                  Function<String, ? extends TileService> services,
                  Map<UUID, PlayerView> positions, LodSessions.Transport transport, TickMonitor ticks) {
        this.sessions = sessions;
        this.table = table;
        this.config = config;
        this.services = services;
        this.positions = positions;
        this.transport = transport;
        this.ticks = ticks;
        // Daemon, so the dispatcher never keeps the JVM alive on its own.
        this.thread = Thread.ofPlatform().name("macos_voxel LOD dispatcher").daemon().start(this::loop);
    }

    /**
     * Manual-stepping construction for the lab harness ({@link #step}): the same frame body, but no
     * thread — the harness drives every frame.
     */
    LodDispatcher(LodSessions sessions, LookTable table, ServerConfig config,
                  Function<String, ? extends TileService> services,
                  Map<UUID, PlayerView> positions, LodSessions.Transport transport, TickMonitor ticks,
                  boolean manualStep) {
        this.sessions = sessions;
        this.table = table;
        this.config = config;
        this.services = services;
        this.positions = positions;
        this.transport = transport;
        this.ticks = ticks;
        this.thread = null;
    }

    /** Runs one frame as if {@code dt} seconds had passed since the last rate refill. */
    void step(double dt) {
        // Backdating the last refill makes send() grant dt seconds of tokens. send() caps this at
        // one second.
        this.lastRefill = System.nanoTime() - (long) (dt * 1e9);
        frame();
    }

    /** Sets the operator hold ({@code /lod pause}). */
    void operatorHold(boolean hold) { this.operatorHold = hold; }

    boolean operatorHeld() { return operatorHold; }

    void reconfigure(ServerConfig config) { this.config = config; }

    /**
     * May be called from any thread. The removal happens at the start of the next frame, on the
     * dispatcher's own thread.
     */
    void ended(UUID player) { ended.add(player); }

    private void loop() {
        while (running) {
            long frameStart = System.nanoTime();
            try {
                // A failing frame is logged and the loop carries on, so one bad frame does not
                // stop dispatch for everyone.
                frame();
            } catch (Throwable t) {
                VoxelCommon.LOGGER.error("LOD dispatcher frame failed", t);
            }
            long sleep = FRAME_NANOS - (System.nanoTime() - frameStart);
            if (sleep > 0) {
                try {
                    Thread.sleep(sleep / 1_000_000L, (int) (sleep % 1_000_000L));
                } catch (InterruptedException interrupted) {
                    // close() interrupts the sleep, which ends the thread.
                    return;
                }
            }
        }
    }

    private void frame() {
        UUID ended;
        // Departed players are dropped before any wants are read, so their deliveries are not
        // recreated from stale state.
        while ((ended = this.ended.poll()) != null) {
            deliveries.remove(ended);
        }
        // Background work is held while the server's ticks are slow (with hysteresis, so it does not
        // flap) or when an operator paused it; answers still go out either way.
        double mean = ticks.meanMs(60);
        // Held when the mean goes above the pause threshold, and released only below the resume
        // threshold. Between the two, the state stays as it is.
        if (!backgroundHeld && mean > config.pauseTickMs()) backgroundHeld = true;
        else if (backgroundHeld && mean < config.resumeTickMs()) backgroundHeld = false;
        if (backgroundHeld || operatorHold) pausedFrames++;

        List<LodSessions.View> snapshot = sessions.snapshot(WANTS_PER_FRAME);
        // Group by dimension: one TileService per dimension, answers routed per requesting player.
        Map<String, List<LodSessions.View>> byDimension = new HashMap<>();
        for (LodSessions.View view : snapshot) {
            Delivery delivery = deliveries.computeIfAbsent(view.player(), p -> new Delivery());
            // A new session number resets the player's queues before any of its wants are
            // answered.
            if (delivery.session != view.session()) delivery.newSession(view.session(), view.dimension());
            delivery.clientKiBps = view.rateKiBps();
            byDimension.computeIfAbsent(view.dimension(), d -> new ArrayList<>()).add(view);
        }
        for (Map.Entry<String, List<LodSessions.View>> entry : byDimension.entrySet()) {
            // A dimension without a service gets no answers this frame.
            TileService service = services.apply(entry.getKey());
            if (service != null) serve(service, entry.getValue());
        }
        send();
    }

    private void serve(TileService service, List<LodSessions.View> sessionsInDimension) {
        Map<TileKey, Double> requested = new LinkedHashMap<>();
        List<TileKey> inMemory = new ArrayList<>();
        for (LodSessions.View view : sessionsInDimension) {
            Delivery delivery = deliveries.get(view.player());
            PlayerView position = positions.get(view.player());
            // Held tiles are collected before the position check, so a player whose position is
            // missing or in another dimension still reports its tiles as in memory.
            inMemory.addAll(delivery.held.keySet());
            if (position == null || !position.dimension().equals(view.dimension())) continue;
            // The range is in blocks, 16 per chunk, capped by config. For example, a 32-chunk
            // radius gives 512 blocks.
            double range = 16.0 * Math.min(view.radiusChunks(), config.maxRadiusChunks());
            for (LodMessage.WantEntry want : view.wants()) {
                TileKey key = want.key();
                // Prevents a second answer for a key while one is still queued.
                if (delivery.queued.contains(key)) continue; // answer already waiting in the wire queue
                double distance = distance(key, position.x(), position.z());
                if (distance > range || outsideBorder(key, position)) {
                    // Beyond the player's range or the world border: ask again shortly.
                    answer(view, delivery, LodMessage.TileEntry.unavailable(key,
                            2, RETRY_OUT_OF_RANGE_MILLIS), null);
                    totalUnavailable++;
                    continue;
                }
                if (!service.servable(key)) {
                    // No data to serve here yet: ask again in a minute.
                    answer(view, delivery, LodMessage.TileEntry.unavailable(key,
                            3, RETRY_NO_DATA_MILLIS), null);
                    totalUnavailable++;
                    continue;
                }
                Built built = service.current(key);
                if (built != null) {
                    // A cached hash of 0 means the client holds nothing, so it never matches.
                    if (want.cachedHash() != 0 && want.cachedHash() == built.hash()) {
                        answer(view, delivery, LodMessage.TileEntry.unchanged(key, built.hash()), null);
                        totalUnchanged++;
                    } else {
                        answer(view, delivery, LodMessage.TileEntry.tile(key, built.provisional(),
                                built.hash(), built.record()), built.handles());
                    }
                    // Recorded for unchanged answers too, so later rebuilds with a new hash are
                    // announced.
                    delivery.held.put(key, built.hash());
                    // An outdated tile is sent as it is and also requested for a rebuild.
                    if (!service.outdated(key)) continue;
                }
                // Holes get priority 0, ahead of everything. Across players the smallest priority
                // wins, and insertion order keeps the first requester's order.
                requested.merge(key, want.hole() ? 0.0 : distance, Math::min);
            }
        }
        List<TileService.Request> requests = new ArrayList<>(requested.size());
        for (Map.Entry<TileKey, Double> entry : requested.entrySet()) {
            requests.add(new TileService.Request(entry.getKey(), entry.getValue()));
        }
        service.frame(requests, inMemory, backgroundHeld || operatorHold, built -> {
            // A held tile was rebuilt with a different hash: announce it to players near it.
            for (LodSessions.View view : sessionsInDimension) {
                Delivery delivery = deliveries.get(view.player());
                // Only players holding a different hash, and within the update radius, are told.
                // Removing the key means each player is told once; a later answer records it
                // again.
                Long known = delivery.held.get(built.key());
                if (known != null && known != built.hash()) {
                    PlayerView position = positions.get(view.player());
                    if (position != null && distance(built.key(), position.x(), position.z())
                            <= 16.0 * config.updateRadiusChunks()) {
                        delivery.changed.add(built.key());
                        delivery.held.remove(built.key());
                    }
                }
            }
        });
    }

    private void answer(LodSessions.View view, Delivery delivery, LodMessage.TileEntry entry, int[] handles) {
        // Estimated wire cost: a fixed entry overhead plus the record; look definitions are not counted.
        int bytes = 24 + (entry.record() == null ? 0 : entry.record().length);
        delivery.outbox.add(new Outgoing(entry, handles, bytes));
        delivery.queued.add(entry.key());
        sessions.answered(view.player(), view.session(), entry.key());
    }

    // ---- transmission -------------------------------------------------------------------

    private void send() {
        long now = System.nanoTime();
        // Capped at one second, so after a stall the bucket never refills beyond one second's
        // worth. At a 1024 KiB/s cap that is 1 MiB.
        double elapsed = Math.min(1.0, (now - lastRefill) / 1e9);
        lastRefill = now;
        double maxBucket = config.globalKiBps() * 1024.0;
        globalTokens = Math.min(maxBucket, globalTokens + maxBucket * elapsed);

        List<UUID> players = new ArrayList<>(deliveries.keySet());
        if (players.isEmpty()) {
            publish(now);
            return;
        }
        for (UUID player : players) {
            Delivery delivery = deliveries.get(player);
            // Once a second: a slow write lowers the rate factor, an unimpeded one under a rate limit
            // raises it.
            if (now - delivery.adjustedNanos >= 1_000_000_000L) {
                delivery.adjustedNanos = now;
                delivery.rateFactor = adjustRate(delivery.rateFactor, delivery.slowestWriteNanos.getAndSet(0),
                        delivery.rateLimited);
                delivery.rateLimited = false;
            }
            double playerRate = playerRate(delivery);
            // A player's bucket also holds at most one second at their current rate.
            delivery.tokens = Math.min(playerRate, delivery.tokens + playerRate * elapsed);
            // Change notices go out first, up to 1024 keys per message, outside the byte budgets.
            if (!delivery.changed.isEmpty()) {
                List<TileKey> change = new ArrayList<>();
                while (!delivery.changed.isEmpty() && change.size() < LodCodec.MAX_KEYS) change.add(delivery.changed.poll());
                transport.send(player, LodCodec.encode(new LodMessage.Changed(delivery.session, change)));
                totalNotices += change.size();
            }
        }

        // Round-robin the global bucket over players with headroom — never queue into the link,
        // unwritten bytes count against headroom.
        boolean progress = true;
        // Passes repeat until the global bucket is empty or no player could send. A message can
        // cost more than its budget, so tokens may go negative and then wait for refills.
        while (progress && globalTokens > 0) {
            progress = false;
            for (int i = 0; i < players.size() && globalTokens > 0; i++) {
                UUID player = players.get((roundRobin + i) % players.size());
                Delivery delivery = deliveries.get(player);
                if (delivery.outbox.isEmpty()) continue;
                if (delivery.tokens <= 0) {
                    delivery.rateLimited = true;
                    continue;
                }
                long room = UNWRITTEN_BYTES - delivery.unwritten.get();
                if (room <= 0) continue;
                // The smallest of the message cap, unwritten room and both buckets, but at least
                // 1. For example, 20 KiB of room and 50 KiB of tokens give 20480.
                int budget = (int) Math.max(1, Math.min(Math.min(MESSAGE_BYTES, room),
                        Math.min(delivery.tokens, globalTokens)));
                int sent = sendOne(player, delivery, budget);
                delivery.tokens -= sent;
                globalTokens -= sent;
                progress = true;
            }
            // The next pass starts one player further on, so no player always goes first.
            roundRobin++;
        }
        publish(now);
    }

    private int sendOne(UUID player, Delivery delivery, int budget) {
        List<LodMessage.TileEntry> entries = new ArrayList<>();
        List<Integer> lookHandles = new ArrayList<>();
        int bytes = 0;
        while (!delivery.outbox.isEmpty() && entries.size() < LodCodec.MAX_TILE_ENTRIES) {
            Outgoing next = delivery.outbox.peek();
            // The first entry is always taken even when it exceeds the budget, so an oversized
            // entry cannot block the queue. At most 512 entries go in one message.
            if (!entries.isEmpty() && bytes + next.bytes() > budget) break; // over budget: next message
            delivery.outbox.poll();
            entries.add(next.entry());
            // Once taken from the outbox, the key may be queued again by a later want.
            delivery.queued.remove(next.entry().key());
            bytes += next.bytes();
            if (next.handles() != null) {
                for (int handle : next.handles()) lookHandles.add(handle);
            }
            if (next.entry().status() == LodMessage.Status.TILE) delivery.tilesSent++;
        }
        // The definitions for the entries' look handles that this player has not been sent yet.
        int[] roots = new int[lookHandles.size()];
        for (int i = 0; i < roots.length; i++) roots[i] = lookHandles.get(i);
        ByteArrayOutputStream lookOut = new ByteArrayOutputStream();
        LookCodec.writeClosure(table, roots, roots.length, delivery.known, lookOut);
        byte[] message = LodCodec.encode(new LodMessage.Tiles(delivery.session, lookOut.toByteArray(), entries));
        long writeStart = System.nanoTime();
        // Counted before the send, so the completion callback can never subtract bytes that were
        // not yet added.
        delivery.unwritten.addAndGet(message.length);
        // Once the write completes, release its bytes and record how long it took.
        transport.send(player, message, () -> {
            delivery.unwritten.addAndGet(-message.length);
            delivery.slowestWriteNanos.accumulateAndGet(System.nanoTime() - writeStart, Math::max);
        });
        delivery.bytesSent += message.length;
        totalBytes += message.length;
        totalTiles += entries.size();
        secondBytes[(int) (currentSecond % secondBytes.length)] += message.length;
        // The actual encoded size, including look definitions. It can exceed the budget it was
        // given.
        return message.length;
    }

    private double playerRate(Delivery delivery) {
        double kiBps = config.playerKiBps();
        // A client rate only lowers the configured rate. Zero or less means the client set no
        // limit.
        if (delivery.clientKiBps > 0) kiBps = Math.min(kiBps, delivery.clientKiBps);
        // For example, 512 KiB/s at factor 0.5 gives 262144 bytes/s.
        return kiBps * 1024.0 * delivery.rateFactor;
    }

    /**
     * The per-session probing rule: a slow write cuts the factor by 30% (down to
     * {@link #MIN_RATE_FACTOR}), a fast one under an active rate limit adds a tenth back, up to 1.
     */
    static double adjustRate(double factor, long slowestWriteNanos, boolean rateLimited) {
        // For example, slow writes take the factor 1.0 to 0.7 to 0.49, never below 0.05. A fast
        // second while rate-limited takes 0.49 to 0.59. Writes between 25 and 100 ms leave the
        // factor unchanged.
        if (slowestWriteNanos > SLOW_WRITE_NANOS) return Math.max(MIN_RATE_FACTOR, factor * 0.7);
        if (rateLimited && slowestWriteNanos < FAST_WRITE_NANOS) return Math.min(1.0, factor + 0.1);
        return factor;
    }

    private void publish(long now) {
        long second = now / 1_000_000_000L;
        // The status is rebuilt at most once per wall-clock second.
        if (second == currentSecond) return;
        // Clears the slots for the seconds skipped since the last publish, at most the whole ring
        // of 10.
        for (long s = currentSecond + 1; s <= second && s - currentSecond <= secondBytes.length; s++) {
            secondBytes[(int) (s % secondBytes.length)] = 0;
        }
        currentSecond = second;
        long sum = 0;
        for (long bytes : secondBytes) sum += bytes;
        int pending = 0;
        double worstRate = 1.0;
        for (Delivery delivery : deliveries.values()) {
            pending += delivery.outbox.size();
            worstRate = Math.min(worstRate, delivery.rateFactor);
        }
        status = String.format(Locale.ROOT,
                "sent %.1f KiB/s over 10 s, %d MiB and %d answers in total (%d unchanged, %d unavailable), %d notices, %d answers queued, lowest rate %.0f%%, background %s",
                sum / 10.0 / 1024.0, totalBytes >> 20, totalTiles, totalUnchanged, totalUnavailable,
                totalNotices, pending, worstRate * 100, operatorHold ? "held (paused by an operator)"
                        : backgroundHeld ? "held (ticks slow)" : "free");
    }

    String statusLine() { return status; }

    /** The number of frames in which background work was held. */
    long pausedFrames() { return pausedFrames; }

    /** Distance from a point to a tile's square (0 inside). */
    static double distance(TileKey key, double x, double z) {
        double minX = key.minBlockX(), minZ = key.minBlockZ(), size = key.sizeBlocks();
        // For example, a 64-block tile at minX 0 and x = 80 gives dx = 16. A point inside the
        // square gives 0.
        double dx = Math.max(Math.max(minX - x, x - (minX + size)), 0);
        double dz = Math.max(Math.max(minZ - z, z - (minZ + size)), 0);
        return Math.sqrt(dx * dx + dz * dz);
    }

    /** Entirely past the world border. */
    static boolean outsideBorder(TileKey key, PlayerView position) {
        double minX = key.minBlockX(), minZ = key.minBlockZ(), size = key.sizeBlocks();
        // A tile that only touches the border line counts as outside.
        return minX >= position.borderMaxX() || minZ >= position.borderMaxZ()
                || minX + size <= position.borderMinX() || minZ + size <= position.borderMinZ();
    }

    @Override
    public void close() {
        running = false;
        // In manual-step mode there is no thread to stop.
        if (thread == null) return;
        thread.interrupt();
        try {
            // Waits at most 5 s. The thread is a daemon, so it cannot keep shutdown waiting beyond
            // that.
            thread.join(5000);
        } catch (InterruptedException ignored) {
            // Restores the caller's interrupt flag after the wait was cut short.
            Thread.currentThread().interrupt();
        }
    }
}
