package dev.quanovan.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.quanovan.game.GameLog;
import dev.quanovan.game.RunningServer;
import dev.quanovan.lod.ColumnTile;
import dev.quanovan.lod.TileKey;
import dev.quanovan.lod.source.Worlds;
import dev.quanovan.lod.store.TileRecords;
import dev.quanovan.net.LodMessage;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.dedicated.DedicatedServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.LevelChunk;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** What a tile tells of the ground below, and the look definitions that go with it. */
@Tag("game")
class PrivacyAndLooksTest {
    /** Saved flat chunk (9, 1) of tile (2, 0) with a shaft down to y 50 at block (154, 24). */
    private static final TileKey SAVED = new TileKey(0, 2, 0);
    /** A column of flat ground, and one beside the shaft. */
    private static final int FLAT = ColumnTile.index(24, 24), BESIDE = ColumnTile.index(25, 24);

    private static LodMessage.TileEntry saved(LodPlayer lod, int session, long cachedHash) throws Exception {
        return lod.want(session, Map.of(SAVED, cachedHash)).get(SAVED);
    }

    private static int lastDefinitions(LodPlayer lod) {
        return lod.definitions.getLast().length;
    }

    @Test
    void onlyExposedWallBandsAreSentAndLooksAreSentOncePerSessionAndKept(@TempDir Path dir) throws Exception {
        ServerLevel before = Worlds.overworld(dir.resolve("world"));
        LevelChunk chunk = Worlds.flat(before, 9, 1);
        for (int y = 50; y <= 63; y++) {
            Worlds.set(chunk, 10, y, 8, Blocks.AIR.defaultBlockState());
        }
        before.getChunkSource().chunkMap.save(chunk).join();
        before.getChunkSource().close();

        String looks;
        LodMessage.TileEntry first;
        try (RunningServer running = RunningServer.start(dir, DedicatedServer::new, "exactGeneration=false")) {
            LodPlayer lod = LodPlayer.join(running, "Alex", 0);
            int session = ((LodMessage.Welcome) lod.hello(32)).session();
            first = saved(lod, session, 0L);
            ColumnTile.Walls walls = TileRecords.decode(first.record(), SAVED).tile().walls();
            // Under flat ground the dirt and stone bands are hidden: the side look stands for both.
            assertEquals(255, walls.subDepth()[FLAT] & 0xFF);
            assertEquals(walls.sideColor()[FLAT], walls.subColor()[FLAT]);
            // Beside the shaft both show: dirt from one block down, stone from four.
            assertEquals(1, walls.subDepth()[BESIDE]);
            assertEquals(4, walls.rockDepth()[BESIDE]);
            assertNotEquals(walls.sideColor()[BESIDE], walls.subColor()[BESIDE]);

            assertTrue(lastDefinitions(lod) > 0);
            saved(lod, session, 0L);
            assertEquals(0, lastDefinitions(lod), "the definitions went with the first answer");
            // Another session, through the nether and back, is sent them again.
            for (ResourceKey<Level> dimension : List.of(Level.NETHER, Level.OVERWORLD)) {
                running.call(() -> lod.player.teleportTo(running.server.getLevel(dimension), 0, 80, 0, Set.of(), 0, 0,
                        false));
                session = lod.next(LodMessage.Welcome.class).session();
            }
            saved(lod, session, 0L);
            assertTrue(lastDefinitions(lod) > 0);
            looks = running.statusLines().getLast();
        }

        // After a restart the looks are all there with the same handles, so a cached tile is still good.
        int mark = GameLog.mark();
        try (RunningServer running = RunningServer.start(dir, DedicatedServer::new, "exactGeneration=false")) {
            LodPlayer lod = LodPlayer.join(running, "Alex", 0);
            int session = ((LodMessage.Welcome) lod.hello(32)).session();
            assertEquals(LodMessage.Status.UNCHANGED, saved(lod, session, first.hash()).status());
        }
        // "looks N, world id ID" before the restart; the start line names the same id and at least N looks.
        int size = Integer.parseInt(looks.substring("looks ".length(), looks.indexOf(',')));
        String id = looks.substring(looks.lastIndexOf(' ') + 1);
        Matcher start = Pattern.compile(".*Metalith LOD server on: world id " + id + ", .* look table (\\d+) entries")
                .matcher(String.join("\n", GameLog.since(mark)));
        assertTrue(start.find(), looks);
        assertTrue(Integer.parseInt(start.group(1)) >= size, start.group());
    }
}
