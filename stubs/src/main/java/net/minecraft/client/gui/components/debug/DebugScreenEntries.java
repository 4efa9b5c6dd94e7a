// Stand-in for the game's DebugScreenEntries: the registry of F3 entries by id.
package net.minecraft.client.gui.components.debug;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.Identifier;

public final class DebugScreenEntries {
    private static final Map<Identifier, DebugScreenEntry> ENTRIES = new ConcurrentHashMap<>();

    private DebugScreenEntries() {
    }

    private static Identifier register(Identifier id, DebugScreenEntry entry) {
        ENTRIES.put(id, entry);
        return id;
    }

    public static DebugScreenEntry getEntry(Identifier id) {
        return ENTRIES.get(id);
    }
}
