package dev.quanovan.bridge;

import java.util.function.Supplier;

import net.minecraft.world.level.levelgen.Aquifer;

/** Exposes a noise generator's global fluid picker. */
public interface NoiseGeneratorAccess {
    /**
     * The prefixed name avoids a clash with the implementing class's own methods.
     */
    Supplier<Aquifer.FluidPicker> quanoVan$globalFluidPicker();
}
