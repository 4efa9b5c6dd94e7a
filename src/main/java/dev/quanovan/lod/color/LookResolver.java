package dev.quanovan.lod.color;

import dev.quanovan.lod.source.BlockColors;

import java.util.Arrays;

/**
 * Turns looks back into ARGB: base looks through the block colours, every other look by redoing its
 * operation in {@link ColorSpace#ARGB} on its resolved inputs. Looks whose colour does not depend on
 * the position are resolved once and remembered. Not for concurrent use: callers resolve on one thread
 * at a time (holding the lock of the {@link ReceivedLooks} they read).
 */
public final class LookResolver {
    private static final byte UNKNOWN = 0, FIXED = 1, POSITIONAL = 2;

    private final LookDefinitions defs;
    private final BlockColors.Bases bases;
    /** Per handle: whether its colour depends on the position. */
    private byte[] place = new byte[0];
    /** Per handle with a fixed colour: that colour, once resolved, as {@code 1 << 32 | argb}; else 0. */
    private long[] fixed = new long[0];
    private int version;

    public LookResolver(LookTable defs, BlockColors.Bases bases) {
        this((LookDefinitions) defs, bases);
    }

    public LookResolver(ReceivedLooks defs, BlockColors.Bases bases) {
        this((LookDefinitions) defs, bases);
    }

    private LookResolver(LookDefinitions defs, BlockColors.Bases bases) {
        this.defs = defs;
        this.bases = bases;
        this.version = defs.version();
    }

    /** The ARGB colour of {@code handle} at block {@code (x, z)}; 0 for handle 0. Throws for an undefined look. */
    public int resolve(int handle, int x, int z) {
        if (defs.version() != version) {
            // A look was redefined: what was remembered may be stale.
            version = defs.version();
            Arrays.fill(place, UNKNOWN);
            Arrays.fill(fixed, 0);
        }
        return color(handle, x, z);
    }

    /**
     * The ARGB colour of {@code handle} for the tile cell whose lowest block is {@code (x, z)}: sampled
     * at the cell's centre when the tile's colours were taken there ({@code centred}), else at that
     * block.
     */
    public int resolveCell(int handle, int x, int z, int cellBlocks, boolean centred) {
        int half = centred ? cellBlocks / 2 : 0;
        return resolve(handle, x + half, z + half);
    }

    /** Whether the colour of {@code handle} changes with the position. */
    public boolean positional(int handle) {
        if (handle == 0) {
            return false;
        }
        if (handle >= place.length) {
            grow(handle);
        }
        if (place[handle] == UNKNOWN) {
            int[] d = definition(handle);
            boolean positional = false;
            if (d[0] == LookTable.BASE) {
                positional = bases.positional(d[1], d[2]);
            } else {
                for (int i = 1; i < d.length && !positional; i++) {
                    positional = LookTable.refers(d, i) && positional(d[i]);
                }
            }
            place[handle] = positional ? POSITIONAL : FIXED;
        }
        return place[handle] == POSITIONAL;
    }

    private int color(int handle, int x, int z) {
        if (handle == 0) {
            return 0;
        }
        if (positional(handle)) {
            return compute(definition(handle), x, z);
        }
        long known = fixed[handle];
        if (known == 0) {
            known = 1L << 32 | compute(definition(handle), x, z) & 0xFFFFFFFFL;
            fixed[handle] = known;
        }
        return (int) known;
    }

    private int compute(int[] d, int x, int z) {
        ColorSpace argb = ColorSpace.ARGB;
        return switch (d[0]) {
            case LookTable.BASE -> bases.color(d[1], d[2], x, z);
            case LookTable.SHADE -> argb.shade(color(d[1], x, z), Float.intBitsToFloat(d[2]));
            case LookTable.BLEND -> argb.blend(color(d[1], x, z), color(d[2], x, z));
            case LookTable.OPAQUE -> argb.opaque(color(d[1], x, z));
            case LookTable.LERP -> argb.lerp(color(d[1], x, z), color(d[2], x, z), Float.intBitsToFloat(d[3]));
            case LookTable.VINE -> {
                int count = (d.length - 3) / 2;
                int[] colors = new int[count];
                float[] coverages = new float[count];
                for (int k = 0; k < count; k++) {
                    colors[k] = color(d[3 + 2 * k], x, z);
                    coverages[k] = Float.intBitsToFloat(d[4 + 2 * k]);
                }
                yield argb.vineTint(color(d[1], x, z), colors, coverages, count, d[2]);
            }
            default -> {
                ColorSpace.Mean mean = argb.mean();
                for (int i = 1; i < d.length; i++) {
                    mean.add(color(d[i], x, z));
                }
                yield d[0] == LookTable.MEAN ? mean.mean() : mean.opaqueMean();
            }
        };
    }

    private int[] definition(int handle) {
        int[] d = defs.definition(handle);
        if (d == null) {
            throw new IllegalArgumentException("Look " + handle + " is not defined");
        }
        return d;
    }

    private void grow(int handle) {
        int length = Math.max(handle + 1, place.length * 2);
        place = Arrays.copyOf(place, length);
        fixed = Arrays.copyOf(fixed, length);
    }
}
