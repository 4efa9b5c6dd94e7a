// Stand-in for the game's placed features: what a generator adds to a chunk after its surface, each with
// randomness from the world seed and the chunk. The stand-in world has trees, and ice and snow where it is
// cold; both stay inside their chunk.
package net.minecraft.world.level.levelgen.placement;

import java.util.SplittableRandom;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.tags.BiomeTags;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Each constant is one pass over a single chunk. For trees, the random stream depends on the seed
 * and the chunk position, and the tree count comes from the biome at the chunk centre, at sea
 * level. Freezing checks the top block of every column: cold water turns to ice, and cold solid
 * ground gets snow above it.
 */
@FunctionalInterface
public interface PlacedFeature {
    void place(ChunkAccess chunk, BiomeManager biomes, int seaLevel, long seed);

    PlacedFeature TREES = PlacedFeature::placeTrees;
    PlacedFeature FREEZE_TOP_LAYER = PlacedFeature::freezeTopLayer;

    private static void placeTrees(ChunkAccess chunk, BiomeManager biomes, int seaLevel, long seed) {
        int minX = chunk.getPos().getMinBlockX();
        int minZ = chunk.getPos().getMinBlockZ();
        SplittableRandom random = new SplittableRandom(seed ^ chunk.getPos().toLong() * 0x9E3779B97F4A7C15L ^ 0x7EE5L);
        Holder<Biome> here = biomes.getBiome(minX + 8, seaLevel, minZ + 8);
        // Biomes not in this list get one tree only on a one-in-four draw. That draw is made only
        // for such biomes, so the rest of the random stream shifts with the biome.
        int count = here.is(Biomes.DARK_FOREST) ? 10 : here.is(Biomes.JUNGLE) ? 9 : here.is(BiomeTags.IS_FOREST) ? 6
                : here.is(Biomes.TAIGA) ? 5 : here.is(Biomes.SNOWY_TAIGA) || here.is(Biomes.CHERRY_GROVE) ? 3
                : here.is(Biomes.SWAMP) ? 2 : here.is(Biomes.SAVANNA) || random.nextInt(4) == 0 ? 1 : 0;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int tree = 0; tree < count; tree++) {
            // Two blocks from the edges, so the crown stays in the chunk.
            int x = minX + 2 + random.nextInt(12);
            int z = minZ + 2 + random.nextInt(12);
            int height = 4 + random.nextInt(3);
            int ground = chunk.getHeight(Heightmap.Types.WORLD_SURFACE_WG, x, z);
            BlockState soil = chunk.getBlockState(x, ground, z);
            if (ground < seaLevel || !(soil.is(Blocks.GRASS_BLOCK) || soil.is(Blocks.DIRT))
                    || ground + height + 2 > chunk.getMaxY()) {
                continue;
            }
            Holder<Biome> biome = biomes.getBiome(x, ground, z);
            Block log = biome.is(BiomeTags.IS_TAIGA) ? Blocks.SPRUCE_LOG : biome.is(Biomes.BIRCH_FOREST)
                    ? Blocks.BIRCH_LOG : Blocks.OAK_LOG;
            Block leaves = biome.is(BiomeTags.IS_TAIGA) ? Blocks.SPRUCE_LEAVES
                    : biome.is(Biomes.BIRCH_FOREST) ? Blocks.BIRCH_LEAVES
                    : biome.is(Biomes.DARK_FOREST) ? Blocks.DARK_OAK_LEAVES
                    : biome.is(Biomes.JUNGLE) ? Blocks.JUNGLE_LEAVES
                    : biome.is(Biomes.SAVANNA) ? Blocks.ACACIA_LEAVES
                    : biome.is(Biomes.CHERRY_GROVE) ? Blocks.CHERRY_LEAVES : Blocks.OAK_LEAVES;
            int top = ground + height;
            for (int dy = -2; dy <= 1; dy++) {
                int radius = dy < 0 ? 2 : 1;
                for (int dz = -radius; dz <= radius; dz++) {
                    for (int dx = -radius; dx <= radius; dx++) {
                        if (Math.abs(dx) == radius && Math.abs(dz) == radius && radius == 2 && random.nextInt(2) == 0) {
                            continue;
                        }
                        if (chunk.getBlockState(x + dx, top + dy, z + dz).isAir()) {
                            chunk.setBlockState(pos.set(x + dx, top + dy, z + dz), leaves.defaultBlockState());
                        }
                    }
                }
            }
            for (int y = ground + 1; y < top; y++) {
                chunk.setBlockState(pos.set(x, y, z), log.defaultBlockState());
            }
            chunk.setBlockState(pos.set(x, ground, z), Blocks.DIRT.defaultBlockState());
        }
    }

    /** Water that is cold enough freezes at its top; cold ground gets a layer of snow. */
    private static void freezeTopLayer(ChunkAccess chunk, BiomeManager biomes, int seaLevel, long seed) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int z = chunk.getPos().getMinBlockZ(); z < chunk.getPos().getMinBlockZ() + 16; z++) {
            for (int x = chunk.getPos().getMinBlockX(); x < chunk.getPos().getMinBlockX() + 16; x++) {
                int y = chunk.getHeight(Heightmap.Types.WORLD_SURFACE_WG, x, z);
                BlockState top = chunk.getBlockState(x, y, z);
                Biome biome = biomes.getBiome(x, y, z).value();
                if (top.is(Blocks.WATER) && biome.coldEnoughToSnow(pos.set(x, y, z), seaLevel)) {
                    chunk.setBlockState(pos, Blocks.ICE.defaultBlockState());
                } else if (top.blocksMotion() && y < chunk.getMaxY()
                        && biome.coldEnoughToSnow(pos.set(x, y + 1, z), seaLevel)) {
                    chunk.setBlockState(pos, Blocks.SNOW.defaultBlockState());
                }
            }
        }
    }
}
