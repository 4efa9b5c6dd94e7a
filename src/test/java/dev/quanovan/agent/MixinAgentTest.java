package dev.quanovan.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.fabricmc.loader.api.FabricLoader;

import org.junit.jupiter.api.Test;

class MixinAgentTest {
    @Test
    void modsOnTheClassPathAreLoadedWithTheirMixins() {
        assertEquals("plain+mixin", new AgentTarget().name());
        assertTrue(FabricLoader.getInstance().isModLoaded("macos_voxel"));
        assertFalse(FabricLoader.getInstance().isModLoaded("vitrail"));
    }
}
