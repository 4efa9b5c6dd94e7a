// Stand-in for the game's factory of paletted containers: fresh block-state and biome containers, and the
// biome registry that saved biome names are looked up in.
package net.minecraft.world.level.chunk;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public final class PalettedContainerFactory {
    private final Registry<Biome> biomes;
    private final Holder<Biome> defaultBiome;

    private PalettedContainerFactory(Registry<Biome> biomes) {
        this.biomes = biomes;
        this.defaultBiome = biomes.getOrThrow(Biomes.PLAINS);
    }

    public static PalettedContainerFactory create(RegistryAccess registries) {
        return new PalettedContainerFactory(registries.lookupOrThrow(Registries.BIOME));
    }

    public PalettedContainer<BlockState> createForBlockStates() {
        return new PalettedContainer<>(4, Blocks.AIR.defaultBlockState());
    }

    public PalettedContainer<Holder<Biome>> createForBiomes() {
        return new PalettedContainer<>(2, defaultBiome);
    }

    public Registry<Biome> biomes() {
        return biomes;
    }
}
