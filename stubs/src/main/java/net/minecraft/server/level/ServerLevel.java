// Stand-in for the game's server levels: a dimension of the server's world, with its chunk source and its
// chunks saved under the dimension's folder.
package net.minecraft.server.level;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.storage.LevelResource;

public class ServerLevel extends Level implements WorldGenLevel {
    private final MinecraftServer server;
    private final ServerChunkCache chunkSource;
    private final long seed;
    private final BiomeManager biomeManager;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, DimensionType dimensionType,
            int seaLevel, long seed) {
        super(dimension, dimensionType, server.registryAccess(), seaLevel);
        this.server = server;
        this.seed = seed;
        this.chunkSource = new ServerChunkCache(this,
                DimensionType.getStorageFolder(dimension, server.getWorldPath(LevelResource.ROOT)));
        this.biomeManager = new BiomeManager(
                chunkSource.getGenerator().getBiomeSource().createUncachedResolver(chunkSource.randomState()),
                BiomeManager.obfuscateSeed(seed));
    }

    public MinecraftServer getServer() {
        return server;
    }

    public ServerChunkCache getChunkSource() {
        return chunkSource;
    }

    @Override
    public long getSeed() {
        return seed;
    }

    /** The biomes by block, zoomed from the generator's biome source. */
    @Override
    public BiomeManager getBiomeManager() {
        return biomeManager;
    }

    @Override
    public LevelChunk getChunk(int x, int z) {
        return chunkSource.getChunk(x, z);
    }

    @Override
    public String toString() {
        return "ServerLevel[" + dimension().identifier() + "]";
    }
}
