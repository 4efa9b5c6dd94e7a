package dev.quanovan;

import java.util.function.Supplier;

/**
 * Marks, per thread, allocations made on the Metal export path.
 *
 * <p>The thread-local carries the <em>current depth</em> so {@link #around} nests.
 */
public final class MetalExportScope {

    /**
     * A one-element array lets the depth change in place without calling set again.
     */
    private static final ThreadLocal<int[]> DEPTH = ThreadLocal.withInitial(() -> new int[1]);

    private MetalExportScope() {
    }

    /** Whether the current thread is inside a Metal-export allocation scope. */
    public static boolean active() {
        return DEPTH.get()[0] > 0;
    }

    /**
     * Runs {@code allocation} with the scope active on this thread. Nestable; the depth is
     * restored even if the allocation throws.
     */
    public static <T> T around(Supplier<T> allocation) {
        int[] depth = DEPTH.get();
        depth[0]++;
        try {
            return allocation.get();
        } finally {
            // Decrementing in finally keeps the depth balanced when the supplier throws, so
            // active() cannot stay stuck on.
            depth[0]--;
        }
    }
}
