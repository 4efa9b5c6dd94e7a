/*
 * Drives /lod through the server's command dispatcher with players of operator levels 2, 4 and 1,
 * and checks each chat reply. Pause and resume answer the caller and echo to the other operator,
 * while status answers the caller only. A reload applies one changed setting, rejects an
 * out-of-range one and keeps its old value, and flags one that needs a restart. The second test
 * covers serving switched off in the settings, and a server whose LOD part failed to start. There,
 * replies to the console source and the start or failure lines are checked in the game log from a
 * mark onward.
 */
package dev.quanovan.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.quanovan.game.GameLog;
import dev.quanovan.game.RunningServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.dedicated.DedicatedServer;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

@Tag("game")
class LodCommandsTest {
    /**
     * The pausing operator sees this text as is; other operators see it wrapped as "[Op: ...]".
     */
    private static final String HELD = "Metalith: LOD background work held; players are still answered. /lod resume releases it.";

    /** Runs the command line as the source, on the server thread. */
    private static void run(RunningServer running, CommandSourceStack source, String line) throws Exception {
        // Commands must run on the server thread; call waits for the result, and the lambda
        // returns null only to fit the callable form.
        running.call(() -> {
            running.server.getCommands().performPrefixedCommand(source, line);
            return null;
        });
    }

    private static List<String> chat(LodPlayer player) {
        // The messages are read and then cleared, so each later check sees only what the last
        // command produced.
        List<String> lines = player.player.chatMessages().stream().map(Component::getString).toList();
        player.player.chatMessages().clear();
        return lines;
    }

    @Test
    void operatorsRunLodAndTheOtherOperatorsSeeWhatChanged(@TempDir Path dir) throws Exception {
        // Only log lines written after this mark are checked at the end, so output from other
        // tests cannot satisfy the assertions.
        int mark = GameLog.mark();
        try (RunningServer running = RunningServer.start(dir, DedicatedServer::new, null)) {
            LodPlayer op = LodPlayer.join(running, "Op", 2);
            LodPlayer admin = LodPlayer.join(running, "Admin", 4);
            // Level 1 is below what /lod needs: the guest is answered "Unknown command" at the
            // end, while levels 2 and 4 both run it.
            LodPlayer guest = LodPlayer.join(running, "Guest", 1);

            run(running, op.player.createCommandSourceStack(), "/lod status");
            List<String> status = chat(op);
            assertTrue(status.getFirst().startsWith("Metalith LOD serving on, sessions 0 (hello 0, refused 0"), status::toString);
            assertTrue(status.getLast().startsWith("looks 1, world id "), status::toString);
            assertEquals(List.of(), chat(admin), "status answers its caller alone");

            run(running, op.player.createCommandSourceStack(), "/lod pause");
            assertEquals(List.of(HELD), chat(op));
            // The admin also receives the echo, which shows that operator broadcasts reach
            // operators other than the caller.
            assertEquals(List.of("[Op: " + HELD + "]"), chat(admin));
            run(running, admin.player.createCommandSourceStack(), "/lod resume");
            assertEquals(List.of("Metalith: LOD background work released."), chat(admin));
            assertEquals(List.of("[Admin: Metalith: LOD background work released.]"), chat(op));

            Path file = dir.resolve("config").resolve(ServerConfig.FILE_NAME);
            // The default worker count depends on the processor count, so it is recomputed here to
            // match the exact text in the written file.
            int workers = ServerConfig.defaults(Runtime.getRuntime().availableProcessors()).workers();
            // There are three edits: playerKiBps is halved and applied live, workers is raised and
            // needs a restart, and requestsPerSecond 0 falls outside 1 to 1000, so 20 is kept.
            Files.writeString(file, Files.readString(file).replace("\"playerKiBps\": 1024", "\"playerKiBps\": 512")
                    .replace("\"workers\": " + workers, "\"workers\": " + (workers + 1))
                    .replace("\"requestsPerSecond\": 20", "\"requestsPerSecond\": 0"));
            run(running, op.player.createCommandSourceStack(), "/lod reload");
            assertEquals(List.of("Metalith server settings: requestsPerSecond must be a whole number from 1 to 1000, got '0'; "
                            + "keeping 20", "Applied: playerKiBps 1024 -> 512",
                    "Needs a server restart: workers " + workers + " -> " + (workers + 1)), chat(op));
            // The admin receives the same three reload lines as operator echoes.
            assertEquals(3, chat(admin).size());

            run(running, guest.player.createCommandSourceStack(), "/lod status");
            assertEquals(List.of("Unknown command: lod"), chat(guest));
        }
        List<String> log = GameLog.since(mark);
        assertTrue(log.contains("INFO macos_voxel: Metalith LOD server: background work held by an operator"), log::toString);
        assertTrue(log.contains("INFO macos_voxel: Metalith LOD server: background work released by an operator"), log::toString);
        // The operator echo also reaches the server log under the MinecraftServer logger,
        // bracketed with the caller's name.
        assertTrue(log.contains("INFO MinecraftServer: [Op: Applied: playerKiBps 1024 -> 512]"), log::toString);
    }

    @Test
    void withServingOffOrNoServerTheCommandsSaySo(@TempDir Path dir) throws Exception {
        int mark = GameLog.mark();
        try (RunningServer running = RunningServer.start(dir.resolve("off"), DedicatedServer::new, "enabled=false")) {
            // The console source's replies appear only in the log, as MinecraftServer INFO lines,
            // which is where the later assertions look for them.
            run(running, running.server.createCommandSourceStack(), "/lod pause");
            run(running, running.server.createCommandSourceStack(), "/lod status");
        }
        // A file where the server cache goes: the LOD server cannot open.
        Files.createDirectories(dir.resolve("broken"));
        // An empty file named metalith takes the place where the cache directory would be created.
        Files.writeString(dir.resolve("broken").resolve("metalith"), "");
        try (RunningServer running = RunningServer.start(dir.resolve("broken"), DedicatedServer::new, null)) {
            run(running, running.server.createCommandSourceStack(), "/lod status");
        }
        List<String> log = GameLog.since(mark);
        assertTrue(log.contains("INFO macos_voxel: Metalith LOD server off in the settings"), log::toString);
        assertTrue(log.contains("INFO MinecraftServer: Metalith: LOD serving is off; nothing to pause."), log::toString);
        // Status still answers with serving off, and every counter is zero.
        assertTrue(log.contains("INFO MinecraftServer: Metalith LOD serving off, sessions 0 (hello 0, refused 0, protocol "
                + "errors 0, stale 0, over quota 0), outstanding 0"), log::toString);
        assertTrue(log.stream().anyMatch(line -> line.startsWith(
                "ERROR macos_voxel: Metalith LOD server could not start; this server sends no LODs")), log::toString);
        assertTrue(log.contains("INFO MinecraftServer: The Metalith LOD server is not running."), log::toString);
    }
}
