// Stand-in for the Vitrail mod's far-terrain draw: the loaded pack's dh_terrain program draws the
// sections it is handed. It checks each piece as a draw would and reports what it drew, with the depth law
// that Vitrail's DhDepth answers with: the one the LOD mod publishes in its VitrailBridge, reached by
// reflection, while the mod's far-terrain switch is on.
package dev.vitrail.render;

import dev.vitrail.dh.DhLods;

import java.lang.reflect.Method;
import java.util.List;

import org.joml.Vector2f;

public final class DistantDraw {
    /** The LOD mod's VitrailBridge, looked up once, at the first draw; null without the mod. */
    private static final Bridge BRIDGE = Bridge.find();

    /** What one call drew: sections, pieces and triangles, and the depth law, null when DhDepth declined. */
    public record Drawn(int sections, int pieces, long triangles, Depth depth) {
    }

    /** The LOD volume's depth law: the z row's scale and offset, and its radius in blocks. */
    public record Depth(float scale, float offset, int renderDistanceBlocks) {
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
        Drawn drawn = new Drawn(sections.size(), pieces, triangles, depth());
        if (opaque) {
            lastOpaque = drawn;
        } else {
            lastWater = drawn;
        }
        return true;
    }

    /** DhDepth's answer: the published law while the far-terrain switch is on, else null. */
    private static Depth depth() {
        if (BRIDGE == null) {
            return null;
        }
        try {
            Vector2f row = new Vector2f();
            if (!(boolean) BRIDGE.enabled().invoke(null) || !(boolean) BRIDGE.zRow().invoke(null, row)) {
                return null;
            }
            return new Depth(row.x, row.y, (int) BRIDGE.renderDistanceBlocks().invoke(null));
        } catch (ReflectiveOperationException error) {
            throw new IllegalStateException("The LOD volume cannot be read", error);
        }
    }

    private record Bridge(Method enabled, Method zRow, Method renderDistanceBlocks) {
        static Bridge find() {
            try {
                Class<?> bridge = Class.forName("dev.quanovan.render.vitrail.VitrailBridge");
                return new Bridge(bridge.getMethod("enabled"), bridge.getMethod("zRow", Vector2f.class),
                        bridge.getMethod("renderDistanceBlocks"));
            } catch (ClassNotFoundException noMod) {
                return null;
            } catch (NoSuchMethodException error) {
                throw new IllegalStateException("The LOD volume cannot be read", error);
            }
        }
    }

    /** The last draw of the opaque or the water half, or null before the first. */
    public static Drawn lastDrawn(boolean opaque) {
        return opaque ? lastOpaque : lastWater;
    }
}
