// Stand-in for the network connection between the client and a server: here the server runs in the same
// process, the client's own integrated server or a dedicated one it joins as a remote player. Custom
// payloads cross it as the bytes their registered codecs write, each handled on the receiving side's thread
// (the server's between ticks, the client's at the start of a frame). The server side sends the client its
// world: the level the player is in, its time of day, the player's position, game mode and abilities, the
// loaded chunks around the player and the changes to their blocks, and the chat lines to the player. The
// client side sends what the player does: its moves, typed commands, blocks broken and placed.
package net.minecraft.client.multiplayer;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;

public final class InProcessConnection {
    private final Minecraft client;
    private final MinecraftServer server;
    private final ServerData serverData;
    private final UUID id;
    private final String name;
    private volatile boolean open = true;
    /** The server's end, once the player has joined. */
    private volatile ServerGamePacketListenerImpl serverEnd;
    /** Client thread: the client's end, once the client has entered the world. */
    private ClientPacketListener clientEnd;

    // Server thread: what the client has been sent.
    private ServerLevel sentLevel;
    private final Set<ChunkPos> sentChunks = new HashSet<>();
    private double sentX = Double.NaN, sentY, sentZ;
    private long sentDayTime = -1;
    private GameType sentMode;
    private boolean sentMayfly, sentFlying;

    private InProcessConnection(Minecraft client, MinecraftServer server, ServerData serverData, UUID id, String name) {
        this.client = client;
        this.server = server;
        this.serverData = serverData;
        this.id = id;
        this.name = name;
    }

    /**
     * Client thread: joins {@code server} as the player {@code id}. With {@code serverData} null the server is
     * the client's own integrated server (singleplayer); else the client is a remote player of the server
     * that entry names. The player joins on the server's next tick, and the client enters the world and
     * fires JOIN in the frame after. The client plays over this connection until it disconnects.
     */
    public static InProcessConnection connect(Minecraft client, MinecraftServer server, ServerData serverData,
            UUID id, String name) {
        if (serverData == null && !(server instanceof IntegratedServer)) {
            throw new IllegalArgumentException("only an integrated server is joined without a server entry");
        }
        InProcessConnection connection = new InProcessConnection(client, server, serverData, id, name);
        client.setConnection(connection);
        server.execute(connection::login);
        return connection;
    }

    /** Client thread: the client leaves the server. */
    public void disconnect() {
        if (!open) {
            return;
        }
        open = false;
        leaveWorld();
        server.execute(() -> {
            ServerGamePacketListenerImpl end = serverEnd;
            if (end != null) {
                server.getPlayerList().remove(end.player);
            }
        });
    }

    /** Server thread. */
    private void login() {
        if (!open) {
            return;
        }
        ServerPlayer player = new ServerPlayer(server, server.overworld(), id, name);
        serverEnd = new ServerGamePacketListenerImpl(player, this::toClient) {
            @Override
            public void tick() {
                sendWorld();
            }

            @Override
            public void sendSystemMessage(Component message) {
                if (open) {
                    client.execute(() -> {
                        if (open) {
                            client.gui.addChatMessage(message);
                        }
                    });
                }
            }

            @Override
            public void sendBlockUpdate(BlockPos pos, BlockState state) {
                ServerLevel level = sentLevel;
                if (open && sentChunks.contains(new ChunkPos(pos.getX() >> 4, pos.getZ() >> 4))) {
                    toClientLevel(level, clientLevel -> clientLevel.setBlock(pos, state, 3));
                }
            }

            @Override
            public void handleMove(double x, double y, double z, float yRot, float xRot) {
                super.handleMove(x, y, z, yRot, xRot);
                // The client is where it moved itself: that is not sent back.
                sentX = this.player.getX();
                sentY = this.player.getY();
                sentZ = this.player.getZ();
            }

            @Override
            public void onDisconnect() {
                // The server let the player go (it stops, or dropped the player): the client leaves too.
                if (open) {
                    open = false;
                    client.execute(InProcessConnection.this::leaveWorld);
                }
            }
        };
        server.getPlayerList().placeNewPlayer(player);
        RegistryAccess registries = server.registryAccess();
        Set<Identifier> channels = ServerPlayNetworking.channels();
        IntegratedServer own = serverData == null ? (IntegratedServer) server : null;
        sentLevel = player.level();
        Runnable enter = enter(sentLevel);
        // One task, so no frame sees the world without the server it is on; the chunks follow it.
        client.execute(() -> {
            if (open) {
                clientEnd = new ClientPacketListener(registries, channels, this::toServer, this::toServerGame);
                enter.run();
                client.setServer(own, serverData);
                ClientPlayNetworking.joined(clientEnd, client);
            }
        });
        sendWorld();
    }

    /** The client task that enters a new client level of {@code level}'s dimension. */
    private Runnable enter(ServerLevel level) {
        RegistryAccess registries = server.registryAccess();
        return () -> {
            ClientLevel entered = new ClientLevel(level.dimension(), level.dimensionType(), registries,
                    level.getSeaLevel());
            client.setLevel(entered, new LocalPlayer(entered, id, clientEnd));
        };
    }

    /** Server thread: brings the client's world in step with the player's. */
    private void sendWorld() {
        if (!open) {
            return;
        }
        ServerPlayer player = serverEnd.player;
        ServerLevel level = player.level();
        if (level != sentLevel) {
            sentLevel = level;
            sentChunks.clear();
            sentX = Double.NaN;
            sentDayTime = -1;
            sentMode = null;
            Runnable enter = enter(level);
            client.execute(() -> {
                if (open) {
                    enter.run();
                }
            });
        }
        double x = player.getX(), y = player.getY(), z = player.getZ();
        if (x != sentX || y != sentY || z != sentZ) {
            sentX = x;
            sentY = y;
            sentZ = z;
            client.execute(() -> {
                if (open && client.player != null) {
                    client.player.setPos(x, y, z);
                }
            });
        }
        long dayTime = level.getDayTime();
        if (dayTime != sentDayTime) {
            sentDayTime = dayTime;
            toClientLevel(level, clientLevel -> clientLevel.setDayTime(dayTime));
        }
        GameType mode = player.gameMode();
        boolean mayfly = player.getAbilities().mayfly, flying = player.getAbilities().flying;
        if (mode != sentMode || mayfly != sentMayfly || flying != sentFlying) {
            sentMode = mode;
            sentMayfly = mayfly;
            sentFlying = flying;
            client.execute(() -> {
                if (open && client.player != null) {
                    client.gameMode.setLocalMode(mode);
                    client.player.getAbilities().mayfly = mayfly;
                    client.player.getAbilities().flying = flying;
                }
            });
        }
        int centreX = player.getBlockX() >> 4, centreZ = player.getBlockZ() >> 4;
        int view = ServerLevel.VIEW_DISTANCE;
        for (Iterator<ChunkPos> it = sentChunks.iterator(); it.hasNext(); ) {
            ChunkPos pos = it.next();
            if (Math.abs(pos.x() - centreX) > view || Math.abs(pos.z() - centreZ) > view) {
                it.remove();
                toClientLevel(level, clientLevel -> clientLevel.getChunkSource().drop(pos));
            }
        }
        for (int chunkX = centreX - view; chunkX <= centreX + view; chunkX++) {
            for (int chunkZ = centreZ - view; chunkZ <= centreZ + view; chunkZ++) {
                ChunkPos pos = new ChunkPos(chunkX, chunkZ);
                LevelChunk chunk = sentChunks.contains(pos) ? null
                        : level.getChunkSource().getChunkNow(chunkX, chunkZ);
                if (chunk == null) {
                    continue;
                }
                sentChunks.add(pos);
                // Copied here, where the server changes its chunks, so the client gets them as they are now.
                LevelChunkSection[] sections = chunk.getSections().clone();
                for (int i = 0; i < sections.length; i++) {
                    sections[i] = sections[i] == null ? null : sections[i].copy();
                }
                toClientLevel(level, clientLevel -> clientLevel.getChunkSource().replaceWithPacketData(pos, sections));
            }
        }
    }

    /** A task for the client's level of {@code level}'s dimension, dropped if the client has left it by then. */
    private void toClientLevel(ServerLevel level, Consumer<ClientLevel> task) {
        client.execute(() -> {
            if (open && client.level != null && client.level.dimension() == level.dimension()) {
                task.accept(client.level);
            }
        });
    }

    /** Client thread: out of the world, and the play connection's DISCONNECT fires. */
    private void leaveWorld() {
        if (clientEnd != null) {
            clientEnd = null;
            ClientPlayNetworking.left(client);
        }
        client.setLevel(null, null);
        client.setServer(null, null);
        if (client.getConnection() == this) {
            client.setConnection(null);
        }
    }

    /** Any thread: a payload's bytes towards the client, handled on its thread. */
    private void toClient(Identifier channel, byte[] data) {
        if (open) {
            client.execute(() -> {
                if (open && clientEnd != null) {
                    ClientPlayNetworking.receive(channel, data, client);
                }
            });
        }
    }

    /** Client thread: one of the player's actions, run against the player's end between the server's ticks. */
    private void toServerGame(Consumer<ServerGamePacketListenerImpl> action) {
        if (open) {
            server.execute(() -> {
                if (open && serverEnd != null) {
                    action.accept(serverEnd);
                }
            });
        }
    }

    /** Client thread: a payload's bytes towards the server, handled between its ticks. */
    private void toServer(Identifier channel, byte[] data) {
        if (open) {
            server.execute(() -> {
                if (open) {
                    ServerPlayNetworking.receive(serverEnd, channel, data);
                }
            });
        }
    }
}
