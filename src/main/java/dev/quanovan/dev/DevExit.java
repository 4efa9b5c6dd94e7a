package dev.quanovan.dev;

import dev.quanovan.VoxelClient;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.client.Minecraft;

/**
 * Exit handling for automated dev runs, so the JVM ends with a defined exit code.
 *
 * <p>{@link #install} optionally starts a watchdog on a virtual thread that requests shutdown
 * after the configured number of seconds. {@link #requestStop} stops the client through
 * {@code Minecraft.stop()} and arms a grace timer that halts the JVM with {@link #EXIT_HUNG}
 * only if that shutdown does not finish in time. Process-wide and one-shot: the first stop
 * request decides the shutdown, every later call is a no-op.
 */
final class DevExit {
	/** The automated run failed. */
	static final int EXIT_AUTOMATION_FAILED = 3;

	/** The graceful shutdown hung and the JVM was halted. */
	static final int EXIT_HUNG = 124;

	/** Past this, an in-progress graceful shutdown is declared hung and halted. */
	static final Duration SHUTDOWN_GRACE = Duration.ofSeconds(60);

	/**
	 * One-shot flag: the first stop request decides the shutdown.
	 */
	private static final AtomicBoolean STOP_REQUESTED = new AtomicBoolean();
	/**
	 * Null until install runs. fail then exits without waiting for the main thread.
	 */
	private static volatile Thread mainThread;

	private DevExit() {
	}

	/** Records the main thread and arms the watchdog when configured. */
	static void install(DevFlags flags) {
		mainThread = Thread.currentThread();
		int seconds = flags.watchdogSeconds();
		// Zero or negative disables the watchdog.
		if (seconds <= 0) {
			return;
		}
		boolean failure = flags.watchdogMeansFailure();
		Thread.ofVirtual().name("macos_voxel dev watchdog").start(() -> {
			try {
				Thread.sleep(Duration.ofSeconds(seconds));
			} catch (InterruptedException interrupted) {
				return;
			}
			// A plain read only skips the common case. requestStop's compare-and-set still decides
			// who wins.
			if (STOP_REQUESTED.get()) {
				return; // a shutdown is already under way
			}
			if (failure) {
				fail("watchdog reached " + seconds + " s before the automated run finished");
			} else {
				requestStop("exitAfterSeconds=" + seconds + " reached");
			}
		});
		VoxelClient.LOGGER.info("Dev watchdog armed: normal shutdown after {} s{}",
				seconds, failure ? " (counts as a failed run, exit code 3)" : "");
	}

	/** Graceful shutdown via {@code Minecraft.stop()} with the hang guard; first caller wins. */
	static void requestStop(String reason) {
		// compareAndSet lets exactly one caller proceed, even across the watchdog and main
		// threads.
		if (!STOP_REQUESTED.compareAndSet(false, true)) {
			return;
		}
		VoxelClient.LOGGER.info("Dev exit: {}", reason);
		Minecraft.getInstance().stop();
		// Virtual threads are daemon threads, so a shutdown that finishes in time ends the JVM
		// before this halts it.
		Thread.ofVirtual().name("macos_voxel dev shutdown guard").start(() -> {
			try {
				Thread.sleep(SHUTDOWN_GRACE);
			} catch (InterruptedException interrupted) {
				return;
			}
			VoxelClient.LOGGER.error("Dev exit: shutdown did not finish within {} s, halting with exit code {}",
					SHUTDOWN_GRACE.toSeconds(), EXIT_HUNG);
			Runtime.getRuntime().halt(EXIT_HUNG);
		});
	}

	/** Marks the run as failed (exit code 3) and shuts down gracefully; ignored once a stop was requested. */
	static void fail(String reason) {
		// Once a stop is under way, a late failure does not change the exit code.
		if (STOP_REQUESTED.get()) {
			return;
		}
		VoxelClient.LOGGER.error("Dev exit: FAILED: {}", reason);
		// A non-daemon thread waits for the main thread to end, then exits with the failure code.
		Thread main = mainThread;
		// Non-daemon, so the JVM stays alive until System.exit sets code 3. Joining the main
		// thread first lets the graceful shutdown complete.
		Thread.ofPlatform().daemon(false).name("macos_voxel dev failure exit").start(() -> {
			try {
				if (main != null) {
					main.join();
				}
			} catch (InterruptedException interrupted) {
				Thread.currentThread().interrupt();
			}
			System.exit(EXIT_AUTOMATION_FAILED);
		});
		// Started after the exit thread, so the failure code is already armed when shutdown
		// begins.
		requestStop("failed run: " + reason);
	}
}
