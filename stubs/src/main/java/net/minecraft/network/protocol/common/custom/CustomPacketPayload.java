// Stand-in for the game's custom payload: a mod's own message on the play connection, named by its type.
package net.minecraft.network.protocol.common.custom;

import net.minecraft.resources.Identifier;

public interface CustomPacketPayload {
    Type<? extends CustomPacketPayload> type();

    /** The channel a payload travels on; Fabric's payload type registry pairs it with a codec. */
    record Type<T extends CustomPacketPayload>(Identifier id) {}
}
