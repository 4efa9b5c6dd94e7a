package dev.quanovan.render.vitrail;

import dev.quanovan.lod.TileKey;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Walks the blocks of the visible tiles outward from the camera on a background thread and marks
 * those hidden behind nearer terrain, so their triangles can be left out of the draw.
 *
 * <p>The walk keeps a horizon per sliver of direction around the camera: the steepest slope up
 * to the solid top of a nearer block that spans the whole sliver. A block whose highest point
 * lies below the horizon over every sliver it spans is hidden. Only blocks within the occluder
 * distance act as occluders, and every distance is taken on the safe side, so a hidden block is
 * hidden for sure.
 */
final class BlockCuller {
    /** Slivers of direction around the camera: half a degree each. */
    private static final int SLIVERS = 720;
    /**
     * Blocks the camera may move from where a walk was taken while its result still holds: the
     * walk looks from this much higher and nearer, so it hides less than it could.
     */
    static final double MARGIN = 4.0;

    record Input(TileKey key, int[] maxTop, int[] minSolid) {}

    /**
     * One walk: the camera it looked from, how far that camera may move, the visible-block mask
     * of each tile (0 when the whole tile is hidden), and its counts and duration.
     */
    record Result(double x, double y, double z, double margin, Map<TileKey, Long> masks,
                  int blocks, int hidden, long nanos) {}

    private final ExecutorService worker = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "macos_voxel vitrail block walk");
        thread.setDaemon(true);
        thread.setPriority(Thread.NORM_PRIORITY - 1);
        return thread;
    });
    private final AtomicLong walks = new AtomicLong();
    private volatile Result latest;
    private volatile boolean running;
    private List<TileKey> walkedTiles = List.of();

    /**
     * Whether a new walk is due: none runs, and the visible tiles differ from those it last said
     * yes to or the camera left half the margin.
     */
    boolean wantsWalk(List<TileKey> visible, double camX, double camY, double camZ) {
        if (running) return false;
        Result last = latest;
        boolean due = last == null || !visible.equals(walkedTiles);
        if (!due) {
            double dx = camX - last.x(), dy = camY - last.y(), dz = camZ - last.z();
            due = Math.sqrt(dx * dx + dy * dy + dz * dz) > last.margin() / 2;
        }
        if (due) walkedTiles = List.copyOf(visible);
        return due;
    }

    void start(List<Input> inputs, double camX, double camY, double camZ, double occluderDistance) {
        running = true;
        List<Input> copy = List.copyOf(inputs);
        worker.execute(() -> {
            try {
                latest = walk(copy, camX, camY, camZ, occluderDistance);
                walks.incrementAndGet();
            } finally {
                running = false;
            }
        });
    }

    Result latest() {
        return latest;
    }

    long walks() {
        return walks.get();
    }

    void close() {
        worker.shutdownNow();
    }

    /** One block of the walk, at its horizontal distance range and sliver span from the camera. */
    private record Block(Input tile, int index, double near, double far, int firstSliver, int slivers) {}

    /** The walk itself, on the calling thread. */
    static Result walk(List<Input> inputs, double camX, double camY, double camZ, double occluderDistance) {
        long start = System.nanoTime();
        double eye = camY + MARGIN;
        List<Block> blocks = new ArrayList<>();
        for (Input tile : inputs) {
            double size = tile.key().sizeBlocks() / (double) BlockLayout.SIDE;
            for (int b = 0; b < BlockLayout.BLOCKS; b++) {
                if (tile.maxTop()[b] == Integer.MIN_VALUE) continue;
                double x0 = tile.key().minBlockX() + (b % BlockLayout.SIDE) * size - camX;
                double z0 = tile.key().minBlockZ() + (b / BlockLayout.SIDE) * size - camZ;
                blocks.add(block(tile, b, x0, z0, x0 + size, z0 + size));
            }
        }
        blocks.sort((a, b) -> Double.compare(a.near(), b.near()));
        double[] horizon = new double[SLIVERS];
        Arrays.fill(horizon, Double.NEGATIVE_INFINITY);
        // Occluders wait here until the walk has passed their far edge, so that a block only
        // hides what lies wholly behind it.
        PriorityQueue<Block> waiting = new PriorityQueue<>((a, b) -> Double.compare(a.far(), b.far()));
        Map<TileKey, Long> masks = new HashMap<>();
        for (Input tile : inputs) masks.put(tile.key(), 0L);
        int hidden = 0;
        for (Block block : blocks) {
            while (!waiting.isEmpty() && waiting.peek().far() + MARGIN <= block.near()) {
                Block occluder = waiting.poll();
                double slope = occluderSlope(occluder.tile().minSolid()[occluder.index()] - eye,
                    occluder.near(), occluder.far());
                // Only the slivers the occluder spans from edge to edge; one around the camera spans all.
                boolean around = occluder.slivers() > SLIVERS;
                for (int s = around ? 0 : 1; s < (around ? SLIVERS : occluder.slivers() - 1); s++) {
                    int sliver = (occluder.firstSliver() + s) % SLIVERS;
                    horizon[sliver] = Math.max(horizon[sliver], slope);
                }
            }
            int top = block.tile().maxTop()[block.index()];
            // Seen from nearer, a point above the eye looks steeper and one below it flatter.
            double distance = top >= eye ? Math.max(1.0, block.near() - MARGIN) : block.far() + MARGIN;
            double slope = (top - eye) / distance;
            boolean isHidden = block.slivers() <= SLIVERS;
            for (int s = 0; s < block.slivers() && isHidden; s++) {
                isHidden = horizon[(block.firstSliver() + s) % SLIVERS] > slope;
            }
            if (isHidden) hidden++;
            else masks.merge(block.tile().key(), 1L << block.index(), (a, b) -> a | b);
            if (block.near() <= occluderDistance && block.tile().minSolid()[block.index()] != Integer.MIN_VALUE) {
                waiting.add(block);
            }
        }
        return new Result(camX, camY, camZ, MARGIN, masks, blocks.size(), hidden, System.nanoTime() - start);
    }

    /**
     * The slope under which a line of sight surely meets the occluder's solid column. A line
     * climbing to a column above the eye is caught by the far edge at the latest; a line falling
     * onto a column below the eye is caught only if it has fallen far enough by the near edge,
     * which the camera may come MARGIN blocks closer to.
     */
    private static double occluderSlope(double rise, double near, double far) {
        if (rise >= 0) return rise / (far + MARGIN);
        return near - MARGIN > 0 ? rise / (near - MARGIN) : Double.NEGATIVE_INFINITY;
    }

    /** A block with its camera-relative bounds; one around the camera spans every sliver and more. */
    private static Block block(Input tile, int index, double x0, double z0, double x1, double z1) {
        double nx = Math.max(Math.max(x0, -x1), 0), nz = Math.max(Math.max(z0, -z1), 0);
        double fx = Math.max(Math.abs(x0), Math.abs(x1)), fz = Math.max(Math.abs(z0), Math.abs(z1));
        double near = Math.sqrt(nx * nx + nz * nz), far = Math.sqrt(fx * fx + fz * fz);
        if (near <= MARGIN) {
            return new Block(tile, index, near, far, 0, SLIVERS + 1);
        }
        // Corner directions measured from the centre's, which a block away from the camera keeps
        // within half a turn.
        double centre = Math.atan2(z0 + z1, x0 + x1);
        double low = 0, high = 0;
        for (double[] c : new double[][] {{x0, z0}, {x1, z0}, {x0, z1}, {x1, z1}}) {
            double d = Math.IEEEremainder(Math.atan2(c[1], c[0]) - centre, 2 * Math.PI);
            low = Math.min(low, d);
            high = Math.max(high, d);
        }
        double perSliver = 2 * Math.PI / SLIVERS;
        int first = (int) Math.floor((centre + low) / perSliver);
        int last = (int) Math.floor((centre + high) / perSliver);
        return new Block(tile, index, near, far, Math.floorMod(first, SLIVERS), last - first + 1);
    }
}
