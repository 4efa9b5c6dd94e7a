/*
 * Runs the server side of LOD streaming: it loads the settings and, once the server serves
 * (dedicated, or integrated and open to LAN), resolves a world id, fingerprints the registries,
 * opens the look store and builds a dispatcher over the session table. Incoming bytes go to the
 * sessions, whose listener tracks active players and starts one dimension service per dimension on
 * demand. Every tenth counted tick it samples the services and refreshes the player position
 * snapshots that the dispatcher and services share. Every 200 counted ticks it closes services
 * left idle. Outgoing bytes leave through the transport, either to fake sessions or to real
 * players as packets.
 */
package dev.quanovan.server;

import dev.quanovan.VoxelCommon;
import dev.quanovan.lod.color.LookSpaces;
import dev.quanovan.lod.source.BlockColors;
import dev.quanovan.net.LodPayload;
import dev.quanovan.net.RegistryFingerprint;
import dev.quanovan.server.dev.FakeSessions;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.storage.LevelResource;

/** Serves voxel LODs: chunks sampled on this server, streamed to the clients as bytes. */
public final class LodServer implements AutoCloseable {

    /**
     * Sixty seconds in nanoseconds. A dimension service idle at least this long, with no snapshot
     * in its dimension, is closed by closeIdle.
     */
    private static final long IDLE_CLOSE_NANOS = 60_000_000_000L;

    /** Player positions are read once per this many server ticks and seed the dispatcher's snapshot. */
    static final int POSITION_TICKS = 10;

    private final MinecraftServer server;
    /**
     * Replaced whole by reload and by a failed lazy open, never changed in place; readers always
     * take the instance current at that moment.
     */
    private volatile ServerConfig config;
    private final Path configFile;
    /**
     * Both this and the fingerprint are set by open; until then the session info reports an empty
     * id and a zero fingerprint.
     */
    private volatile ServerWorldId worldId;
    private volatile long fingerprint;
    private final LodSessions sessions;
    private final TickMonitor tickMonitor;
    /**
     * Set once open has finished its setup and never cleared afterwards; tick and receive check
     * it, and it gates the served flag in the session info.
     */
    private volatile boolean opened;

    private LookStore looks;
    private LookSpaces spaces;
    private BlockColors lookColors;
    private ExecutorService parsers;
    private final Map<String, DimensionService> services = new ConcurrentHashMap<>();
    /** Latest position snapshot per player, read by the dispatcher and the dimension services. */
    private final Map<UUID, LodDispatcher.PlayerView> positions
            = new ConcurrentHashMap<>();
    /**
     * Players with a started session; tick refreshes position snapshots only for these.
     */
    private final Set<UUID> active = ConcurrentHashMap.newKeySet();

    private LodDispatcher dispatcher;
    /**
     * Counts only ticks after open, because tick increments it only once the opened check has
     * passed.
     */
    private int ticks;
    private FakeSessions fakes;

    /**
     * Liveness flag for the fake sessions: set in open before they start, and cleared first thing
     * in close.
     */
    private volatile boolean open;

    private LodServer(MinecraftServer server, ServerConfig config, Path configFile,
                      TickMonitor ticks) {
        this.server = server;
        this.config = config;
        this.configFile = configFile;
        this.tickMonitor = ticks;
        // The info supplier reads worldId, opened and fingerprint on each call, so the sessions
        // see the values open sets later. transport is already assigned here because instance
        // field initializers run before the constructor body.
        this.sessions = new LodSessions(() -> {
            ServerWorldId id = worldId;
            return new LodSessions.ServerInfo(
                    opened && serving(),
                    id == null ? "" : id.id(),
                    fingerprint,
                    this.config.limits());
        }, transport, VoxelCommon.LOGGER::warn);
    }

    /** Loads the settings and opens at once when this server serves LODs. */
    public static LodServer start(MinecraftServer server, TickMonitor ticks) throws IOException {
        FabricLoader loader = FabricLoader.getInstance();
        int cores = Runtime.getRuntime().availableProcessors();
        Path configFile = ServerConfig.locate(loader.getConfigDir(),
                VoxelCommon.LOGGER::warn);
        ServerConfig config = ServerConfig.load(configFile, cores, System.getProperty("quanoVan.serverLod"),
                VoxelCommon.LOGGER::warn);
        LodServer lod = new LodServer(server, config, configFile, ticks);
        // An integrated server not yet on LAN stays closed here; receive opens it when a guest's
        // first message arrives after publishing.
        if (lod.serving()) {
            lod.open();
        } else {
            VoxelCommon.LOGGER.info("Metalith LOD server {}",
                    !config.enabled() ? "off in the settings"
                            : "waits for Open to LAN (integrated server; its own player keeps the in-process path)");
        }
        return lod;
    }

    /** Blocking setup: world id, disk cache, registry fingerprint, workers. */
    private void open() throws IOException {
        FabricLoader loader = FabricLoader.getInstance();
        Path cacheRoot = ServerWorldId.cacheRoot(loader.getGameDir(),
                VoxelCommon.LOGGER::warn);
        // The world id comes from the world folder, level name and overworld seed under the cache
        // root, and its directory is where the look store opens.
        this.worldId = ServerWorldId.resolve(cacheRoot,
                server.getWorldPath(LevelResource.ROOT), server.getWorldData().getLevelName(),
                server.overworld().getSeed());
        // The fingerprint is timed in milliseconds only for the startup log line.
        long started = System.nanoTime();
        this.fingerprint = RegistryFingerprint.of(server.registryAccess());
        long fingerprintMillis = (System.nanoTime() - started) / 1_000_000L;
        // Uses at least one parser thread even when workers is zero or negative; the threads are
        // daemons, and close stops them with shutdownNow.
        this.parsers = Executors.newFixedThreadPool(
                Math.max(1, config.workers()),
                Thread.ofPlatform().name("macos_voxel server chunk parser ", 0L).daemon().factory());
        this.looks = LookStore.open(worldId.directory(), fingerprint, VoxelCommon.LOGGER::warn);
        this.spaces = new LookSpaces(looks.table());
        Registry<Biome> biomes = server.registryAccess()
                .lookupOrThrow(Registries.BIOME);
        // Block colours resolve to looks at level 0 of the look spaces, with biomes mapped to
        // their registry ids.
        this.lookColors = BlockColors.create(null)
                .withLooks(spaces.forLevel(0), biomes::getId);
        this.dispatcher = new LodDispatcher(sessions, looks.table(), config,
                services::get, positions, transport, tickMonitor);
        this.open = true;                  // the fake sessions below read it
        this.opened = true;
        // Fake sessions stay off unless the system property asks for a positive count.
        int fakeCount = Integer.getInteger("quanoVan.serverFakeSessions", 0);
        if (fakeCount > 0) {
            ServerLevel overworld = server.overworld();
            String dimension = overworld.dimension().identifier().toString();
            ensureService(dimension);      // stream flying, not dropped for want of a service
            BlockPos spawn = overworld.getRespawnData().pos();
            // Fake messages enter the sessions as if sent by a player standing in the overworld.
            fakes = new FakeSessions(fakeCount, spawn.getX(), spawn.getZ(),
                    dimension, (player, bytes) -> sessions.receive(player, dimension, bytes));
            WorldBorder border = overworld.getWorldBorder();
            // Fakes keep running while open holds, and they publish their positions straight into
            // the shared map using the overworld border captured here.
            fakes.start(() -> open, fake -> positions.put(fake.id(),
                    new LodDispatcher.PlayerView(dimension, fake.x(), fake.z(),
                            border.getMinX(), border.getMinZ(),
                            border.getMaxX(), border.getMaxZ())));
            VoxelCommon.LOGGER.info("LOD server: {} fake LOD sessions flying from the spawn at {} blocks/s",
                    fakeCount, FakeSessions.BLOCKS_PER_SECOND);
        }
        VoxelCommon.LOGGER.info("Metalith LOD server on{}: world id {}{}, cache {}, registry fingerprint {} "
                        + "({} ms), {} workers, radius up to {} chunks, saved chunks {}, terrain "
                        + "from the seed {}, {} KiB/s per player, {} KiB/s in total, look table {} "
                        + "entries",
                server.isDedicatedServer() ? "" : " for LAN guests",
                worldId.id(), worldId.adopted() ? " (taken over from a renamed folder)" : "",
                worldId.directory(),
                Long.toHexString(fingerprint), fingerprintMillis, config.workers(),
                config.maxRadiusChunks(), config.serveSavedChunks(), config.serveGeneratedTerrain(),
                config.playerKiBps(), config.globalKiBps(), looks.table().size());

        // The listener is attached last, once every field its callbacks use has been set.
        sessions.listener(new LodSessions.Listener() {
            @Override
            public void started(UUID player, int session, String dimension) {
                active.add(player);
                ServerPlayer target = server.getPlayerList().getPlayer(player);
                if (target != null) {
                    snapshot(target);           // first drains see a position
                }
                ensureService(dimension);
            }

            @Override
            public void ended(UUID player) {
                // Dropping the position also lets closeIdle treat the dimension as empty once its
                // last player has ended.
                active.remove(player);
                positions.remove(player);
                dispatcher.ended(player);
            }
        });
    }

    private void ensureService(String dimension) {
        // Returns early when a service already exists; if no level matches the name, the map is
        // left unchanged.
        if (services.containsKey(dimension)) {
            return;
        }
        for (ServerLevel level : server.getAllLevels()) {
            if (!level.dimension().identifier().toString().equals(dimension)) {
                continue;
            }
            // A failed start is logged but not stored, so a later session in the same dimension
            // tries again.
            try {
                services.put(dimension, DimensionService.start(level, lookColors, spaces,
                        looks, config, parsers, () -> playerChunks(dimension)));
            } catch (IOException | RuntimeException error) {
                VoxelCommon.LOGGER.error("LOD server: {} could not open; its players get no LODs",
                        dimension, error);
            }
            return;
        }
    }

    /** Chunk coordinates of every player in the dimension, one {x, z} pair per entry. */
    private List<int[]> playerChunks(String dimension) {
        List<int[]> chunks = new ArrayList<>();
        for (LodDispatcher.PlayerView view : positions.values()) {
            if (view.dimension().equals(dimension)) {
                chunks.add(new int[]{(int) Math.floor(view.x()) >> 4,
                        (int) Math.floor(view.z()) >> 4});
            }
        }
        return chunks;
    }

    /** Server thread, END_SERVER_TICK: cheap sampling and idle cleanup. */
    public void tick() {
        // With POSITION_TICKS at 10, the body runs on counted ticks 10, 20, 30 and so on.
        if (!opened || ++ticks % POSITION_TICKS != 0) {
            return;
        }
        for (DimensionService service : services.values()) {
            service.sampleServer();
        }
        // Players without a started session keep whatever snapshot they had; only active ones are
        // refreshed.
        for (UUID player : active) {
            ServerPlayer target = server.getPlayerList().getPlayer(player);
            if (target != null) {
                snapshot(target);
            }
        }
        // Runs every 200 counted ticks, that is, on every twentieth sampling pass.
        if (ticks % (POSITION_TICKS * 20) == 0) {
            closeIdle();
        }
    }

    /** Server-thread snapshot: position plus the dimension's border, so the worker never asks a player. */
    private void snapshot(ServerPlayer player) {
        ServerLevel level = player.level();
        WorldBorder border = level.getWorldBorder();
        // The whole view is replaced at once, so a reader never pairs a position with another
        // tick's border.
        positions.put(player.getUUID(), new LodDispatcher.PlayerView(
                level.dimension().identifier().toString(),
                player.getX(), player.getZ(),
                border.getMinX(), border.getMinZ(),
                border.getMaxX(), border.getMaxZ()));
    }

    private void closeIdle() {
        for (Map.Entry<String, DimensionService> entry : services.entrySet()) {
            String dimension = entry.getKey();
            // A dimension counts as in use while any snapshot names it, including those of fake
            // sessions.
            boolean someone = positions.values().stream()
                    .anyMatch(view -> view.dimension().equals(dimension));
            if (someone || entry.getValue().idleNanos() < IDLE_CLOSE_NANOS) {
                continue;
            }
            DimensionService service = entry.getValue();
            // The two-argument remove drops the entry only if it still maps to this instance;
            // removing while iterating a ConcurrentHashMap is allowed.
            services.remove(dimension, service);
            // Closing runs on a virtual thread, so the server tick does not wait for it.
            Thread.ofVirtual().name("macos_voxel LOD close " + dimension)
                    .start(service::close);
        }
    }

    /**
     * Routes outgoing messages; written runs on every path, including when the player is no longer
     * online.
     */
    private final LodSessions.Transport transport = new LodSessions.Transport() {
        @Override
        public void send(UUID player, byte[] message) {
            // The short form delegates to the full one with a no-op callback.
            this.send(player, message, () -> {});
        }

        @Override
        public void send(UUID player, byte[] message, Runnable written) {
            FakeSessions fake = fakes;
            if (fake != null && fake.owns(player)) {
                fake.receive(player, message);   // echoed messages consume like a wire
                written.run();
                return;
            }
            ServerPlayer target = server.getPlayerList().getPlayer(player);
            if (target == null) {
                written.run();
                return;
            }
            ServerPlayNetworking.getSender(target)
                    .sendPacket(new LodPayload(message), future -> written.run());
        }
    };

    /**
     * Delivery hook. On an integrated server that went to LAN after start, a guest's first message
     * opens the server-side LOD path.
     */
    public void receive(ServerPlayer player, byte[] data) {
        // A failed open switches enabled off in memory, so serving() turns false and later
        // messages do not retry; the message is still handed to the sessions.
        if (!opened && serving()) {
            try {
                open();
            } catch (IOException | RuntimeException error) {
                VoxelCommon.LOGGER.error("Metalith LOD server could not open for LAN guests; they get"
                        + " no server LODs", error);
                config = ServerConfig.with(config, Map.of("enabled", "false"), message -> {});
            }
        }
        sessions.receive(player.getUUID(),
                player.level().dimension().identifier().toString(), data);
    }

    public void dimensionChanged(ServerPlayer player) {
        // Reports the player's current dimension to the sessions by its identifier string.
        sessions.dimensionChanged(player.getUUID(), player.level().dimension().identifier().toString());
    }

    public void disconnected(UUID player) {
        sessions.disconnected(player);
    }

    public ServerConfig config() {
        return config;
    }

    /** The dedicated process is always a server; an integrated one serves only while on the LAN. */
    public boolean serving() {
        return config.enabled() && (server.isDedicatedServer() || server.isPublished());
    }

    /** Operator switch for background work; false before open. */
    public boolean hold(boolean hold) {
        // Returns whether the hold reached a dispatcher, which exists only after open.
        if (dispatcher == null) {
            return false;
        }
        dispatcher.operatorHold(hold);
        VoxelCommon.LOGGER.info("Metalith LOD server: background work {} by an operator",
                hold ? "held" : "released");
        return true;
    }

    /** Re-reads the settings file: live values applied, structural ones reported. */
    public List<String> reload() {
        // Problems found while loading come first in the returned lines.
        List<String> problems = new ArrayList<>();
        ServerConfig loaded = ServerConfig.load(configFile,
                Runtime.getRuntime().availableProcessors(),
                System.getProperty("quanoVan.serverLod"), problems::add);
        ServerConfig current = this.config;
        List<String> lines = new ArrayList<>(problems);
        // Live keys are copied into the running config and passed to the dispatcher; the other
        // changed keys keep their old values until a restart.
        List<String> live = current.changedKeys(loaded, true);
        List<String> later = current.changedKeys(loaded, false);
        this.config = current.withLiveValuesOf(loaded);
        if (dispatcher != null) {
            dispatcher.reconfigure(this.config);
        }
        lines.add(live.isEmpty() ? "No live setting changed."
                : "Applied: " + String.join(", ", live));
        if (!later.isEmpty()) {
            lines.add("Needs a server restart: " + String.join(", ", later));
        }
        VoxelCommon.LOGGER.info("Metalith LOD server settings reloaded: {}", String.join(" | ", lines));
        return lines;
    }

    /** Operator view: sessions, dispatcher, one line per open dimension. */
    public List<String> statusLines() {
        List<String> lines = new ArrayList<>();
        lines.add("Metalith LOD serving " + (serving() ? "on" : "off") + ", " + sessions.statusLine());
        if (dispatcher != null) {
            lines.add(dispatcher.statusLine());
        }
        for (DimensionService service : services.values()) {
            lines.add(service.shortStatus());
        }
        if (looks != null) {
            lines.add("looks " + looks.table().size() + ", world id " + worldId.id());
        }
        return lines;
    }

    public String statusLine() {
        // The single-line form also includes the fake sessions' status, which statusLines leaves
        // out.
        StringBuilder line = new StringBuilder("LOD ").append(sessions.statusLine());
        if (dispatcher != null) {
            line.append(", ").append(dispatcher.statusLine());
        }
        if (fakes != null) {
            line.append(" | ").append(fakes.statusLine());
        }
        for (DimensionService service : services.values()) {
            line.append(" | ").append(service.shortStatus());
        }
        if (looks != null) {
            line.append(" | looks ").append(looks.table().size());
        }
        return line.toString();
    }

    @Override
    public void close() {
        open = false;                      // fake sessions stop before the services go away
        if (dispatcher != null) {
            dispatcher.close();
        }
        // Services close one at a time; a runtime failure is logged so the remaining services
        // still close.
        for (DimensionService service : services.values()) {
            VoxelCommon.LOGGER.info("LOD server: {}", service.statusLine());
            try {
                service.close();
            } catch (RuntimeException error) {
                VoxelCommon.LOGGER.warn("LOD server: {} did not close cleanly", service.dimension, error);
            }
        }
        services.clear();
        if (parsers != null) {
            // shutdownNow interrupts any parser threads still running.
            parsers.shutdownNow();
        }
        if (looks != null) {
            looks.close();
        }
        VoxelCommon.LOGGER.info("LOD server stopped: {}", sessions.statusLine());
    }
}
