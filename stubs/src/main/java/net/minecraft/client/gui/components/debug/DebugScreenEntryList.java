// Stand-in for the game's DebugScreenEntryList: whether the F3 overlay is up and which entries it
// shows; the shown list is rebuilt from the player's enabled entries whenever either changes.
package net.minecraft.client.gui.components.debug;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.resources.Identifier;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;

public class DebugScreenEntryList {
    private final Set<Identifier> enabledByPlayer = new LinkedHashSet<>();
    private final List<Identifier> currentlyEnabled = new ArrayList<>();
    private boolean isOverlayVisible;

    public boolean isOverlayVisible() {
        return isOverlayVisible;
    }

    public void setOverlayVisible(boolean visible) {
        isOverlayVisible = visible;
        rebuildCurrentList();
    }

    /** Turns an entry on or off in the player's F3 profile. */
    public void setEnabled(Identifier id, boolean enabled) {
        if (enabled) {
            enabledByPlayer.add(id);
        } else {
            enabledByPlayer.remove(id);
        }
        rebuildCurrentList();
    }

    public void rebuildCurrentList() {
        currentlyEnabled.clear();
        if (isOverlayVisible) {
            for (Identifier id : enabledByPlayer) {
                if (DebugScreenEntries.getEntry(id) != null) {
                    currentlyEnabled.add(id);
                }
            }
            currentlyEnabled.sort(null);
        }
    }

    public List<Identifier> getCurrentlyEnabled() {
        return List.copyOf(currentlyEnabled);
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
