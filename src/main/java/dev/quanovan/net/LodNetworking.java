package dev.quanovan.net;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;

/** Registers the LOD channel with the game's play connection. */
public final class LodNetworking {
    private LodNetworking() {}

    /** Once, at common init: both sides need both directions to write and read the payload. */
    public static void registerPayloads() {
        // A client's largest message, a Want of 1024 entries at 21 bytes each, fits the usual limit;
        // a Tiles message may not.
        PayloadTypeRegistry.playC2S().register(LodPayload.TYPE, LodPayload.CODEC);
        PayloadTypeRegistry.playS2C().registerLarge(LodPayload.TYPE, LodPayload.CODEC, LodPayload.MAX_BYTES);
    }
}
