package dev.quanovan.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.quanovan.config.ConfigStore;
import dev.quanovan.game.Game;
import dev.quanovan.game.GameLog;
import dev.quanovan.world.BlockChangeTracker;
import dev.vitrail.render.DistantDraw;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

/** The singleplayer LOD session, drawn through Vitrail. */
@Tag("vitrail")
class LodSessionTest {
    static {
        System.setProperty("quanoVan.lodRadius", "8");
    }

    private static final Game GAME = Game.start();

    /** A counter of the session's tile world, as its bench report gives it. */
    private static long counter(String name) {
        Object line = Game.report("lod").get("scheduler");
        Matcher matcher = Pattern.compile(" " + name + "=(\\d+)").matcher(String.valueOf(line));
        return matcher.find() ? Long.parseLong(matcher.group(1)) : -1;
    }

    private static long number(String key) {
        return ((Number) Game.report("lod").getOrDefault(key, -1)).longValue();
    }

    @Test
    void aSessionOpensBuildsAndDrawsTilesAndItsDiskCacheServesTheNextOne() throws IOException {
        Object before = DistantDraw.lastDrawn(true);
        int mark = GameLog.mark();
        GAME.join("session");
        GAME.untilLogged(mark, "LOD session opened for minecraft:overworld: renderer vitrail, radius 8 chunks, "
                + "noise true, cache true, saved import true", 5_000);
        // Tiles come from the chunks the server sent and from the seed's noise, are meshed and handed to Vitrail.
        GAME.until(() -> DistantDraw.lastDrawn(true) != before && number("liveChunks") > 0
                && !GameLog.since(mark, "LOD far detail complete after").isEmpty(), 20_000,
                "a drawn tile, live chunks and a milestone");
        assertTrue(number("exactTiles") > 0 && counter("produced") > 0 && counter("uploaded") > 0);
        assertTrue(DistantDraw.lastDrawn(true).triangles() > 0);

        // Leaving the world closes the session; its tiles stay on disk.
        GAME.leave();
        assertFalse(GameLog.since(mark, "LOD session closed").isEmpty());
        assertEquals(Map.of("active", false), Game.report("lod"));
        try (Stream<Path> files = Files.walk(GAME.dir.resolve("macos-voxel/cache/session"))) {
            assertTrue(files.anyMatch(Files::isRegularFile));
        }

        // The next session reads them back.
        GAME.join("session");
        GAME.until(() -> counter("cache") > 0, 10_000, "tiles read from the cache");

        // In another dimension a session of its own opens, fed by the chunks of that level.
        int nether = GameLog.mark();
        GAME.server().execute(() -> GAME.server().getPlayerList().getPlayers().getFirst()
                .teleportTo(GAME.server().getLevel(Level.NETHER), 0.5, 70, 0.5, Set.of(), 0, 0, false));
        GAME.untilLogged(nether, "LOD session opened for minecraft:the_nether", 10_000);
        GAME.until(() -> number("liveChunks") > 0 && counter("uploaded") > 0, 10_000, "the nether's chunks and tiles");
        assertTrue(Files.isDirectory(GAME.dir.resolve("macos-voxel/cache/session/minecraft_the_nether")));
    }

    @Test
    void aPlacedBlockRebuildsItsTileAndAGrownRadiusImportsTheSavedChunksOfTheNewRing() {
        GAME.join("edits");
        GAME.until(() -> counter("uploaded") > 0, 20_000, "tiles");
        long invalidated = counter("invalidated"), uploaded = counter("uploaded");
        long asked = BlockChangeTracker.requested();
        LocalPlayer player = GAME.client.player;
        double x = player.getX(), y = player.getY(), z = player.getZ();
        player.connection.sendPlaceBlock(new BlockPos((int) Math.floor(x), (int) y + 20, (int) Math.floor(z)), Blocks.STONE.defaultBlockState());
        GAME.until(() -> BlockChangeTracker.requested() > asked && counter("invalidated") > invalidated
                && counter("uploaded") > uploaded, 5_000, "the tile rebuilt");
        assertEquals(asked + 1, BlockChangeTracker.requested());

        // The player walks ten chunks east and back, and the world is saved: the chunks seen there lie
        // between 8 and 12 chunks from the player.
        player.setPos(x + 160, y, z);
        GAME.until(() -> GAME.client.level.getChunkSource().getChunkNow(10, 0) != null, 5_000, "the chunks there");
        GAME.command("save-all");
        GAME.until(() -> GAME.client.gui.chatMessages().stream().anyMatch(line -> line.getString().equals("Saved the game")),
                5_000, "the save");
        player.setPos(x, y, z);
        int mark = GameLog.mark();
        try {
            ConfigStore.get().change(config -> config.withRadiusChunks(12));
            assertFalse(GameLog.since(mark, "LOD distance grew from 8 to 12 chunks: importing the saved chunks of the new ring")
                    .isEmpty());
            String ring = GAME.untilLogged(mark, "Saved-chunk import finished", 5_000);
            assertFalse(ring.contains("finished: 0 of"), ring);
            // The imported ring only grows: back to 8 chunks and out to 12 again imports nothing more.
            ConfigStore.get().change(config -> config.withRadiusChunks(8));
            ConfigStore.get().change(config -> config.withRadiusChunks(12));
            assertEquals(1, GameLog.since(mark, "LOD distance grew").size());
        } finally {
            ConfigStore.get().change(config -> config.withRadiusChunks(8));
        }
    }
}
