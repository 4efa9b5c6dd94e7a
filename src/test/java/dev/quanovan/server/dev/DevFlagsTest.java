/*
 * Runs the server with the LOD channel switched off and dev tools on. The first test boots a
 * dedicated server with two fake sessions and waits for its status line to show both welcomed and
 * answered. It then ticks long enough for a dev status line, stops the server and checks the log
 * lines. The second test joins a client to a server started with no LOD options and waits for the
 * client's F3 line to say the server lacks the mod.
 */
package dev.quanovan.server.dev;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.quanovan.game.Game;
import dev.quanovan.game.GameLog;
import dev.quanovan.game.RunningServer;
import dev.quanovan.net.LodPayload;
import dev.quanovan.server.LodServerHooks;

import java.nio.file.Path;
import java.util.List;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.loader.impl.Entrypoints;
import net.minecraft.server.dedicated.DedicatedServer;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The server's dev switches; the mod reads the channel and dev tools switches once, at its start, so
 * they are set before anything here starts it.
 */
@Tag("game")
class DevFlagsTest {
    static {
        // The static block runs before either test, and so before runMain or Game.start reads
        // these switches.
        System.setProperty("quanoVan.serverLodChannel", "false");
        System.setProperty("quanoVan.serverDevTools", "true");
    }

    @Test
    void fakeSessionsFlyWithoutTheChannelAndTheDevStatusLineTellsOfThem(@TempDir Path dir) throws Exception {
        // The game dir must point at the temp folder before runMain starts the entry points.
        System.setProperty("fabric.gameDir", dir.toString());
        Entrypoints.runMain();
        // These two apply only to this server's start; the finally clears them even if initServer
        // throws, so the second test never sees them.
        System.setProperty("quanoVan.serverFakeSessions", "2");
        System.setProperty("quanoVan.serverLod", "exactGeneration=false");
        DedicatedServer server = new DedicatedServer(dir.resolve("world"), 1L);
        try {
            server.initServer();
        } finally {
            System.clearProperty("quanoVan.serverFakeSessions");
            System.clearProperty("quanoVan.serverLod");
        }
        // With the channel switch off, the LOD payload id must not be registered.
        assertFalse(ServerPlayNetworking.channels().contains(LodPayload.TYPE.id()));
        // A 20-second deadline; the loop below checks the status line every 20 ms.
        long deadline = System.nanoTime() + 20_000_000_000L;
        // The regex needs exactly 2 welcomes and 0 ended; [1-9]\d* rules out zero answers.
        while (!LodServerHooks.current().statusLine().matches(".*fake LOD sessions 2 .*: 2 welcomes, 0 ended, "
                + "\\d+ messages sent, [1-9]\\d* answers.*")) {
            assertTrue(System.nanoTime() < deadline, LodServerHooks.current().statusLine());
            Thread.sleep(20);
        }
        // Ticks as fast as they come: the dev status line is due every 200.
        for (int tick = 0; tick < ServerDevTools.STATUS_TICKS; tick++) {
            server.tickServer();
        }
        // Stopping before reading the log ensures the dev status line from the ticks above is
        // already written.
        server.stopServer();

        List<String> log = GameLog.lines();
        assertTrue(log.contains("INFO macos_voxel: LOD channel not registered (dev flag): clients see a server without "
                + "the mod"), log::toString);
        assertTrue(log.contains("INFO macos_voxel: Server dev tools on: a status line every 200 ticks"), log::toString);
        assertTrue(log.contains("INFO macos_voxel: LOD server: 2 fake LOD sessions flying from the spawn at "
                + FakeSessions.BLOCKS_PER_SECOND + " blocks/s"), log::toString);
        // The dev line must carry a tick mean over 60, two sessions with no refusals or errors,
        // the fake sessions and the overworld.
        assertTrue(log.stream().anyMatch(line -> line.matches("INFO macos_voxel: Server dev: tick \\d+\\.\\d ms \\(mean "
                + "of 60\\) \\| LOD sessions 2 \\(hello 2, refused 0, protocol errors 0, stale 0, over quota 0\\).* "
                + "\\| fake LOD sessions 2 .* \\| minecraft:overworld .*")),
                log::toString);
    }

    @Test
    void aClientOnAServerWithoutTheChannelSaysSoInF3() {
        Game game = Game.start();
        // With no LOD options, this server still has the channel switched off by the static block,
        // which is why the client reports a server without the mod.
        try (RunningServer running = RunningServer.start(game.dir, DedicatedServer::new, null)) {
            game.join(running);
            game.until(() -> Game.debugLines().getFirst().equals("LOD server: the server does not have the mod"),
                    20_000, "the F3 line of a server without the mod");
            game.client.disconnect();
        }
    }
}
