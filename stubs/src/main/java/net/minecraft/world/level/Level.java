// Stand-in for the game's levels (dimensions of a world, on the server or the client): a vertical range,
// chunks of blocks and biomes, and light.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.PalettedContainerFactory;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.lighting.LevelLightEngine;

/**
 * Keeps a level's key, dimension type, registries, palette factory, light engine and sea level,
 * and reads blocks through its abstract chunk lookup.
 */
public abstract class Level implements LevelHeightAccessor {
    public static final ResourceKey<Level> OVERWORLD = key("overworld");
    public static final ResourceKey<Level> NETHER = key("the_nether");
    public static final ResourceKey<Level> END = key("the_end");

    private final ResourceKey<Level> dimension;
    private final DimensionType dimensionType;
    private final RegistryAccess registryAccess;
    private final PalettedContainerFactory containers;
    private final LevelLightEngine lightEngine;
    private final int seaLevel;

    protected Level(ResourceKey<Level> dimension, DimensionType dimensionType, RegistryAccess registryAccess,
            int seaLevel) {
        this.dimension = dimension;
        this.dimensionType = dimensionType;
        this.registryAccess = registryAccess;
        this.containers = PalettedContainerFactory.create(registryAccess);
        this.lightEngine = new LevelLightEngine(dimensionType.hasSkyLight());
        this.seaLevel = seaLevel;
    }

    private static ResourceKey<Level> key(String name) {
        return ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace(name));
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    public DimensionType dimensionType() {
        return dimensionType;
    }

    public RegistryAccess registryAccess() {
        return registryAccess;
    }

    public PalettedContainerFactory palettedContainerFactory() {
        return containers;
    }

    public LevelLightEngine getLightEngine() {
        return lightEngine;
    }

    public int getSeaLevel() {
        return seaLevel;
    }

    @Override
    public int getMinY() {
        return dimensionType.minY();
    }

    @Override
    public int getHeight() {
        return dimensionType.height();
    }

    /** The chunk at chunk coordinates {@code x, z}, loading it when needed. */
    public abstract LevelChunk getChunk(int x, int z);

    /**
     * Goes straight to the chunk with no build-height check, unlike the game's Level, which gives
     * void air outside the range.
     */
    public BlockState getBlockState(BlockPos pos) {
        return getChunk(pos.getX() >> 4, pos.getZ() >> 4).getBlockState(pos);
    }
}
