package dev.quanovan.game;

import dev.quanovan.client.LodClient;
import dev.quanovan.dev.BenchStats;
import dev.quanovan.net.client.ClientNetworking;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.fabricmc.loader.impl.Entrypoints;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.ContainerEventHandler;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.multiplayer.InProcessConnection;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.server.IntegratedServer;

/**
 * The stand-in game started as a player starts it, once per test JVM: a game directory of its own, the
 * client with the mods' entrypoints run by the loader, and a singleplayer world on the client's integrated
 * server. The test's thread is the client thread.
 */
public final class Game {
    public static final UUID PLAYER = new UUID(7, 7);
    private static final long SEED = 20240611L;

    public final Path dir;
    public final Minecraft client;
    private IntegratedServer server;

    private Game(Path dir) {
        this.dir = dir;
        // In the order the game's main starts them.
        Entrypoints.runMain();
        this.client = new Minecraft();
        Entrypoints.runClient();
    }

    /**
     * The game, started in a fresh game directory holding {@code files} (path to text); settings pinned by
     * {@code -DquanoVan.*} before this call.
     */
    public static Game start(Map<String, String> files) {
        try {
            Path dir = Files.createTempDirectory("macos_voxel-game");
            for (Map.Entry<String, String> file : files.entrySet()) {
                Files.createDirectories(dir.resolve(file.getKey()).getParent());
                Files.writeString(dir.resolve(file.getKey()), file.getValue());
            }
            System.setProperty("fabric.gameDir", dir.toString());
            // The directory goes with the test's JVM.
            Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                try (Stream<Path> tree = Files.walk(dir)) {
                    tree.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
                } catch (IOException | UncheckedIOException e) {
                    // Left for the system's temporary files cleanup.
                }
            }));
            return new Game(dir);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static Game start() {
        return start(Map.of());
    }

    /**
     * Opens (or creates) the singleplayer world {@code name}, leaving the world the player is in, and waits
     * until the player is in it.
     */
    public Game join(String name) {
        if (client.level != null) {
            leave();
        }
        server = new IntegratedServer(dir.resolve("saves").resolve(name), SEED, PLAYER);
        Thread.ofPlatform().name("Server thread").daemon().start(server::runServer);
        InProcessConnection.connect(client, server, null, PLAYER, "Player");
        until(() -> client.level != null && client.player != null, 20_000, "the player to enter the world");
        return this;
    }

    public IntegratedServer server() {
        return server;
    }

    /** Leaves the world; the client's own server stops and saves it, and the client ticks out of the world. */
    public void leave() {
        client.disconnect();
        client.tick();
    }

    /**
     * Joins {@code running} as a remote player, as from an entry of the server list, and waits until the
     * player is in its world.
     */
    public Game join(RunningServer running) {
        InProcessConnection.connect(client, running.server, new ServerData("Test server", "localhost"), PLAYER,
                "Player");
        until(() -> client.level != null, 20_000, "the player to enter the world");
        return this;
    }

    /** Leaves the server joined by {@link #join(RunningServer)} and waits until the remote LOD session has closed. */
    public void leaveServer() {
        client.disconnect();
        until(() -> ClientNetworking.remoteLine() == null, 5_000, "the remote session to close");
    }

    /** The section {@code name} of the bench report as the mod fills it now. */
    public static Map<String, Object> report(String name) {
        return BenchStats.registered().stream().filter(stats -> stats.name().equals(name)).findFirst()
                .orElseThrow().snapshot();
    }

    /** The mod's F3 lines as they are now. */
    public static List<String> debugLines() {
        List<String> lines = new ArrayList<>();
        LodClient.debugLines(lines);
        return lines;
    }

    /** A count from the client's line of what came from the server, e.g. "tiles" or "unchanged"; -1 if none. */
    public static long remote(String what) {
        String line = ClientNetworking.remoteLine();
        Matcher count = Pattern.compile("(\\d+) " + what + "[,;]").matcher(line == null ? "" : line);
        return count.find() ? Long.parseLong(count.group(1)) : -1;
    }

    /** Every widget on the open screen, those inside lists included, in order. */
    public List<AbstractWidget> widgets() {
        List<AbstractWidget> widgets = new ArrayList<>();
        collect(client.gui.screen().children(), widgets);
        return widgets;
    }

    private static void collect(List<? extends GuiEventListener> children, List<AbstractWidget> into) {
        for (GuiEventListener child : children) {
            if (child instanceof AbstractWidget widget && !(child instanceof ContainerEventHandler)) {
                into.add(widget);
            }
            if (child instanceof ContainerEventHandler container) {
                collect(container.children(), into);
            }
        }
    }

    /** The widget on the open screen whose text starts with {@code text}, as the player reads it. */
    public AbstractWidget widget(String text) {
        return widgets().stream().filter(widget -> widget.getMessage().getString().startsWith(text)).findFirst()
                .orElseThrow(() -> new AssertionError("No widget '" + text + "' among "
                        + widgets().stream().map(widget -> widget.getMessage().getString()).toList()));
    }

    /** Runs {@code count} frames. */
    public void frames(int count) {
        for (int i = 0; i < count; i++) {
            client.runTick(true);
        }
    }

    /** Runs frames until {@code done} holds; fails after {@code millis}. */
    public void until(BooleanSupplier done, long millis, String what) {
        long deadline = System.nanoTime() + millis * 1_000_000L;
        while (!done.getAsBoolean()) {
            if (System.nanoTime() > deadline) {
                List<String> log = GameLog.lines();
                throw new AssertionError("No " + what + " within " + millis + " ms; log tail:\n"
                        + String.join("\n", log.subList(Math.max(0, log.size() - 30), log.size())));
            }
            client.runTick(true);
            Thread.onSpinWait();
        }
    }

    /** Sends a command line as the player types it. */
    public void command(String line) {
        client.player.connection.sendCommand(line);
    }

    /** Runs frames until a log line contains {@code text}. */
    public void untilLogged(String text, long millis) {
        until(() -> GameLog.has(text), millis, "log line '" + text + "'");
    }

    /** Runs frames until a line logged since {@code mark} contains {@code text}; that line. */
    public String untilLogged(int mark, String text, long millis) {
        until(() -> !GameLog.since(mark, text).isEmpty(), millis, "log line '" + text + "'");
        return GameLog.since(mark, text).getFirst();
    }
}
