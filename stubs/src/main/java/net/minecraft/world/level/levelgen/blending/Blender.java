// Stand-in for the game's blender, which eases new terrain into chunks saved by older versions; the stand-in
// world has none, so it blends nothing.
package net.minecraft.world.level.levelgen.blending;

public final class Blender {
    private static final Blender EMPTY = new Blender();

    private Blender() {
    }

    public static Blender empty() {
        return EMPTY;
    }
}
