package dev.quanovan.dev;

import dev.quanovan.VoxelClient;

import java.io.IOException;
import java.nio.file.Path;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Util;
import net.minecraft.world.phys.Vec3;

/**
 * One benchmark run: once in a world, sets a fixed position, time of day and weather on the
 * integrated server, warms up, then measures for a fixed number of seconds while rotating the
 * camera at a constant pitch. Writes the structured report to {@code bench/<timestamp>.json}
 * in the game directory (schema {@code macos-voxel-bench/1}), logs it as a {@code BENCH {...}}
 * line, and exits through {@link DevExit}.
 *
 * <p>Measured numbers: {@code Minecraft.runTick} wall-clock frame time (avg, 1 % low, 0.1 %
 * low), plus — when available — GPU-side frame time measured with timestamps, see
 * {@link GpuFrameTimer}. GC activity during the measured window is recorded by
 * {@link GcRecorder} when available.
 *
 * <p>An optional per-second translation is read from {@code quanoVan.benchMove=x,y,z}.
 *
 * <p>Every frame force-sets position and rotation while the benchmark runs.
 */
final class Benchmark {
	static final String SCHEMA = "macos-voxel-bench/1";

	/**
	 * States advance in declared order, one step per frame start. START_CAPTURE is used only when
	 * capture is set.
	 */
	private enum State {
		WAITING_FOR_WORLD, WARMUP, START_CAPTURE, READY, MEASURING, FINISHING, DONE
	}

	private final DevFlags flags;
	/** Take a screenshot at the start and at the end of the measurement. */
	private final boolean capture;

	private State state = State.WAITING_FOR_WORLD;
	private long worldNanos;
	private long measureStartNanos;
	private long lastFrameStartNanos;
	private long finishStartNanos;

	private FrameTimes frames;
	private FrameTimes renderWork;
	private FrameTimes swapchainAndPresent;
	/**
	 * Zero means no render frame is open. Only onRenderFrameStart in MEASURING sets it, and
	 * onRenderFrameEnd clears it.
	 */
	private long renderFrameStartNanos;
	private int framesWithScreen;

	private GpuFrameTimer gpu;
	private String gpuUnavailable;
	/**
	 * Pairs gpu.begin() with exactly one gpu.end(). It is only true when gpu is non-null.
	 */
	private boolean gpuFrameOpen;

	private boolean captureRequested;
	/** Set from the screenshot callback, polled by {@link #onFrameStart}. */
	private volatile boolean captureDone;
	private final List<String> screenshots = new ArrayList<>();

	/** Start yaw and fixed pitch, from system properties. */
	static final float START_YAW, PITCH;

	static {
		// Must parse as a double, or class initialization fails. The default of 0 starts facing
		// yaw 0 with a level pitch.
		START_YAW = (float) Double.parseDouble(System.getProperty("quanoVan.benchStartYaw", "0"));
		PITCH = (float) Double.parseDouble(System.getProperty("quanoVan.benchPitch", "0"));
	}

	/** Per-second camera translation from {@code quanoVan.benchMove}, or null. */
	static final DevFlags.BenchPos MOVE = parseMove(
			System.getProperty("quanoVan.benchMove", ""));

	/** Offset from the fixed position accumulated since measuring started. */
	private double moveX, moveY, moveZ;

	private final Map<String, Object> run = new LinkedHashMap<>();
	private Map<String, Object> environmentAtStart;
	private List<String> otherClientsAtStart;
	private long[] gcAtStart;
	private GcRecorder gcRecorder;

	Benchmark(DevFlags flags) {
		this.flags = flags;
		this.capture = flags.captureOnce();
	}

	/** Called at the start of every {@code Minecraft.runTick}. */
	void onFrameStart(long now) {
		Minecraft minecraft = Minecraft.getInstance();
		switch (state) {
			case WAITING_FOR_WORLD -> {
				// Waits until no screen is open, so warm-up starts with the world actually shown.
				if (minecraft.player == null || minecraft.level == null || minecraft.gui.screen() != null) {
					return;
				}
				enterWorld(minecraft, now);
			}
			case WARMUP -> {
				aim(minecraft.player, START_YAW);
				// Warm-up is counted from enterWorld. For example, 10 s means 10_000_000_000 ns
				// after worldNanos.
				if (now - worldNanos < flags.benchWarmupSeconds() * 1_000_000_000L) {
					return;
				}
				if (capture) {
					state = State.START_CAPTURE;
					captureRequested = true; // next afterLevelComposite grabs the start screenshot
				} else {
					prepareMeasurement(minecraft);
				}
			}
			case START_CAPTURE -> {
				aim(minecraft.player, START_YAW);
				// captureDone is volatile because the screenshot callback sets it. This state has
				// no timeout of its own.
				if (captureDone) {
					prepareMeasurement(minecraft);
				}
			}
			case READY -> {
				// The window starts on the frame after preparation, so the preparation frame
				// itself is not measured.
				startMeasuring(minecraft, now);
			}
			case MEASURING -> measureFrame(minecraft, now);
			case FINISHING -> {
				aim(minecraft.player, endYaw());
				if (gpu != null) {
					gpu.poll();
				}
				// Waits until pending GPU queries have drained and the end screenshot has arrived.
				// After FINISH_TIMEOUT_NANOS (15 s) it finishes regardless.
				boolean gpuSettled = gpu == null || gpu.pendingCount() == 0;
				boolean captured = !capture || captureDone;
				if ((gpuSettled && captured) || now - finishStartNanos > FINISH_TIMEOUT_NANOS) {
					finish(minecraft);
				}
			}
			case DONE -> {
			}
		}
	}

	// --- Frame timing hooks ---

	/** {@code Minecraft.renderFrame} begins: open one GPU frame. */
	void onRenderFrameStart() {
		// Render timings are only taken inside the measured window.
		if (state != State.MEASURING) {
			return;
		}
		renderFrameStartNanos = System.nanoTime();
		if (gpu == null) {
			return;
		}
		gpu.begin();
		gpuFrameOpen = true;
	}

	/** {@code Minecraft.renderFrame} returns (swapchain acquired, frame submitted and presented). */
	void onRenderFrameEnd() {
		if (renderFrameStartNanos == 0L) {
			return;
		}
		long wall = System.nanoTime() - renderFrameStartNanos;
		renderFrameStartNanos = 0L;
		long work = Minecraft.getInstance().getFrameTimeNs();
		// Drops samples where the work time is missing or longer than the wall time. Both series
		// are added together, so their counts always match.
		if (work <= 0 || work > wall) {
			return;
		}
		renderWork.add(work);
		// Floors the sample at 1 ns, so a frame where work equals wall still counts as positive.
		swapchainAndPresent.add(Math.max(1, wall - work));
	}

	/** Grabs a requested start or end screenshot from the main render target. */
	void afterLevelComposite(GameRenderer renderer) {
		if (!captureRequested) {
			return;
		}
		captureRequested = false;
		// The label follows the state at grab time: START_CAPTURE gives the start image, anything
		// later (FINISHING) gives the end image.
		String label = state == State.START_CAPTURE ? "bench-start" : "bench-end";
		DevScreenshots.capture(renderer.mainRenderTarget(), label, path -> {
			// A null path means no file was saved. captureDone is still set, so the waiting state
			// does not hang on a failed capture.
			if (path != null) {
				// The callback may run on another thread. buildReport copies the list under the
				// same lock.
				synchronized (screenshots) {
					screenshots.add(path.toString());
				}
			}
			captureDone = true;
		});
	}

	/** Before the swapchain blit: close the open GPU frame. */
	void onBeforeSwapchainBlit() {
		// Both end hooks call this, and only the first per frame calls gpu.end(). An end without a
		// begin is ignored.
		if (!gpuFrameOpen) {
			return;
		}
		gpuFrameOpen = false;
		gpu.end();
	}

	/** Same as {@link #onBeforeSwapchainBlit}. */
	void onRenderFrameSubmit() {
		onBeforeSwapchainBlit();
	}

	// --- Phases ---

	private void enterWorld(Minecraft minecraft, long now) {
		worldNanos = now;
		state = State.WARMUP;
		try {
			// GC notifications are optional. On failure gcRecorder stays null and the report omits
			// extra.gc.
			gcRecorder = GcRecorder.start();
		} catch (RuntimeException | LinkageError error) {
			VoxelClient.LOGGER.warn("Bench: GC notifications unavailable, no extra.gc: {}", String.valueOf(error));
		}
		IntegratedServer server = minecraft.getSingleplayerServer();
		if (server != null) {
			prepareServer(server, minecraft.player.getUUID());
		} else {
			VoxelClient.LOGGER.warn("Bench: no integrated server, position, time and weather are not controlled");
		}
		VoxelClient.LOGGER.info("Bench: in world, warm-up {} s, then {} s at {} deg/s",
				flags.benchWarmupSeconds(), flags.benchSeconds(), flags.benchYawDegPerSec());
	}

	/** Teleport to the fixed position, fixed time of day, no weather — server commands. */
	private void prepareServer(IntegratedServer server, UUID playerId) {
		DevFlags.BenchPos pos = flags.benchPos();
		// Runs on the server thread, where the server-side player is looked up by UUID.
		server.execute(() -> {
			ServerPlayer player = server.getPlayerList().getPlayer(playerId);
			if (player == null) {
				VoxelClient.LOGGER.warn("Bench: server player not found, conditions not set");
				return;
			}
			if (pos != null) {
				// An empty relative-flag set makes the coordinates absolute. Rotation is set to
				// the same START_YAW and PITCH that aim enforces on the client.
				player.teleportTo(player.level(), pos.x(), pos.y(), pos.z(),
						Set.of(), START_YAW, PITCH, true);
				// Flight is only switched on when the abilities already allow it, as in creative
				// or spectator mode.
				if (player.getAbilities().mayfly && !player.getAbilities().flying) {
					player.getAbilities().flying = true;
					player.onUpdateAbilities();
				}
				VoxelClient.LOGGER.info("Bench: teleported to {}, {}, {} (flying={})",
						pos.x(), pos.y(), pos.z(), player.getAbilities().flying);
			}
			// Suppressed output keeps command feedback out of chat.
			CommandSourceStack source = server.createCommandSourceStack().withSuppressedOutput();
			// 6000 ticks is noon, giving the same sun position on every run.
			server.getCommands().performPrefixedCommand(source, "time set 6000");
			server.getCommands().performPrefixedCommand(source, "weather clear");
		});
	}

	private void prepareMeasurement(Minecraft minecraft) {
		// The window opens on the next frame in startMeasuring. Allocation and environment
		// collection here fall outside it.
		state = State.READY;
		aim(minecraft.player, START_YAW);
		// Sized for 400 fps over the planned length.
		int expected = Math.max(1024, flags.benchSeconds() * 400);
		frames = new FrameTimes(expected);
		renderWork = new FrameTimes(expected);
		swapchainAndPresent = new FrameTimes(expected);
		try {
			if (!flags.benchGpuTimer()) {
				// Throwing routes the disabled case through the same catch, so the report records
				// it as the unavailable reason.
				throw new IllegalStateException("disabled by -PbenchGpuTimer=false");
			}
			gpu = GpuFrameTimer.create(expected);
		} catch (RuntimeException | LinkageError error) {
			gpu = null;
			gpuUnavailable = String.valueOf(error);
			VoxelClient.LOGGER.warn("Bench: GPU timestamps unavailable, CPU frame time only: {}", gpuUnavailable);
		}
		environmentAtStart = BenchEnvironment.collect(minecraft);
		if (gcRecorder != null) {
			gcRecorder.beforeWindow();
		}
		otherClientsAtStart = BenchEnvironment.otherClients();
		run.put("playerStart", playerState(minecraft));
		VoxelClient.LOGGER.info("Bench: measuring {} s ({} other Minecraft clients running)",
				flags.benchSeconds(), otherClientsAtStart.size());
	}

	private void startMeasuring(Minecraft minecraft, long now) {
		state = State.MEASURING;
		measureStartNanos = now;
		lastFrameStartNanos = now;
		// GC totals are taken at the window start; buildReport subtracts them at the end.
		gcAtStart = BenchEnvironment.gcTotals();
		if (gcRecorder != null) {
			gcRecorder.windowStart();
		}
		aim(minecraft.player, START_YAW);
	}

	private void measureFrame(Minecraft minecraft, long now) {
		// The first sample is measured from startMeasuring's time, so the READY frame is excluded.
		frames.add(now - lastFrameStartNanos);
		if (minecraft.gui.screen() != null) {
			// Counted so the report shows frames disturbed by an open menu.
			framesWithScreen++;
		}
		lastFrameStartNanos = now;
		if (gpu != null) {
			gpu.poll();
		}
		long elapsed = now - measureStartNanos;
		// The frame that crosses the limit is still recorded. For example, a 30 s run ends on the
		// first frame start at or after 30 s.
		if (elapsed >= flags.benchSeconds() * 1_000_000_000L) {
			state = State.FINISHING;
			finishStartNanos = now;
			if (gcRecorder != null) {
				gcRecorder.windowEnd();
			}
			aim(minecraft.player, endYaw());
			if (capture) {
				// Reset because the start capture left it true. Otherwise FINISHING would not wait
				// for the end image.
				captureDone = false;
				captureRequested = true; // next afterLevelComposite grabs the end screenshot
			}
			return;
		}
		if (MOVE != null) {
			// Computed from elapsed time rather than summed per frame, so it does not drift with
			// frame rate. For example, x=2 at 1.5 s gives 3 blocks.
			moveX = MOVE.x() * elapsed / 1e9;
			moveY = MOVE.y() * elapsed / 1e9;
			moveZ = MOVE.z() * elapsed / 1e9;
		}
		// Yaw grows linearly. For example, start 0 at 30 deg/s after 2 s gives 60; aim wraps it.
		aim(minecraft.player, (float) (START_YAW + flags.benchYawDegPerSec() * elapsed / 1e9));
	}

	/** {@code quanoVan.benchMove=x,y,z}, per second, or null when unset or malformed. */
	private static DevFlags.BenchPos parseMove(String text) {
		if (text == null || text.isBlank()) {
			return null;
		}
		try {
			return DevFlags.BenchPos.parse(text);
		} catch (IllegalArgumentException error) {
			VoxelClient.LOGGER.warn("Ignoring -DquanoVan.benchMove={}: {}", text, error.getMessage());
			return null;
		}
	}

	private float endYaw() {
		// Yaw at exactly benchSeconds. For example, 0 + 30 * 60 = 1800, which aim wraps to 0.
		return (float) (START_YAW + flags.benchYawDegPerSec() * flags.benchSeconds());
	}

	// --- Finish and report ---

	private void finish(Minecraft minecraft) {
		// Set first, so later frames do nothing even when the report or write fails.
		state = State.DONE;
		String stamp = Util.getFilenameFormattedDateTime();
		Path file = FabricLoader.getInstance().getGameDir().resolve("bench").resolve(stamp + ".json").toAbsolutePath();
		Map<String, Object> report;
		try {
			report = buildReport(minecraft, file);
		} catch (RuntimeException error) {
			VoxelClient.LOGGER.error("Bench: report failed", error);
			DevExit.fail("benchmark report could not be built: " + error);
			return;
		}
		// Logged before writing, so the result survives a write failure.
		VoxelClient.LOGGER.info("BENCH {}", BenchJson.compact(report));
		try {
			BenchJson.write(file, report);
			VoxelClient.LOGGER.info("Bench: report written to {}", file);
		} catch (IOException error) {
			VoxelClient.LOGGER.error("Bench: could not write {}", file, error);
			DevExit.fail("benchmark report could not be written: " + error);
			return;
		}
		if (gpu != null && gpu.pendingCount() == 0) {
			// Only close when no GPU frames are still in flight (the FINISHING timeout may
			// have been reached).
			gpu.close();
		}
		DevExit.requestStop("benchmark complete");
	}

	private Map<String, Object> buildReport(Minecraft minecraft, Path file) {
		Map<String, Object> report = new LinkedHashMap<>();
		report.put("schema", SCHEMA);
		report.put("timestamp", OffsetDateTime.now().format(DateTimeFormatter.ISO_OFFSET_DATE_TIME));
		report.put("file", file.toString());

		// Fills the shared run map, which already holds playerStart, so this must run only once
		// per run.
		run.put("benchSeconds", flags.benchSeconds());
		run.put("warmupSeconds", flags.benchWarmupSeconds());
		run.put("yawDegPerSec", flags.benchYawDegPerSec());
		run.put("pitchDeg", PITCH);
		run.put("startYawDeg", START_YAW);
		run.put("endYawDeg", endYaw());
		DevFlags.BenchPos pos = flags.benchPos();
		run.put("benchPos", pos == null ? null : List.of(pos.x(), pos.y(), pos.z()));
		run.put("benchMove", MOVE == null ? null : List.of(MOVE.x(), MOVE.y(), MOVE.z()));
		run.put("playerEnd", playerState(minecraft));
		run.put("framesWithScreenOpen", framesWithScreen);
		synchronized (screenshots) {
			run.put("screenshots", List.copyOf(screenshots));
		}
		report.put("run", run);

		FrameStats cpu = FrameStats.of(frames.toArray());
		Map<String, Object> frameReport = new LinkedHashMap<>();
		frameReport.put("measure", "wall clock (System.nanoTime) between successive Minecraft.runTick starts");
		frameReport.put("count", cpu.count());
		frameReport.put("seconds", FrameStats.round(cpu.totalSeconds(), 3));
		frameReport.put("avgFps", FrameStats.round(cpu.avgFps(), 2));
		frameReport.put("onePercentLowFps", FrameStats.round(cpu.onePercentLowFps(), 2));
		frameReport.put("pointOnePercentLowFps", FrameStats.round(cpu.pointOnePercentLowFps(), 2));
		frameReport.put("frameMs", cpu.frameMsMap());
		report.put("frames", frameReport);

		// A section is left out when no render frame produced a valid sample.
		if (renderWork.size() > 0) {
			Map<String, Object> work = new LinkedHashMap<>();
			work.put("measure", "Minecraft.getFrameTimeNs(): renderFrame CPU time from after the "
					+ "swapchain acquire to after the blit, excluding submit, present and the frame limiter");
			work.put("count", renderWork.size());
			work.put("frameMs", FrameStats.of(renderWork.toArray()).frameMsMap());
			report.put("cpuRender", work);
		}
		if (swapchainAndPresent.size() > 0) {
			Map<String, Object> wait = new LinkedHashMap<>();
			wait.put("measure", "wall time of Minecraft.renderFrame minus cpuRender: swapchain "
					+ "acquire, submit (MoltenVK encodes here), present; several ms here with small "
					+ "cpuRender and gpu means the frame rate was paced by presentation, not by rendering");
			wait.put("count", swapchainAndPresent.size());
			wait.put("frameMs", FrameStats.of(swapchainAndPresent.toArray()).frameMsMap());
			report.put("cpuSwapchainAndPresent", wait);
		}
		if (gpu != null) {
			report.put("gpu", gpu.report(GPU_METHOD));
		} else {
			Map<String, Object> none = new LinkedHashMap<>();
			none.put("available", false);
			none.put("reason", gpuUnavailable);
			report.put("gpu", none);
		}

		// Copied so the start snapshot is not mutated.
		Map<String, Object> environment = new LinkedHashMap<>(environmentAtStart);
		Map<String, Object> jvm = new LinkedHashMap<>(BenchEnvironment.jvm());
		long[] gc = BenchEnvironment.gcTotals();
		// Index 0 is the collection count and index 1 the milliseconds, as deltas since
		// startMeasuring.
		jvm.put("gcCountDuringMeasure", gc[0] - gcAtStart[0]);
		jvm.put("gcMillisDuringMeasure", gc[1] - gcAtStart[1]);
		environment.put("jvmAtEnd", jvm);
		environment.put("windowAtEnd", BenchEnvironment.window(minecraft.getWindow()));
		environment.put("otherClientsAtStart", otherClientsAtStart);
		environment.put("otherClientsAtEnd", BenchEnvironment.otherClients());
		report.put("environment", environment);

		Map<String, Object> extra = BenchStatsRegistry.snapshotAll(BenchStats.registered());
		if (gcRecorder != null) {
			try {
				extra.put("gc", gcRecorder.report(measureStartNanos, frames.toArray()));
			} catch (RuntimeException error) {
				gcRecorder.close();
				extra.put("gc", Map.of("error", String.valueOf(error)));
			}
		}
		report.put("extra", extra);
		return report;
	}

	private static Map<String, Object> playerState(Minecraft minecraft) {
		LocalPlayer player = minecraft.player;
		if (player == null) {
			return null;
		}
		Map<String, Object> map = new LinkedHashMap<>();
		map.put("x", FrameStats.round(player.getX(), 2));
		map.put("y", FrameStats.round(player.getY(), 2));
		map.put("z", FrameStats.round(player.getZ(), 2));
		map.put("dimension", player.level().dimension().identifier().toString());
		map.put("gameMode", minecraft.gameMode == null ? null
				: minecraft.gameMode.getPlayerMode().getName());
		map.put("flying", player.getAbilities().flying);
		return map;
	}

	private void aim(LocalPlayer player, float yaw) {
		if (player == null) {
			return;
		}
		DevFlags.BenchPos pos = flags.benchPos();
		if (pos != null) {
			// pin the fixed position (plus movement offset) every frame
			player.setPos(pos.x() + moveX, pos.y() + moveY, pos.z() + moveZ);
			// Zero velocity stops client physics from moving the player between pins.
			player.setDeltaMovement(Vec3.ZERO);
		}
		// Java's % keeps the sign. For example, 1800 becomes 0 and -370 becomes -10.
		float wrapped = yaw % 360.0F;
		player.setYRot(wrapped);
		// Each previous-frame value equals the current one, so rendering does not interpolate from
		// an older rotation.
		player.yRotO = wrapped;
		player.setXRot(PITCH);
		player.xRotO = PITCH;
		player.yHeadRot = wrapped;
		player.yHeadRotO = wrapped;
		player.yBodyRot = wrapped;
		player.yBodyRotO = wrapped;
	}

	/** Maximum wait in FINISHING for GPU results and the end screenshot. */
	private static final long FINISH_TIMEOUT_NANOS = 15_000_000_000L;

	/** Label for the GPU timing method in the report. */
	private static final String GPU_METHOD = "RenderPearl timestamp queries (vkCmdWriteTimestamp2, "
			+ "ALL_COMMANDS) at Minecraft.renderFrame start and before the swapchain blit, "
			+ "polled without waiting";
}
