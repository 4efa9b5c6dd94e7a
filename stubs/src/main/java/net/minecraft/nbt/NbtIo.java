// Stand-in for the game's NBT reader and writer: a root compound as type byte, empty name and payload.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public final class NbtIo {
    private static final int MAX_DEPTH = 512;

    private NbtIo() {
    }

    public static void write(CompoundTag tag, DataOutput out) throws IOException {
        out.writeByte(Tag.TAG_COMPOUND);
        out.writeUTF("");
        tag.write(out);
    }

    public static CompoundTag read(DataInput in) throws IOException {
        byte type = in.readByte();
        if (type != Tag.TAG_COMPOUND) {
            throw new IOException("Root tag must be a compound, got type " + type);
        }
        in.readUTF();
        return (CompoundTag) readPayload(type, in, 0);
    }

    private static Tag readPayload(byte type, DataInput in, int depth) throws IOException {
        if (depth > MAX_DEPTH) {
            throw new IOException("Tag nested deeper than " + MAX_DEPTH);
        }
        switch (type) {
            case Tag.TAG_INT:
                return new IntTag(in.readInt());
            case Tag.TAG_STRING:
                return new StringTag(in.readUTF());
            case Tag.TAG_BYTE_ARRAY: {
                byte[] bytes = new byte[length(in)];
                in.readFully(bytes);
                return new ByteArrayTag(bytes);
            }
            case Tag.TAG_LONG_ARRAY: {
                long[] longs = new long[length(in)];
                for (int i = 0; i < longs.length; i++) {
                    longs[i] = in.readLong();
                }
                return new LongArrayTag(longs);
            }
            case Tag.TAG_LIST: {
                byte elementType = in.readByte();
                int count = length(in);
                ListTag list = new ListTag();
                for (int i = 0; i < count; i++) {
                    list.add(readPayload(elementType, in, depth + 1));
                }
                return list;
            }
            case Tag.TAG_COMPOUND: {
                CompoundTag compound = new CompoundTag();
                for (byte t = in.readByte(); t != Tag.TAG_END; t = in.readByte()) {
                    String key = in.readUTF();
                    compound.put(key, readPayload(t, in, depth + 1));
                }
                return compound;
            }
            // Byte, short, long, float, double and int array tags fail here, though the game's
            // reader reads them.
            default:
                throw new IOException("Unknown tag type " + type);
        }
    }

    private static int length(DataInput in) throws IOException {
        int length = in.readInt();
        if (length < 0) {
            throw new IOException("Negative length " + length);
        }
        return length;
    }
}
