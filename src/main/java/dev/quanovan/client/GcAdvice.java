package dev.quanovan.client;

import dev.quanovan.VoxelClient;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.util.Locale;

/**
 * What the running garbage collector and heap mean for LOD generation, which allocates much
 * short-lived memory on its worker threads. The stop-the-world collectors (Parallel, Serial) stall
 * every thread for whole-heap collections; a small heap collects too often.
 *
 * @param hint the advice, or empty when the collector and heap are fine
 */
public record GcAdvice(Collector collector, long maxHeapBytes, String hint) {

    /** Below this heap, generation collects often enough to slow down. */
    static final long SMALL_HEAP_BYTES = 4L << 30;

    public enum Collector {
        G1("G1"),
        ZGC("ZGC"),
        SHENANDOAH("Shenandoah"),
        PARALLEL("Parallel"),
        SERIAL("Serial"),
        OTHER("unknown");

        private final String displayName;

        Collector(String displayName) {
            this.displayName = displayName;
        }

        public String displayName() {
            return displayName;
        }

        /** The collector, told by the names of its memory managers. */
        static Collector of(String beanName) {
            if (beanName.startsWith("G1")) return G1;
            if (beanName.startsWith("ZGC")) return ZGC;
            if (beanName.startsWith("Shenandoah")) return SHENANDOAH;
            if (beanName.startsWith("PS ")) return PARALLEL;
            if (beanName.equals("Copy") || beanName.equals("MarkSweepCompact")) return SERIAL;
            return OTHER;
        }
    }

    /** The advice for this JVM. */
    public static GcAdvice current() {
        Collector collector = Collector.OTHER;
        for (GarbageCollectorMXBean bean : ManagementFactory.getGarbageCollectorMXBeans()) {
            collector = Collector.of(bean.getName());
            if (collector != Collector.OTHER) {
                break;
            }
        }
        long maxHeap = Runtime.getRuntime().maxMemory();
        String hint = "";
        if (collector == Collector.PARALLEL || collector == Collector.SERIAL) {
            hint = "the " + collector.displayName() + " garbage collector stops every thread for its collections and "
                    + "slows LOD generation; drop it from the JVM arguments to use the default G1";
        } else if (maxHeap < SMALL_HEAP_BYTES) {
            hint = String.format(Locale.ROOT, "a %.1f GiB heap collects often and slows LOD generation; "
                    + "give the game at least 4 GiB (-Xmx4G)", maxHeap / 1073741824.0);
        }
        return new GcAdvice(collector, maxHeap, hint);
    }

    /** One line at client start: the collector and heap, and the advice when there is one. */
    public static void logAtStartup() {
        GcAdvice advice = current();
        if (advice.hint().isEmpty()) {
            VoxelClient.LOGGER.info("GC: {} collector, {} GiB heap", advice.collector().displayName(),
                    String.format(Locale.ROOT, "%.1f", advice.maxHeapBytes() / 1073741824.0));
        } else {
            VoxelClient.LOGGER.warn("GC advice: {}", advice.hint());
        }
    }
}
