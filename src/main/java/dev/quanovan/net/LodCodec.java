/*
 * Turns each LodMessage into a byte array and back. encode writes a kind byte and then the
 * record's fields through a DataOutputStream. decodeServerbound and decodeClientbound both run
 * decode, which reads the same layout from a ByteBuffer, turns any underflow into a
 * ProtocolException, rejects trailing bytes and then checks the kind against the direction being
 * read. The helpers come in pairs (writeKeys with readKeys, writeBytes with readBytes, writeString
 * with readString), and readCount bounds every list length before anything is allocated for it.
 */
package dev.quanovan.net;

import dev.quanovan.lod.TileKey;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The LOD messages as bytes: a kind byte, then the fields in their record order, big-endian. Tile
 * keys travel packed ({@link TileKey#pack}), strings and byte arrays behind an int length, lists
 * behind an int count. Reading never trusts the sender: every shortfall, bad count or value and
 * every byte left over is a {@link ProtocolException}.
 */
public final class LodCodec {
    /** Most keys or wants in one Want, Cancel or Changed message; senders split longer lists. */
    public static final int MAX_KEYS = 1024;
    /** Most answers in one Tiles message. */
    public static final int MAX_TILE_ENTRIES = 512;

    /**
     * These kind bytes open every encoding, and decode's switch maps them back; any other value is
     * an unknown kind.
     */
    private static final int HELLO = 1;
    private static final int WELCOME = 2;
    private static final int REFUSE = 3;
    private static final int WANT = 4;
    private static final int CANCEL = 5;
    private static final int RATE = 6;
    private static final int TILES = 7;
    private static final int CHANGED = 8;
    private static final int BYE = 9;

    /** Smallest encodings, so a count can be checked against the bytes that are left. */
    private static final int KEY_BYTES = 8;
    /**
     * A Want entry is at least a packed key, an int id, a boolean byte and a long hash: 8 + 4 + 1
     * + 8 = 21 bytes. An answer is at least a key, a status byte and the smallest status payload
     * (UNCHANGED's hash or UNAVAILABLE's two ints, 8 bytes each): 8 + 1 + 8 = 17 bytes.
     */
    private static final int WANT_BYTES = KEY_BYTES + 4 + 1 + 8;
    private static final int ANSWER_BYTES = KEY_BYTES + 1 + 8;

    private LodCodec() {}

    /**
     * encode neither checks nor splits lists, so callers must keep keys and wants within MAX_KEYS
     * and answers within MAX_TILE_ENTRIES, or decode refuses the message. The switch has no
     * default, so the sealed interface makes it cover every message kind.
     */
    public static byte[] encode(LodMessage message) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            switch (message) {
                case LodMessage.Hello hello -> {
                    out.writeByte(HELLO);
                    out.writeInt(hello.minVersion());
                    out.writeInt(hello.maxVersion());
                    out.writeInt(hello.tileFormat());
                    out.writeInt(hello.mixtureLimit());
                    out.writeInt(hello.radiusChunks());
                    out.writeInt(hello.rateKiBps());
                }
                // Limits is written inline after the session id, as four ints and then two
                // booleans, which is the order decode rebuilds it in.
                case LodMessage.Welcome welcome -> {
                    out.writeByte(WELCOME);
                    out.writeInt(welcome.version());
                    writeString(out, welcome.worldId());
                    out.writeLong(welcome.registryFingerprint());
                    writeString(out, welcome.dimension());
                    out.writeInt(welcome.session());
                    LodMessage.Limits limits = welcome.limits();
                    out.writeInt(limits.maxRadiusChunks());
                    out.writeInt(limits.maxOutstanding());
                    out.writeInt(limits.requestsPerSecond());
                    out.writeInt(limits.playerKiBps());
                    out.writeBoolean(limits.serveGeneratedTerrain());
                    out.writeBoolean(limits.serveSavedChunks());
                }
                case LodMessage.Refuse refuse -> {
                    out.writeByte(REFUSE);
                    out.writeInt(refuse.code());
                    writeString(out, refuse.reason());
                    out.writeInt(refuse.minVersion());
                    out.writeInt(refuse.maxVersion());
                }
                // Each entry takes exactly 21 bytes: the packed key, the id, the hole flag and the
                // cached hash.
                case LodMessage.Want want -> {
                    out.writeByte(WANT);
                    out.writeInt(want.session());
                    out.writeInt(want.entries().size());
                    for (LodMessage.WantEntry entry : want.entries()) {
                        out.writeLong(entry.key().pack());
                        out.writeInt(entry.id());
                        out.writeBoolean(entry.hole());
                        out.writeLong(entry.cachedHash());
                    }
                }
                case LodMessage.Cancel cancel -> writeKeys(out, CANCEL, cancel.session(), cancel.keys());
                case LodMessage.Rate rate -> {
                    out.writeByte(RATE);
                    out.writeInt(rate.session());
                    out.writeInt(rate.kiBps());
                }
                case LodMessage.Tiles tiles -> {
                    out.writeByte(TILES);
                    out.writeInt(tiles.session());
                    writeBytes(out, tiles.definitions());
                    out.writeInt(tiles.entries().size());
                    for (LodMessage.TileEntry entry : tiles.entries()) {
                        out.writeLong(entry.key().pack());
                        // The status travels as its ordinal, and readAnswer maps 0, 1 and 2 back
                        // to TILE, UNCHANGED and UNAVAILABLE, so reordering Status changes the
                        // wire format.
                        out.writeByte(entry.status().ordinal());
                        // Only the fields of this status follow. The components that are not sent
                        // come back from the TileEntry factories as zero, false or null.
                        switch (entry.status()) {
                            case TILE -> {
                                out.writeBoolean(entry.provisional());
                                out.writeLong(entry.hash());
                                writeBytes(out, entry.record());
                            }
                            case UNCHANGED -> out.writeLong(entry.hash());
                            case UNAVAILABLE -> {
                                out.writeInt(entry.reason());
                                out.writeInt(entry.retryMillis());
                            }
                        }
                    }
                }
                case LodMessage.Changed changed -> writeKeys(out, CHANGED, changed.session(), changed.keys());
                case LodMessage.Bye bye -> {
                    out.writeByte(BYE);
                    out.writeBoolean(bye.fromServer());
                    writeString(out, bye.reason());
                }
            }
        } catch (IOException error) {
            // A byte array stream does not fail.
            throw new UncheckedIOException(error);
        }
        return bytes.toByteArray();
    }

    /** A message from a client: Hello, Want, Cancel, Rate or Bye. */
    public static LodMessage decodeServerbound(byte[] bytes) throws ProtocolException {
        // Passing true makes decode refuse Welcome, Refuse, Tiles and Changed.
        return decode(bytes, true);
    }

    /** A message from the server: Welcome, Refuse, Tiles, Changed or Bye. */
    public static LodMessage decodeClientbound(byte[] bytes) throws ProtocolException {
        return decode(bytes, false);
    }

    /**
     * A wrapped ByteBuffer is big-endian by default, which matches DataOutputStream. A read past
     * the end throws BufferUnderflowException from any getter, and the catch turns it into one
     * "cut short" ProtocolException; ProtocolExceptions thrown by the helpers pass through
     * unchanged.
     */
    private static LodMessage decode(byte[] bytes, boolean serverbound) throws ProtocolException {
        ByteBuffer in = ByteBuffer.wrap(bytes);
        LodMessage message;
        try {
            // get() returns a signed byte, so a kind byte of 128 to 255 reads as a negative number
            // and falls to the default case.
            int kind = in.get();
            message = switch (kind) {
                // Java evaluates constructor arguments left to right, so the reads happen in wire
                // order. The argument order must therefore match the record's field order as
                // encode writes it.
                case HELLO -> new LodMessage.Hello(
                        in.getInt(), in.getInt(), in.getInt(), in.getInt(), in.getInt(), in.getInt());
                case WELCOME -> new LodMessage.Welcome(
                        in.getInt(), readString(in), in.getLong(), readString(in), in.getInt(),
                        new LodMessage.Limits(in.getInt(), in.getInt(), in.getInt(), in.getInt(),
                                readBoolean(in), readBoolean(in)));
                case REFUSE -> new LodMessage.Refuse(in.getInt(), readString(in), in.getInt(), in.getInt());
                case WANT -> {
                    int session = in.getInt();
                    // The count is checked before the list is allocated. For example, a count of
                    // 1024 needs at least 1024 × 21 = 21504 bytes left, so a short message that
                    // claims a large count fails here instead of looping until it underflows.
                    int count = readCount(in, MAX_KEYS, WANT_BYTES);
                    List<LodMessage.WantEntry> entries = new ArrayList<>(count);
                    for (int i = 0; i < count; i++) {
                        entries.add(new LodMessage.WantEntry(readKey(in), in.getInt(), readBoolean(in), in.getLong()));
                    }
                    yield new LodMessage.Want(session, entries);
                }
                case CANCEL -> new LodMessage.Cancel(in.getInt(), readKeys(in));
                case RATE -> new LodMessage.Rate(in.getInt(), in.getInt());
                case TILES -> {
                    int session = in.getInt();
                    byte[] definitions = readBytes(in);
                    // The definitions are read before the count, as encode writes them. The count
                    // is checked against the 17-byte smallest answer, because the length of a TILE
                    // record is not known until it is read.
                    int count = readCount(in, MAX_TILE_ENTRIES, ANSWER_BYTES);
                    List<LodMessage.TileEntry> entries = new ArrayList<>(count);
                    for (int i = 0; i < count; i++) {
                        entries.add(readAnswer(in));
                    }
                    yield new LodMessage.Tiles(session, definitions, entries);
                }
                case CHANGED -> new LodMessage.Changed(in.getInt(), readKeys(in));
                case BYE -> new LodMessage.Bye(readBoolean(in), readString(in));
                default -> throw new ProtocolException("unknown message kind " + kind);
            };
        } catch (BufferUnderflowException error) {
            // bytes.length is the size of the whole message, not how far reading got.
            throw new ProtocolException("message of " + bytes.length + " bytes cut short");
        }
        // A message must use every byte. A Hello is 1 + 6 × 4 = 25 bytes, so 26 bytes decode a
        // Hello and then fail here with 1 byte left.
        if (in.hasRemaining()) {
            throw new ProtocolException(in.remaining() + " bytes after " + message.kind());
        }
        // Bye is the one kind both sides send.
        boolean fromClient = message instanceof LodMessage.Hello || message instanceof LodMessage.Want
                || message instanceof LodMessage.Cancel || message instanceof LodMessage.Rate;
        // The direction is checked only after a full parse, so a malformed message reports its
        // parse error first. A well-formed message read the wrong way, such as a Tiles passed to
        // decodeServerbound, is still refused.
        if (!(message instanceof LodMessage.Bye) && fromClient != serverbound) {
            throw new ProtocolException(message.kind() + " is not sent to the " + (serverbound ? "server" : "client"));
        }
        return message;
    }

    private static LodMessage.TileEntry readAnswer(ByteBuffer in) throws ProtocolException {
        TileKey key = readKey(in);
        // The status byte is a Status ordinal, and each case reads the fields encode wrote for
        // that status.
        int status = in.get();
        return switch (status) {
            case 0 -> LodMessage.TileEntry.tile(key, readBoolean(in), in.getLong(), readBytes(in));
            case 1 -> LodMessage.TileEntry.unchanged(key, in.getLong());
            case 2 -> LodMessage.TileEntry.unavailable(key, in.getInt(), in.getInt());
            default -> throw new ProtocolException("unknown tile status " + status + " for " + key);
        };
    }

    /**
     * Cancel and Changed share this layout: kind, session, count, then 8 bytes for each packed
     * key.
     */
    private static void writeKeys(DataOutputStream out, int kind, int session, List<TileKey> keys) throws IOException {
        out.writeByte(kind);
        out.writeInt(session);
        out.writeInt(keys.size());
        for (TileKey key : keys) {
            out.writeLong(key.pack());
        }
    }

    private static List<TileKey> readKeys(ByteBuffer in) throws ProtocolException {
        // Every key is exactly 8 bytes, so here the count check against the bytes left is exact.
        int count = readCount(in, MAX_KEYS, KEY_BYTES);
        List<TileKey> keys = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            keys.add(readKey(in));
        }
        return keys;
    }

    private static TileKey readKey(ByteBuffer in) throws ProtocolException {
        long packed = in.getLong();
        try {
            return TileKey.unpack(packed);
        } catch (IllegalArgumentException error) {
            // A level field of 10 to 15 names no tile.
            throw new ProtocolException(error.getMessage());
        }
    }

    /** A list length within the kind's limit and within what the bytes left can hold. */
    private static int readCount(ByteBuffer in, int max, int minBytes) throws ProtocolException {
        int count = in.getInt();
        // The count is compared with max first, and the product is taken as a long so it cannot
        // overflow. For example, a count of 1000 with 21-byte entries and 500 bytes left fails,
        // because 21000 > 500.
        if (count < 0 || count > max || (long) count * minBytes > in.remaining()) {
            throw new ProtocolException("bad count " + count + " (at most " + max + ", "
                    + in.remaining() + " bytes left)");
        }
        return count;
    }

    private static boolean readBoolean(ByteBuffer in) throws ProtocolException {
        byte value = in.get();
        // Only the 0 and 1 that DataOutputStream.writeBoolean writes are accepted, so any other
        // byte is an error instead of being read as true.
        if (value != 0 && value != 1) {
            throw new ProtocolException("bad boolean " + value);
        }
        return value == 1;
    }

    private static void writeBytes(DataOutputStream out, byte[] bytes) throws IOException {
        out.writeInt(bytes.length);
        out.write(bytes);
    }

    private static byte[] readBytes(ByteBuffer in) throws ProtocolException {
        int length = in.getInt();
        // The claimed length is checked against the bytes left before the array is allocated. A
        // length of zero gives an empty array.
        if (length < 0 || length > in.remaining()) {
            throw new ProtocolException("bad length " + length + " (" + in.remaining() + " bytes left)");
        }
        byte[] bytes = new byte[length];
        in.get(bytes);
        return bytes;
    }

    private static void writeString(DataOutputStream out, String text) throws IOException {
        // The length prefix counts UTF-8 bytes, not characters.
        writeBytes(out, text.getBytes(StandardCharsets.UTF_8));
    }

    private static String readString(ByteBuffer in) throws ProtocolException {
        // new String with a Charset replaces malformed UTF-8 with replacement characters instead
        // of throwing, so a bad string is not a protocol error.
        return new String(readBytes(in), StandardCharsets.UTF_8);
    }
}
