/*
 * Checks that a tile whose heights fall outside the configured band is counted as rejected and is
 * not requested again until a retry delay has passed. A ClientLink is welcomed with session 7, and
 * a RemoteTiles is built on it with the height band -64..64 and a clock the test advances by hand.
 * Every Want the tiles send is decoded and its keys are collected in order. Each step produces the
 * key, ticks, and then compares the collected keys, so one entry means one request.
 */
package dev.quanovan.net.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.quanovan.lod.TileKey;
import dev.quanovan.lod.TileSource;
import dev.quanovan.lod.Tiles;
import dev.quanovan.lod.store.TileRecords;
import dev.quanovan.net.ClientLink;
import dev.quanovan.net.LodCodec;
import dev.quanovan.net.LodMessage;
import dev.quanovan.net.LodProtocol;
import dev.quanovan.net.ProtocolException;
import dev.quanovan.server.ServerConfig;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class RemoteTilesTest {
    private static final String OVERWORLD = "minecraft:overworld";
    private static final TileKey KEY = new TileKey(0, 3, -2);

    @Test
    void aTileOutsideTheHeightBandIsAskedAgainOnlyAfterItsDelay() throws Exception {
        ClientLink link = new ClientLink(bytes -> {}, new ClientLink.Listener() {
            @Override public void welcome(LodMessage.Welcome welcome) {}
            @Override public void fallback(ClientLink.State state, String reason) {}
            @Override public void tiles(LodMessage.Tiles tiles) {}
            @Override public void changed(LodMessage.Changed changed) {}
        });
        link.connected(false, true, true, 8, 0);
        link.receive(LodCodec.encode(new LodMessage.Welcome(LodProtocol.MAX_VERSION, "world", 1L, OVERWORLD, 7,
                ServerConfig.defaults(8).limits())));
        List<TileKey> asked = new ArrayList<>();
        // A one-element array, so that the clock lambda reads the value the test moves forward.
        long[] now = {0};
        // Only Want messages are recorded. A decode failure is rethrown as an AssertionError, so
        // it fails the test instead of being swallowed.
        RemoteTiles tiles = new RemoteTiles(link, OVERWORLD, null, null, bytes -> {
            try {
                if (LodCodec.decodeServerbound(bytes) instanceof LodMessage.Want want) {
                    want.entries().forEach(entry -> asked.add(entry.key()));
                }
            } catch (ProtocolException error) {
                throw new AssertionError(error);
            }
        }, null, "server", "v1", 1L).heights(-64, 64).clock(() -> now[0]);
        Runnable tick = () -> {
            tiles.tick();
            tiles.tick();
        };

        tiles.asBase().produce(KEY, 0);
        tick.run();
        assertEquals(List.of(KEY), asked);
        // A flat tile at height 100, which lies above the band's top of 64.
        byte[] record = TileRecords.encode(Tiles.flat(KEY, 100, 0, 0, TileSource.NOISE), false, new long[1]);
        // Session 7 matches the session id in the Welcome sent earlier.
        tiles.onTiles(new LodMessage.Tiles(7, new byte[0], List.of(LodMessage.TileEntry.tile(KEY, false, 5L, record))));
        // Waits for the reply to be handled before the rejection is counted.
        tiles.awaitResolved();
        assertEquals(1, tiles.rejectedHeights());

        // 2.5 seconds in nanoseconds; producing the key again this soon must not add a second
        // request.
        now[0] += 2_500_000_000L;
        tiles.asBase().produce(KEY, 0);
        tick.run();
        assertEquals(List.of(KEY), asked);
        // 62.5 seconds have now passed in total, so the same produce is asked for again.
        now[0] += 60_000_000_000L;
        tick.run();
        assertEquals(List.of(KEY, KEY), asked);
        tiles.close();
    }
}
