package dev.quanovan.lod.color;

import java.util.Arrays;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The interned look definitions of a world. A look is a handle that stands for a colour computed
 * later, on the client, from the block colours of its biome and position: either a base look (a
 * colour source in a biome) or an operation of {@link ColorSpace} over other looks. Equal definitions
 * share one handle, so tiles carry small ints and each definition travels once.
 *
 * <p>Handle 0 is "no look"; handles are given out from 1 in order, so {@link #size()} is the next
 * handle and every handle below it is defined, and a definition only refers to handles below its own.
 * Interning is safe from any number of threads; a handle read from {@link #size()} or handed over by
 * the thread that interned it can be read from any thread.
 */
public final class LookTable implements LookDefinitions {
    /** A colour source in a biome: {@code [source, biome]}, resolved through the block colours. */
    public static final int BASE = 1;
    /** {@code [look, factor bits]}. */
    static final int SHADE = 2;
    /** {@code [base, overlay]}. */
    static final int BLEND = 3;
    /** {@code [look]}. */
    static final int OPAQUE = 4;
    /** {@code [a, b, t bits]}. */
    static final int LERP = 5;
    /** {@code [base, open sides, (vine look, coverage bits)...]}. */
    static final int VINE = 6;
    /** {@code [look...]}, sorted: the mean keeping alpha. */
    static final int MEAN = 7;
    /** {@code [look...]}, sorted: the mean drawn opaque. */
    static final int OPAQUE_MEAN = 8;

    private static final int PAGE_BITS = 12;
    private static final int PAGE = 1 << PAGE_BITS;

    private final int capacity;
    /** Definitions by handle, {@code [kind, operands...]}, in pages that never move once made. */
    private final int[][][] pages;
    private final ConcurrentHashMap<Key, Integer> handles = new ConcurrentHashMap<>();
    private volatile int size = 1;

    private record Key(int[] definition) {
        @Override
        public boolean equals(Object o) {
            return o instanceof Key k && Arrays.equals(definition, k.definition);
        }

        @Override
        public int hashCode() {
            return Arrays.hashCode(definition);
        }
    }

    public LookTable(int capacity) {
        if (capacity < 2) {
            throw new IllegalArgumentException("Look table capacity " + capacity);
        }
        this.capacity = capacity;
        this.pages = new int[(capacity + PAGE - 1) >>> PAGE_BITS][][];
    }

    /** The next handle: every handle below it is defined (0 as no look). */
    public int size() {
        return size;
    }

    /** The kind of a defined look ({@link #BASE} for a base look), or 0 for handle 0 or an undefined one. */
    public int kind(int handle) {
        int[] definition = definition(handle);
        return definition == null ? 0 : definition[0];
    }

    @Override
    public int[] definition(int handle) {
        if (handle <= 0 || handle >= size) {
            return null;
        }
        return pages[handle >>> PAGE_BITS][handle & (PAGE - 1)];
    }

    @Override
    public int version() {
        return 0;
    }

    /**
     * The handle of {@code definition} ({@code [kind, operands...]}, not modified afterwards), interned
     * if new. Throws when it is malformed or refers to an undefined look, or when the table is full.
     */
    int intern(int... definition) {
        Key key = new Key(definition);
        Integer known = handles.get(key);
        if (known != null) {
            return known;
        }
        synchronized (this) {
            known = handles.get(key);
            if (known != null) {
                return known;
            }
            int handle = size;
            check(definition, handle);
            if (handle >= capacity) {
                throw new IllegalStateException("Look table full at " + capacity + " looks");
            }
            int[][] page = pages[handle >>> PAGE_BITS];
            if (page == null) {
                page = pages[handle >>> PAGE_BITS] = new int[PAGE][];
            }
            page[handle & (PAGE - 1)] = definition;
            // Published by the volatile write before the handle can be found.
            size = handle + 1;
            handles.put(key, handle);
            return handle;
        }
    }

    /** Throws unless {@code definition} is well formed for a look numbered {@code handle}. */
    static void check(int[] definition, int handle) {
        int length = definition.length;
        int kind = length == 0 ? 0 : definition[0];
        boolean shape = switch (kind) {
            case BASE, SHADE, BLEND -> length == 3;
            case OPAQUE -> length == 2;
            case LERP -> length == 4;
            case VINE -> length >= 3 && length % 2 == 1;
            case MEAN, OPAQUE_MEAN -> length >= 2;
            default -> false;
        };
        if (!shape) {
            throw new IllegalArgumentException("Malformed look " + handle + ": " + Arrays.toString(definition));
        }
        for (int i = 1; i < length; i++) {
            if (refers(definition, i) && (definition[i] < 0 || definition[i] >= handle)) {
                throw new IllegalArgumentException("Look " + handle + " refers to look " + definition[i]);
            }
        }
    }

    /** Whether operand {@code i} of a well-formed definition is a look handle. */
    static boolean refers(int[] definition, int i) {
        return switch (definition[0]) {
            case BASE -> false;
            case SHADE, OPAQUE -> i == 1;
            case BLEND -> true;
            case LERP -> i <= 2;
            case VINE -> i == 1 || i >= 3 && i % 2 == 1;
            default -> true;
        };
    }
}
