// Stand-in for the Vitrail mod's shader-pack chain: which pack is loaded and the programs it has, compiled
// as a pack loads. The pack at start-up is named by -Dvitrail.pack (set it empty for none); it has a
// dh_terrain program.
package dev.vitrail.render;

import java.util.Set;

public final class PackChain {
    private static volatile String pack = System.getProperty("vitrail.pack", "stand-in far terrain pack");
    private static final Set<String> programs = Set.of("dh_terrain");

    static {
        if (drawingPack()) {
            PackPrograms.compile(pack, programs);
        }
    }

    private PackChain() {
    }

    /** Whether a shader pack is loaded and drawing. */
    public static boolean drawingPack() {
        return pack != null && !pack.isEmpty();
    }

    public static boolean hasProgram(String program) {
        return drawingPack() && programs.contains(program);
    }

    public static void unload() {
        pack = null;
    }
}
