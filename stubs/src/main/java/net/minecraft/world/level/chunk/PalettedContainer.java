// Stand-in for the game's paletted containers: a cube of values (16^3 block states or 4^3 biomes) stored as
// indices into a palette. Palette entries are kept once added, so a palette may hold values no longer used.
package net.minecraft.world.level.chunk;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.util.Mth;
import net.minecraft.util.SimpleBitStorage;

public final class PalettedContainer<T> {
    private final int sizeBits;
    private final List<T> palette;
    /** Null while the palette has a single entry. */
    private SimpleBitStorage storage;

    /** A container of {@code 1 << sizeBits} values per side, all {@code initial}. */
    public PalettedContainer(int sizeBits, T initial) {
        this.sizeBits = sizeBits;
        this.palette = new ArrayList<>(List.of(initial));
    }

    /** A container read back from its palette and packed indices; throws when they do not fit together. */
    public PalettedContainer(int sizeBits, List<T> palette, long[] data) {
        if (palette.isEmpty()) {
            throw new IllegalArgumentException("Empty palette");
        }
        this.sizeBits = sizeBits;
        this.palette = new ArrayList<>(palette);
        if (palette.size() > 1) {
            storage = new SimpleBitStorage(bitsFor(palette.size()), size(), data);
            for (int i = 0; i < size(); i++) {
                if (storage.get(i) >= palette.size()) {
                    throw new IllegalArgumentException("Palette index " + storage.get(i) + " out of range");
                }
            }
        }
    }

    private int size() {
        return 1 << 3 * sizeBits;
    }

    private static int bitsFor(int paletteSize) {
        return Math.max(1, Mth.ceillog2(paletteSize));
    }

    private int index(int x, int y, int z) {
        return (y << sizeBits | z) << sizeBits | x;
    }

    public T get(int x, int y, int z) {
        return storage == null ? palette.getFirst() : palette.get(storage.get(index(x, y, z)));
    }

    /** Sets the value at a position and returns the value it replaced. */
    public synchronized T getAndSet(int x, int y, int z, T value) {
        T old = get(x, y, z);
        if (old == value) {
            return old;
        }
        int id = palette.indexOf(value);
        if (id < 0) {
            id = palette.size();
            palette.add(value);
            int bits = bitsFor(palette.size());
            if (storage == null || storage.getBits() < bits) {
                SimpleBitStorage grown = new SimpleBitStorage(bits, size());
                for (int i = 0; storage != null && i < size(); i++) {
                    grown.set(i, storage.get(i));
                }
                storage = grown;
            }
        }
        storage.set(index(x, y, z), id);
        return old;
    }

    /** Whether some palette entry matches; false means no value in the container matches. */
    public boolean maybeHas(Predicate<T> test) {
        for (T value : palette) {
            if (test.test(value)) {
                return true;
            }
        }
        return false;
    }

    public List<T> palette() {
        return List.copyOf(palette);
    }

    /** The packed palette indices; empty while the palette has a single entry. */
    public long[] data() {
        return storage == null ? new long[0] : storage.getRaw().clone();
    }

    public PalettedContainer<T> copy() {
        return new PalettedContainer<>(sizeBits, palette, data());
    }
}
