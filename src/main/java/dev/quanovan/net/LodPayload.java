package dev.quanovan.net;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** One encoded {@link LodMessage} on the LOD channel, either way. */
public record LodPayload(byte[] data) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<LodPayload> TYPE =
            new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("macos_voxel", "lod"));

    /**
     * The largest message: a Tiles message holds about 128 KiB of answers, one oversized first record
     * and the look definitions its records use, which are not budgeted.
     */
    public static final int MAX_BYTES = 8 << 20;

    public static final StreamCodec<FriendlyByteBuf, LodPayload> CODEC = StreamCodec.of(
            (buffer, payload) -> buffer.writeByteArray(payload.data()),
            buffer -> new LodPayload(buffer.readByteArray(MAX_BYTES)));

    @Override
    public Type<LodPayload> type() {
        return TYPE;
    }
}
