// Stand-in for the game's chunks, loaded or in generation: a column of sections over the level's height,
// the heightmaps computed so far, and the status reached. Block positions are world coordinates; x and z
// are taken within the chunk.
package net.minecraft.world.level.chunk;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;

public abstract class ChunkAccess implements LevelHeightAccessor {
    protected final ChunkPos chunkPos;
    protected final LevelHeightAccessor levelHeightAccessor;
    protected final LevelChunkSection[] sections;
    protected final Map<Heightmap.Types, Heightmap> heightmaps = Collections.synchronizedMap(
            new EnumMap<>(Heightmap.Types.class));
    /** Changed since it was last saved (or made), so a save has something to write. */
    private volatile boolean unsaved;

    /** {@code sections} may be null or hold nulls; missing sections are created empty. */
    protected ChunkAccess(ChunkPos pos, LevelHeightAccessor heights, PalettedContainerFactory containers,
            LevelChunkSection[] sections) {
        this.chunkPos = pos;
        this.levelHeightAccessor = heights;
        this.sections = new LevelChunkSection[heights.getSectionsCount()];
        for (int i = 0; i < this.sections.length; i++) {
            LevelChunkSection given = sections != null && i < sections.length ? sections[i] : null;
            this.sections[i] = given != null ? given : new LevelChunkSection(containers);
        }
    }

    public ChunkPos getPos() {
        return chunkPos;
    }

    public LevelChunkSection[] getSections() {
        return sections;
    }

    @Override
    public int getMinY() {
        return levelHeightAccessor.getMinY();
    }

    @Override
    public int getHeight() {
        return levelHeightAccessor.getHeight();
    }

    public BlockState getBlockState(BlockPos pos) {
        return getBlockState(pos.getX(), pos.getY(), pos.getZ());
    }

    public BlockState getBlockState(int x, int y, int z) {
        if (isOutsideBuildHeight(y)) {
            return Blocks.AIR.defaultBlockState();
        }
        return sections[getSectionIndex(y)].getBlockState(x & 15, y & 15, z & 15);
    }

    /** Sets a block and keeps the heightmaps computed so far up to date; returns the replaced state. */
    public BlockState setBlockState(BlockPos pos, BlockState state) {
        int y = pos.getY();
        if (isOutsideBuildHeight(y)) {
            return null;
        }
        int x = pos.getX() & 15;
        int z = pos.getZ() & 15;
        BlockState old = sections[getSectionIndex(y)].setBlockState(x, y & 15, z, state);
        if (old != state) {
            unsaved = true;
            synchronized (heightmaps) {
                for (Heightmap map : heightmaps.values()) {
                    map.update(x, y, z, state);
                }
            }
        }
        return old;
    }

    public boolean hasPrimedHeightmap(Heightmap.Types type) {
        return heightmaps.containsKey(type);
    }

    /** The y of the highest block {@code type} counts in a column, or minY - 1; computes the map when missing. */
    public int getHeight(Heightmap.Types type, int x, int z) {
        Heightmap map = heightmaps.get(type);
        if (map == null) {
            Heightmap.primeHeightmaps(this, java.util.EnumSet.of(type));
            map = heightmaps.get(type);
        }
        return map.getFirstAvailable(x & 15, z & 15) - 1;
    }

    public Heightmap getOrCreateHeightmapUnprimed(Heightmap.Types type) {
        return heightmaps.computeIfAbsent(type, t -> new Heightmap(this, t));
    }

    /** Restores a saved heightmap. */
    public void setHeightmap(Heightmap.Types type, long[] data) {
        getOrCreateHeightmapUnprimed(type).setRawData(data);
    }

    public Map<Heightmap.Types, Heightmap> getHeightmaps() {
        synchronized (heightmaps) {
            return Map.copyOf(heightmaps);
        }
    }

    public void markUnsaved() {
        unsaved = true;
    }

    /** Clears the unsaved mark for a save about to be written; false when there was nothing to save. */
    public boolean tryMarkSaved() {
        boolean was = unsaved;
        unsaved = false;
        return was;
    }

    public abstract ChunkStatus getPersistedStatus();
}
