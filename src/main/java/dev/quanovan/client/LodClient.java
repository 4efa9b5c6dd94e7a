package dev.quanovan.client;

import dev.quanovan.VoxelClient;
import dev.quanovan.config.ConfigStore;
import dev.quanovan.dev.BenchStats;
import dev.quanovan.net.client.ClientNetworking;
import dev.quanovan.render.vitrail.VitrailBridge;
import dev.quanovan.render.vitrail.VitrailLodRenderer;
import dev.quanovan.world.ChunkIntake;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicLong;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelTerrainRenderContext;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;

/**
 * The client half of an LOD world. Holds the session or waits; the real work is in
 * {@link LodSession}, which is what tears down when the level changes, a setting demands a reload,
 * or the mod turns off.
 */
public final class LodClient {
	/** The settings that reopen the session, versus the ones it follows live. */
	private static final Set<String> RELOAD_KEYS = Set.of(
		"useSavedChunks", "exactGeneration", "generationThreads", "tintLevels");

	/**
	 * Null until register runs. The static entry points return early while it is null.
	 */
	private static LodClient instance;

	private final ChunkIntake intake;
	private LodSettings settings;
	private LodSession session;
	private boolean failed;

	/** Frames go through Vitrail rather than the Metal renderer. */
	private boolean useVitrail;
	/** Vitrail is loaded and Distant Horizons is not. */
	private boolean vitrailInstalled;
	/** A session-shaping change arrived; applied when the settings screen closes. */
	private boolean reloadPending;

	/**
	 * The disk cache is cleared in the background; no session opens and no size is measured until the
	 * clear is done.
	 */
	private CompletableFuture<Void> clearing = CompletableFuture.completedFuture(null);

	private LodClient(ChunkIntake intake, LodSettings settings) {
		this.intake = intake;
		this.settings = settings;
	}

	public static void register(ChunkIntake intake, ConfigStore config) {
		var client = new LodClient(intake, config.settings());
		instance = client;
		if (!client.settings.enabled()) VoxelClient.LOGGER.info("LOD rendering is off in the settings");

		FrameCosts.install();
		HorizonCullDev.install();

		// Vitrail is used only when Distant Horizons is absent.
		var loader = FabricLoader.getInstance();
		// With both mods loaded, LODs always go to the Metal renderer.
		if (loader.isModLoaded("vitrail") && !loader.isModLoaded("distanthorizons")) {
			client.useVitrail = true;
			client.vitrailInstalled = true;
			// Enabled only while LODs are on. settingsChanged enables and disables the bridge
			// later on.
			if (client.settings.enabled()) VitrailBridge.enable();
			VoxelClient.LOGGER.info("Vitrail found: LODs go to the shader pack first, Metal when no pack draws them");
		}

		config.addListener(client::settingsChanged);

		// Drawn at the start of the main pass, before the terrain.
		LevelRenderEvents.START_MAIN.register(client::beforeTerrain);
		ClientTickEvents.END_CLIENT_TICK.register(mc -> {
			// Leaving a world closes the session, which also drops any pending reload.
			if (mc.level == null) {
				client.closeSession();
				return;
			}
			if (client.session != null) {
				client.session.tick();
				// No pack draws the LODs: hand them to Metal for this world.
				if (client.session.vitrailDeclined()) {
					VoxelClient.LOGGER.info("No shader pack draws the LODs; switching this world to the Metal renderer");
					// Stays false until beforeTerrain sees an active pack.
					client.useVitrail = false;
					client.closeSession();
				}
			}
		});
		ClientLifecycleEvents.CLIENT_STOPPING.register(mc -> client.closeSession());
		BenchStats.register(new BenchStats() {
			@Override public String name() { return "lod"; }
			@Override public Map<String, Object> snapshot() {
				LodSession s = client.session;
				return s == null ? Map.of("active", false) : s.snapshot();
			}
		});
	}

	/** A live edit: changes that fit a running session are applied, the rest wait for the settings screen to close. */
	private void settingsChanged(LodSettings old, LodSettings now, Set<String> changed) {
		// Stored first, so the next session opens with these settings even when none is running
		// now.
		this.settings = now;

		if (changed.contains("enabled")) {
			if (now.enabled()) {
				failed = false;  // turning it on is how a failure is cleared
				// Turning LODs on again also returns to Vitrail after a pack declined.
				if (vitrailInstalled) { useVitrail = true; VitrailBridge.enable(); }
			} else {
				closeSession();
				if (vitrailInstalled) VitrailBridge.disable();
			}
		}
		// Without a session there is nothing to apply, and no reload is needed.
		if (session == null) return;

		session.apply(now);

		// Keys in RELOAD_KEYS need the session reopened, which waits for the settings screen to close.
		for (String key : changed) if (RELOAD_KEYS.contains(key)) reloadPending = true;
	}

	/** Called on closing settings: apply whatever waited for a reload. */
	public static void settingsScreenClosed() {
		LodClient client = instance;
		if (client == null || !client.reloadPending) return;
		client.reloadPending = false;
		// The next frame reopens the session from the cache.
		if (client.session != null) {
			VoxelClient.LOGGER.info("LOD settings changed that need a reload; reopening the LOD session from the cache");
			client.closeSession();
		}
	}

	private void beforeTerrain(LevelTerrainRenderContext context) {
		Minecraft mc = Minecraft.getInstance();
		// A level swap is caught here, before the end-of-tick handler can see it.
		if (session != null && session.level() != mc.level) closeSession();
		if (!settings.enabled() || failed || mc.level == null) return;
		if (!clearing.isDone()) return;  // the disk state is being deleted underneath

		// A shader pack can appear mid world.
		if (vitrailInstalled && !useVitrail && VitrailLodRenderer.packActive()) {
			VoxelClient.LOGGER.info("A shader pack is loaded; LODs go back to Vitrail");
			useVitrail = true;
			closeSession();
		}

		if (session == null) {
			// LinkageError is caught as well, so a missing class or native library turns LODs off
			// instead of crashing the frame.
			try {
				session = LodSession.open(mc, mc.level, intake, settings,
					context.gameRenderer().mainRenderTarget(), useVitrail);
				if (session == null) return;  // retry next frame
			} catch (Exception | LinkageError e) {
				// failed stays set until "enabled" is switched on again. No frame retries the open
				// before then.
				failed = true;
				VoxelClient.LOGGER.error("LOD rendering disabled: the session could not start", e);
				return;
			}
		}
		try {
			long t0 = System.nanoTime();
			long c0 = FrameCosts.threadCpuNanos();
			session.frame(mc, context);
			// Wall time and thread CPU time of the LOD frame.
			FrameCosts.add(9, System.nanoTime() - t0);
			FrameCosts.add(25, FrameCosts.threadCpuNanos() - c0);
		} catch (RuntimeException e) {
			failed = true;
			VoxelClient.LOGGER.error("LOD rendering disabled after a frame error", e);
			closeSession();
		}
	}

	private void closeSession() {
		reloadPending = false;  // the next session opens with the current settings
		if (session == null) return;
		// The field is cleared before close runs, so a close that throws leaves no half-dead
		// session in place.
		LodSession dying = session;
		session = null;
		try {
			dying.close();
		} catch (RuntimeException e) {
			VoxelClient.LOGGER.warn("LOD session did not close cleanly", e);
		}
	}

	/** Appends the always-present LOD lines: the off state, the failure, or what the session reports. */
	public static void debugLines(List<String> out) {
		LodClient client = instance;
		if (client == null) return;
		// Server delivery is on whether or not this client renders LODs.
		out.add(ClientNetworking.statusLine());
		String remote = ClientNetworking.remoteLine();
		if (remote != null) out.add(remote);
		// Precedence: off, then failure, then clearing or no session, then the session's own
		// lines.
		if (!client.settings.enabled()) out.add("LOD: off in the settings");
		else if (client.failed) out.add("LOD: disabled after an error (see the log)");
		else if (client.session == null) out.add(client.clearing.isDone() ? "LOD: no session" : "LOD: clearing the disk cache");
		else client.session.debugLines(out);
	}

	/** The tiles the session still misses, or -1 when there is no session. */
	public static int missingTiles() {
		LodClient client = instance;
		return client == null || client.session == null ? -1 : client.session.missingTiles();
	}

	/** The current world's LOD cache directory. */
	public static Path worldCacheDirectory() {
		return LodSession.worldCacheDirectory(Minecraft.getInstance());
	}

	/**
	 * The bytes under the current world's cache, or -1 when there is none. Walks a possibly huge tree, so
	 * it runs on a virtual thread.
	 */
	public static CompletableFuture<Long> worldCacheBytes() {
		Path dir = worldCacheDirectory();
		// -1 means there is no world directory. A directory that is missing on disk measures 0.
		if (dir == null) return CompletableFuture.completedFuture(-1L);
		// Behind a running clear, or it would count what the clear is deleting.
		var result = new CompletableFuture<Long>();
		LodClient client = instance;
		var wait = client == null ? CompletableFuture.<Void>completedFuture(null) : client.clearing;
		// whenComplete also runs after a failed clear, so the size is still measured. The walk is
		// kept off the thread that finished the clear.
		wait.whenComplete((o, e) -> Thread.ofVirtual().name("macos_voxel cache size").start(() -> {
			try {
				result.complete(directorySize(dir));
			} catch (IOException | RuntimeException e2) {
				result.completeExceptionally(e2);
			}
		}));
		return result;
	}

	/**
	 * Deletes the current world's cache. The session is closed first, generation with it: a running mesher
	 * would write fresh files into the tree being emptied. Completes when the tree is gone, or with
	 * failure when it could not be emptied.
	 */
	public static CompletableFuture<Void> clearWorldCache() {
		Path dir = worldCacheDirectory();
		LodClient client = instance;
		if (dir == null || client == null) return CompletableFuture.completedFuture(null);
		// A clear is still running: hand back that one instead of starting a second.
		if (!client.clearing.isDone()) return client.clearing;
		// The session closes before clearing is replaced. Once the new future is set,
		// beforeTerrain reopens nothing until it completes.
		client.closeSession();

		var done = new CompletableFuture<Void>();
		client.clearing = done;
		Thread.ofVirtual().name("macos_voxel cache clear").start(() -> {
			try {
				long bytes = directorySize(dir);
				deleteTree(dir);
				// bytes >> 20 rounds down to whole MiB. For example, 3,500,000 bytes logs as 3.
				VoxelClient.LOGGER.info("LOD cache cleared: {} ({} MiB)", dir, bytes >> 20);
				done.complete(null);
			} catch (IOException | RuntimeException e) {
				VoxelClient.LOGGER.warn("LOD cache could not be cleared completely: {}", dir, e);
				done.completeExceptionally(e);
			}
		});
		return done;
	}

	/** Total size of the files under {@code dir}, in bytes. An absent directory is empty, not an error. */
	static long directorySize(Path dir) throws IOException {
		if (!Files.isDirectory(dir)) return 0;
		var total = new AtomicLong();
		Files.walkFileTree(dir, new SimpleFileVisitor<>() {
			@Override public FileVisitResult visitFile(Path f, BasicFileAttributes a) {
				// Only file entries add to the total. Directory sizes are not counted.
				total.addAndGet(a.size());
				return FileVisitResult.CONTINUE;
			}
			@Override public FileVisitResult visitFileFailed(Path f, IOException e) {
				return FileVisitResult.CONTINUE;  // unreadable files are skipped
			}
		});
		return total.get();
	}

	/** Removes {@code dir} and everything under it. An absent directory is already removed. */
	static void deleteTree(Path dir) throws IOException {
		if (!Files.exists(dir)) return;
		Files.walkFileTree(dir, new SimpleFileVisitor<>() {
			@Override public FileVisitResult visitFile(Path f, BasicFileAttributes a) throws IOException {
				Files.deleteIfExists(f);
				return FileVisitResult.CONTINUE;
			}
			@Override public FileVisitResult visitFileFailed(Path f, IOException e) throws IOException {
				// A file that vanished during the walk is already deleted. Any other failure
				// aborts the clear.
				if (e instanceof NoSuchFileException) return FileVisitResult.CONTINUE;
				throw e;
			}
			@Override public FileVisitResult postVisitDirectory(Path d, IOException e) throws IOException {
				// A directory is deleted only after its contents, and only if walking them did not
				// fail.
				if (e != null) throw e;
				Files.deleteIfExists(d);
				return FileVisitResult.CONTINUE;
			}
		});
	}
}
