package dev.quanovan.server.dev;

import dev.quanovan.lod.TileKey;
import dev.quanovan.net.ClientLink;
import dev.quanovan.net.LodCodec;
import dev.quanovan.net.LodMessage;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * Load for the LOD server without real players: each fake client flies in a straight line away
 * from the spawn, says Hello through a {@link ClientLink} as a real client does, and wants the tiles
 * around it, cancelling those it has flown past. The fakes speak only bytes, so they exercise the
 * same decoding, quotas and dispatch as players do.
 *
 * <p>Server messages can arrive on any thread, some of them inside the sessions' lock, so
 * {@link #receive} only queues them; the fakes' own thread reads them on its next step.
 */
public class FakeSessions {
    /** How fast every fake flies away from the spawn. */
    public static final double BLOCKS_PER_SECOND = 24.0;
    /** The radius each fake asks for in its Hello; the server may grant less. */
    static final int RADIUS_CHUNKS = 64;
    /** Levels wanted: level 2 across the whole radius, each finer level across half the one above. */
    static final int LEVELS = 3;
    static final long STEP_MILLIS = 100;

    /** Where a fake is now, for the server's position snapshot. */
    public record Position(UUID id, double x, double z) {}

    private final class Fake implements ClientLink.Listener {
        final UUID id;
        final double dirX, dirZ;
        final ClientLink link;
        final ConcurrentLinkedQueue<byte[]> inbox = new ConcurrentLinkedQueue<>();
        /** Asked of the current session and not yet answered. */
        final Set<TileKey> asked = new HashSet<>();
        /** Answered, so not asked again until the server says it changed or the fake leaves it. */
        final Set<TileKey> held = new HashSet<>();
        double x, z;
        boolean started;
        /** Credit of want-equivalent messages, refilled at half the server's request quota. */
        double tokens = 1.0;
        int wantIds;

        Fake(UUID id, double angle) {
            this.id = id;
            this.dirX = Math.cos(angle);
            this.dirZ = Math.sin(angle);
            this.x = spawnX + 0.5;
            this.z = spawnZ + 0.5;
            this.link = new ClientLink(bytes -> toServer.accept(id, bytes), this);
        }

        @Override
        public void welcome(LodMessage.Welcome welcome) {
            // A new session: what the old one had in flight is stale.
            asked.clear();
            welcomed.incrementAndGet();
        }

        @Override
        public void fallback(ClientLink.State state, String reason) {
            ended.incrementAndGet();
            lastReason = reason;
        }

        @Override
        public void tiles(LodMessage.Tiles tiles) {
            for (LodMessage.TileEntry entry : tiles.entries()) {
                asked.remove(entry.key());
                held.add(entry.key());
                (entry.status() == LodMessage.Status.UNAVAILABLE ? unavailable : answers).incrementAndGet();
            }
        }

        @Override
        public void changed(LodMessage.Changed changed) {
            changed.keys().forEach(held::remove);
            changes.addAndGet(changed.keys().size());
        }

        void step(double seconds, Consumer<Position> position) {
            byte[] message;
            while ((message = inbox.poll()) != null) {
                link.receive(message);
            }
            x += dirX * BLOCKS_PER_SECOND * seconds;
            z += dirZ * BLOCKS_PER_SECOND * seconds;
            position.accept(new Position(id, x, z));
            if (!started) {
                started = true;
                link.connected(false, true, true, RADIUS_CHUNKS, 0);
                return;
            }
            LodMessage.Welcome welcome = link.welcome();
            if (link.state() != ClientLink.State.ACTIVE || welcome == null) {
                return;
            }
            LodMessage.Limits limits = welcome.limits();
            // Half the quota, banked for one second: the server's bank never runs dry.
            double rate = limits.requestsPerSecond() / 2.0;
            tokens = Math.min(Math.max(1.0, rate), tokens + rate * seconds);
            Set<TileKey> wanted = wanted(Math.min(RADIUS_CHUNKS, limits.maxRadiusChunks()) * 16);
            held.retainAll(wanted);
            List<TileKey> gone = new ArrayList<>();
            for (TileKey key : asked) {
                if (!wanted.contains(key) && gone.size() < LodCodec.MAX_KEYS) {
                    gone.add(key);
                }
            }
            if (!gone.isEmpty() && tokens >= 1.0) {
                tokens -= 1.0;
                gone.forEach(asked::remove);
                send(new LodMessage.Cancel(welcome.session(), gone));
            }
            int room = Math.min(LodCodec.MAX_KEYS, limits.maxOutstanding() - asked.size());
            List<LodMessage.WantEntry> wants = new ArrayList<>();
            for (TileKey key : wanted) {
                if (wants.size() >= room) {
                    break;
                }
                if (!asked.contains(key) && !held.contains(key)) {
                    wants.add(new LodMessage.WantEntry(key, wantIds++, false, 0L));
                }
            }
            if (!wants.isEmpty() && tokens >= 1.0) {
                tokens -= 1.0;
                wants.forEach(want -> asked.add(want.key()));
                send(new LodMessage.Want(welcome.session(), wants));
            }
        }

        /** The tiles around the fake, nearest first. */
        private Set<TileKey> wanted(int radiusBlocks) {
            List<TileKey> keys = new ArrayList<>();
            for (int level = 0; level < LEVELS; level++) {
                int radius = radiusBlocks >> (LEVELS - 1 - level);
                TileKey low = TileKey.containing(level, (int) Math.floor(x) - radius, (int) Math.floor(z) - radius);
                TileKey high = TileKey.containing(level, (int) Math.floor(x) + radius, (int) Math.floor(z) + radius);
                for (int tx = low.x(); tx <= high.x(); tx++) {
                    for (int tz = low.z(); tz <= high.z(); tz++) {
                        keys.add(new TileKey(level, tx, tz));
                    }
                }
            }
            keys.sort(Comparator.comparingDouble(key -> distance(key)));
            return new LinkedHashSet<>(keys);
        }

        private double distance(TileKey key) {
            double half = key.sizeBlocks() / 2.0;
            return Math.hypot(key.minBlockX() + half - x, key.minBlockZ() + half - z);
        }

        private void send(LodMessage message) {
            messages.incrementAndGet();
            toServer.accept(id, LodCodec.encode(message));
        }
    }

    private final int spawnX, spawnZ;
    private final String dimension;
    private final BiConsumer<UUID, byte[]> toServer;
    private final Map<UUID, Fake> fakes = new ConcurrentHashMap<>();
    private final List<Fake> order = new ArrayList<>();
    private final AtomicLong welcomed = new AtomicLong();
    private final AtomicLong ended = new AtomicLong();
    private final AtomicLong messages = new AtomicLong();
    private final AtomicLong answers = new AtomicLong();
    private final AtomicLong unavailable = new AtomicLong();
    private final AtomicLong changes = new AtomicLong();
    private volatile String lastReason;
    private volatile double flown;

    public FakeSessions(int count, int spawnX, int spawnZ, String dimension, BiConsumer<UUID, byte[]> toServer) {
        this.spawnX = spawnX;
        this.spawnZ = spawnZ;
        this.dimension = dimension;
        this.toServer = toServer;
        for (int i = 0; i < count; i++) {
            // Stable ids and evenly spread headings, so runs with the same count repeat.
            UUID id = UUID.nameUUIDFromBytes(("fake LOD session " + i).getBytes(StandardCharsets.UTF_8));
            Fake fake = new Fake(id, 2 * Math.PI * i / count);
            fakes.put(id, fake);
            order.add(fake);
        }
    }

    /** Starts the fakes' thread; it stops once {@code keepRunning} turns false. */
    public void start(BooleanSupplier keepRunning, Consumer<Position> position) {
        Thread.ofPlatform().name("macos_voxel fake LOD sessions").daemon().start(() -> {
            long last = System.nanoTime();
            while (keepRunning.getAsBoolean()) {
                long now = System.nanoTime();
                step((now - last) / 1e9, position);
                last = now;
                try {
                    Thread.sleep(STEP_MILLIS);
                } catch (InterruptedException interrupted) {
                    return;
                }
            }
        });
    }

    /** One step of every fake: read the server's messages, fly on, ask and cancel. */
    void step(double seconds, Consumer<Position> position) {
        for (Fake fake : order) {
            fake.step(seconds, position);
        }
        flown += BLOCKS_PER_SECOND * seconds;
    }

    public boolean owns(UUID player) {
        return fakes.containsKey(player);
    }

    /** A server message for a fake; never blocks, whatever lock the caller holds. */
    public void receive(UUID player, byte[] message) {
        Fake fake = fakes.get(player);
        if (fake != null) {
            fake.inbox.add(message);
        }
    }

    public String statusLine() {
        String reason = lastReason;
        return String.format(java.util.Locale.ROOT,
                "fake LOD sessions %d in %s, %.0f blocks from the spawn: %d welcomes, %d ended%s, "
                        + "%d messages sent, %d answers, %d unavailable, %d changed",
                fakes.size(), dimension, flown, welcomed.get(), ended.get(),
                reason == null ? "" : " (" + reason + ")", messages.get(), answers.get(),
                unavailable.get(), changes.get());
    }
}
