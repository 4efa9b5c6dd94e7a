// Stand-in for the game client: a plain singleton with the options, the screen slot, the font, and
// a queue of tasks run on the client thread at the start of each frame. In a world it holds the client
// level and the player; each frame runs the client ticks that are due (20 a second), each ending with
// Fabric's END_CLIENT_TICK, then renders the level from the player's eyes through the game renderer, on
// the render library's device. The frame loop keeps to the frame limit; shutting down fires CLIENT_STOPPING
// and leaves the world. A connection to a server tells it which server it plays on: its own integrated
// server, or a listed one. Leaving a world closes the connection and stops the client's own server.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.FramerateLimitTracker;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.backend.vulkan.VulkanDevice;
import com.mojang.renderpearl.backend.vulkan.VulkanGpuSurface;

import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.LockSupport;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.components.debug.DebugScreenEntryList;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.InProcessConnection;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.locale.Language;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;

public class Minecraft {
    private static final long TICK_NANOS = 50_000_000L;
    /** A frame runs at most this many overdue ticks; a client further behind skips the rest. */
    private static final int MAX_TICKS_PER_FRAME = 10;
    private static volatile Minecraft instance;

    public final Options options = new Options();
    public final Font font = new Font();
    public final Gui gui = new Gui(this);
    public final DebugScreenEntryList debugEntries = new DebugScreenEntryList();
    private final Window window = new Window(854, 480, 2);
    public final GameRenderer gameRenderer;
    /** The window's swapchain: each frame takes its next texture and presents it. */
    private final VulkanGpuSurface surface;
    private final FramerateLimitTracker framerateLimitTracker = new FramerateLimitTracker(options);
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private volatile boolean running = true;
    private long frameTimeNs;
    private long nextTickNanos = Long.MIN_VALUE;

    /** The level the player is in; null outside a world. */
    public ClientLevel level;
    public LocalPlayer player;
    /** The local player's game mode; null outside a world. */
    public MultiPlayerGameMode gameMode;
    private volatile IntegratedServer singleplayerServer;
    private volatile ServerData currentServer;
    private volatile InProcessConnection connection;

    public Minecraft() {
        instance = this;
        if (RenderSystem.tryGetDevice() == null) {
            RenderSystem.initRenderer(new VulkanDevice());
        }
        gameRenderer = new GameRenderer(new RenderTarget("Main", window.getWidth(), window.getHeight()));
        surface = new VulkanGpuSurface((VulkanDevice) RenderSystem.getDevice(), window.getWidth(), window.getHeight());
    }

    public static Minecraft getInstance() {
        return instance;
    }

    /** Runs {@code task} on the client thread, at the start of the next frame. */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** One frame: queued tasks, the client ticks due by now, then the frame itself. */
    public void runTick(boolean renderLevel) {
        for (Runnable task; (task = tasks.poll()) != null; ) {
            task.run();
        }
        long now = System.nanoTime();
        if (nextTickNanos == Long.MIN_VALUE) {
            nextTickNanos = now;
        }
        for (int ticks = 0; now - nextTickNanos >= 0; ticks++) {
            if (ticks == MAX_TICKS_PER_FRAME) {
                nextTickNanos = now + TICK_NANOS;
                break;
            }
            tick();
            nextTickNanos += TICK_NANOS;
        }
        renderFrame(renderLevel);
    }

    /** One client tick. */
    public void tick() {
        gui.tick();
        if (level != null) {
            level.tick();
        }
        if (player != null) {
            player.tick();
        }
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
    }

    /**
     * Enters {@code level} as {@code player}; the chunks of the level left behind unload first. Null for
     * both leaves the world.
     */
    public void setLevel(ClientLevel level, LocalPlayer player) {
        ClientLevel previous = this.level;
        if (previous != null && previous != level) {
            previous.getChunkSource().dropAll();
        }
        this.level = level;
        this.player = player;
        // A world is entered in survival until the server says otherwise.
        if (level == null) {
            gameMode = null;
        } else if (gameMode == null) {
            gameMode = new MultiPlayerGameMode(GameType.SURVIVAL);
        }
    }

    /**
     * Playing on {@code singleplayerServer}, this client's own, or on the server {@code currentServer} names;
     * null for both when not connected.
     */
    public void setServer(IntegratedServer singleplayerServer, ServerData currentServer) {
        this.singleplayerServer = singleplayerServer;
        this.currentServer = currentServer;
    }

    /** The connection to the server this client plays on, or null. */
    public InProcessConnection getConnection() {
        return connection;
    }

    public void setConnection(InProcessConnection connection) {
        this.connection = connection;
    }

    /** Leaves the world: the connection closes, and the client's own server stops and saves the world. */
    public void disconnect() {
        InProcessConnection current = connection;
        IntegratedServer own = singleplayerServer;
        connection = null;
        if (current != null) {
            current.disconnect();
        }
        setLevel(null, null);
        setServer(null, null);
        if (own != null) {
            own.halt(true);
        }
    }

    /** The integrated server this client plays on, or null. */
    public IntegratedServer getSingleplayerServer() {
        return singleplayerServer;
    }

    public boolean hasSingleplayerServer() {
        return singleplayerServer != null;
    }

    /** The server-list entry of the server this client plays on; null in singleplayer. */
    public ServerData getCurrentServer() {
        return currentServer;
    }

    private void renderFrame(boolean renderLevel) {
        long start = System.nanoTime();
        surface.acquireNextTexture();
        if (renderLevel && level != null && player != null) {
            // How far the frame is between the last tick and the next.
            float partialTicks = Math.clamp(1.0F - (nextTickNanos - start) / (float) TICK_NANOS, 0.0F, 1.0F);
            gameRenderer.renderLevel(new Vec3(player.getX(), player.getEyeY(), player.getZ()), player.getYRot(),
                    player.getXRot(), level.getDayTime(), options.getEffectiveRenderDistance(), partialTicks);
        }
        surface.present();
        frameTimeNs = System.nanoTime() - start;
    }

    /** The CPU time of the last frame's rendering. */
    public long getFrameTimeNs() {
        return frameTimeNs;
    }

    public Window getWindow() {
        return window;
    }

    public FramerateLimitTracker getFramerateLimitTracker() {
        return framerateLimitTracker;
    }

    /** Asks the frame loop to end; the game shuts down after the current frame. */
    public void stop() {
        running = false;
    }

    public boolean isRunning() {
        return running;
    }

    /** The frame loop: frames until {@link #stop()}, no more often than the frame limit, then shutdown. */
    public void run() {
        long next = System.nanoTime();
        while (running) {
            runTick(true);
            next += 1_000_000_000L / Math.max(1, framerateLimitTracker.getFramerateLimit());
            long wait = next - System.nanoTime();
            if (wait > 0) {
                LockSupport.parkNanos(wait);
            } else {
                next = System.nanoTime();
            }
        }
        destroy();
    }

    /** Shuts the client down: Fabric's CLIENT_STOPPING, then the world is left. */
    public void destroy() {
        ClientLifecycleEvents.CLIENT_STOPPING.invoker().onClientStopping(this);
        disconnect();
    }

    /** Reads the resources again: here the translations and the shaders. */
    public CompletableFuture<Void> reloadResourcePacks() {
        Language.reload();
        RenderSystem.reloadShaders();
        return CompletableFuture.completedFuture(null);
    }

    /** Nothing here reads the input type, so it is not kept. */
    public void setLastInputType(InputType inputType) {
    }
}
