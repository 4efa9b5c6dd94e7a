package dev.quanovan;

import net.fabricmc.api.ClientModInitializer;

import org.slf4j.Logger;

/**
 * Client entrypoint.
 */
public final class VoxelClient implements ClientModInitializer {

    // Shares the common logger so all diagnostics go to one stream.
    public static final Logger LOGGER = VoxelCommon.LOGGER;

    @Override
    public void onInitializeClient() {
        // Fabric calls this once on the client; all client wiring lives in ClientSetup.
        ClientSetup.run();
    }
}
