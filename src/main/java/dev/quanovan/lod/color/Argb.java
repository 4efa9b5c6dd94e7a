package dev.quanovan.lod.color;

/** Channel arithmetic on packed {@code 0xAARRGGBB} colours. */
public final class Argb {
    private Argb() {
    }

    public static int alpha(int argb) {
        return argb >>> 24;
    }

    public static int red(int argb) {
        return (argb >>> 16) & 0xff;
    }

    public static int green(int argb) {
        return (argb >>> 8) & 0xff;
    }

    public static int blue(int argb) {
        return argb & 0xff;
    }

    /** Packs four channels, each clamped to 0..255. */
    public static int of(int alpha, int red, int green, int blue) {
        return clamp(alpha) << 24 | clamp(red) << 16 | clamp(green) << 8 | clamp(blue);
    }

    /** Scales red, green and blue by {@code factor} (rounded, clamped); alpha stays. */
    public static int shade(int argb, float factor) {
        return of(alpha(argb), Math.round(red(argb) * factor), Math.round(green(argb) * factor),
                Math.round(blue(argb) * factor));
    }

    /** Every channel moved {@code t} of the way from {@code a} to {@code b}, rounded. */
    public static int lerp(int a, int b, float t) {
        return of(channel(alpha(a), alpha(b), t), channel(red(a), red(b), t), channel(green(a), green(b), t),
                channel(blue(a), blue(b), t));
    }

    private static int channel(int a, int b, float t) {
        return Math.round(a + (b - a) * t);
    }

    private static int clamp(int channel) {
        return Math.max(0, Math.min(255, channel));
    }
}
