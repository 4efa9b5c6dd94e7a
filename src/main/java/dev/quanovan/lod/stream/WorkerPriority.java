package dev.quanovan.lod.stream;

/**
 * How a worker thread's scheduling priority changes around background work, which should yield to
 * the game. Its {@code toString} names it in status lines.
 */
public interface WorkerPriority {
    /** Leaves the thread as it is. */
    WorkerPriority NONE = new WorkerPriority() {
        @Override
        public void background() {
        }

        @Override
        public void normal() {
        }

        @Override
        public String toString() {
            return "unchanged";
        }
    };

    /** Lowers the current thread before a background task. */
    void background();

    /** Restores the current thread after it. */
    void normal();
}
