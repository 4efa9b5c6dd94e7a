/*
 * Checks how -DquanoVan.* properties become overrides pinned on a LodConfig. The properties are
 * read through a lookup function, and problems go to a log callback. Well-formed values are
 * applied over a base from LodConfig.defaults, and each pinned key remembers the property that set
 * it. Malformed values are reported with one line each and left out, so applying such overrides
 * returns the base unchanged.
 */
package dev.quanovan.config;

import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class DevOverridesTest {
    /**
     * The same base for both tests, so each can compare apply's result with withX calls made on
     * it.
     */
    private static final LodConfig BASE = LodConfig.defaults(new Machine(8, 16L << 30));

    @Test
    void propertiesPinTheirSettings() {
        List<String> log = new ArrayList<>();
        // Map.get serves as the property lookup, so an absent key reads as null. The values show
        // what parse accepts: an empty value for a flag, spaces around a number (" 1024 ") and any
        // letter case ("TRUE", "Fast"). With both noExactNoise=TRUE and exactNoise=true set, the
        // expected config has exact generation off.
        DevOverrides overrides = DevOverrides.parse(Map.of(
                "quanoVan.noLod", "",
                "quanoVan.lodRadius", " 1024 ",
                "quanoVan.lodDetail", "3",
                "quanoVan.lodMsaa", "4",
                "quanoVan.noExactNoise", "TRUE",
                "quanoVan.exactNoise", "true",
                "quanoVan.generationSpeed", "Fast")::get, log::add);

        // An empty log means every one of these values parsed.
        assertEquals(List.of(), log);
        LodConfig pinned = overrides.apply(BASE);
        assertEquals(BASE.withEnabled(false).withRadiusChunks(1024).withAntiAliasing(true).withExactGeneration(false)
                .withGenerationSpeed(LodConfig.GenerationSpeed.FAST), pinned);
        // A size between the presets pins HIGH and keeps the size itself.
        assertEquals(LodConfig.Quality.HIGH, pinned.quality());
        // The raw size 3 stays available as detailPixels next to the HIGH preset.
        assertEquals(3.0, overrides.detailPixels());
        // property gives, per setting key, the property text that pinned it; the flag noLod, given
        // as an empty value, reads back as =true.
        assertEquals("quanoVan.lodDetail=3", overrides.property("quality"));
        assertEquals("quanoVan.noLod=true", overrides.property("enabled"));

        // Lifting quality drops the fractional size with it.
        assertTrue(Double.isNaN(overrides.without("quality").detailPixels()));
    }

    @Test
    void malformedPropertiesAreReportedAndNotApplied() {
        List<String> log = new ArrayList<>();
        // Each value is out of range or unparsable: radius 4 is below 8, msaa 2 is neither 1 nor
        // 4, and split -1 is not positive.
        DevOverrides overrides = DevOverrides.parse(Map.of(
                "quanoVan.noLod", "yes",
                "quanoVan.lodRadius", "4",
                "quanoVan.lodWorkers", "two",
                "quanoVan.lodDetail", "fine",
                "quanoVan.lodSplit", "-1",
                "quanoVan.lodMsaa", "2",
                "quanoVan.generationSpeed", "slow")::get, log::add);

        // Nothing is applied, no key is pinned, and fixedSplit stays NaN as when unset.
        assertEquals(BASE, overrides.apply(BASE));
        assertTrue(overrides.keys().isEmpty());
        assertTrue(Double.isNaN(overrides.fixedSplit()));
        // The messages come in a fixed order that is not the map's (lodSplit before lodWorkers).
        // Map.of has no set order, so parse must check the properties in an order of its own for
        // this exact list to hold.
        assertEquals(List.of(
                "Ignoring -DquanoVan.noLod=yes: must be true or false",
                "Ignoring -DquanoVan.lodRadius=4: must be 8 to 4096",
                "Ignoring -DquanoVan.lodDetail=fine: not a number",
                "Ignoring -DquanoVan.lodSplit=-1: must be a positive number",
                "Ignoring -DquanoVan.lodWorkers=two: not a whole number",
                "Ignoring -DquanoVan.lodMsaa=2: must be 1 or 4",
                "Ignoring -DquanoVan.generationSpeed=slow: must be smooth or fast"), log);
    }
}
