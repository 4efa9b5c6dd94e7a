package dev.quanovan.game;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import net.fabricmc.loader.impl.Entrypoints;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.InProcessConnection;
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
    private InProcessConnection connection;

    private Game(Path dir) {
        this.dir = dir;
        this.client = new Minecraft();
        Entrypoints.runClient();
    }

    /** The game, started in a fresh game directory; settings pinned by {@code -DquanoVan.*} before this call. */
    public static Game start() {
        try {
            Path dir = Files.createTempDirectory("macos_voxel-game");
            System.setProperty("fabric.gameDir", dir.toString());
            return new Game(dir);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Opens (or creates) the singleplayer world {@code name} and waits until the player is in it. */
    public Game join(String name) {
        server = new IntegratedServer(dir.resolve("saves").resolve(name), SEED, PLAYER);
        Thread.ofPlatform().name("Server thread").daemon().start(server::runServer);
        connection = InProcessConnection.connect(client, server, null, PLAYER, "Player");
        until(() -> client.level != null && client.player != null, 20_000, "the player to enter the world");
        return this;
    }

    public IntegratedServer server() {
        return server;
    }

    /** Leaves the world and stops its server. */
    public void leave() {
        connection.disconnect();
        server.halt(true);
        frames(1);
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
                throw new AssertionError("No " + what + " within " + millis + " ms; log tail:\n"
                        + String.join("\n", GameLog.lines().subList(Math.max(0, GameLog.lines().size() - 30),
                                GameLog.lines().size())));
            }
            client.runTick(true);
            Thread.onSpinWait();
        }
    }

    /** Runs frames until a log line contains {@code text}. */
    public void untilLogged(String text, long millis) {
        until(() -> GameLog.has(text), millis, "log line '" + text + "'");
    }
}
