/*
 * Creates a server level and hand-built chunks for the source tests. flat fills the lowest
 * sections with whole stone sections, then writes the layers above block by block. fill and set
 * take chunk-local x and z and shift them to world coordinates.
 */
package dev.quanovan.lod.source;

import java.nio.file.Path;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainer;

/// Test chunks in the stand-in overworld: stone up to 59, dirt 60..62, grass on 63.
public final class Worlds {
    private Worlds() {
    }

    public static ServerLevel overworld(Path dir) {
        // The fixed seed 1 gives every test the same level.
        return new MinecraftServer(dir, 1L).overworld();
    }

    public static LevelChunk flat(ServerLevel level, int chunkX, int chunkZ) {
        LevelChunkSection[] sections = new LevelChunkSection[level.getSectionsCount()];
        // Sections below y 48 are whole stone.
        for (int i = 0; level.getMinSectionY() + i < 3; i++) {
            sections[i] = new LevelChunkSection(new PalettedContainer<>(4, Blocks.STONE.defaultBlockState()),
                    level.palettedContainerFactory().createForBiomes());
        }
        LevelChunk chunk = new LevelChunk(level, new ChunkPos(chunkX, chunkZ), sections);
        for (int z = 0; z < 16; z++) {
            for (int x = 0; x < 16; x++) {
                fill(chunk, x, z, 48, 59, Blocks.STONE.defaultBlockState());
                fill(chunk, x, z, 60, 62, Blocks.DIRT.defaultBlockState());
                set(chunk, x, 63, z, Blocks.GRASS_BLOCK.defaultBlockState());
            }
        }
        return chunk;
    }

    /**
     * Both ends are inclusive, and a fromY above toY writes nothing, as a slot-0 fill of 64..63
     * relies on.
     */
    static void fill(ChunkAccess chunk, int x, int z, int fromY, int toY, BlockState state) {
        for (int y = fromY; y <= toY; y++) {
            set(chunk, x, y, z, state);
        }
    }

    /**
     * x and z are 0..15 within the chunk and are added to its minimum block coordinates.
     */
    public static void set(ChunkAccess chunk, int x, int y, int z, BlockState state) {
        chunk.setBlockState(new BlockPos(chunk.getPos().getMinBlockX() + x, y, chunk.getPos().getMinBlockZ() + z),
                state);
    }
}
