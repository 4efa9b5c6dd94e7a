// Stand-in for the game's server levels: a dimension of the server's world, with its chunk source and its
// chunks saved under the dimension's folder, its players, world border, respawn point and time of day. Each
// tick asks for the chunks around its players; the others are saved and unloaded once a second. Blocks set
// here reach the players' clients.
package net.minecraft.server.level;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.LevelResource;

public class ServerLevel extends Level implements WorldGenLevel {
    /** Chunks loaded around each player, in chunks from the player's own. */
    public static final int VIEW_DISTANCE = 2;

    /** Where players appear when they join or respawn here. */
    public record RespawnData(BlockPos pos) {}

    private final MinecraftServer server;
    private final ServerChunkCache chunkSource;
    private final long seed;
    private final BiomeManager biomeManager;
    private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();
    private final WorldBorder worldBorder = new WorldBorder();
    private volatile RespawnData respawnData = new RespawnData(new BlockPos(0, 0, 0));
    private volatile long dayTime;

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

    public List<ServerPlayer> players() {
        return players;
    }

    public WorldBorder getWorldBorder() {
        return worldBorder;
    }

    public RespawnData getRespawnData() {
        return respawnData;
    }

    public void setRespawnData(RespawnData respawnData) {
        this.respawnData = respawnData;
    }

    /** The time of day in ticks; it runs on with each tick while the game rule advance_time is on. */
    public long getDayTime() {
        return dayTime;
    }

    public void setDayTime(long dayTime) {
        this.dayTime = dayTime;
    }

    /**
     * Server thread: sets a block, loading its chunk when needed; false outside the build height. A change
     * lights the chunk again and is sent to the players here, whose connections know whether they see it.
     */
    public boolean setBlock(BlockPos pos, BlockState state) {
        LevelChunk chunk = getChunk(pos.getX() >> 4, pos.getZ() >> 4);
        BlockState old = chunk.setBlockState(pos, state);
        if (old == null) {
            return false;
        }
        if (old != state) {
            getLightEngine().lightChunk(chunk);
            for (ServerPlayer player : players) {
                if (player.connection != null) {
                    player.connection.sendBlockUpdate(pos, state);
                }
            }
        }
        return true;
    }

    /** The y a player stands at on top of the column at x, z. */
    public int standingY(int x, int z) {
        return getChunk(x >> 4, z >> 4).getHeight(Heightmap.Types.MOTION_BLOCKING, x, z) + 1;
    }

    /** Server thread, once a tick. */
    public void tick(int tickCount) {
        if (server.getGameRule("advance_time")) {
            dayTime++;
        }
        for (ServerPlayer player : players) {
            int chunkX = player.getBlockX() >> 4;
            int chunkZ = player.getBlockZ() >> 4;
            for (int x = chunkX - VIEW_DISTANCE; x <= chunkX + VIEW_DISTANCE; x++) {
                for (int z = chunkZ - VIEW_DISTANCE; z <= chunkZ + VIEW_DISTANCE; z++) {
                    chunkSource.requestChunk(x, z);
                }
            }
        }
        if (tickCount % 20 == 0) {
            Set<Long> kept = new HashSet<>();
            for (ServerPlayer player : players) {
                int chunkX = player.getBlockX() >> 4;
                int chunkZ = player.getBlockZ() >> 4;
                for (int x = chunkX - VIEW_DISTANCE; x <= chunkX + VIEW_DISTANCE; x++) {
                    for (int z = chunkZ - VIEW_DISTANCE; z <= chunkZ + VIEW_DISTANCE; z++) {
                        kept.add(new ChunkPos(x, z).toLong());
                    }
                }
            }
            chunkSource.unloadExcept(kept);
        }
    }

    @Override
    public String toString() {
        return "ServerLevel[" + dimension().identifier() + "]";
    }
}
