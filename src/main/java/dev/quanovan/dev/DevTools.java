package dev.quanovan.dev;

import dev.quanovan.VoxelClient;

import net.minecraft.client.renderer.GameRenderer;

/**
 * The developer tools of a client run, switched on by {@code quanoVan.*} properties: the exit
 * watchdog, the one-shot dev command and the benchmark, whose frame hooks arrive here.
 */
public final class DevTools {
	private static volatile DevFlags flags;
	private static volatile Benchmark benchmark;

	private DevTools() {
	}

	/** Reads the flags and starts the tools they ask for. Runs on the client's main thread. */
	public static void install() {
		DevFlags read = DevFlags.fromSystemProperties(VoxelClient.LOGGER::warn);
		flags = read;
		DevExit.install(read);
		DevCommand.install();
		if (read.benchSeconds() > 0) {
			benchmark = new Benchmark(read);
		}
	}

	/** True during a run that ends itself (a benchmark or an exit watchdog). */
	public static boolean automated() {
		DevFlags current = flags;
		return current != null && current.automated();
	}

	/** Once the main level pass has ended: the moment a benchmark screenshot is grabbed. */
	public static void afterLevelComposite(GameRenderer renderer) {
		Benchmark bench = benchmark;
		if (bench != null) {
			bench.afterLevelComposite(renderer);
		}
	}

	/** The start of a client frame ({@code Minecraft.runTick}). */
	public static void frameStart() {
		Benchmark bench = benchmark;
		if (bench != null) {
			bench.onFrameStart(System.nanoTime());
		}
	}

	/** {@code Minecraft.renderFrame} begins. */
	public static void renderFrameStart() {
		Benchmark bench = benchmark;
		if (bench != null) {
			bench.onRenderFrameStart();
		}
	}

	/** {@code Minecraft.renderFrame} returned: the frame is submitted, so its GPU frame closes first. */
	public static void renderFrameEnd() {
		Benchmark bench = benchmark;
		if (bench != null) {
			bench.onRenderFrameSubmit();
			bench.onRenderFrameEnd();
		}
	}
}
