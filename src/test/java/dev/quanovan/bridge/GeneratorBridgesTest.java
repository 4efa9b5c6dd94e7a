package dev.quanovan.bridge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.quanovan.lod.source.Worlds;

import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.ChunkGenerator;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The loader's agent applies the mod's generator mixins, so the bridges reach the private fields. */
class GeneratorBridgesTest {
    @Test
    void generatorsCarryTheirBridges(@TempDir Path world) {
        ChunkGenerator generator = Worlds.overworld(world).getChunkSource().getGenerator();
        assertFalse(((ChunkGeneratorAccess) generator).quanoVan$featuresPerStep().get().isEmpty());
        assertEquals(Blocks.WATER.defaultBlockState(), ((NoiseGeneratorAccess) generator).quanoVan$globalFluidPicker()
                .get().computeFluid(0, 0, 0).at(62));
        assertTrue(FabricLoader.getInstance().isModLoaded("macos_voxel"));
    }
}
