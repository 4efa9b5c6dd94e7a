/*
 * Round-trips every message kind through LodCodec in the direction it travels. It also feeds the
 * decoders corrupted byte arrays that must each raise ProtocolException, and checks that the
 * largest messages pass the Fabric payload registry for their direction. The patched offsets
 * follow the layout the test writes for tenKeys: one kind byte, a four-byte int, a four-byte
 * count, then eight bytes per key.
 */
package dev.quanovan.net;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import dev.quanovan.lod.TileKey;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;

import org.junit.jupiter.api.Test;

class LodCodecTest {
    private static final TileKey A = new TileKey(0, -3, 7);
    /**
     * x and z are 2^29 - 1 and -2^29, the ends of a signed 30-bit range, so the round trip covers
     * both extremes at level 9.
     */
    private static final TileKey B = new TileKey(9, 536_870_911, -536_870_912);

    @Test
    void everyKindSurvivesInItsDirection() throws ProtocolException {
        List<LodMessage> toServer = List.of(
                new LodMessage.Hello(1, 2, 1, 8, 96, 512),
                new LodMessage.Want(5, List.of(new LodMessage.WantEntry(A, 11, true, -2L),
                        new LodMessage.WantEntry(B, 12, false, 0L))),
                new LodMessage.Cancel(5, List.of(B, A)),
                new LodMessage.Rate(5, 300),
                new LodMessage.Bye(false, "ids differ \u00e9"));
        // Records compare by value, so a decoded message must equal the original in every field.
        for (LodMessage message : toServer) {
            assertEquals(message, LodCodec.decodeServerbound(LodCodec.encode(message)));
        }
        List<LodMessage> toClient = List.of(
                new LodMessage.Welcome(1, "w0rld", 0x8000_0000_0000_0001L, "minecraft:the_nether", 42,
                        new LodMessage.Limits(512, 4096, 20, 1024, false, true)),
                new LodMessage.Refuse(1, "protocol 2-3 not supported", 1, 1),
                new LodMessage.Changed(42, List.of(A)),
                new LodMessage.Bye(true, "request flood"));
        for (LodMessage message : toClient) {
            assertEquals(message, LodCodec.decodeClientbound(LodCodec.encode(message)));
        }

        // Records hold their byte arrays by reference, so Tiles is compared field by field.
        LodMessage.Tiles tiles = new LodMessage.Tiles(42, new byte[] {1, 2, 3}, List.of(
                LodMessage.TileEntry.tile(A, true, 77L, new byte[] {9, 8}),
                LodMessage.TileEntry.unchanged(B, -5L),
                LodMessage.TileEntry.unavailable(A, 3, 60_000)));
        LodMessage.Tiles back = (LodMessage.Tiles) LodCodec.decodeClientbound(LodCodec.encode(tiles));
        assertEquals(42, back.session());
        assertArrayEquals(tiles.definitions(), back.definitions());
        // fields turns each record byte array into its Arrays.toString text, so list equality
        // compares content instead of references.
        assertEquals(fields(tiles.entries()), fields(back.entries()));
        LodMessage.Tiles empty = new LodMessage.Tiles(1, new byte[0], List.of());
        // Empty definitions must decode to a zero-length array.
        assertEquals(0, ((LodMessage.Tiles) LodCodec.decodeClientbound(LodCodec.encode(empty))).definitions().length);
    }

    private static List<List<Object>> fields(List<LodMessage.TileEntry> entries) {
        return entries.stream().map(e -> List.<Object>of(e.key(), e.status(), e.provisional(), e.hash(),
                Arrays.toString(e.record()), e.reason(), e.retryMillis())).toList();
    }

    @Test
    void malformedInputIsAProtocolError() {
        byte[] hello = LodCodec.encode(new LodMessage.Hello(1, 1, 1, 8, 32, 0));
        byte[] cancel = LodCodec.encode(new LodMessage.Cancel(3, List.of(A)));
        byte[] bye = LodCodec.encode(new LodMessage.Bye(false, "x"));
        byte[] tiles = LodCodec.encode(new LodMessage.Tiles(3, new byte[0],
                List.of(LodMessage.TileEntry.unchanged(A, 1L))));
        // 9 header bytes plus 8 per key. The key bytes stay zero, which is enough for the count
        // checks.
        byte[] tenKeys = new byte[9 + 8 * 10];
        ByteBuffer.wrap(tenKeys).put((byte) 5).putInt(3).putInt(10);
        byte[] overMax = new byte[9 + 8 * 1025];
        // 1025 keys, with all of their bytes present, so only the limit on the count can reject
        // it.
        ByteBuffer.wrap(overMax).put((byte) 5).putInt(3).putInt(1025);

        Map<String, byte[]> toServer = Map.of(
                "empty", new byte[0],
                "cut short", Arrays.copyOf(hello, hello.length - 1),
                "trailing byte", Arrays.copyOf(hello, hello.length + 1),
                "unknown kind", new byte[] {99},
                "client-bound kind", LodCodec.encode(new LodMessage.Changed(1, List.of())),
                "negative count", patchInt(cancel, 5, -1),
                "count past the bytes", Arrays.copyOf(tenKeys, 9 + 8 * 9),
                "count past the limit", overMax,
                "level 10 key", patchLong(cancel, 9, (10L << 60) | 1),
                "bad boolean", patch(bye, 1, 2));
        toServer.forEach((name, bytes) ->
                assertThrows(ProtocolException.class, () -> LodCodec.decodeServerbound(bytes), name));

        Map<String, byte[]> toClient = Map.of(
                "server-bound kind", hello,
                "bad status", patch(tiles, 21, 7),
                "string past the bytes", patchInt(LodCodec.encode(new LodMessage.Refuse(1, "r", 1, 1)), 5, 1000),
                "negative array length", patchInt(tiles, 5, -4));
        toClient.forEach((name, bytes) ->
                assertThrows(ProtocolException.class, () -> LodCodec.decodeClientbound(bytes), name));
    }

    @Test
    void theLargestMessagesFitTheirDirection() {
        // Registers the payload types only if an earlier test in the same JVM has not already done
        // so.
        if (!PayloadTypeRegistry.playC2S().contains(LodPayload.TYPE.id())) {
            LodNetworking.registerPayloads();
        }
        List<LodMessage.WantEntry> wants = new ArrayList<>();
        // MAX_KEYS entries with alternating booleans make the largest Want the codec accepts.
        for (int i = 0; i < LodCodec.MAX_KEYS; i++) {
            wants.add(new LodMessage.WantEntry(new TileKey(3, i, -i), i, i % 2 == 0, i));
        }
        byte[] want = LodCodec.encode(new LodMessage.Want(1, wants));
        byte[] sent = PayloadTypeRegistry.playC2S().encode(new LodPayload(want));
        LodPayload back = (LodPayload) PayloadTypeRegistry.playC2S().decode(LodPayload.TYPE.id(), sent);
        assertArrayEquals(want, back.data());

        // Tiles are budgeted without their look definitions, so a message may pass a mebibyte.
        byte[] tiles = LodCodec.encode(new LodMessage.Tiles(1, new byte[3 << 20], List.of()));
        PayloadTypeRegistry.playS2C().encode(new LodPayload(tiles));
        assertThrows(IllegalArgumentException.class,
                () -> PayloadTypeRegistry.playC2S().encode(new LodPayload(tiles)));
    }

    /**
     * Each helper patches a copy, so an encoded original can be reused. cancel, for example, feeds
     * two separate cases.
     */
    private static byte[] patch(byte[] bytes, int at, int value) {
        byte[] copy = bytes.clone();
        copy[at] = (byte) value;
        return copy;
    }

    private static byte[] patchInt(byte[] bytes, int at, int value) {
        byte[] copy = bytes.clone();
        ByteBuffer.wrap(copy).putInt(at, value);
        return copy;
    }

    private static byte[] patchLong(byte[] bytes, int at, long value) {
        byte[] copy = bytes.clone();
        ByteBuffer.wrap(copy).putLong(at, value);
        return copy;
    }
}
