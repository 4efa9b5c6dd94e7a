package dev.quanovan.lod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class HorizonCullerTest {
    @Test
    void hidesTilesBehindANearerRidge() {
        // Camera at y 70 looking east over a ridge at 150, 128 blocks out, spanning two tiles.
        TileKey ridgeNorth = new TileKey(0, 2, -1), ridge = new TileKey(0, 2, 0);
        TileKey low = new TileKey(0, 4, 0), tall = new TileKey(0, 5, 0), lowAcrossSeam = new TileKey(0, 6, -1);
        OcclusionRegistry registry = new OcclusionRegistry();
        TileMesher mesher = new TileMesher();
        long lowTriangles = 0;
        for (TileKey key : List.of(ridgeNorth, ridge, low, tall)) {
            int height = key.equals(tall) ? 400 : key.x() == 2 ? 150 : 80;
            ColumnTile tile = Tiles.flat(key, height, 0xFF808080, 2, TileSource.EXACT);
            TileMesh mesh = registry.register(mesher.mesh(tile), tile);
            registry.uploaded(mesh);
            lowTriangles += key.equals(low) ? mesh.opaqueIndexCount() / 3 : 0;
        }
        // One summary measured from the mesh alone: it has tops but no floors.
        registry.uploaded(mesher.mesh(Tiles.flat(lowAcrossSeam, 80, 0xFF808080, 2, TileSource.EXACT)));
        assertEquals(1, registry.fallbacks());

        List<TileKey> draw = List.of(ridgeNorth, ridge, low, tall, lowAcrossSeam);
        HorizonCuller culler = new HorizonCuller();
        HorizonCuller.Result result = culler.cull(draw, 0, 70, 10, 32, registry::get, 1.0);
        assertTrue(result.active());
        assertEquals(List.of(ridgeNorth, ridge, tall), result.visible());
        assertEquals(2, result.hidden());
        assertEquals(lowTriangles * 2, result.hiddenTriangles());

        // A ridge nearer than the occluder distance is the game's own ground and hides nothing.
        assertEquals(draw, culler.cull(draw, 0, 70, 10, 200, registry::get, 1.0).visible());
        // A margin above the ridge keeps everything.
        assertEquals(draw, culler.cull(draw, 0, 70, 10, 32, registry::get, 1000).visible());
        // Seen from above the ridge, the low tiles show.
        assertEquals(draw, culler.cull(draw, 0, 400, 10, 32, registry::get).visible());
        // Without a tile in front of another the cull takes no part.
        assertFalse(culler.cull(List.of(ridge), 0, 70, 10, 32, registry::get).active());
    }
}
