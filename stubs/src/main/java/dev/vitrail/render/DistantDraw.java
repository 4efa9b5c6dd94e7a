// Stand-in for the Vitrail mod's far-terrain draw: the loaded pack's dh_terrain program draws the
// sections it is handed. It checks each piece as a draw would and reports what it drew.
package dev.vitrail.render;

import dev.vitrail.dh.DhLods;

import java.util.List;

public final class DistantDraw {
    /** What one call drew: sections, pieces and triangles. */
    public record Drawn(int sections, int pieces, long triangles) {
    }

    private static volatile Drawn lastOpaque;
    private static volatile Drawn lastWater;

    private DistantDraw() {
    }

    /** Draws the sections with the pack's far-terrain program; false when no pack can draw them. */
    public static boolean draw(boolean opaque, List<?> sections) {
        if (!PackChain.hasProgram("dh_terrain")) {
            return false;
        }
        int pieces = 0;
        long triangles = 0;
        for (Object entry : sections) {
            DhLods.Section section = (DhLods.Section) entry;
            for (DhLods.Piece piece : section.pieces()) {
                if (piece.vertices().isClosed() || piece.indices().isClosed()) {
                    throw new IllegalStateException("Piece of section " + section.x() + "/" + section.z()
                            + " uses a closed buffer");
                }
                if (piece.indexCount() * 4L > piece.indices().size() || piece.indexCount() % 3 != 0) {
                    throw new IllegalArgumentException("Piece index count " + piece.indexCount()
                            + " does not fit its " + piece.indices().size() + "-byte index buffer");
                }
                pieces++;
                triangles += piece.indexCount() / 3;
            }
        }
        Drawn drawn = new Drawn(sections.size(), pieces, triangles);
        if (opaque) {
            lastOpaque = drawn;
        } else {
            lastWater = drawn;
        }
        return true;
    }

    /** The last draw of the opaque or the water half, or null before the first. */
    public static Drawn lastDrawn(boolean opaque) {
        return opaque ? lastOpaque : lastWater;
    }
}
