/*
 * Defers closing handed-over items until a set number of frames after they were retired. retire
 * appends in call order, release hands items that are due from the front to a closer, and
 * releaseAll drains the rest regardless of frame.
 */
package dev.quanovan.render.vitrail;

import java.util.ArrayDeque;
import java.util.function.Consumer;

/**
 * Holds handles for {@code delayFrames} frames so recorded work can finish before they are invalidated.
 */
final class RetireQueue<T> {
    private final int delayFrames;
    private record Entry<T>(T item, long frame) {}
    private final ArrayDeque<Entry<T>> entries = new ArrayDeque<>();

    RetireQueue(int delayFrames) {
        if (delayFrames < 1) throw new IllegalArgumentException("delay must be at least one frame");
        this.delayFrames = delayFrames;
    }

    void retire(T item, long frame) {
        entries.addLast(new Entry<>(item, frame));
    }

    void release(long frame, Consumer<T> closer) {
        // Stops at the first entry not yet due, so retire frames must not decrease. Example: with
        // delay 2, an item retired at frame 10 is closed once frame is 12 or later.
        while (!entries.isEmpty() && entries.peekFirst().frame() + delayFrames <= frame) {
            closer.accept(entries.pollFirst().item());
        }
    }

    void releaseAll(Consumer<T> closer) {
        while (!entries.isEmpty()) {
            closer.accept(entries.pollFirst().item());
        }
    }

    int size() {
        return entries.size();
    }
}
