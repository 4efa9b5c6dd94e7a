package dev.quanovan.lod.color;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * The wire and disk form of look definitions. A batch is a run of records in rising handle order,
 * each: the handle as its delta from the previous record's (the first from 0), the kind, the operand
 * count, then the operands; every number an unsigned LEB128 varint. A definition only refers to
 * smaller handles, so a reader meets the looks a record uses before the record, in this batch or an
 * earlier one.
 */
public final class LookCodec {
    private LookCodec() {
    }

    /** Takes the definitions a batch carries, numbered as the writer numbers them. */
    @FunctionalInterface
    public interface Sink {
        /** {@code definition} is {@code [kind, operands...]} and is the sink's to keep. */
        void define(int handle, int[] definition);
    }

    /** The looks one receiver has been sent, so a closure sends each only once. */
    public static final class KnownHandles {
        private final IntSet handles = new IntSet(1024);

        public int size() {
            return handles.size();
        }

        boolean add(int handle) {
            return handles.add(handle);
        }
    }

    /**
     * Writes the definitions of the first {@code count} {@code roots} and of every look they use that
     * {@code known} does not hold yet, and records them in it. Handle 0 is skipped.
     */
    public static void writeClosure(LookTable table, int[] roots, int count, KnownHandles known,
            ByteArrayOutputStream out) {
        int[] stack = new int[Math.max(16, count)];
        int depth = 0;
        IntSet fresh = new IntSet(Math.max(16, count));
        for (int r = 0; r < count; r++) {
            int root = roots[r];
            if (root != 0 && known.add(root)) {
                stack = push(stack, depth++, root);
            }
        }
        while (depth > 0) {
            int handle = stack[--depth];
            fresh.add(handle);
            int[] definition = definition(table, handle);
            for (int i = 1; i < definition.length; i++) {
                int used = definition[i];
                if (LookTable.refers(definition, i) && used != 0 && known.add(used)) {
                    stack = push(stack, depth++, used);
                }
            }
        }
        int[] handles = fresh.toArray();
        Arrays.sort(handles);
        int previous = 0;
        for (int handle : handles) {
            write(out, handle - previous, definition(table, handle));
            previous = handle;
        }
    }

    /** Writes the definitions of handles {@code from} (at least 1) to {@code to}, exclusive. */
    public static void writeRange(LookTable table, int from, int to, ByteArrayOutputStream out) {
        int previous = 0;
        for (int handle = Math.max(1, from); handle < to; handle++) {
            write(out, handle - previous, definition(table, handle));
            previous = handle;
        }
    }

    /** Hands every record of {@code data[offset, offset + length)} to {@code target}; throws on malformed data. */
    public static void read(byte[] data, int offset, int length, Sink target) {
        if (offset < 0 || length < 0 || offset + length > data.length) {
            throw new IllegalArgumentException("Look batch outside its array");
        }
        int[] at = {offset};
        int end = offset + length;
        int handle = 0;
        while (at[0] < end) {
            int delta = varint(data, at, end);
            if (delta <= 0 || handle + delta < 0) {
                throw new IllegalArgumentException("Look handles out of order after " + handle);
            }
            handle += delta;
            int kind = varint(data, at, end);
            int operands = varint(data, at, end);
            // Each operand takes at least one byte.
            if (operands < 0 || operands > end - at[0]) {
                throw new IllegalArgumentException("Look " + handle + " claims " + operands + " operands");
            }
            int[] definition = new int[operands + 1];
            definition[0] = kind;
            for (int i = 1; i <= operands; i++) {
                definition[i] = varint(data, at, end);
            }
            LookTable.check(definition, handle);
            target.define(handle, definition);
        }
    }

    private static int[] definition(LookTable table, int handle) {
        int[] definition = table.definition(handle);
        if (definition == null) {
            throw new IllegalArgumentException("Look " + handle + " is not in the table");
        }
        return definition;
    }

    private static int[] push(int[] stack, int depth, int value) {
        if (depth == stack.length) {
            stack = Arrays.copyOf(stack, depth * 2);
        }
        stack[depth] = value;
        return stack;
    }

    private static void write(ByteArrayOutputStream out, int delta, int[] definition) {
        varint(out, delta);
        varint(out, definition[0]);
        varint(out, definition.length - 1);
        for (int i = 1; i < definition.length; i++) {
            varint(out, definition[i]);
        }
    }

    private static void varint(ByteArrayOutputStream out, int value) {
        while ((value & ~0x7F) != 0) {
            out.write(value & 0x7F | 0x80);
            value >>>= 7;
        }
        out.write(value);
    }

    private static int varint(byte[] data, int[] at, int end) {
        int value = 0;
        for (int shift = 0; shift < 35; shift += 7) {
            if (at[0] >= end) {
                throw new IllegalArgumentException("Look batch ends inside a number");
            }
            int b = data[at[0]++];
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) {
                return value;
            }
        }
        throw new IllegalArgumentException("Look batch holds a number over 32 bits");
    }
}
