// Stand-in for the game's client level: the dimension the player is in, as far as the server has sent it.
// Its chunks arrive through the chunk source; a block change from the server is applied to the loaded
// chunk and then reported through sendBlockUpdated, which in the game tells the level renderer to redraw.
package net.minecraft.client.multiplayer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.dimension.DimensionType;

public class ClientLevel extends Level {
    private final ClientChunkCache chunkSource = new ClientChunkCache(this);
    private volatile long dayTime;

    public ClientLevel(ResourceKey<Level> dimension, DimensionType dimensionType, RegistryAccess registryAccess,
            int seaLevel) {
        super(dimension, dimensionType, registryAccess, seaLevel);
    }

    public ClientChunkCache getChunkSource() {
        return chunkSource;
    }

    /** The time of day in ticks, as the server last sent it and counted on since. */
    public long getDayTime() {
        return dayTime;
    }

    public void setDayTime(long dayTime) {
        this.dayTime = dayTime;
    }

    /** One client tick: the clock runs on between the server's time updates. */
    public void tick() {
        dayTime++;
    }

    /** The loaded chunk, or an empty one where the server has sent none. */
    @Override
    public LevelChunk getChunk(int x, int z) {
        return chunkSource.getChunk(x, z);
    }

    /**
     * Sets a block in a loaded chunk, as a block update from the server does; false outside the loaded
     * chunks and the build height. The chunk's light is computed again before the update is reported.
     */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        LevelChunk chunk = chunkSource.getChunkNow(pos.getX() >> 4, pos.getZ() >> 4);
        if (chunk == null) {
            return false;
        }
        BlockState old = chunk.setBlockState(pos, state);
        if (old == null) {
            return false;
        }
        getLightEngine().lightChunk(chunk);
        sendBlockUpdated(pos, old, state, flags);
        return true;
    }

    /** A block changed from {@code oldState} to {@code newState}. There is no level renderer to redraw here. */
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
    }

    @Override
    public String toString() {
        return "ClientLevel[" + dimension().identifier() + "]";
    }
}
