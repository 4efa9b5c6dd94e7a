package dev.quanovan.net.client;

import dev.quanovan.VoxelClient;
import dev.quanovan.config.ConfigStore;
import dev.quanovan.lod.source.BlockColors;
import dev.quanovan.net.ClientLink;
import dev.quanovan.net.LodMessage;
import dev.quanovan.net.LodPayload;
import dev.quanovan.net.RegistryFingerprint;

import java.util.function.IntSupplier;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.SharedConstants;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.core.IdMap;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.biome.Biome;

/**
 * Wires the client's side of the exchange: creates the {@link ClientLink}, forwards the server's
 * packets and the join/leave lifecycle into it, and hands tile messages to the open remote session.
 */
public final class ClientNetworking {
    /** Opt-in: show the debug overlay on every server join. */
    private static final boolean SHOW_F3 = Boolean.getBoolean("quanoVan.showF3");

    /**
     * Null until install runs. Every callback below reads this field when it fires, not when it is
     * registered.
     */
    private static ClientLink link;
    /** This client's registry fingerprint, computed from the joined server's registries. */
    private static long fingerprint;
    /** The open remote session, if the client is connected to a server that sends tiles. */
    private static RemoteTiles remote;

    private ClientNetworking() {}

    /**
     * Call once during client init. The radius is read on every join and passed to the link, so a
     * radius changed in the settings reaches the next server joined.
     */
    public static void install(IntSupplier radiusChunks) {
        link = new ClientLink(
            payload -> ClientPlayNetworking.send(new LodPayload(payload)),
            new ClientLink.Listener() {
                @Override
                public void welcome(LodMessage.Welcome w) {
                    // Compares against the fingerprint taken at join. When join skipped the
                    // computation, this is whatever an earlier join left, or 0.
                    boolean match = w.registryFingerprint() == fingerprint;
                    VoxelClient.LOGGER.info("LOD server: protocol {}, world {}, {}, session {}, "
                            + "limits {}; registry fingerprint {}", w.version(), w.worldId(),
                        w.dimension(), w.session(), w.limits(), match ? "matches"
                            : "differs (server " + Long.toHexString(w.registryFingerprint())
                                + ", client " + Long.toHexString(fingerprint) + ")");
                    if (!match) {
                        // Ids that differ would decode tiles to the wrong blocks or biomes, so the
                        // client leaves the exchange rather than use them.
                        link.bye("block or biome ids differ from the server's");
                    }
                }

                @Override
                public void fallback(ClientLink.State state, String reason) {
                    VoxelClient.LOGGER.info("LOD server: {} ({})", reason, state);
                }

                @Override
                public void tiles(LodMessage.Tiles t) {
                    // Tiles that arrive with no open session, before openRemote or after
                    // closeRemote, are dropped.
                    if (remote != null) {
                        remote.onTiles(t);
                    }
                }

                @Override
                public void changed(LodMessage.Changed c) {
                    if (remote != null) {
                        remote.onChanged(c);
                    }
                }
            });
        ClientPlayNetworking.registerGlobalReceiver(LodPayload.TYPE,
            (payload, ctx) -> link.receive(payload.data()));
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> {
            // The fingerprint is only worth computing when the link can actually talk to a remote
            // server with LODs enabled.
            boolean integrated = client.hasSingleplayerServer();
            boolean canSend = ClientPlayNetworking.canSend(LodPayload.TYPE);
            boolean server = serverEnabled();
            if (!integrated && canSend && server) {
                // Set before connected() so a welcome answering this join is checked against this
                // server's registries.
                fingerprint = RegistryFingerprint.of(handler.registryAccess());
            }
            link.connected(integrated, canSend, server, radiusChunks.getAsInt(), 0);
            if (SHOW_F3) {
                client.debugEntries.setOverlayVisible(true);
            }
        });
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> link.disconnected());
        // Lets the open remote session do its per-tick work.
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            if (remote != null) {
                remote.tick();
            }
        });
    }

    /**
     * Opens a remote tile session for the level, or null when the link is not installed, server
     * LODs are turned off, or the world runs on an integrated server. The returned session
     * supersedes any earlier one.
     */
    public static RemoteTiles openRemote(ClientLevel level, BlockColors colors) {
        var mc = minecraft();
        // Mirrors the join checks: an integrated server or disabled LODs get no remote session.
        if (link == null || !serverEnabled() || mc.hasSingleplayerServer()) {
            return null;
        }
        Registry<Biome> biomes = level.registryAccess().lookupOrThrow(Registries.BIOME);
        ServerData data = mc.getCurrentServer();
        // The biome registry is read by numeric id, and the session gets the same fingerprint the
        // welcome is checked against.
        RemoteTiles tiles = new RemoteTiles(link, level.dimension().identifier().toString(),
            colors, ((IdMap<Biome>) biomes)::byId,
            payload -> ClientPlayNetworking.send(new LodPayload(payload)),
            FabricLoader.getInstance().getGameDir().resolve("macos-voxel").resolve("remote-cache"),
            data == null ? "unknown" : data.ip, SharedConstants.getCurrentVersion().name(),
            fingerprint)
            .heights(level.getMinY(), level.getMaxY());
        // The new session is built before the old one is closed, so a constructor that throws
        // leaves the previous session in place.
        if (remote != null) {
            remote.close();
        }
        remote = tiles;
        return tiles;
    }

    /**
     * Closes a remote session. Safe on a null or superseded session: a new world may already own
     * the slot.
     */
    public static void closeRemote(RemoteTiles tiles) {
        if (tiles == null) {
            return;
        }
        tiles.close();
        // Only clears the slot if it still holds this session. A newer one from openRemote must
        // survive an old world's close.
        if (remote == tiles) {
            remote = null;
        }
    }

    /** The open remote session's progress line, or null when there is none. */
    public static String remoteLine() {
        // Reads the field once so the null check and the call see the same session.
        RemoteTiles current = remote;
        return current == null ? null : current.statusLine();
    }

    /** The link's status line, or a note that it is not installed. */
    public static String statusLine() {
        return link == null ? "LOD server: not installed" : link.statusLine();
    }

    /** The shared link, or null before install. */
    public static ClientLink link() {
        return link;
    }

    private static Minecraft minecraft() {
        return Minecraft.getInstance();
    }

    private static boolean serverEnabled() {
        return ConfigStore.get().current().serverLods();
    }
}
