// Stand-in for the game's heightmaps: per column of a chunk, the first free y above the highest block that
// the type counts, stored as that y minus minY in ceillog2(height + 1) bits (0 = no such block).
package net.minecraft.world.level.levelgen;

import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.util.Mth;
import net.minecraft.util.SimpleBitStorage;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;

public class Heightmap {
    public enum Types {
        WORLD_SURFACE_WG(s -> !s.isAir()),
        WORLD_SURFACE(s -> !s.isAir()),
        OCEAN_FLOOR_WG(BlockState::blocksMotion),
        OCEAN_FLOOR(BlockState::blocksMotion),
        MOTION_BLOCKING(s -> s.blocksMotion() || s.isLiquid()),
        MOTION_BLOCKING_NO_LEAVES(s -> (s.blocksMotion() || s.isLiquid()) && s.getBlock().form() != Block.Form.LEAVES);

        private final Predicate<BlockState> opaque;

        Types(Predicate<BlockState> opaque) {
            this.opaque = opaque;
        }

        /** The blocks this type counts. */
        public Predicate<BlockState> isOpaque() {
            return opaque;
        }

        public String getSerializationKey() {
            return name();
        }
    }

    private final ChunkAccess chunk;
    private final Predicate<BlockState> opaque;
    private final SimpleBitStorage data;

    public Heightmap(ChunkAccess chunk, Types type) {
        this.chunk = chunk;
        this.opaque = type.isOpaque();
        this.data = new SimpleBitStorage(Mth.ceillog2(chunk.getHeight() + 1), 256);
    }

    /** Computes the listed types of {@code chunk} from its blocks. */
    public static void primeHeightmaps(ChunkAccess chunk, Set<Types> types) {
        for (Types type : types) {
            Heightmap map = chunk.getOrCreateHeightmapUnprimed(type);
            for (int z = 0; z < 16; z++) {
                for (int x = 0; x < 16; x++) {
                    int y = chunk.getMaxY();
                    while (y >= chunk.getMinY() && !map.opaque.test(chunk.getBlockState(x, y, z))) {
                        y--;
                    }
                    map.setHeight(x, z, y + 1);
                }
            }
        }
    }

    /** Follows a block change at local {@code x, z}; returns whether the height changed. */
    public boolean update(int x, int y, int z, BlockState state) {
        int first = getFirstAvailable(x, z);
        if (y < first - 1) {
            return false;
        }
        if (opaque.test(state)) {
            if (y >= first) {
                setHeight(x, z, y + 1);
                return true;
            }
            return false;
        }
        if (y == first - 1) {
            int below = y - 1;
            while (below >= chunk.getMinY() && !opaque.test(chunk.getBlockState(x, below, z))) {
                below--;
            }
            setHeight(x, z, below + 1);
            return true;
        }
        return false;
    }

    public int getFirstAvailable(int x, int z) {
        return data.get(x + z * 16) + chunk.getMinY();
    }

    private void setHeight(int x, int z, int firstAvailable) {
        data.set(x + z * 16, firstAvailable - chunk.getMinY());
    }

    public long[] getRawData() {
        return data.getRaw();
    }

    /** Replaces the heights with saved data; throws when the data does not fit this chunk. */
    public void setRawData(long[] raw) {
        long[] mine = data.getRaw();
        if (raw.length != mine.length) {
            throw new IllegalArgumentException("Heightmap data of " + raw.length + " longs, expected " + mine.length);
        }
        System.arraycopy(raw, 0, mine, 0, mine.length);
    }
}
