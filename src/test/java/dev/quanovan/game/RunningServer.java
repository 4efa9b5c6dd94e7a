package dev.quanovan.game;

import dev.quanovan.server.LodServerHooks;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BiFunction;
import java.util.function.Supplier;

import net.fabricmc.loader.impl.Entrypoints;
import net.minecraft.server.MinecraftServer;

/**
 * A stand-in server with the mod loaded, run on a thread of its own as the game runs it, in a game
 * directory of its own (the world in its {@code world} folder).
 */
public final class RunningServer implements AutoCloseable {
    public final MinecraftServer server;
    /** The game directory before this one, put back on close. */
    private final String previousGameDir;

    private RunningServer(MinecraftServer server, String previousGameDir) {
        this.server = server;
        this.previousGameDir = previousGameDir;
    }

    /**
     * Starts {@code kind} of server (world folder, seed) with seed 1 and waits until it ticks;
     * {@code serverLod}, when not null, is the {@code -DquanoVan.serverLod} of its start.
     */
    public static RunningServer start(Path gameDir, BiFunction<Path, Long, MinecraftServer> kind, String serverLod) {
        String previous = System.setProperty("fabric.gameDir", gameDir.toString());
        Entrypoints.runMain();
        RunningServer running = new RunningServer(kind.apply(gameDir.resolve("world"), 1L), previous);
        if (serverLod != null) {
            System.setProperty("quanoVan.serverLod", serverLod);
        }
        try {
            Thread.ofPlatform().name("Server thread").start(running.server::runServer);
            running.call(() -> null);
        } finally {
            System.clearProperty("quanoVan.serverLod");
        }
        return running;
    }

    /** Runs {@code task} on the server thread between ticks and returns its result. */
    public <T> T call(Supplier<T> task) {
        CompletableFuture<T> result = new CompletableFuture<>();
        server.execute(() -> {
            try {
                result.complete(task.get());
            } catch (Throwable error) {
                result.completeExceptionally(error);
            }
        });
        try {
            return result.get(30, TimeUnit.SECONDS);
        } catch (Exception error) {
            throw new AssertionError("the server task failed", error);
        }
    }

    /** The LOD server's status lines, as /lod status tells them, read on the server thread. */
    public List<String> statusLines() {
        return call(() -> LodServerHooks.current().statusLines());
    }

    /** Stops the server as the game does and waits until it has. */
    @Override
    public void close() {
        server.halt(true);
        if (previousGameDir == null) {
            System.clearProperty("fabric.gameDir");
        } else {
            System.setProperty("fabric.gameDir", previousGameDir);
        }
    }
}
