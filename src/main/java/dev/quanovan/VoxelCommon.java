package dev.quanovan;

import dev.quanovan.server.LodServerHooks;

import net.fabricmc.api.ModInitializer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Entrypoint for everything the client and the integrated server share.
 */
public final class VoxelCommon implements ModInitializer {

    /**
     * The client logger reuses this one, so both sides log under this name.
     */
    public static final Logger LOGGER = LoggerFactory.getLogger("macos_voxel");

    @Override
    public void onInitialize() {
        // Runs on every side, including a client hosting the integrated server.
        LodServerHooks.install();
    }
}
