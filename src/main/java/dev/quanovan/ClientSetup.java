package dev.quanovan;

import dev.quanovan.client.GcAdvice;
import dev.quanovan.client.LodClient;
import dev.quanovan.config.ConfigStore;
import dev.quanovan.config.LodDebugEntry;
import dev.quanovan.config.LodSettingsDev;
import dev.quanovan.config.OptionsButton;
import dev.quanovan.dev.DevTools;
import dev.quanovan.lod.source.ExactNoiseProbe;
import dev.quanovan.lod.source.LookProbe;
import dev.quanovan.lod.source.SourcesProbe;
import dev.quanovan.net.client.ClientNetworking;
import dev.quanovan.render.metal.dev.MetalShots;
import dev.quanovan.render.metal.dev.MetalTestHarness;
import dev.quanovan.render.vitrail.dev.VitrailDev;
import dev.quanovan.world.BlockChangeTracker;
import dev.quanovan.world.ChunkIntake;
import dev.quanovan.world.NoiseHeightProbe;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientChunkEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;

/** Instantiates and registers the client-side machinery. */
final class ClientSetup {
    private ClientSetup() {
    }

    /** Registers every client-side component against the loader's hooks. */
    static void run() {
        ConfigStore config = ConfigStore.get();

        // Networking reads the radius from the live settings at each join, not the value stored at
        // startup.
        ClientNetworking.install(() -> config.settings().radiusChunks());
        OptionsButton.install();
        LodDebugEntry.install();
        LodSettingsDev.install();
        GcAdvice.logAtStartup();
        DevTools.install();

        // Dev tools get a hook once the main level pass has ended.
        LevelRenderEvents.END_MAIN.register(
                context -> DevTools.afterLevelComposite(context.gameRenderer()));

        // One intake is shared by the chunk events, the block tracker and the LOD client, and it
        // is closed when the client stops.
        ChunkIntake intake = new ChunkIntake();
        ClientChunkEvents.CHUNK_LOAD.register(intake::onLoad);
        ClientChunkEvents.CHUNK_UNLOAD.register(intake::onUnload);
        // Fabric runs listeners in the order they were registered, so the intake ticks before the
        // block tracker. Changes fed in below are handled on the next tick.
        ClientTickEvents.END_CLIENT_TICK.register(intake::tick);

        // Block changes are picked up each client tick and fed to the intake.
        ClientTickEvents.END_CLIENT_TICK.register(client ->
                BlockChangeTracker.tick(client, intake));

        ClientLifecycleEvents.CLIENT_STOPPING.register(client -> intake.close());

        // The Metal test harness and the Vitrail test own the render path; otherwise the LOD client runs.
        boolean metalHarness = Boolean.getBoolean("quanoVan.metalTest");
        // Boolean.getBoolean is true only for the value "true", ignoring case. The Metal harness
        // wins over the Vitrail test when both are set.
        boolean vitrailDev = Boolean.getBoolean("quanoVan.vitrailTest");
        // Installed whatever the flags say; only the choice of render path depends on them.
        VitrailDev.install();
        if (metalHarness) {
            MetalTestHarness.register();
        } else if (!vitrailDev) {
            LodClient.register(intake, config);
        }
        // Metal shots are off unless -DquanoVan.metalShots is set to something other than "false".
        if (!"false".equals(System.getProperty("quanoVan.metalShots", "false"))) {
            MetalShots.register();
        }

        // Diagnostic probes driven by the server tick.
        ServerTickEvents.END_SERVER_TICK.register(new NoiseHeightProbe()::tick);
        ServerTickEvents.END_SERVER_TICK.register(new SourcesProbe()::tick);
        ServerTickEvents.END_SERVER_TICK.register(new ExactNoiseProbe()::tick);
        ServerTickEvents.END_SERVER_TICK.register(new LookProbe()::tick);
    }
}
