// Stand-in for the game's noise settings: the vertical range the noise fills.
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.LevelHeightAccessor;

public record NoiseSettings(int minY, int height) {
    /** The part of this range that lies inside {@code heights}; height 0 when they do not meet. */
    public NoiseSettings clampToHeightAccessor(LevelHeightAccessor heights) {
        int bottom = Math.max(minY, heights.getMinY());
        int top = Math.min(minY + height, heights.getMinY() + heights.getHeight());
        return new NoiseSettings(bottom, Math.max(0, top - bottom));
    }
}
