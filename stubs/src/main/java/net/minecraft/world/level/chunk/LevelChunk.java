// Stand-in for the game's loaded chunks: FULL chunks that belong to a level.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.status.ChunkStatus;

public class LevelChunk extends ChunkAccess {
    private final Level level;

    public LevelChunk(Level level, ChunkPos pos) {
        this(level, pos, null);
    }

    public LevelChunk(Level level, ChunkPos pos, LevelChunkSection[] sections) {
        super(pos, level, level.palettedContainerFactory(), sections);
        this.level = level;
    }

    public Level getLevel() {
        return level;
    }

    @Override
    public ChunkStatus getPersistedStatus() {
        return ChunkStatus.FULL;
    }
}
