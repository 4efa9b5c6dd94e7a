/*
 * Checks NoiseSurfaceRules.pick, which turns biome traits, a height, a sea level of 63 and two
 * flags into a Pick of ground, band, canopy and a float, along with freezesOver, terracottaBand
 * and subsurface. The cases show the fourth argument acting as the cold flag and the fifth as the
 * steep flag: on the grove, true and false give snow under spruce, while true and true give bare
 * stone. Each BiomeTraits constant sets exactly one of its ten flags, so each case exercises one
 * biome rule.
 */
package dev.quanovan.lod.source;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.quanovan.lod.source.NoiseSurfaceRules.Band;
import dev.quanovan.lod.source.NoiseSurfaceRules.BiomeTraits;
import dev.quanovan.lod.source.NoiseSurfaceRules.Canopy;
import dev.quanovan.lod.source.NoiseSurfaceRules.Ground;
import dev.quanovan.lod.source.NoiseSurfaceRules.Pick;

import org.junit.jupiter.api.Test;

class NoiseSurfaceRulesTest {
    /**
     * Ocean sets the first flag, beach the third, badlands the fifth and grove the sixth; every
     * other flag is false.
     */
    private static final BiomeTraits OCEAN = new BiomeTraits("ocean", true, false, false, false, false, false, false,
            false, false, false);
    private static final BiomeTraits BEACH = new BiomeTraits("beach", false, false, true, false, false, false, false,
            false, false, false);
    private static final BiomeTraits BADLANDS = new BiomeTraits("badlands", false, false, false, false, true, false,
            false, false, false, false);
    private static final BiomeTraits GROVE = new BiomeTraits("grove", false, false, false, false, false, true, false,
            false, false, false);

    @Test
    void picksFollowTheBiomeHeightColdAndSlope() {
        // Ocean floors: sand on the shelf, gravel deeper; water freezes only when cold.
        assertEquals(new Pick(Ground.SAND, Band.PLAIN, Canopy.NONE, 0f), NoiseSurfaceRules.pick(OCEAN, 55, 63, false, false));
        // At 55 the ocean floor is still sand, while at 30 it turns to gravel.
        assertEquals(Ground.GRAVEL, NoiseSurfaceRules.pick(OCEAN, 30, 63, false, false).ground());
        assertFalse(NoiseSurfaceRules.freezesOver(OCEAN, false));
        assertTrue(NoiseSurfaceRules.freezesOver(OCEAN, true));

        assertEquals(new Pick(Ground.SAND, Band.PLAIN, Canopy.NONE, 0f), NoiseSurfaceRules.pick(BEACH, 64, 63, false, false));

        // Badlands: red sand low down, banded terracotta up high and on steep slopes.
        assertEquals(Ground.RED_SAND, NoiseSurfaceRules.pick(BADLANDS, 66, 63, false, false).ground());
        Pick terrace = NoiseSurfaceRules.pick(BADLANDS, 100, 63, false, false);
        // A badlands terrace at height 100 takes the band of 99, one below the height passed in.
        assertEquals(new Pick(Ground.TERRACOTTA, NoiseSurfaceRules.terracottaBand(99), Canopy.NONE, 0f), terrace);
        assertEquals(Ground.TERRACOTTA, NoiseSurfaceRules.pick(BADLANDS, 66, 63, false, true).ground());
        // Adjacent heights must give different bands, so neighbouring terraces show distinct
        // stripes.
        assertNotEquals(NoiseSurfaceRules.terracottaBand(99), NoiseSurfaceRules.terracottaBand(98));

        // A cold mountain: snow under spruce on gentle ground, bare rock on steep faces.
        assertEquals(new Pick(Ground.SNOW, Band.PLAIN, Canopy.SPRUCE, 0.5f), NoiseSurfaceRules.pick(GROVE, 150, 63, true, false));
        // The same height and cold flag turn to plain stone with no canopy once the steep flag is
        // set.
        assertEquals(new Pick(Ground.STONE, Band.PLAIN, Canopy.NONE, 0f), NoiseSurfaceRules.pick(GROVE, 150, 63, true, true));
        // Stone has no subsurface layer, so its subDepth is 0.
        assertEquals(0, NoiseSurfaceRules.subsurface(Ground.STONE).subDepth());
    }
}
