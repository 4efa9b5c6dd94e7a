// Stand-in for the game's view of one light layer of a level: light data by section.
package net.minecraft.world.level.lighting;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.chunk.DataLayer;

public interface LayerLightEventListener {
    /** The section's light data, or null when the layer holds none for it. */
    DataLayer getDataLayerData(SectionPos pos);

    int getLightValue(BlockPos pos);
}
