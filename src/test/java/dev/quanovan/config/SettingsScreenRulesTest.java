package dev.quanovan.config;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Optional;

import org.junit.jupiter.api.Test;

/** The settings screen's value rules: the radius slider's steps, the cache size text, the gear's place. */
class SettingsScreenRulesTest {
    @Test
    void theRadiusSliderWalksItsStepsAndKeepsAnOffStepValueItOpenedWith() {
        LodSettingsScreen.RadiusSlider slider = new LodSettingsScreen.RadiusSlider(300);
        // 300 lies nearest the step 304, whose notch reports 300 itself; the other notches their step.
        assertEquals(300, slider.fromSliderValue(slider.toSliderValue(300)));
        assertEquals(288, slider.fromSliderValue(slider.toSliderValue(288)));
        assertEquals(432, slider.fromSliderValue(0.5));
        assertEquals(4096, slider.fromSliderValue(1.0));
        assertEquals(Optional.of(320), slider.next(300));
        assertEquals(Optional.of(288), slider.previous(300));
        assertEquals(Optional.of(1280), slider.next(1024));
        assertEquals(Optional.of(4096), slider.next(4096));
        // Below the first step the left arrow keeps the value instead of jumping up to 32.
        assertEquals(Optional.of(20), slider.previous(20));
        assertEquals(Optional.of(8), slider.validateValue(8));
        assertEquals(Optional.empty(), slider.validateValue(7));
        assertEquals(Optional.empty(), slider.validateValue(4097));
    }

    @Test
    void cacheSizesReadInBinaryUnits() {
        assertEquals("0 KiB", LodSettingsScreen.formatBytes(0).getString());
        assertEquals("1 KiB", LodSettingsScreen.formatBytes(300).getString());
        assertEquals("1023 KiB", LodSettingsScreen.formatBytes((1 << 20) - 1).getString());
        assertEquals("10239 MiB", LodSettingsScreen.formatBytes((10L << 30) - 1).getString());
        assertEquals("12.5 GiB", LodSettingsScreen.formatBytes(25L << 29).getString());
    }

    @Test
    void theGearSitsLeftOfTheFovSliderOrInTheCornerWhenItCannot() {
        assertArrayEquals(new int[] {76, 45}, OptionsButton.position(100, 40, 30));
        assertArrayEquals(new int[] {4, 4}, OptionsButton.position(-1, -1, 0));
        assertArrayEquals(new int[] {4, 4}, OptionsButton.position(27, 40, 20));
        assertArrayEquals(new int[] {4, 40}, OptionsButton.position(28, 40, 20));
    }
}
