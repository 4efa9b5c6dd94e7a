package dev.quanovan.lod.color;

import it.unimi.dsi.fastutil.ints.IntOpenHashSet;

/** A set of ints, handed out as a plain array. */
public final class IntSet {
    private final IntOpenHashSet set;

    public IntSet(int expected) {
        set = new IntOpenHashSet(expected);
    }

    /** Adds {@code value}; false when it was there already. */
    public boolean add(int value) {
        return set.add(value);
    }

    public int size() {
        return set.size();
    }

    /** The values, in no particular order. */
    public int[] toArray() {
        return set.toIntArray();
    }
}
