package dev.quanovan.world;

import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.chunk.LevelChunk;

/**
 * Remembers the chunks whose blocks changed in the client level and, once a tick, asks the intake for new
 * snapshots of those still loaded. The newer snapshot marks its tile dirty, and the session rebuilds it.
 */
public final class BlockChangeTracker {
    private static ClientLevel level;
    /** Packed chunk positions, x in the high half. */
    private static final Set<Long> changed = new LinkedHashSet<>();
    private static long requested;

    private BlockChangeTracker() {
    }

    /** A block in column {@code blockX, blockZ} of {@code level} changed. */
    public static synchronized void blockChanged(ClientLevel level, int blockX, int blockZ) {
        if (level != BlockChangeTracker.level) {
            BlockChangeTracker.level = level;
            changed.clear();
        }
        changed.add((long) (blockX >> 4) << 32 | (blockZ >> 4) & 0xFFFFFFFFL);
    }

    /** Hands the changed chunks of the client's current level to the intake; changes elsewhere are dropped. */
    public static synchronized void tick(Minecraft client, ChunkIntake intake) {
        if (changed.isEmpty()) return;
        ClientLevel current = client.level;
        if (current != null && current == level) {
            for (long packed : changed) {
                LevelChunk chunk = current.getChunkSource().getChunkNow((int) (packed >> 32), (int) packed);
                if (chunk != null) {
                    intake.resnapshot(current, chunk);
                    requested++;
                }
            }
        }
        changed.clear();
    }

    /** Re-snapshots asked for since start. */
    public static synchronized long requested() {
        return requested;
    }
}
