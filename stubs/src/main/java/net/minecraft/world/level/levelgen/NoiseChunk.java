// Stand-in for the game's noise chunks: one sampling of a generator's noise over a volume, with its aquifer.
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraft.world.level.levelgen.densityfunction.DensityFunction;
import net.minecraft.world.level.levelgen.densityfunction.DensitySampler;
import net.minecraft.world.level.levelgen.densityfunction.DensityVolume;

public class NoiseChunk implements AutoCloseable {
    private final DensitySampler samplers;
    private final Aquifer aquifer;
    private final DensityVolume volume;

    /**
     * {@code structureDensity} would raise the terrain under structures; the stand-in world has none, so
     * callers pass null.
     */
    public NoiseChunk(RandomState random, DensityFunction structureDensity, NoiseGeneratorSettings settings,
            Aquifer.FluidPicker fluids, Blender blender, DensityVolume volume) {
        this.samplers = new DensitySampler(random);
        this.aquifer = Aquifer.createDisabled(fluids);
        this.volume = volume;
    }

    public Aquifer aquifer() {
        return aquifer;
    }

    public DensitySampler cachingSamplers() {
        return samplers;
    }

    public DensityVolume volume() {
        return volume;
    }

    @Override
    public void close() {
        samplers.close();
    }
}
