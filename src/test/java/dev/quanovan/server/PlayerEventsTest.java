/*
 * Follows one player's LOD session through a teleport to the nether, a respawn back to the
 * overworld, a respawn in the same dimension, and leaving the server. Each change of dimension
 * makes the server push a new Welcome with a new session number, without another hello. The
 * same-dimension respawn keeps the session, so a want on it is answered. A want sent on a
 * superseded session is counted as stale. The first status line is compared after the respawns and
 * after removal, when the session count drops to zero while the other counters stay.
 */
package dev.quanovan.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import dev.quanovan.game.RunningServer;
import dev.quanovan.lod.TileKey;
import dev.quanovan.net.LodMessage;

import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import net.minecraft.server.dedicated.DedicatedServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

@Tag("game")
class PlayerEventsTest {
    /**
     * The first status line holds the session count and the hello, refused, protocol error, stale
     * and over-quota counters.
     */
    private static String sessions(RunningServer running) throws Exception {
        return running.statusLines().getFirst();
    }

    @Test
    void aNewDimensionOrARespawnRenewsTheSessionAndLeavingEndsIt(@TempDir Path dir) throws Exception {
        try (RunningServer running = RunningServer.start(dir, DedicatedServer::new, "serveGeneratedTerrain=false")) {
            LodPlayer lod = LodPlayer.join(running, "Alex", 0);
            LodMessage.Welcome overworld = (LodMessage.Welcome) lod.hello(32);

            // No hello is sent here; the teleport alone makes the server send the nether Welcome.
            running.call(() -> lod.player.teleportTo(running.server.getLevel(Level.NETHER), 0, 80, 0, Set.of(), 0, 0,
                    false));
            LodMessage.Welcome nether = lod.next(LodMessage.Welcome.class);
            assertEquals("minecraft:the_nether", nether.dimension());
            assertNotEquals(overworld.session(), nether.session());
            // A want of the old session is a stale straggler.
            lod.send(new LodMessage.Want(overworld.session(),
                    List.of(new LodMessage.WantEntry(new TileKey(0, 0, 0), 0, false, 0L))));

            // Respawning brings the player back to the overworld, under a new session.
            ServerPlayer respawned = running.call(() -> running.server.getPlayerList().respawn(lod.player, true));
            LodMessage.Welcome back = lod.next(LodMessage.Welcome.class);
            assertEquals("minecraft:overworld", back.dimension());
            assertNotEquals(nether.session(), back.session());
            // A respawn in the same dimension keeps it: a want of it is answered.
            ServerPlayer again = running.call(() -> running.server.getPlayerList().respawn(respawned, false));
            // want blocks until the key is answered; what this shows is that the kept session gets
            // an answer, whatever its status.
            assertEquals(LodMessage.Status.UNAVAILABLE,
                    lod.want(back.session(), new TileKey(0, 0, 0)).get(new TileKey(0, 0, 0)).status());
            // Hello stays at 1 because renewals send no hello, and stale is 1 from the want on the
            // old overworld session.
            assertEquals("Metalith LOD serving on, sessions 1 (hello 1, refused 0, protocol errors 0, stale 1, over "
                    + "quota 0), outstanding 0", sessions(running));

            running.call(() -> {
                running.server.getPlayerList().remove(again);
                return null;
            });
            // Removing the player ends its session, while the cumulative counters keep their
            // values.
            assertEquals("Metalith LOD serving on, sessions 0 (hello 1, refused 0, protocol errors 0, stale 1, over "
                    + "quota 0), outstanding 0", sessions(running));
        }
    }
}
