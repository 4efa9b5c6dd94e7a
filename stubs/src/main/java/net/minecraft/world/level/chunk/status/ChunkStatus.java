// Stand-in for the game's chunk statuses: the generation steps a chunk passes, in order, up to FULL.
package net.minecraft.world.level.chunk.status;

import java.util.Locale;

public enum ChunkStatus {
    EMPTY,
    STRUCTURE_STARTS,
    STRUCTURE_REFERENCES,
    BIOMES,
    NOISE,
    SURFACE,
    CARVERS,
    FEATURES,
    INITIALIZE_LIGHT,
    LIGHT,
    SPAWN,
    FULL;

    public boolean isOrAfter(ChunkStatus other) {
        return ordinal() >= other.ordinal();
    }

    public String getName() {
        return name().toLowerCase(Locale.ROOT);
    }

    /** The status saved under {@code name}; EMPTY for a name no status has. */
    public static ChunkStatus byName(String name) {
        for (ChunkStatus status : values()) {
            if (status.getName().equals(name)) {
                return status;
            }
        }
        return EMPTY;
    }
}
