/*
 * Covers how the LOD server starts and how a world keeps its cache id. A dedicated server writes
 * its default settings file, takes run-only overrides (a valid playerKiBps and an invalid workers
 * that falls back to the default), and logs a start summary and a stop summary. An integrated
 * server refuses a guest's hello until Open to LAN is published. ServerWorldId gives the same id
 * for the same folder, name and number, takes over the id of one renamed folder, and makes a fresh
 * id when two orphaned caches match.
 */
package dev.quanovan.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.quanovan.game.GameLog;
import dev.quanovan.game.RunningServer;
import dev.quanovan.net.LodMessage;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.server.IntegratedServer;
import net.minecraft.server.dedicated.DedicatedServer;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

@Tag("game")
class LodServerStartTest {
    /**
     * This is the prefix of the LOD server's INFO lines in the game log.
     */
    private static final String LOG = "INFO macos_voxel: ";

    @Test
    void aDedicatedServerWritesItsDefaultsTakesOverridesAndLogsItsStartAndStop(@TempDir Path dir) throws Exception {
        int mark = GameLog.mark();
        // Overrides are comma-separated key=value pairs that apply to this run only.
        try (RunningServer running = RunningServer.start(dir, DedicatedServer::new, "playerKiBps=512,workers=many")) {
            assertTrue(running.server.isRunning());
        }
        Path file = dir.resolve("config").resolve(ServerConfig.FILE_NAME);
        ServerConfig defaults = ServerConfig.defaults(Runtime.getRuntime().availableProcessors());
        // The file holds the defaults; the override is for this run only.
        List<String> problems = new ArrayList<>();
        // Parsing falls back to defaults(1), so equality with the processor-based defaults shows
        // that the file itself holds every value; the check is weaker on a machine with one
        // processor.
        assertEquals(defaults, ServerConfig.parse(Files.readString(file), ServerConfig.defaults(1), problems::add));
        assertEquals(List.of(), problems);
        List<String> log = GameLog.since(mark);
        assertTrue(log.contains("WARN macos_voxel: Metalith server settings written with defaults to " + file), log::toString);
        assertTrue(log.contains("WARN macos_voxel: Metalith server settings: workers must be a whole number from 1 to 64, "
                + "got 'many'; keeping " + defaults.workers()), log::toString);
        // The start line carries the overridden 512 KiB/s together with the default worker count
        // that replaced "many".
        assertTrue(log.stream().anyMatch(line -> line.startsWith(LOG + "Metalith LOD server on: world id ")
                && line.endsWith(defaults.workers() + " workers, radius up to 1024 chunks, saved chunks true, terrain "
                        + "from the seed true, 512 KiB/s per player, 4096 KiB/s in total, look table 1 entries")), log::toString);
        assertTrue(log.contains(LOG + "LOD server stopped: sessions 0 (hello 0, refused 0, protocol errors 0, stale 0, "
                + "over quota 0), outstanding 0"), log::toString);
    }

    @Test
    void singleplayerWaitsForOpenToLanAndThenTheFirstGuestOpensIt(@TempDir Path dir) throws Exception {
        int mark = GameLog.mark();
        UUID owner = UUID.randomUUID();
        try (RunningServer running = RunningServer.start(dir, (world, seed) -> new IntegratedServer(world, seed, owner),
                "exactGeneration=false")) {
            LodPlayer guest = LodPlayer.join(running, "Guest", 0);
            // Before the world is published, the hello is refused with code 2.
            assertEquals(2, assertInstanceOf(LodMessage.Refuse.class, guest.hello(32)).code());
            // publishServer runs on the server thread and reports success as true.
            assertTrue(running.call(((IntegratedServer) running.server)::publishServer));
            assertInstanceOf(LodMessage.Welcome.class, guest.hello(32));
        }
        List<String> log = GameLog.since(mark);
        assertTrue(log.contains(LOG + "Metalith LOD server waits for Open to LAN (integrated server; its own player keeps "
                + "the in-process path)"), log::toString);
        assertTrue(log.stream().anyMatch(line -> line.startsWith(LOG + "Metalith LOD server on for LAN guests: world id ")),
                log::toString);
    }

    @Test
    void aWorldKeepsItsCacheIdAndOneRenamedFolderIsTakenOver(@TempDir Path dir) throws Exception {
        Path root = dir.resolve("cache");
        Path world = Files.createDirectories(dir.resolve("world"));
        ServerWorldId first = ServerWorldId.resolve(root, world, "World", 1L);
        // Resolving the same folder, name and number again gives the same id, while changing the
        // number alone gives another id.
        assertEquals(first.id(), ServerWorldId.resolve(root, world, "World", 1L).id());
        assertNotEquals(first.id(), ServerWorldId.resolve(root, world, "World", 2L).id());

        Path renamed = dir.resolve("renamed");
        Files.move(world, renamed);
        ServerWorldId taken = ServerWorldId.resolve(root, renamed, "World", 1L);
        assertEquals(first.id(), taken.id());
        // Once the folder is moved, the old cache is taken over under its id and marked adopted;
        // the next resolve finds it already owned and reports no adoption.
        assertTrue(taken.adopted());
        assertFalse(ServerWorldId.resolve(root, renamed, "World", 1L).adopted());

        // Two caches of a world whose folders are gone: neither is taken, a new id is made.
        ServerWorldId a = ServerWorldId.resolve(root, Files.createDirectories(dir.resolve("a")), "Other", 3L);
        ServerWorldId b = ServerWorldId.resolve(root, Files.createDirectories(dir.resolve("b")), "Other", 3L);
        Files.delete(dir.resolve("a"));
        Files.delete(dir.resolve("b"));
        // Two caches match "Other" with number 3 and both folders are gone, so there is no single
        // candidate; neither is adopted and c gets a third distinct id.
        ServerWorldId c = ServerWorldId.resolve(root, Files.createDirectories(dir.resolve("c")), "Other", 3L);
        assertFalse(c.adopted());
        assertEquals(3, List.of(a.id(), b.id(), c.id()).stream().distinct().count());
    }
}
