/*
 * Tests LodSelector from a single camera. With only level 0 missing, the selection is checked for
 * front-to-back order, for staying between the vanilla and LOD radii, for never drawing a tile
 * together with one of its ancestors, and for level-0 requests sorted by PRIORITY. The last two
 * calls cover selecting without a view and an LOD radius no larger than the vanilla one. The
 * helpers near and far give the nearest and farthest horizontal distances from the camera to a
 * tile's square.
 */
package dev.quanovan.lod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.joml.Matrix4f;
import org.junit.jupiter.api.Test;

class LodSelectorTest {
    @Test
    void selectsFromACamera() {
        double cx = 10, cy = 100, cz = 20;
        // Looking east; only level 0 is missing, so resident level-1 parents cover for it.
        Matrix4f view = new Matrix4f().perspective((float) Math.toRadians(70), 16f / 9, 0.05f, 10000f)
                .lookAt(0, 0, 0, 1, 0, 0, 0, 1, 0);
        LodSelector selector = new LodSelector(1.5, -64, 320);
        // The predicate reports every tile above level 0 as present, so each level-0 key the
        // selector wants should come back as a request.
        LodSelector.Selection s = selector.select(cx, cy, cz, view, 64, 3000, key -> key.level() > 0);

        assertFalse(s.draw().isEmpty());
        // Starts at 0 because near never returns a negative value; the order check allows equal
        // distances.
        double last = 0;
        Set<TileKey> drawn = new HashSet<>(s.draw());
        for (TileKey key : s.draw()) {
            double near = near(key, cx, cz);
            assertTrue(near >= last, "front to back");
            last = near;
            assertTrue(key.level() > 0 && near < 3000);
            // Never inside the vanilla radius, never over a drawn ancestor.
            assertTrue(far(key, cx, cz) > 64);
            // The bound is checked before parent() is called, so parent() never runs on a
            // MAX_LEVEL key.
            for (TileKey up = key; up.level() < TileKey.MAX_LEVEL; ) {
                up = up.parent();
                assertFalse(drawn.contains(up));
            }
        }
        List<LodSelector.Request> missing = s.missing();
        assertFalse(missing.isEmpty());
        for (int i = 0; i < missing.size(); i++) {
            assertEquals(0, missing.get(i).key().level());
            assertEquals(near(missing.get(i).key(), cx, cz), missing.get(i).distance(), 1e-9);
            if (i > 0) {
                // A strict < 0 means no two consecutive requests may compare as equal under
                // PRIORITY.
                assertTrue(LodSelector.PRIORITY.compare(missing.get(i - 1), missing.get(i)) < 0);
            }
        }
        assertTrue(s.culledTiles() > 0);
        // Looking east, a tile that starts more than 64 blocks west of the camera is behind it, so
        // it must still be requested but flagged as not visible.
        assertTrue(missing.stream().anyMatch(r -> !r.visible() && r.key().minBlockX() + 64 < cx));
        // Visited tiles must outnumber drawn plus missing ones; culled and covered tiles are
        // counted as visited too.
        assertTrue(s.visitedTiles() > drawn.size() + missing.size());

        // Without a view nothing is culled; an LOD radius inside the vanilla one selects nothing.
        assertEquals(0, selector.select(cx, cy, cz, null, 64, 3000, key -> true).culledTiles());
        assertTrue(selector.select(cx, cy, cz, view, 512, 512, key -> true).draw().isEmpty());
    }

    /**
     * For each axis, takes the gap from the camera to the nearer edge, clamped to 0 inside the
     * span. Example: tile 0..64 with camera x 100 gives max(-100, 36) = 36; with camera x 10 it
     * gives max(-10, -54), clamped to 0.
     */
    private static double near(TileKey key, double cx, double cz) {
        double dx = Math.max(Math.max(key.minBlockX() - cx, cx - key.minBlockX() - key.sizeBlocks()), 0);
        double dz = Math.max(Math.max(key.minBlockZ() - cz, cz - key.minBlockZ() - key.sizeBlocks()), 0);
        return Math.hypot(dx, dz);
    }

    /**
     * For each axis, takes the larger of the camera's offsets to the two edges. Example: tile
     * 0..64 with camera x 10 gives max(10, 54) = 54.
     */
    private static double far(TileKey key, double cx, double cz) {
        double dx = Math.max(cx - key.minBlockX(), key.minBlockX() + key.sizeBlocks() - cx);
        double dz = Math.max(cz - key.minBlockZ(), key.minBlockZ() + key.sizeBlocks() - cz);
        return Math.hypot(dx, dz);
    }
}
