// Stand-in for the game's feature sorter: the features a chunk generator places, step by step.
package net.minecraft.world.level.biome;

import java.util.List;

import net.minecraft.world.level.levelgen.placement.PlacedFeature;

public final class FeatureSorter {
    private FeatureSorter() {
    }

    /** The features of one decoration step, in the order they are placed. */
    public record StepFeatureData(List<PlacedFeature> features) {
    }
}
