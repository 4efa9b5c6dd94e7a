// Stand-in for the dedicated server's main: starts the mods (the loader's main entrypoints), then a dedicated
// server on the folder "world" of the game directory, whose console reads commands from standard input
// (with or without the slash) until the server stops ("stop"). The seed is --seed N, else one taken from
// the folder's name, so that a world opened again keeps its terrain.
package net.minecraft.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.impl.Entrypoints;
import net.minecraft.server.dedicated.DedicatedServer;

public final class Main {
    private Main() {
    }

    public static void main(String[] args) throws InterruptedException {
        Path world = FabricLoader.getInstance().getGameDir().resolve("world");
        Entrypoints.runMain();
        DedicatedServer server = new DedicatedServer(world, seed(args, world));
        Thread thread = start(server);
        Thread.ofPlatform().daemon().name("Server console handler").start(() -> {
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            try {
                for (String line; (line = in.readLine()) != null; ) {
                    console(server, line);
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
        thread.join();
    }

    /** Runs the server on its own thread. */
    public static Thread start(MinecraftServer server) {
        return Thread.ofPlatform().name("Server thread").start(server::runServer);
    }

    /** A line typed at the server's console runs as a command of the console, between ticks. */
    public static void console(MinecraftServer server, String line) {
        if (!line.isBlank()) {
            server.execute(() -> server.getCommands().performPrefixedCommand(server.createCommandSourceStack(),
                    line.strip()));
        }
    }

    /** {@code --seed N}, else a seed made from the world folder's name. */
    public static long seed(String[] args, Path world) {
        String given = option(args, "--seed");
        return given != null ? Long.parseLong(given) : world.getFileName().toString().hashCode();
    }

    /** The value after {@code name} in the arguments, or null. */
    public static String option(String[] args, String name) {
        for (int i = 0; i + 1 < args.length; i++) {
            if (args[i].equals(name)) {
                return args[i + 1];
            }
        }
        return null;
    }
}
