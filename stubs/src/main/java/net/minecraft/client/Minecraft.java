// Stand-in for the game client: a plain singleton with the options, the screen slot, the font, and
// a queue of tasks run on the client thread at the start of each frame.
package net.minecraft.client;

import com.mojang.blaze3d.platform.FramerateLimitTracker;

import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.components.debug.DebugScreenEntryList;
import net.minecraft.locale.Language;

public class Minecraft {
    private static volatile Minecraft instance;

    public final Options options = new Options();
    public final Font font = new Font();
    public final Gui gui = new Gui(this);
    public final DebugScreenEntryList debugEntries = new DebugScreenEntryList();
    private final FramerateLimitTracker framerateLimitTracker = new FramerateLimitTracker(options);
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private volatile boolean running = true;
    private InputType lastInputType = InputType.NONE;
    private long frameTimeNs;

    public Minecraft() {
        instance = this;
    }

    public static Minecraft getInstance() {
        return instance;
    }

    /** Runs {@code task} on the client thread, at the start of the next frame. */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** One frame: queued tasks, a client tick, then the frame itself. */
    public void runTick(boolean renderLevel) {
        for (Runnable task; (task = tasks.poll()) != null; ) {
            task.run();
        }
        tick();
        renderFrame(renderLevel);
    }

    public void tick() {
        gui.tick();
    }

    private void renderFrame(boolean renderLevel) {
        long start = System.nanoTime();
        frameTimeNs = System.nanoTime() - start;
    }

    /** The CPU time of the last frame's rendering. */
    public long getFrameTimeNs() {
        return frameTimeNs;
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

    /** Reads the resources again: here the translations. */
    public CompletableFuture<Void> reloadResourcePacks() {
        Language.reload();
        return CompletableFuture.completedFuture(null);
    }

    public void setLastInputType(InputType inputType) {
        lastInputType = inputType;
    }

    public InputType getLastInputType() {
        return lastInputType;
    }
}
