// Stand-in for the game's noise generator settings: the range, blocks and noise router of each dimension of
// the stand-in world. Overworld: hills and mountains over a water sea; nether: a lava sea; end: dry land.
package net.minecraft.world.level.levelgen;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.densityfunction.DensityFunction;
import net.minecraft.world.level.levelgen.densityfunction.DensityFunctions;
import net.minecraft.world.level.levelgen.densityfunction.op.InterpolatedFunction;
import net.minecraft.world.level.levelgen.densityfunction.op.UnaryFunction;

public record NoiseGeneratorSettings(NoiseSettings noiseSettings, BlockState defaultBlock, BlockState defaultFluid,
        NoiseRouter noiseRouter, int seaLevel) {
    /** Blocks of depth over which the terrain goes from open to fully solid. */
    private static final double SURFACE_THICKNESS = 24;

    public static final NoiseGeneratorSettings OVERWORLD = new NoiseGeneratorSettings(new NoiseSettings(-64, 384),
            Blocks.STONE.defaultBlockState(), Blocks.WATER.defaultBlockState(), router(66), 63);
    public static final NoiseGeneratorSettings NETHER = new NoiseGeneratorSettings(new NoiseSettings(0, 256),
            Blocks.STONE.defaultBlockState(), Blocks.LAVA.defaultBlockState(), router(50), 32);
    public static final NoiseGeneratorSettings END = new NoiseGeneratorSettings(new NoiseSettings(0, 256),
            Blocks.STONE.defaultBlockState(), Blocks.AIR.defaultBlockState(), router(60), 0);

    public static NoiseGeneratorSettings forDimension(ResourceKey<Level> dimension) {
        return dimension == Level.NETHER ? NETHER : dimension == Level.END ? END : OVERWORLD;
    }

    /**
     * The final density is the squeezed, cell-interpolated depth below the terrain surface, reached through
     * holders as registered functions are.
     */
    private static NoiseRouter router(double baseHeight) {
        Holder<DensityFunction> depth = Holder.direct(new DensityFunctions.TerrainDepth(baseHeight));
        DensityFunction solid = new DensityFunctions.Scale(new DensityFunctions.HolderHolder(depth),
                -1 / SURFACE_THICKNESS);
        DensityFunction finalDensity = new UnaryFunction(UnaryFunction.Type.SQUEEZE,
                new InterpolatedFunction(solid, 4, 8));
        return new NoiseRouter(new DensityFunctions.Climate(0x510E527FL, 420),
                new DensityFunctions.Climate(0x9B05688CL, 310), new DensityFunctions.HolderHolder(depth),
                new DensityFunctions.HolderHolder(Holder.direct(finalDensity)));
    }
}
