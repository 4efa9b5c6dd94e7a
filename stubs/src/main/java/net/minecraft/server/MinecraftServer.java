// Stand-in for the game's server: a world folder with its levels (overworld, nether, end), the registries
// they share, its players and commands, and the tick loop. runServer() builds the commands (Fabric's
// registration callback), fires SERVER_STARTED, then ticks 20 times a second until halted: each tick fires
// START_SERVER_TICK, ticks the levels and the players' connections, autosaves now and then and fires
// END_SERVER_TICK; tasks handed to execute() run between ticks. On stop it fires SERVER_STOPPING, lets every
// player leave and saves the levels into their region files.
package net.minecraft.server;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.WorldData;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MinecraftServer {
    public static final int SEA_LEVEL = 63;
    /** Ticks between saves of every level's changed chunks. */
    public static final int AUTOSAVE_TICKS = 1200;
    /** The game rules the stand-in has, all on by default: whether the time of day runs on. */
    public static final List<String> GAME_RULES = List.of("advance_time");
    private static final long TICK_NANOS = 50_000_000L;
    private static final Logger LOGGER = LoggerFactory.getLogger("MinecraftServer");

    private final Path worldFolder;
    private final RegistryAccess registries = RegistryAccess.builtin();
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final WorldData worldData;
    private final PlayerList playerList = new PlayerList(this);
    private final ConcurrentLinkedQueue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final Map<String, Boolean> gameRules = new ConcurrentHashMap<>();
    private volatile Commands commands;
    private volatile int tickCount;
    private volatile boolean running = true;
    private volatile Thread serverThread;

    public MinecraftServer(Path worldFolder, long seed) {
        this.worldFolder = worldFolder;
        this.worldData = new WorldData(worldFolder.toAbsolutePath().normalize().getFileName().toString());
        levels.put(Level.OVERWORLD, new ServerLevel(this, Level.OVERWORLD, DimensionType.OVERWORLD, SEA_LEVEL, seed));
        levels.put(Level.NETHER, new ServerLevel(this, Level.NETHER, DimensionType.NETHER, 32, seed));
        levels.put(Level.END, new ServerLevel(this, Level.END, DimensionType.END, 0, seed));
    }

    public RegistryAccess registryAccess() {
        return registries;
    }

    public Path getWorldPath(LevelResource resource) {
        return worldFolder.resolve(resource.id()).normalize();
    }

    public WorldData getWorldData() {
        return worldData;
    }

    public ServerLevel getLevel(ResourceKey<Level> dimension) {
        return levels.get(dimension);
    }

    public ServerLevel overworld() {
        return levels.get(Level.OVERWORLD);
    }

    public Iterable<ServerLevel> getAllLevels() {
        return List.copyOf(levels.values());
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    /** A process that is only a server, with no player of its own. */
    public boolean isDedicatedServer() {
        return false;
    }

    /** Whether other players can join over the network. */
    public boolean isPublished() {
        return false;
    }

    /** Which commands this kind of server has. */
    protected Commands.CommandSelection commandSelection() {
        return Commands.CommandSelection.ALL;
    }

    /** The commands, once the server has started. */
    public Commands getCommands() {
        return commands;
    }

    /** The server console: every permission, replies in the log. */
    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, "Server", Commands.LEVEL_OWNERS, null, false);
    }

    public void sendSystemMessage(Component message) {
        LOGGER.info("{}", message.getString());
    }

    public boolean getGameRule(String rule) {
        return gameRules.getOrDefault(rule, true);
    }

    public void setGameRule(String rule, boolean value) {
        gameRules.put(rule, value);
    }

    /** Saves every level's changed chunks, and waits for the writes. */
    public void saveAllChunks() {
        for (ServerLevel level : levels.values()) {
            level.getChunkSource().save();
        }
    }

    public int getTickCount() {
        return tickCount;
    }

    public boolean isRunning() {
        return running;
    }

    /** Runs the task on the server thread, between ticks. */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** Server thread: builds the commands, readies the spawn and fires SERVER_STARTED. */
    public void initServer() {
        commands = new Commands(commandSelection(), registries);
        ServerLevel overworld = overworld();
        BlockPos spawn = overworld.getRespawnData().pos();
        overworld.setRespawnData(new ServerLevel.RespawnData(
                new BlockPos(spawn.getX(), overworld.standingY(spawn.getX(), spawn.getZ()), spawn.getZ())));
        LOGGER.info("Done preparing level \"{}\"", worldData.getLevelName());
        ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(this);
    }

    /** Server thread: one tick, then the tasks queued meanwhile. */
    public void tickServer() {
        ServerTickEvents.START_SERVER_TICK.invoker().onStartTick(this);
        int tick = ++tickCount;
        for (ServerLevel level : levels.values()) {
            level.tick(tick);
        }
        for (ServerPlayer player : playerList.getPlayers()) {
            if (player.connection != null) {
                player.connection.tick();
            }
        }
        if (tick % AUTOSAVE_TICKS == 0) {
            saveAllChunks();
        }
        ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(this);
        Runnable task;
        while ((task = tasks.poll()) != null) {
            task.run();
        }
    }

    /** The server thread's whole life: start, ticks until {@link #halt}, stop. */
    public void runServer() {
        serverThread = Thread.currentThread();
        try {
            initServer();
            long next = System.nanoTime();
            while (running) {
                tickServer();
                next += TICK_NANOS;
                long wait = next - System.nanoTime();
                if (wait > 0) {
                    Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
                } else {
                    // Behind by more than a tick: catch up no further than now.
                    next = System.nanoTime();
                }
            }
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
        } finally {
            stopServer();
        }
    }

    /** Asks the tick loop to end; with {@code waitForShutdown}, waits until the server has stopped. */
    public void halt(boolean waitForShutdown) {
        running = false;
        Thread thread = serverThread;
        if (waitForShutdown && thread != null && thread != Thread.currentThread()) {
            try {
                thread.join();
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Fires SERVER_STOPPING, lets every player leave, saves every level's chunks and closes their storage. */
    public void stopServer() {
        running = false;
        ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(this);
        playerList.removeAll();
        List<IOException> failures = new ArrayList<>();
        for (ServerLevel level : levels.values()) {
            try {
                level.getChunkSource().close();
            } catch (IOException e) {
                failures.add(e);
            }
        }
        if (!failures.isEmpty()) {
            throw new UncheckedIOException(failures.getFirst());
        }
        LOGGER.info("Saved the world \"{}\"", worldData.getLevelName());
    }
}
