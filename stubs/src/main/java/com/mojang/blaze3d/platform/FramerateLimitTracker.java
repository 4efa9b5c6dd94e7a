// Stand-in for the render library's FramerateLimitTracker: the frame limit the frame loop waits
// for, lowered while the player is idle.
package com.mojang.blaze3d.platform;

import net.minecraft.client.Options;

public class FramerateLimitTracker {
    /** Idle after this long without input, then held at {@link #IDLE_LIMIT} frames a second. */
    private static final long IDLE_NANOS = 60_000_000_000L;
    private static final int IDLE_LIMIT = 10;

    private final Options options;
    private long lastInputNanos = System.nanoTime();

    public FramerateLimitTracker(Options options) {
        this.options = options;
    }

    public void onInputReceived() {
        lastInputNanos = System.nanoTime();
    }

    public int getFramerateLimit() {
        if (System.nanoTime() - lastInputNanos > IDLE_NANOS) {
            return Math.min(IDLE_LIMIT, options.framerateLimit().get());
        }
        return options.framerateLimit().get();
    }
}
