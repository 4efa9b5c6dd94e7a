/*
 * Tests RemoteCache's on-disk store, kept per server and per world. Look definitions appended to
 * looks.dat are replayed into a ReceivedLooks on the next open, and a torn final frame is cut so
 * later appends replay too. A different fingerprint clears both the stored tiles and the looks.
 * enforceCap removes the stalest world directories other than the current one once a server's
 * total passes MAX_BYTES.
 */
package dev.quanovan.net.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.quanovan.lod.ColumnTile;
import dev.quanovan.lod.TileKey;
import dev.quanovan.lod.TileSource;
import dev.quanovan.lod.Tiles;
import dev.quanovan.lod.color.LookCodec;
import dev.quanovan.lod.color.LookSpaces;
import dev.quanovan.lod.color.LookTable;
import dev.quanovan.lod.color.ReceivedLooks;

import java.io.ByteArrayOutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RemoteCacheTest {
    private static final TileKey KEY = new TileKey(2, -3, 5);

    /**
     * The server, world, dimension and version are fixed. Only the fingerprint and the looks sink
     * vary between opens, and log collects every message.
     */
    private static RemoteCache open(Path root, long fingerprint, ReceivedLooks looks, List<String> log)
            throws Exception {
        return RemoteCache.open(root, "play.example:25565", "world", fingerprint, "minecraft:overworld", "v1",
                looks, log::add);
    }

    @Test
    void aRejoinReplaysTheLooksUpToATornTailAndOtherIdsClearTheTiles(@TempDir Path root) throws Exception {
        LookTable table = new LookTable(1 << 10);
        LookSpaces.Space space = new LookSpaces(table).forLevel(0);
        // grass exists before the first writeRange, so it is in definitions.
        int grass = space.base(0, 1);
        ByteArrayOutputStream definitions = new ByteArrayOutputStream();
        LookCodec.writeRange(table, 1, table.size(), definitions);
        // known is the table size before stone is added, so later holds only the definitions made
        // after that point.
        int known = table.size(), stone = space.base(4, 0);
        ByteArrayOutputStream later = new ByteArrayOutputStream();
        LookCodec.writeRange(table, known, table.size(), later);
        // A flat tile at height 70 with grass on top, stored below with hash 99.
        ColumnTile look = Tiles.flat(KEY, 70, grass, 0, TileSource.NOISE);

        List<String> log = new ArrayList<>();
        try (RemoteCache cache = open(root, 42, new ReceivedLooks(1 << 10), log)) {
            // The colon in the server name becomes an underscore in the directory name.
            assertEquals(root.resolve("play.example_25565").resolve("world"), cache.directory());
            cache.appendDefinitions(definitions.toByteArray());
            cache.write(look, 99L);
        }
        // An append cut short: its frame says more bytes than follow.
        Files.write(root.resolve("play.example_25565/world/looks.dat"),
                ByteBuffer.allocate(7).putInt(1000).array(), StandardOpenOption.APPEND);

        ReceivedLooks looks = new ReceivedLooks(1 << 10);
        try (RemoteCache cache = open(root, 42, looks, log)) {
            // stone is not defined yet, because later has not been appended.
            assertTrue(looks.defined(grass) && !looks.defined(stone));
            RemoteCache.Cached cached = cache.read(KEY).orElseThrow();
            assertEquals(99L, cached.hash());
            assertEquals(grass, cached.look().surfaceColor(17));
            // This batch is appended after the cut point, where the torn tail used to start.
            cache.appendDefinitions(later.toByteArray());
        }
        // The torn tail was cut, so the batch appended after it replays too.
        ReceivedLooks again = new ReceivedLooks(1 << 10);
        // Opening alone replays looks.dat, so the cache is closed at once.
        open(root, 42, again, log).close();
        assertTrue(again.defined(grass) && again.defined(stone));
        // Cutting the torn tail logs nothing.
        assertEquals(List.of(), log);

        ReceivedLooks other = new ReceivedLooks(1 << 10);
        // Fingerprint 43 differs from the 42 used before, so the world directory is cleared: no
        // looks, no tile, and one log line.
        try (RemoteCache cache = open(root, 43, other, log)) {
            assertEquals(0, other.size());
            assertTrue(cache.read(KEY).isEmpty());
        }
        assertEquals(1, log.size());
        assertTrue(log.getFirst().endsWith("is from other block or biome ids or damaged; clearing it"), log::toString);
    }

    @Test
    void overTwoGibibytesTheStalestOtherWorldsGo(@TempDir Path server) throws Exception {
        // Three world directories under one server directory. current is the one in use.
        Path stale = Files.createDirectories(server.resolve("stale"));
        Path recent = Files.createDirectories(server.resolve("recent"));
        Path current = Files.createDirectories(server.resolve("current"));
        // Sparse: counted at its length, not its blocks.
        try (RandomAccessFile big = new RandomAccessFile(stale.resolve("tiles").toFile(), "rw")) {
            // Sparse, so it is counted at its full length, and together with the other 20 bytes
            // the total passes MAX_BYTES.
            big.setLength(RemoteCache.MAX_BYTES);
        }
        Files.write(recent.resolve("tiles"), new byte[10]);
        Files.write(current.resolve("tiles"), new byte[10]);
        // stale's timestamp is 1000 ms and recent keeps the current time. current, at 0, is the
        // oldest of all but is kept because it is the world in use.
        Files.setLastModifiedTime(stale, FileTime.fromMillis(1_000));
        Files.setLastModifiedTime(current, FileTime.fromMillis(0));

        List<String> log = new ArrayList<>();
        RemoteCache.enforceCap(server, current, log::add);
        assertFalse(Files.exists(stale));
        assertTrue(Files.exists(recent.resolve("tiles")) && Files.exists(current.resolve("tiles")));
        // Only stale goes. Removing it brings the total back under the cap, so recent survives.
        assertEquals(List.of("LOD server cache over 2 GiB for " + server.getFileName() + ": removed " + stale), log);
    }
}
