// Stand-in for the game's DebugScreenDisplayer: takes the F3 lines of the entries, by group.
package net.minecraft.client.gui.components.debug;

import java.util.Collection;

import net.minecraft.resources.Identifier;

public interface DebugScreenDisplayer {
    void addToGroup(Identifier group, Collection<String> lines);
}
