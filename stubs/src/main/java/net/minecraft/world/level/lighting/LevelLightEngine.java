// Stand-in for the game's light engine. It lights one chunk at a time, inside that chunk only: sky light
// falls straight down from 15, losing what each block dampens, then both layers spread to neighbouring
// blocks, one level per step; block light starts at the blocks that give light. Light data is kept per
// section, and saved data can be handed back in.
package net.minecraft.world.level.lighting;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.DataLayer;

/**
 * Every result goes into the two Layer maps, keyed by section. lightChunk rebuilds a chunk's
 * sections, queueSectionData sets or clears one entry, and removeChunk drops the chunk's whole
 * column. Without sky light, lightChunk leaves the sky map untouched, so sky lookups there give
 * null or 0.
 */
public class LevelLightEngine {
    private final Layer sky = new Layer();
    private final Layer block = new Layer();
    private final boolean hasSkyLight;

    public LevelLightEngine(boolean hasSkyLight) {
        this.hasSkyLight = hasSkyLight;
    }

    public LayerLightEventListener getLayerListener(LightLayer layer) {
        return layer == LightLayer.SKY ? sky : block;
    }

    /** Stores saved light data of one section. */
    public void queueSectionData(LightLayer layer, SectionPos pos, DataLayer data) {
        Layer target = layer == LightLayer.SKY ? sky : block;
        if (data == null) {
            target.sections.remove(pos);
        } else {
            target.sections.put(pos, data);
        }
    }

    /** Drops the light data of a chunk's sections, as when it unloads. */
    public void removeChunk(ChunkAccess chunk) {
        for (int i = 0; i < chunk.getSectionsCount(); i++) {
            SectionPos pos = SectionPos.of(chunk.getPos().x(), chunk.getMinSectionY() + i, chunk.getPos().z());
            sky.sections.remove(pos);
            block.sections.remove(pos);
        }
    }

    /** Computes both layers of {@code chunk} from its blocks. */
    public void lightChunk(ChunkAccess chunk) {
        int height = chunk.getHeight();
        int minY = chunk.getMinY();
        int[] dampening = new int[256 * height];
        int[] skyLevels = new int[256 * height];
        int[] blockLevels = new int[256 * height];
        for (int y = 0; y < height; y++) {
            for (int z = 0; z < 16; z++) {
                for (int x = 0; x < 16; x++) {
                    BlockState state = chunk.getBlockState(x, minY + y, z);
                    int i = index(x, y, z);
                    dampening[i] = state.getLightDampening();
                    blockLevels[i] = state.getLightEmission();
                }
            }
        }
        if (hasSkyLight) {
            for (int z = 0; z < 16; z++) {
                for (int x = 0; x < 16; x++) {
                    int level = 15;
                    for (int y = height - 1; y >= 0 && level > 0; y--) {
                        int i = index(x, y, z);
                        level = Math.max(0, level - dampening[i]);
                        skyLevels[i] = level;
                    }
                }
            }
            spread(skyLevels, dampening, height);
        }
        spread(blockLevels, dampening, height);
        for (int s = 0; s < chunk.getSectionsCount(); s++) {
            DataLayer skyData = new DataLayer();
            DataLayer blockData = new DataLayer();
            for (int y = 0; y < 16; y++) {
                for (int z = 0; z < 16; z++) {
                    for (int x = 0; x < 16; x++) {
                        int i = index(x, s * 16 + y, z);
                        skyData.set(x, y, z, skyLevels[i]);
                        blockData.set(x, y, z, blockLevels[i]);
                    }
                }
            }
            SectionPos pos = SectionPos.of(chunk.getPos().x(), chunk.getMinSectionY() + s, chunk.getPos().z());
            if (hasSkyLight) {
                sky.sections.put(pos, skyData);
            }
            block.sections.put(pos, blockData);
        }
    }

    private static int index(int x, int y, int z) {
        return (y << 4 | z) << 4 | x;
    }

    /** Spreads light to neighbours: each step loses one level, or the block's dampening when larger. */
    private static void spread(int[] levels, int[] dampening, int height) {
        // The queue is a ring as long as the volume. The queued flags keep each index in it at
        // most once at a time.
        int[] queue = new int[levels.length];
        int head = 0;
        int tail = 0;
        boolean[] queued = new boolean[levels.length];
        for (int i = 0; i < levels.length; i++) {
            // Levels of 0 and 1 are not seeded, because every step takes at least one level off.
            if (levels[i] > 1) {
                queue[tail++] = i;
                queued[i] = true;
            }
        }
        while (head != tail) {
            int i = queue[head];
            head = (head + 1) % queue.length;
            queued[i] = false;
            int x = i & 15;
            int z = i >> 4 & 15;
            int y = i >> 8;
            for (int d = 0; d < 6; d++) {
                int nx = x + (d == 0 ? 1 : d == 1 ? -1 : 0);
                int ny = y + (d == 2 ? 1 : d == 3 ? -1 : 0);
                int nz = z + (d == 4 ? 1 : d == 5 ? -1 : 0);
                if (nx < 0 || nx > 15 || nz < 0 || nz > 15 || ny < 0 || ny >= height) {
                    continue;
                }
                int n = index(nx, ny, nz);
                int level = levels[i] - Math.max(1, dampening[n]);
                if (level > levels[n]) {
                    levels[n] = level;
                    if (!queued[n]) {
                        queued[n] = true;
                        queue[tail] = n;
                        tail = (tail + 1) % queue.length;
                    }
                }
            }
        }
    }

    private static final class Layer implements LayerLightEventListener {
        private final Map<SectionPos, DataLayer> sections = new ConcurrentHashMap<>();

        @Override
        public DataLayer getDataLayerData(SectionPos pos) {
            return sections.get(pos);
        }

        @Override
        public int getLightValue(BlockPos pos) {
            DataLayer data = sections.get(SectionPos.of(pos.getX() >> 4, pos.getY() >> 4, pos.getZ() >> 4));
            return data == null ? 0 : data.get(pos.getX() & 15, pos.getY() & 15, pos.getZ() & 15);
        }
    }
}
