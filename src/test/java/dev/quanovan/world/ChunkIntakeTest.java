package dev.quanovan.world;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.quanovan.lod.source.ChunkColumns;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientChunkEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.dimension.DimensionType;

/** The intake wired to the client's events as ClientSetup wires it. */
class ChunkIntakeTest {
    private static final ChunkIntake[] CURRENT = new ChunkIntake[1];

    static {
        // The events are process-wide, so the listeners are registered once and follow the test's intake.
        ClientChunkEvents.CHUNK_LOAD.register((level, chunk) -> CURRENT[0].onLoad(level, chunk));
        ClientChunkEvents.CHUNK_UNLOAD.register((level, chunk) -> CURRENT[0].onUnload(level, chunk));
        ClientTickEvents.END_CLIENT_TICK.register(client -> CURRENT[0].tick(client));
        ClientTickEvents.END_CLIENT_TICK.register(client -> BlockChangeTracker.tick(client, CURRENT[0]));
    }

    private final ChunkIntake intake = CURRENT[0] = new ChunkIntake();
    private final Minecraft client = new Minecraft();
    private final List<ChunkColumns> heard = new ArrayList<>();

    @AfterEach
    void close() {
        intake.close();
        client.setLevel(null, null);
    }

    private static ClientLevel level(ResourceKey<Level> dimension) {
        return new ClientLevel(dimension, DimensionType.OVERWORLD, RegistryAccess.builtin(), 63);
    }

    /** A chunk of stone up to y 63 arrives from the server. */
    private static void load(ClientLevel level, int x, int z) {
        LevelChunkSection[] sections = new LevelChunkSection[level.getSectionsCount()];
        for (int i = 0; i < sections.length; i++) {
            sections[i] = new LevelChunkSection(level.palettedContainerFactory());
        }
        for (int y = level.getMinY(); y < 64; y++) {
            for (int bz = 0; bz < 16; bz++) {
                for (int bx = 0; bx < 16; bx++) {
                    sections[level.getSectionIndex(y)].setBlockState(bx, y & 15, bz, Blocks.STONE.defaultBlockState());
                }
            }
        }
        level.getChunkSource().replaceWithPacketData(new ChunkPos(x, z), sections);
    }

    @Test
    void loadedChunksBecomeSnapshotsForTheListenerAndBlockChangesFollow() {
        ClientLevel level = level(Level.OVERWORLD);
        client.setLevel(level, null);
        load(level, 0, 0);
        load(level, 1, 0);
        load(level, 2, 0);
        assertNull(intake.colors());
        assertEquals(3, intake.pending());
        // Dropped before its snapshot was taken: no snapshot comes.
        level.getChunkSource().drop(new ChunkPos(2, 0));

        // Each tick takes at least one chunk, more while its time budget lasts.
        client.tick();
        assertNotNull(intake.colors());
        while (intake.pending() > 0) client.tick();
        // Nobody listened yet: the snapshots wait, taken in the current level.
        long start = intake.levelStartGeneration();
        ChunkColumns first = intake.poll();
        ChunkColumns second = intake.poll();
        assertNull(intake.poll());
        assertEquals(0, first.chunkX());
        assertEquals(1, second.chunkX());
        assertTrue(first.generation() >= start && second.generation() > first.generation());
        assertEquals(64, first.surface(ChunkColumns.index(3, 3)));

        intake.setListener(heard::add);
        // A block placed on chunk 1 reaches the tracker through the client level; the next tick snapshots
        // the chunk again, with a newer generation.
        long asked = BlockChangeTracker.requested();
        assertTrue(level.setBlock(new BlockPos(20, 64, 5), Blocks.STONE.defaultBlockState(), 3));
        client.tick();
        assertEquals(asked + 1, BlockChangeTracker.requested());
        assertEquals(1, intake.pending());
        client.tick();
        assertEquals(1, heard.size());
        ChunkColumns changed = heard.getFirst();
        assertEquals(1, changed.chunkX());
        assertEquals(65, changed.surface(ChunkColumns.index(4, 5)));
        assertTrue(changed.generation() > second.generation());

        // Closing drops the work still queued.
        load(level, 3, 0);
        intake.close();
        intake.setListener(null);
        client.tick();
        assertEquals(0, intake.pending());
        assertEquals(1, heard.size());
    }

    @Test
    void chunksOfANewLevelWaitForTheSessionOfThatLevel() {
        ClientLevel overworld = level(Level.OVERWORLD);
        client.setLevel(overworld, null);
        load(overworld, 0, 0);
        client.tick();
        intake.setListener(heard::add);
        load(overworld, 5, 5);
        client.tick();
        assertEquals(1, heard.size());

        // The player moves to another level: the old session's listener gets none of its chunks.
        ClientLevel nether = level(Level.NETHER);
        client.setLevel(nether, null);
        load(nether, 7, 7);
        client.tick();
        assertEquals(1, heard.size());
        // The session for the new level drops the old level's snapshots and finds the new one waiting.
        long start = intake.levelStartGeneration();
        ChunkColumns waiting = intake.poll();
        assertEquals(7, waiting.chunkX());
        assertTrue(waiting.generation() >= start && heard.getFirst().generation() < start);
        assertNull(intake.poll());
    }
}
