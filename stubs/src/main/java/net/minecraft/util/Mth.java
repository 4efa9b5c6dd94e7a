// Stand-in for the game's math helpers that the mod and the stand-ins call.
package net.minecraft.util;

public final class Mth {
    private Mth() {
    }

    /** The smallest {@code n} with {@code 2^n >= value}; 0 for values up to 1. */
    public static int ceillog2(int value) {
        return value <= 1 ? 0 : 32 - Integer.numberOfLeadingZeros(value - 1);
    }
}
