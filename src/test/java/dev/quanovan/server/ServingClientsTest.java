/*
 * Starts a dedicated server and a modded client in one process and waits for the client to hold at
 * least four tiles. It then ends the session with bye on the client and waits for the server to
 * count no sessions. Next it opens the client's and the server's tile caches for the same world.
 * For each level it checks the 5 by 5 tiles around the tile holding 0,0: every tile the client
 * kept must match its stored hash, and every level-0 tile must match the server's.
 */
package dev.quanovan.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.quanovan.game.Game;
import dev.quanovan.game.RunningServer;
import dev.quanovan.lod.TileKey;
import dev.quanovan.lod.store.StoredTile;
import dev.quanovan.lod.store.TileCache;
import dev.quanovan.net.ClientLink;
import dev.quanovan.net.client.ClientNetworking;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.stream.Stream;

import net.minecraft.SharedConstants;
import net.minecraft.server.dedicated.DedicatedServer;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

/** A modded client in the same process joins the dedicated server and is served. */
@Tag("vitrail")
class ServingClientsTest {
    /**
     * Both caches are opened with the current game version, the overworld and default options, so
     * reads from the two are comparable.
     */
    private static TileCache cache(Path dir) throws Exception {
        return TileCache.open(dir, SharedConstants.getCurrentVersion().name(), "minecraft:overworld",
                TileCache.Options.defaults());
    }

    @Test
    void aClientGetsTheServersTilesAndSaysBye() throws Exception {
        System.setProperty("quanoVan.lodRadius", "8");
        Game game = Game.start();
        // Tiles from the seed alone: no chunk save rebuilds one that the client was sent.
        try (RunningServer running = RunningServer.start(game.dir, DedicatedServer::new,
                "exactGeneration=false,serveSavedChunks=false,workers=2")) {
            game.join(running);
            // Polls the client's remote tile count for up to 20 seconds; the test fails with the
            // given label if four never arrive.
            game.until(() -> Game.remote("tiles") >= 4, 20_000, "tiles from the server");

            ClientNetworking.link().bye("the test is over");
            // The client's link is already ENDED when bye returns, so this is checked at once; the
            // server's side is awaited below.
            assertEquals(ClientLink.State.ENDED, ClientNetworking.link().state());
            // The first status line must show zero sessions with one hello counted, which proves
            // this client's session started and then ended.
            game.until(() -> running.statusLines().getFirst().contains("sessions 0 (hello 1,"), 5_000,
                    "the session to end");
            game.leaveServer();
        }

        // The client keeps each tile as the server built it, hash for hash; the finest, which no later
        // build replaces, are still the server's.
        Path clientDir, serverDir;
        // The first world folder under the client's cache for localhost; its name is reused below
        // to find the server's cache of the same world.
        try (Stream<Path> worlds = Files.list(game.dir.resolve("macos-voxel/remote-cache/localhost"))) {
            clientDir = worlds.findFirst().orElseThrow();
        }
        try (Stream<Path> epochs = Files.list(game.dir.resolve("metalith/server-cache").resolve(clientDir.getFileName()))) {
            // The server keeps tiles under a folder whose name starts with tiles-; the first such
            // folder listed is used.
            serverDir = epochs.filter(dir -> dir.getFileName().toString().startsWith("tiles-")).findFirst().orElseThrow();
        }
        int kept = 0, finest = 0;
        try (TileCache client = cache(clientDir.resolve("tiles/minecraft_overworld"));
                TileCache server = cache(serverDir.resolve("minecraft_overworld"))) {
            for (int level = 0; level <= TileKey.MAX_LEVEL; level++) {
                TileKey centre = TileKey.containing(level, 0, 0);
                for (int z = centre.z() - 2; z <= centre.z() + 2; z++) {
                    for (int x = centre.x() - 2; x <= centre.x() + 2; x++) {
                        TileKey key = new TileKey(level, x, z);
                        Optional<StoredTile> received = client.read(key);
                        // Tiles the client never received are skipped, so kept counts only
                        // received tiles.
                        if (received.isEmpty()) {
                            continue;
                        }
                        // The first part stored with a received tile is taken as its hash and must
                        // equal the hash computed from the tile's content.
                        long hash = received.get().parts()[0];
                        assertEquals(hash, Built.hash(received.get().tile()), key::toString);
                        kept++;
                        if (level == 0) {
                            // orElseThrow fails the test if the server has no level-0 tile that
                            // the client kept.
                            assertEquals(hash, Built.hash(server.read(key).orElseThrow().tile()), key::toString);
                            finest++;
                        }
                    }
                }
            }
        }
        // At least one level-0 tile must have been compared; the message gives both counts, such
        // as "12 tiles kept, 3 of level 0".
        assertTrue(finest > 0, kept + " tiles kept, " + finest + " of level 0");
    }
}
