package dev.quanovan.bridge;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.world.level.biome.FeatureSorter;

/** Exposes a chunk generator's per-step feature list. */
public interface ChunkGeneratorAccess {
    /**
     * The quanoVan$ prefix keeps this from clashing with a method of the implementing class.
     */
    Supplier<List<FeatureSorter.StepFeatureData>> quanoVan$featuresPerStep();
}
