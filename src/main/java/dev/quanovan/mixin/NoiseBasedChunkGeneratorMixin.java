/*
 * Lets other code read NoiseBasedChunkGenerator's private globalFluidPicker supplier through the
 * NoiseGeneratorAccess interface that the mixin adds to the generator.
 */
package dev.quanovan.mixin;

import dev.quanovan.bridge.NoiseGeneratorAccess;

import java.util.function.Supplier;

import net.minecraft.world.level.levelgen.Aquifer;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

/** Exposes the generator's global fluid picker (private, no accessor). */
@Mixin(NoiseBasedChunkGenerator.class)
public abstract class NoiseBasedChunkGeneratorMixin implements NoiseGeneratorAccess {
    @Shadow
    @Final
    private Supplier<Aquifer.FluidPicker> globalFluidPicker;

    @Override
    public Supplier<Aquifer.FluidPicker> quanoVan$globalFluidPicker() {
        // Hands out the supplier unchanged; the picker is produced by calling get() on it.
        return this.globalFluidPicker;
    }
}
