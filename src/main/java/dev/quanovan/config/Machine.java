/*
 * Builds a snapshot of the processor count and total physical memory on each call to current(),
 * and memoryGiB turns that byte count into whole gibibytes.
 */
package dev.quanovan.config;

import com.sun.management.OperatingSystemMXBean;

import java.lang.management.ManagementFactory;

/** The local machine's core count and physical memory. */
public record Machine(int cores, long memoryBytes) {
    public static Machine current() {
        // Memory is 0 when the management bean lacks the com.sun extension.
        final long memory = ManagementFactory.getOperatingSystemMXBean() instanceof final OperatingSystemMXBean os
            ? os.getTotalMemorySize()
            : 0L;
        return new Machine(Runtime.getRuntime().availableProcessors(), memory);
    }

    public long memoryGiB() {
        // Shifting by 30 divides by 2^30 and rounds down, so 17179869184 bytes gives 16.
        return this.memoryBytes >> 30;
    }
}
