// Stand-in for the game's DebugScreenEntryList: whether the F3 overlay is up and which entries it
// shows. The player has no F3 profile here, so a rebuild empties the shown list for the mods to fill.
package net.minecraft.client.gui.components.debug;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.Identifier;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;

public class DebugScreenEntryList {
    private final List<Identifier> currentlyEnabled = new ArrayList<>();
    private boolean isOverlayVisible;

    public boolean isOverlayVisible() {
        return isOverlayVisible;
    }

    public void setOverlayVisible(boolean visible) {
        isOverlayVisible = visible;
        rebuildCurrentList();
    }

    public void rebuildCurrentList() {
        currentlyEnabled.clear();
    }

    /** The overlay's text: each shown, allowed entry's lines, in list order. */
    public List<String> lines(Level level, LevelChunk clientChunk, LevelChunk serverChunk, boolean reducedDebugInfo) {
        List<String> lines = new ArrayList<>();
        for (Identifier id : currentlyEnabled) {
            DebugScreenEntry entry = DebugScreenEntries.getEntry(id);
            if (entry != null && entry.isAllowed(reducedDebugInfo)) {
                entry.display((group, groupLines) -> lines.addAll(groupLines), level, clientChunk, serverChunk);
            }
        }
        return lines;
    }
}
