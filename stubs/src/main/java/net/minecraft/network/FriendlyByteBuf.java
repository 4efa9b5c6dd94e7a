// Stand-in for the game's packet buffer: a growable byte array written at one end and read at the other.
package net.minecraft.network;

import java.util.Arrays;

public class FriendlyByteBuf {
    private byte[] bytes;
    private int writerIndex;
    private int readerIndex;

    public FriendlyByteBuf() {
        this.bytes = new byte[64];
    }

    /** A buffer to read {@code data} from. */
    public FriendlyByteBuf(byte[] data) {
        this.bytes = data.clone();
        this.writerIndex = data.length;
    }

    /** Writes the array behind its length. */
    public FriendlyByteBuf writeByteArray(byte[] array) {
        writeInt(array.length);
        ensure(array.length);
        System.arraycopy(array, 0, bytes, writerIndex, array.length);
        writerIndex += array.length;
        return this;
    }

    /** Reads an array written by {@link #writeByteArray}, refusing one longer than {@code maxLength}. */
    public byte[] readByteArray(int maxLength) {
        int length = readInt();
        if (length < 0 || length > maxLength) {
            throw new IllegalArgumentException("byte array of " + length + " bytes, at most " + maxLength + " allowed");
        }
        require(length);
        byte[] array = Arrays.copyOfRange(bytes, readerIndex, readerIndex + length);
        readerIndex += length;
        return array;
    }

    public FriendlyByteBuf writeInt(int value) {
        ensure(4);
        for (int shift = 24; shift >= 0; shift -= 8) {
            bytes[writerIndex++] = (byte) (value >>> shift);
        }
        return this;
    }

    public int readInt() {
        require(4);
        int value = 0;
        for (int i = 0; i < 4; i++) {
            value = value << 8 | bytes[readerIndex++] & 0xFF;
        }
        return value;
    }

    public int readableBytes() {
        return writerIndex - readerIndex;
    }

    /** The bytes written and not yet read. */
    public byte[] toByteArray() {
        return Arrays.copyOfRange(bytes, readerIndex, writerIndex);
    }

    private void ensure(int more) {
        if (writerIndex + more > bytes.length) {
            bytes = Arrays.copyOf(bytes, Math.max(bytes.length * 2, writerIndex + more));
        }
    }

    private void require(int count) {
        if (readableBytes() < count) {
            throw new IndexOutOfBoundsException("need " + count + " bytes, " + readableBytes() + " readable");
        }
    }
}
