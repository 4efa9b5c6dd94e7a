/*
 * Lets other code read ChunkGenerator's private featuresPerStep supplier by making every generator
 * implement ChunkGeneratorAccess and forwarding the accessor to the shadowed field.
 */
package dev.quanovan.mixin;

import dev.quanovan.bridge.ChunkGeneratorAccess;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.world.level.biome.FeatureSorter;
import net.minecraft.world.level.chunk.ChunkGenerator;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

/**
 * Exposes {@link ChunkGenerator}'s biome-feature sorting cache (private, no accessor) through
 * {@link ChunkGeneratorAccess}.
 */
@Mixin(ChunkGenerator.class)
public abstract class ChunkGeneratorMixin implements ChunkGeneratorAccess {
    @Shadow
    @Final
    private Supplier<List<FeatureSorter.StepFeatureData>> featuresPerStep;

    @Override
    public Supplier<List<FeatureSorter.StepFeatureData>> quanoVan$featuresPerStep() {
        // Returns the supplier itself; the list is only produced when a caller invokes get().
        return this.featuresPerStep;
    }
}
