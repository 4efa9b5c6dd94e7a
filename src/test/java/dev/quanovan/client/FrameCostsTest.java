package dev.quanovan.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.quanovan.dev.BenchStats;

import java.util.Map;

import org.junit.jupiter.api.Test;

import net.minecraft.client.Minecraft;

class FrameCostsTest {
    @Test
    @SuppressWarnings("unchecked")
    void clientFramesCarryTheirLodCostsIntoTheBenchSection() {
        FrameCosts.install();
        assertTrue(BenchStats.registered().stream().anyMatch(s -> s.name().equals("frameCosts")));
        Minecraft client = new Minecraft();
        long since = System.nanoTime();
        // The frame marks come from the mixin on runTick and renderFrame.
        client.runTick(false);
        FrameCosts.add(9, 2_000_000);
        FrameCosts.lodStages(0, 1_000_000, 0, 0, 0, 0, 0, true);
        client.runTick(false);
        client.runTick(false);

        Map<String, Object> costs = FrameCosts.snapshot(since);
        assertTrue((int) costs.get("frames") >= 2);
        assertEquals(1L, costs.get("lodReselectedFrames"));
        assertEquals(2.0, ((Map<String, Object>) costs.get("lodFrameMs")).get("max"));
        assertEquals(1.0, ((Map<String, Object>) costs.get("lodSelectMs")).get("max"));
        assertTrue((double) ((Map<String, Object>) costs.get("frameMs")).get("max") > 0);
    }
}
