// Stand-in for the game's DebugScreenEntry: one entry of the F3 overlay, which adds its lines.
package net.minecraft.client.gui.components.debug;

import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;

public interface DebugScreenEntry {
    void display(DebugScreenDisplayer displayer, Level level, LevelChunk clientChunk, LevelChunk serverChunk);

    /** Whether the entry may show; by default not while the server reduces debug info. */
    default boolean isAllowed(boolean reducedDebugInfo) {
        return !reducedDebugInfo;
    }
}
