package dev.quanovan.lod.color;

/**
 * The look definitions a client has been sent, under the server's handles. Bounded: a handle at or
 * above the maximum is refused. A handle sent again with another definition replaces it. Not
 * synchronized: callers hold its lock.
 */
public final class ReceivedLooks implements LookCodec.Sink, LookDefinitions {
    private static final int PAGE_BITS = 12;
    private static final int PAGE = 1 << PAGE_BITS;

    private final int max;
    private final int[][][] pages;
    private int size;
    private int version;

    public ReceivedLooks(int max) {
        this.max = max;
        this.pages = new int[(max + PAGE - 1) >>> PAGE_BITS][][];
    }

    @Override
    public void define(int handle, int[] definition) {
        if (handle <= 0 || handle >= max) {
            throw new IllegalArgumentException("Look " + handle + " outside 1.." + (max - 1));
        }
        int[][] page = pages[handle >>> PAGE_BITS];
        if (page == null) {
            page = pages[handle >>> PAGE_BITS] = new int[PAGE][];
        }
        int[] old = page[handle & (PAGE - 1)];
        if (old == null) {
            size++;
        } else if (!java.util.Arrays.equals(old, definition)) {
            version++;
        }
        page[handle & (PAGE - 1)] = definition;
    }

    public boolean defined(int handle) {
        return definition(handle) != null;
    }

    /** The number of looks defined. */
    public int size() {
        return size;
    }

    @Override
    public int[] definition(int handle) {
        if (handle <= 0 || handle >= max) {
            return null;
        }
        int[][] page = pages[handle >>> PAGE_BITS];
        return page == null ? null : page[handle & (PAGE - 1)];
    }

    @Override
    public int version() {
        return version;
    }
}
