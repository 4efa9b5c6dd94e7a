package dev.quanovan.render.vitrail;

import dev.quanovan.lod.TileKey;
import dev.quanovan.lod.TileMesh;

import java.util.ArrayList;
import java.util.List;

import org.joml.FrustumIntersection;

/**
 * Diagnostic tally of how many drawn triangles lie only in 8x8 blocks that a block walk hides or
 * that lie outside the view frustum. It draws nothing and culls nothing.
 */
final class BlockCensus {
    private BlockCensus() {}

    /** One tile's blocks: triangles per block and the heights the walk and the frustum test need. */
    record Blocks(TileKey key, int[] triangles, int[] maxTop, int[] minSolid, int[] minY) {}

    record Result(long triangles, long hiddenTriangles, int blocks, int hiddenBlocks,
                  long outsideTriangles, int outsideBlocks) {}

    static Blocks of(TileMesh mesh) {
        int half = mesh.key().sizeBlocks() / 2;
        BlockLayout layout = BlockLayout.of(mesh, mesh.originX() + half, mesh.originZ() + half);
        return new Blocks(mesh.key(), layout.triangles, layout.maxTop, layout.minSolid, layout.minY);
    }

    /**
     * Walks the drawn tiles from the camera as the block culler would, and tests each block's box,
     * clamped to the world's height range, against the camera-relative frustum when there is one.
     */
    static Result census(List<Blocks> drawn, double camX, double camY, double camZ, double occluderDistance,
                         FrustumIntersection frustumOrNull, int minY, int maxY) {
        List<BlockCuller.Input> inputs = new ArrayList<>(drawn.size());
        for (Blocks tile : drawn) inputs.add(new BlockCuller.Input(tile.key(), tile.maxTop(), tile.minSolid()));
        BlockCuller.Result walk = BlockCuller.walk(inputs, camX, camY, camZ, occluderDistance);
        long triangles = 0, hiddenTriangles = 0, outsideTriangles = 0;
        int blocks = 0, hiddenBlocks = 0, outsideBlocks = 0;
        for (Blocks tile : drawn) {
            long visible = walk.masks().getOrDefault(tile.key(), 0L);
            double size = tile.key().sizeBlocks() / (double) BlockLayout.SIDE;
            for (int b = 0; b < BlockLayout.BLOCKS; b++) {
                int count = tile.triangles()[b];
                if (count == 0) continue;
                blocks++;
                triangles += count;
                if ((visible & 1L << b) == 0) {
                    hiddenBlocks++;
                    hiddenTriangles += count;
                }
                if (frustumOrNull == null) continue;
                double x = tile.key().minBlockX() + (b % BlockLayout.SIDE) * size - camX;
                double z = tile.key().minBlockZ() + (b / BlockLayout.SIDE) * size - camZ;
                double low = Math.max(minY, tile.minY()[b]) - camY;
                double high = Math.min(maxY, tile.maxTop()[b]) - camY;
                if (!frustumOrNull.testAab((float) x, (float) Math.min(low, high), (float) z,
                        (float) (x + size), (float) high, (float) (z + size))) {
                    outsideBlocks++;
                    outsideTriangles += count;
                }
            }
        }
        return new Result(triangles, hiddenTriangles, blocks, hiddenBlocks, outsideTriangles, outsideBlocks);
    }
}
