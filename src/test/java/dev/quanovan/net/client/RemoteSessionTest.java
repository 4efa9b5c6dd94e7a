package dev.quanovan.net.client;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.quanovan.config.ConfigStore;
import dev.quanovan.game.Game;
import dev.quanovan.game.GameLog;
import dev.quanovan.game.RunningServer;

import java.util.Set;

import net.minecraft.server.dedicated.DedicatedServer;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

/** The client's LOD session on a server: tiles from the server, kept per server, and what F3 says when there are none. */
@Tag("vitrail")
class RemoteSessionTest {
    /**
     * Moves the player on the server. No client frame runs until the LOD server has read the new place
     * (every tenth tick), so the client asks for the tiles there only once the server serves them.
     */
    private static void moveTo(RunningServer running, double x, double y, double z) {
        int tick = running.call(() -> {
            ServerPlayer player = running.server.getPlayerList().getPlayer(Game.PLAYER);
            player.teleportTo(player.level(), x, y, z, Set.of(), 0, 0, false);
            return running.server.getTickCount();
        });
        while (running.call(running.server::getTickCount) < tick + 20) {
            Thread.onSpinWait();
        }
    }

    @Test
    void tilesFromTheServerAreCachedPerServerAndARejoinRevalidatesThem() {
        System.setProperty("quanoVan.lodRadius", "8");
        Game game = Game.start();
        // Tiles from the seed alone: no chunk save between the sessions rebuilds one.
        try (RunningServer running = RunningServer.start(game.dir, DedicatedServer::new,
                "exactGeneration=false,serveSavedChunks=false,workers=2")) {
            int mark = GameLog.mark();
            game.join(running);
            game.until(() -> Game.remote("tiles") >= 4, 20_000, "tiles from the server");
            game.untilLogged("Vitrail draws the LOD opaque half", 10_000);
            // The player also sees the land 256 blocks east, so that its finest tiles are cached too.
            game.untilLogged(mark, "LOD full coverage after", 20_000);
            double x = game.client.player.getX(), y = game.client.player.getY(), z = game.client.player.getZ();
            long tiles = Game.remote("tiles");
            moveTo(running, x + 256, y, z);
            game.until(() -> Game.remote("tiles") > tiles && Game.debugLines().stream().anyMatch(line ->
                    line.contains(" 0 missing; 100% of the wanted detail ready")), 20_000, "the tiles to the east");
            game.leaveServer();
            assertTrue(GameLog.has("INFO macos_voxel: LOD server cache: " + game.dir.resolve("macos-voxel/remote-cache/localhost")));
            assertTrue(GameLog.has(" (0 look definitions from earlier sessions)"));

            // Back at the spawn, tiles wanted before the cache opens are asked for afresh. Once it is
            // open, the cached tiles to the east are drawn at once and the server confirms them.
            mark = GameLog.mark();
            game.join(running);
            game.untilLogged(mark, "LOD server cache: ", 20_000);
            moveTo(running, x + 256, y, z);
            game.until(() -> Game.remote("unchanged") > 0, 20_000, "cached tiles confirmed");
            assertTrue(Game.remote("drawn") > 0);
            assertTrue(GameLog.lines().stream().anyMatch(line -> line.matches(
                    ".* \\([1-9]\\d* look definitions from earlier sessions\\)")));

            // Server LODs off in the settings: no Hello, and F3 says why.
            ConfigStore.get().change(config -> config.withServerLods(false));
            game.leaveServer();
            game.join(running);
            game.until(() -> Game.debugLines().getFirst().equals("LOD server: server LODs are off in the settings"),
                    5_000, "the F3 line of server LODs off");
            ConfigStore.get().change(config -> config.withServerLods(true));
            game.leaveServer();
        }
        // A server with LOD serving off refuses the Hello.
        try (RunningServer running = RunningServer.start(game.dir, DedicatedServer::new, "enabled=false")) {
            game.join(running);
            game.until(() -> Game.debugLines().getFirst().equals(
                    "LOD server: refused: LOD serving is off on this server (the server speaks protocol 1-1)"),
                    5_000, "the F3 line of a refusal");
            game.leaveServer();
        }
    }
}
