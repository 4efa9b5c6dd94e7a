// Stand-in for the game's chunk sections: 16x16x16 block states and 4x4x4 biome cells.
package net.minecraft.world.level.chunk;

import java.util.function.Predicate;

import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;

public class LevelChunkSection {
    private final PalettedContainer<BlockState> states;
    private final PalettedContainer<Holder<Biome>> biomes;
    private int nonAir;

    public LevelChunkSection(PalettedContainer<BlockState> states, PalettedContainer<Holder<Biome>> biomes) {
        this.states = states;
        this.biomes = biomes;
        recalcBlockCounts();
    }

    public LevelChunkSection(PalettedContainerFactory containers) {
        this(containers.createForBlockStates(), containers.createForBiomes());
    }

    public BlockState getBlockState(int x, int y, int z) {
        return states.get(x, y, z);
    }

    /** Sets a block by local coordinates and returns the state it replaced. */
    public BlockState setBlockState(int x, int y, int z, BlockState state) {
        BlockState old = states.getAndSet(x, y, z, state);
        if (old.isAir() != state.isAir()) {
            nonAir += state.isAir() ? -1 : 1;
        }
        return old;
    }

    public boolean hasOnlyAir() {
        return nonAir == 0;
    }

    /** Whether some block in the section may match: false means none does. */
    public boolean maybeHas(Predicate<BlockState> test) {
        return states.maybeHas(test);
    }

    /** The biome of a 4x4x4 cell, by cell coordinates 0..3. */
    public Holder<Biome> getNoiseBiome(int x, int y, int z) {
        return biomes.get(x, y, z);
    }

    public void setBiome(int x, int y, int z, Holder<Biome> biome) {
        biomes.getAndSet(x, y, z, biome);
    }

    public PalettedContainer<BlockState> getStates() {
        return states;
    }

    public PalettedContainer<Holder<Biome>> getBiomes() {
        return biomes;
    }

    public final void recalcBlockCounts() {
        int count = 0;
        for (int y = 0; y < 16; y++) {
            for (int z = 0; z < 16; z++) {
                for (int x = 0; x < 16; x++) {
                    if (!states.get(x, y, z).isAir()) {
                        count++;
                    }
                }
            }
        }
        nonAir = count;
    }

    public LevelChunkSection copy() {
        return new LevelChunkSection(states.copy(), biomes.copy());
    }
}
