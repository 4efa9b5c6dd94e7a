/*
 * Registers the Fabric event handlers that create a LOD server when the Minecraft server starts,
 * and close it when the server stops. In between they forward ticks, payloads, disconnects, level
 * changes and respawns to it. A shared tick monitor brackets each server tick. Each handler reads
 * the current LOD server once and does nothing while it is null.
 */
package dev.quanovan.server;

import dev.quanovan.VoxelCommon;
import dev.quanovan.net.LodNetworking;
import dev.quanovan.net.LodPayload;
import dev.quanovan.server.dev.ServerDevTools;

import net.fabricmc.fabric.api.entity.event.v1.ServerEntityLevelChangeEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;

/** Wiring for the server-side LOD producer. */
public final class LodServerHooks {

    /**
     * The start time is stamped at tick start and the end time after the LOD tick, so LOD work
     * counts in the measured tick.
     */
    private static final TickMonitor TICKS = new TickMonitor();
    /**
     * Null before start, after a failed start, and from stopping onward.
     */
    private static volatile LodServer current;

    private LodServerHooks() {
    }

    public static void install() {
        LodNetworking.registerPayloads();
        ServerTickEvents.START_SERVER_TICK.register(server -> TICKS.tickStarted(System.nanoTime()));
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            LodServer lod = current;
            if (lod != null) {
                lod.tick();
            }
            TICKS.tickEnded(System.nanoTime());
        });
        ServerLifecycleEvents.SERVER_STARTED.register(server -> {
            try {
                current = LodServer.start(server, TICKS);
            } catch (Exception | LinkageError error) {
                VoxelCommon.LOGGER.error("Metalith LOD server could not start; this server sends no LODs", error);
            }
        });
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> {
            LodServer closing = current;
            // Cleared before closing, so handlers running meanwhile see null instead of a closing
            // server.
            current = null;
            if (closing != null) {
                closing.close();
            }
        });
        // Only the exact string false skips registering the receiver.
        if ("false".equals(System.getProperty("quanoVan.serverLodChannel"))) {
            // Dev: behave like a server without the mod.
            VoxelCommon.LOGGER.info("LOD channel not registered (dev flag): clients see a server without the mod");
        } else {
            ServerPlayNetworking.registerGlobalReceiver(LodPayload.TYPE, (payload, context) -> {
                LodServer lod = current;
                if (lod != null) {
                    lod.receive(context.player(), payload.data());
                }
            });
        }
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
            LodServer lod = current;
            if (lod != null) {
                lod.disconnected(handler.player.getUUID());
            }
        });
        ServerEntityLevelChangeEvents.AFTER_PLAYER_CHANGE_LEVEL.register((player, origin, destination) -> {
            LodServer lod = current;
            if (lod != null) {
                lod.dimensionChanged(player);
            }
        });
        ServerPlayerEvents.AFTER_RESPAWN.register((oldPlayer, newPlayer, alive) -> {
            // A respawn hands over a new player object, so that new instance is the one passed on.
            LodServer lod = current;
            if (lod != null) {
                lod.dimensionChanged(newPlayer);
            }
        });
        // The commands reach the live server through a supplier, since it comes and goes with the world.
        LodCommands.install(() -> current);
        ServerDevTools.install(TICKS);
        ServerDevTools.addStatus(() -> {
            LodServer lod = current;
            return lod == null ? "no LOD server" : lod.statusLine();
        });
    }

    public static TickMonitor ticks() {
        return TICKS;
    }

    public static LodServer current() {
        return current;
    }
}
